/*
 * Maps a fixed set of special folders, listed in Types, to reserved negative RemoteFile ids,
 * creates their records on demand and keeps each folder named by its localized name.
 * getSpecialFile finds or creates the folder under the remote root by its internal name. It then
 * moves existing children and the record itself to the type's id through two SQL updates, and
 * renames the folder. findSpecialFile resolves a file from the special-file entry in the YAML
 * ext_attrs of server API parameters, and performStartupOps renames the folder of every type.
 */
package com.elrador.file;

import com.elrador.app.Application;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.util.APIHelper;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SpecialFile {
    protected static I18n i18n = I18nFactory.getI18n(SpecialFile.class, "com.elrador.i18n.Messages");
    
    public static final long SPECIAL_ID_START = -100;

    protected static Log log = LogFactory.getLog(SpecialFile.class);

    /**
     * Must stay above MIN_ID: initializing MIN_ID first loads Types, whose constant reads this
     * field while SpecialFile is still initializing, so a later declaration would leave
     * localizedName null.
     */
    public static final String LINKEDFOLDER = i18n.tr("Linked Folders");
    
    /**
     * With one type this is -100 - 1 = -101.
     */
    public static long MIN_ID = SPECIAL_ID_START - Types.values().length;

    public static boolean isSpecialFile(RemoteFile file) {
        // Any id at or below -100 counts as special.
        return (file.getId() <= SPECIAL_ID_START);
    }

    public static RemoteFile getOrganizationalWatchedRoot() {
        return getOrganizationalWatchedRoot(false);
    }
    /**
     * Synchronized on the same class lock as getSpecialFile.
     */
    public static synchronized RemoteFile getOrganizationalWatchedRoot(boolean create) {
        return getSpecialFile(Types.WATCHED_STRUCTURE, create);
    }

    public static synchronized RemoteFile getSpecialFile(Types type, boolean create) {
        // start off with creating the file if it doesn't exist
        RemoteFile specialFile = RemoteFile.getById(type.getId());

        // Without create, a missing record is returned as null.
        if (specialFile == null && create) {
            // potentially the file already exists, but is not recognized as a special file
            specialFile = RemoteFile.getRemoteRoot(null).findOrCreate(type.getInternalName());

            // if the file already exists, move its children under the special file id.
            if (specialFile.existsInDB()) {
                
                // A failure here is only logged, and creation continues.
                if (!DBServer.getInstance()
                             .executeUpdate(SQL.UPDATE_FILE_CHANGE_PARENT.getQuery(),
                                            "Error changing parent for file",
                                            type.getId(),
                                            specialFile.getId())) {
                    log.error("Couldn't set special file id on children");
                }
            }

            specialFile.setIsDeleted(false);
            specialFile.setIsDir(true);

            // This is the value findSpecialFile later reads back from ext_attrs.
            specialFile.setExtendedAttribute(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString(), type.getId());
            specialFile.setIsLocalChanged(true);
            specialFile.save();

            // Failure is logged, and the reload below may then return null.
            if (!DBServer.getInstance()
                         .executeUpdate(SQL.UPDATE_SPECIAL_FILE_ID.getQuery(),
                                        "Error changing parent for file",
                                        type.getId(),
                                        specialFile.getId())) {
                log.error("Could not set special file id on remotefile " + specialFile);
            }

            // to pick up the id which would have been saved on the file
            specialFile = RemoteFile.getById(type.getId());
            // Re-enters getSpecialFile with create false; the class lock is reentrant, so the same
            // thread proceeds.
            renameSpecialFile(type);
        }

        return specialFile;
    }

    public static RemoteFile findSpecialFile(Map<String, Object> apiParams) {
        String extAttrs = APIHelper.getValue(apiParams, "ext_attrs", null);
        if (extAttrs != null) {
            try {
                // deserialize the yaml
                Yaml yaml = new Yaml(new SafeConstructor());
                Map data = (Map) yaml.load(extAttrs);
                if (data != null && data.containsKey(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString())) {
                    // A value that cannot be read as a long is replaced by -1 before the lookup.
                    return RemoteFile.getById(APIHelper.getLongValueOf(
                      data.get(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString()), -1));
                }
            } catch (Exception e) {
                // Any parse or lookup error is logged, and the method returns null.
                log.error("Error parsing extended attributes:" + extAttrs, e);
            }
        }
        return null;
    }

    public static void performStartupOps() {
        renameSpecialFiles();
    }

    /**
     * Rename all the folders corresponding to special files to their localized names.
     */
    private static void renameSpecialFiles() {
        final Types[] allValues = Types.values();

        for (final Types type : allValues) {
            renameSpecialFile(type);
        }
    }
    
    /**
     * Each collision or failed rename appends the next counter to the name already tried. Example:
     * "Linked Folders", then "Linked Folders1", then "Linked Folders12". The loop makes at most
     * nine attempts and stops early on shutdown.
     */
    private static void renameSpecialFile(final Types type) {
        RemoteFile specialFile = getSpecialFile(type, false);

        if (specialFile != null) {
            
            String newName = type.getLocalizedName();
            
            int tried = 1;
            final int MAX_TRIES = 10;
            RemoteFile parent = specialFile.getParentFile();
        
            do {
                RemoteFile collidingFile = parent.getChildByName(newName, true);
                
                // The folder already has this name, so nothing needs to change.
                if (specialFile.equals(collidingFile)) {
                    break;
                }

                if (collidingFile == null) {
                    // renameTo the new name
                    boolean success = specialFile.renameToTransaction(specialFile,
                                                                      RemoteFile.getRemotePath(parent.getRemotePath(), newName),
                                                                      false, true);
                    if (success) {
                        break;
                    } else {
                        log.error("Failed when renaming linked folders to localized name");
                    }
                }
                
                // if there was a collision, set a different name
                newName = newName + (tried++);
                
            } while (!Application.getInstance().isShuttingDown() && tried < MAX_TRIES);
            
            // Reached only after all nine attempts are used; a break or a shutdown leaves tried
            // below MAX_TRIES.
            if (tried >= MAX_TRIES) {
                log.error("Tried "+MAX_TRIES+" times and still no luck");
            }
        }
    }

    public enum Types {
        /**
         * The internal name finds the folder under the remote root; the localized name is what
         * renameSpecialFile gives it.
         */
        WATCHED_STRUCTURE(SPECIAL_ID_START, "Linked Folders", LINKEDFOLDER);
        
        private long id;
        private String internalName;
        private String localizedName;

        Types(long id) {
            this(id, null, null);
        }
        Types(long id, String internalName, String localizedName) {
            this.id = id;
            this.internalName = internalName;
            this.localizedName = localizedName;
        }

        public long getId () {
            return id;
        }

        public String getInternalName() {
            return internalName;
        }

        public String getLocalizedName() {
            return localizedName;
        }

        /**
         * Linear scan over the constants; returns null when no id matches.
         */
        public static Types findById(long id) {
            for (Types type : Types.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
        
        /**
         * Uses the English locale so the lowercase form does not depend on the default locale,
         * giving watched_structure.
         */
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }


}
