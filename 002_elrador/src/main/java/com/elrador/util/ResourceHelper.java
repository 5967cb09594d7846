/*
 * Builds, once at class load, an ordered list of candidate resource directories and lets callers
 * find a file by name in them. The static block picks a root folder, from an environment variable
 * or from where a marker image sits on the classpath, and stops with an exception if that folder
 * does not exist. It then adds folders relative to the root's parent, its grandparent and the
 * directory two levels above that. findResource checks these folders in list order, so earlier
 * entries win.
 */
package com.elrador.util;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class ResourceHelper
{
    private static File[] searchPaths;

    static
    {
        // The directory holding this classpath image becomes the root when the environment
        // variable is unset.
        URL url = ClassLoader.getSystemResource("icon_status.png");

        File root = null;
        String dir = System.getenv("ZUMODRIVE_RESOURCES");

        // The environment variable takes precedence over the classpath marker; every branch either
        // sets root or throws, so root is non-null after this block.
        if (dir != null)
        {
            root = new File(new File(dir), "icons");
        }
        else if (url != null)
        {
            try
            {
                // toURI decodes escaped characters such as %20; if the URL is not a valid URI, the
                // raw path is used and keeps any escapes.
                root = new File(url.toURI());
            }
            catch (URISyntaxException ex)
            {
                root = new File(url.getFile());
            }
        }
        else
        {
            throw new RuntimeException("Cannot load resource directory");
        }

        // An exception thrown from a static initializer fails class initialization, so every later
        // use of ResourceHelper fails as well.
        if (!root.exists()) throw new RuntimeException("Cannot load resource directory");

        ArrayList<File> paths = new ArrayList<File>();
        // Example: root /x/a/b/c/icons gives parent /x/a/b/c, grandparent /x/a/b, then /x/a is
        // skipped and /x is the last base.
        File parent = root.getParentFile();

        if (parent != null)
        {
            paths.add(parent);
            paths.add(new File(parent, "icons"));
            paths.add(new File(parent, "music"));

            parent = parent.getParentFile();

            if (parent != null)
            {
                paths.add(parent);
                paths.add(new File(parent, "db"));
                paths.add(new File(parent, "icons"));
                paths.add(new File(parent, "music"));
                paths.add(new File(new File(parent, "icons"), "tutorial"));
                // Uses the os.name system property verbatim as a folder name.
                paths.add(new File(new File(parent, "icons"), System.getProperty("os.name")));

                if (Platform.isWindows())
                    paths.add(new File(new File(parent, "icons"), "windows"));

                paths.add(new File(new File(parent, "collateral"), "music"));

                if (Platform.isWindows())
                    paths.add(new File(new File(parent, "collateral"), "Windows"));

                if (Platform.isMacOS())
                    paths.add(new File(new File(parent, "collateral"), "Mac"));

                paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "icons"));

                if (Platform.isWindows())
                    paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "win"));

                if (Platform.isMacOS())
                    paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "Mac"));

                paths.add(new File(parent, "dist/app/" + GeneralConfig.getName() + ".app/Contents/Resources"));
                paths.add(new File(new File(parent, "installer"), "common"));

                // This level is never added: the next getParentFile moves one more level up before
                // the third set of entries is added.
                parent = parent.getParentFile();
                if (parent != null)
                {
                    parent = parent.getParentFile();

                    if (parent != null)
                    {
                        paths.add(parent);
                        paths.add(new File(parent, "db"));
                        paths.add(new File(parent, "icons"));
                        paths.add(new File(parent, "music"));
                        paths.add(new File(new File(parent, "icons"), "tutorial"));
                        paths.add(new File(new File(parent, "icons"), System.getProperty("os.name")));

                        if (Platform.isWindows())
                            paths.add(new File(new File(parent, "icons"), "windows"));

                        paths.add(new File(new File(parent, "collateral"), "music"));

                        if (Platform.isWindows())
                            paths.add(new File(new File(parent, "collateral"), "Windows"));

                        if (Platform.isMacOS())
                            paths.add(new File(new File(parent, "collateral"), "Mac"));

                        paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "icons"));

                        if (Platform.isWindows())
                            paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "win"));

                        if (Platform.isMacOS())
                            paths.add(new File(new File(new File(parent, "flavor"), GeneralConfig.getFlavor()), "Mac"));

                        paths.add(new File(parent, "dist/app/" + GeneralConfig.getName() + ".app/Contents/Resources"));
                        paths.add(new File(new File(parent, "installer"), "common"));
                    }
                }

            }
        }

        // Folders are added whether or not they exist; existence is checked only per file during
        // lookup.
        searchPaths = paths.toArray(new File[paths.size()]);
    }

    public static final String RESOURCE_PATH = "ZUMODRIVE_RESOURCES";

    /**
     * Returns the first existing match or null. If parent/icons/x.png and grandparent/icons/x.png
     * both exist, the parent's file is returned because its folder comes earlier in the list.
     */
    public static File findResource(String name)
    {
        for (File path : searchPaths)
        {
            File resource = new File(path, name);
            if (resource.exists()) return resource;
        }

        return null;
    }
}
