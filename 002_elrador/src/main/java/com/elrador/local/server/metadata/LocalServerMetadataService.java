/*
 * Keeps the database's per-category media metadata (photo, music, video) in step with the served
 * file tree and with an iTunes library, through one shared, lazily created instance. Every query
 * is picked from a per-category map of SQL statements, so a category whose map lacks an entry gets
 * null, an empty list or zero back. Inserting, updating, deleting or moving a file's metadata can
 * start aggregation: a directory gains or loses a metadata node of its own depending on its
 * children, the isRoot flags of those children are rewritten, and the check then climbs to the
 * parent directory. startup runs once to repair inconsistent parent and child flags and to
 * schedule the periodic iTunes refresh, whose reader is handed this service as its delegate.
 */
package com.elrador.local.server.metadata;

import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.music.LocalServerMusicMetadata;
import com.elrador.local.server.metadata.music.LocalServerMusicPlaylist;
import com.elrador.local.server.metadata.music.PersistentMusicID;
import com.elrador.local.server.metadata.photo.LocalServerPhotoMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.pushnotifications.MetadataUpdatesPushNotification;
import com.elrador.util.Dimensions;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.ITunesPlaylistReaderDelegate;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import net.sf.persist.annotations.NoTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Receives iTunes tracks and playlists through saveITunesTrack and saveITunesPlaylist and stores
 * them as persistent music IDs and playlists.
 */
public class LocalServerMetadataService implements ITunesPlaylistReaderDelegate {
	private static final Log log = LogFactory.getLog(LocalServerMetadataService.class);

	/**
	 * Created on first use by getInstance and never replaced afterwards.
	 */
	private static LocalServerMetadataService instance = null;

	private LocalServerFileService           lsfService   = LocalServerFileService.getInstance();
	private MetadataUpdatesPushNotification  metadataPush = MetadataUpdatesPushNotification.getInstance();
	private ITunesPlaylistReader             iTunesReader = ITunesPlaylistReader.getInstance();
	/**
	 * Timestamp of the library state last read; starting at 0 makes the first hasChanges check
	 * compare against zero.
	 */
	private long iTunesSyncTime                           = 0L;
	/**
	 * Cleared by the first startup call so the repair pass and the scheduled refresh are set up
	 * only once.
	 */
	private boolean                          initialStartup = true;

	/**
	 * 2 × 60 × 60 × 1000 = 7,200,000, which is two hours counted in milliseconds, used as the
	 * refresh period.
	 */
	private final static long ITUNES_SYNC_PERIOD = 2 * 60 * 60 * 1000L;

	private LocalServerMetadataService() {
	}

	/**
	 * Synchronized so two threads calling this at the same time on first use still end up sharing
	 * one instance.
	 */
	public static synchronized LocalServerMetadataService getInstance() {
		if (instance == null) {
			instance = new LocalServerMetadataService();
		}
		return instance;
	}

	/**
	 * Returns null when no reader is present.
	 */
	public String getITunesLibraryID() {
		if (iTunesReader != null) {
			return iTunesReader.getITunesLibraryID();
		}
		return null;
	}

	public synchronized void startup() {
		if (!initialStartup) {
			return;
		}
		initialStartup = false;
		AggregationTransaction.performStartupOps();
        for (FileCategory cat : FileCategory.values()) {
        	// Only the video map holds the parent-fix statements, so for music and photo this list
        	// is empty and the loop does nothing.
        	List<ParentCount> parents = getParentFixCount(cat);
        	for (ParentCount parent : parents) {
        		// Decided from the parent's child count and whether its only child is a file, the
        		// same inputs aggregate itself uses.
        		boolean shouldAggregate = FiletypeHandler.shouldAggregate(cat, parent.getChildCount(), parent.childIsFile());
	            // First case: the parent has a node (nodeID not 0) but no children, which the log
	            // calls dangling; re-aggregating lets aggregate delete that node.
	            if (parent.getNodeID() != 0 && parent.getChildCount() == 0) {
	            	log.info("Correcting database - dangling folder: " + parent);
	            	aggregate(parent.lsf(), cat, parent.childIsFile());
	        	} else if (!shouldAggregate && parent.getIsRootSum() != parent.getChildCount()) {
	            	log.info("Correcting database - set children to root: " + parent);
	            	aggregate(parent.lsf(), cat, parent.childIsFile());
	        	} else if (shouldAggregate && (parent.getNodeID() == 0 || parent.getIsRootSum() != 0) && !parent.lsf().isRoot()) {
	        		log.info("Correcting database - set children to non-root: " + parent);
	            	aggregate(parent.lsf(), cat, parent.childIsFile());
	        	}
        	}
        }
		// Scheduled with force false, so each run parses the library only when the reader reports
		// changes since iTunesSyncTime.
		RunnableManager.getInstance().registerRunnable(
			new SafeRunnable() {
                @Override
                public void safeRun() {
					try {
						LocalServerMetadataService.getInstance().refreshITunesPlaylists(false);
					} catch (FileNotFoundException e) {
						// A missing iTunes library is ignored here.
					}
                }
            },
            ITUNES_SYNC_PERIOD);
	}

	@SuppressWarnings("unchecked")
	private List<ParentCount> getParentFixCount(final FileCategory cat) {
		// The fix-count query is the gate; without it the helper statements are skipped and an
		// empty list is returned.
		SQL parentsql = getMetadataSQL(MetadataSQL.PARENT_FIX_COUNT, cat);
		if (parentsql != null) {
			DBServer server = DBServer.getInstance();

			SQL cleanup = getMetadataSQL(MetadataSQL.CLEANUP_PARENT_FIX_COUNT, cat);
			SQL prep    = getMetadataSQL(MetadataSQL.PREP_PARENT_FIX_COUNT, cat);
			SQL run     = getMetadataSQL(MetadataSQL.RUN_PARENT_FIX_COUNT, cat);
			// Cleanup runs both before prep and after the read, so each pass starts with no
			// leftover working table and leaves none behind.
			if (cleanup != null) {
				server.executeUpdate(cleanup, "Could not clean parent counts");
			}
			if (prep != null) {
				server.executeUpdate(prep, "Could not create parent counts table");
			}
			if (run != null) {
				server.executeUpdate(run, "Could not run parent counts");
			}
			// Each result row becomes one ParentCount describing one parent directory and its
			// children.
			List<ParentCount> parents = server.readList(ParentCount.class, parentsql.getQuery(), "Could not count parents");
			if (cleanup != null) {
				server.executeUpdate(cleanup, "Could not clean parent counts");
			}
			return parents;
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null when the category has no class or no FIND_BY_ID statement, as with photo.
	 */
	public LocalServerMetadata getMetadataByID(long metaid, FileCategory cat) {
		Class<?> metaClass = getMetadataClassForCategory(cat);
		SQL      metaSQL   = getMetadataSQL(MetadataSQL.FIND_BY_ID, cat);
		if (metaClass != null && metaSQL != null) {
			return (LocalServerMetadata) DBOps.read(metaClass, metaSQL.prepared(), "Could not find metadata", metaid);
		}
		return null;
	}

	public LocalServerMetadata getMetadata(LocalServerFile lsf, boolean create) {
		return getMetadata(lsf.getId(), lsf.getFileType(), create, false);
	}

	public LocalServerMetadata getMetadata(LocalServerFile lsf, boolean create, boolean removeTemp) {
		return getMetadata(lsf.getId(), lsf.getFileType(), create, removeTemp);
	}

	public LocalServerMetadata getMetadata(long lsfid, FileCategory cat, boolean create) {
		return getMetadata(lsfid, cat, create, false);
	}

	/**
	 * Reads the stored row for the file; when none exists, create is set and the ID is positive, a
	 * new unsaved instance is built for the file. With removeTemp the file is first run through
	 * FiletypeHandler.handle and then looked up again without create, so the result is whatever
	 * that handling stored, possibly null. Any exception is logged, and the method returns
	 * whatever it held at that point.
	 */
	public LocalServerMetadata getMetadata(long lsfid, FileCategory cat, boolean create, boolean removeTemp) {
		Class<?> metaClass = getMetadataClassForCategory(cat);
		SQL      metaSQL   = getMetadataSQL(MetadataSQL.FIND_BY_LSF, cat);
		LocalServerMetadata data = null;
		if (metaClass != null && metaSQL != null) {
			data = (LocalServerMetadata) DBOps.read(metaClass, metaSQL.prepared(), "Could not find metadata", lsfid);
		}
		if (data == null && metaClass != null && lsfid > 0 && create) {
			try {
				data = (LocalServerMetadata) metaClass.newInstance();
				data.setFileId(lsfid);
				if (removeTemp) {
					LocalServerFile lsf = lsfService.findById(lsfid, false, false);
					FiletypeHandler.handle(lsf);
					data = getMetadata(lsf, false);
				}
			} catch (Exception e) {
				log.warn("Could not instantiate " + metaClass.getName() + ":" + e);
			}
		}
		return data;
	}

	/**
	 * The defaults limit -1 and latestTime -2 select the unlimited query; -2 is passed on to it as
	 * the time bound.
	 */
	public List<? extends LocalServerMetadata> getChangedMetadata(FileCategory cat, long lastID) {
		return getChangedMetadata(cat, lastID, -2L, -1L);
	}

	@SuppressWarnings("unchecked")
	public List<? extends LocalServerMetadata> getChangedMetadata(FileCategory cat, long lastID, long latestTime, long limit) {
		Class<?> metaClass = getMetadataClassForCategory(cat);
		SQL      metaSQL   = null;
		if (metaClass == null) {
			return Collections.emptyList();
		}
		// Initial-sync statements take no lastID, so only latestTime and, when set, limit are
		// bound.
		if (lastID <= 0) {
			if (limit > 0) {
				metaSQL = getMetadataSQL(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT, cat);
			} else {
				metaSQL = getMetadataSQL(MetadataSQL.CHANGED_INITIAL_SYNC, cat);
			}
			if (metaSQL != null) {
				if (limit > 0) {
					return (List<? extends LocalServerMetadata>)DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata", latestTime, limit);
				} else {
					return (List<? extends LocalServerMetadata>)DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata", latestTime);
				}
			}
		}
		if (limit > 0) {
			metaSQL = getMetadataSQL(MetadataSQL.CHANGED_LIMIT, cat);
		} else {
			metaSQL = getMetadataSQL(MetadataSQL.CHANGED, cat);
		}
		if (metaSQL != null) {
			if (limit > 0) {
				return (List<? extends LocalServerMetadata>)DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata", lastID, latestTime, limit);
			} else {
				return (List<? extends LocalServerMetadata>)DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata", lastID, latestTime);
			}
		}
		return Collections.emptyList();
	}

	public List<LocalServerMusicPlaylist> getChangedPlaylists(long lastID) {
		return getChangedPlaylists(lastID, -2, -1);
	}

	/**
	 * Same four-way choice as getChangedMetadata, but with fixed playlist statements; because all
	 * four exist there is no fall-through.
	 */
	public List<LocalServerMusicPlaylist> getChangedPlaylists(long lastID, long latestTime, long limit) {
		if (lastID <= 0L) {
			if (limit > 0) {
				return DBOps.readList(LocalServerMusicPlaylist.class, SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC_LIMIT.prepared(), "Could not find playlists", latestTime, limit);
			} else {
				return DBOps.readList(LocalServerMusicPlaylist.class, SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC.prepared(), "Could not find playlists", latestTime);
			}
		} else {
			if (limit > 0) {
				return DBOps.readList(LocalServerMusicPlaylist.class, SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_LIMIT.prepared(), "Could not find playlists", lastID, latestTime, limit);
			} else {
				return DBOps.readList(LocalServerMusicPlaylist.class, SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED.prepared(), "Could not find playlists", lastID, latestTime);
			}
		}
	}

	/**
	 * Both deletes always run because &= evaluates its right side every time; the result is true
	 * only if both succeed. The timestamp is cut to thousands by integer division, so 12,345,678
	 * becomes 12,345, and the playlist delete binds that value three times.
	 */
	public boolean cleanupITunesCache(long lastChangeTimestamp) {
		boolean result = true;
		long context = lastChangeTimestamp / 1000;
		result &= DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_ITUNES_PERSISTENT_IDS, "Could not clear out stale iTunes persistent IDs", context);
		result &= DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_LOCAL_SERVER_MUSIC_PLAYLISTS, "Could not clear out stale iTunes playlists", context, context, context);
		return result;
	}

	/**
	 * Parses the library when forced or when the reader reports changes, with this service as the
	 * delegate that stores what is read.
	 */
	public boolean refreshITunesPlaylists(boolean force) throws FileNotFoundException {
		boolean result = false;
		try {
			if (force || iTunesReader.hasChanges(iTunesSyncTime)) {
				// Recorded before parsing, so a parse that fails is not retried by the scheduled
				// run until the library changes again, unless forced.
				iTunesSyncTime = iTunesReader.getLastChangeTimestamp();
				result = iTunesReader.readAndParseItunesXmlForLocalServer(this);
				if (result) {
					log.info("Read iTunes Music Database.  Total Playlists=" + iTunesReader.getPlaylistCount()
							+ ", Total Songs=" + iTunesReader.getSongCount() + ", Duration="
							+ iTunesReader.getHoursOfPlay() + " hours.");
				} else {
					log.info("Failed to read iTunes Music Database.");
				}
			}
		} catch (SAXException saxe) {
			log.info("XML Parser Exception " + saxe);
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		} catch (IOException ioe) {
			log.info("XML Parser Exception " + ioe);
		}
		return result;
	}

	/**
	 * Divides by 1000 like cleanupITunesCache; the initial true is always overwritten by the
	 * update's result.
	 */
	public boolean markITunesPlaylistsDirty(long timestamp) {
		boolean result = true;
		long context = timestamp / 1000;
		result = DBServer.getInstance().executeUpdate(SQL.MARK_LOCAL_SERVER_MUSIC_PLAYLISTS_DIRTY, "Could not mark playlists as dirty", context);
		return result;
	}

	/**
	 * Insert-or-update keyed by the persistent ID; a null file or an empty ID is ignored.
	 */
	public void saveITunesTrack(String persistentID, File file, long trackID) {
		if (file != null && !StringUtils.isEmpty(persistentID)) {
			PersistentMusicID pmid = PersistentMusicID.findMusicID(persistentID);
			if (pmid != null) {
				pmid.setFile(file);
				pmid.setTrackID(trackID);
				pmid.update();
			} else {
				pmid = new PersistentMusicID(persistentID, file, trackID);
				pmid.insert();
			}
		}
	}

	public void saveITunesPlaylist(String name, String persistentID, List<Long> trackIDs) {
		// Playlists without a name or ID, or rejected by shouldSyncPlaylist, are not stored.
		if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(persistentID) && ITunesPlaylistReader.shouldSyncPlaylist(name)) {
			LocalServerMusicPlaylist mplist = LocalServerMusicPlaylist.findPlaylist(persistentID);
			if (mplist != null) {
				mplist.setName(name);
				mplist.setPlaylist(trackIDs);
				// Clears the deleted flag so a playlist that comes back into the library is served
				// again.
				mplist.setDeleted(false);
				mplist.update();
			} else {
				mplist = new LocalServerMusicPlaylist(persistentID, name, trackIDs);
				mplist.insert();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<? extends LocalServerMetadata> getRawMetadataRootNodes(FileCategory cat) {
		Class<?> metaClass = getMetadataClassForCategory(cat);
		SQL      metaSQL   = getMetadataSQL(MetadataSQL.FIND_ROOT_NODES, cat);
		if (metaSQL != null) {
			return (List<? extends LocalServerMetadata>) DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata roots");
		}
		return Collections.emptyList();
	}

	/**
	 * Maps each node's file path to the node, sorted, so prefix checks over the keys can find
	 * nesting; nodes whose file no longer resolves are left out.
	 */
	private SortedMap<String, LocalServerMetadata> getPathMap(List<? extends LocalServerMetadata> metaList) {
		SortedMap<String, LocalServerMetadata> pathmap;

		if (metaList == null || metaList.isEmpty()) {
			return new TreeMap<String, LocalServerMetadata>();
		}
		// Case-insensitive keys: two paths differing only in case share one entry, and the one
		// added later wins.
		pathmap = new TreeMap<String, LocalServerMetadata>(new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});
		for (LocalServerMetadata meta : metaList) {
			LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);
			if (lsf != null) {
				String path = lsf.getPath();
				// The trailing slash keeps prefix tests exact: "/media/tv/" is not a prefix of
				// "/media/tvshows/", while "/media/tv" would be.
				if (lsf.isDir() && !path.endsWith("/")) {
					path = path + "/";
				}
				pathmap.put(path, meta);
			}
		}
		return pathmap;
	}

	private List<LocalServerMetadata> getMetadataRootNodes(FileCategory cat) {
		List<? extends LocalServerMetadata> metaList = getRawMetadataRootNodes(cat);
		return getCommonAncestors(metaList);
	}

	/**
	 * Returns the root nodes that lie inside another root node's path, which getCommonAncestors
	 * would drop. Given a directory, only those under its path, other than the directory itself,
	 * are kept and made relative to it.
	 */
	private List<LocalServerMetadata> getMetadataSubRootNodes(FileCategory cat, LocalServerFile localserver) {
		List<? extends LocalServerMetadata> metaList = getRawMetadataRootNodes(cat);
		SortedMap<String, LocalServerMetadata> pathmap = getPathMap(metaList);
		List<LocalServerMetadata> list = new LinkedList<LocalServerMetadata>();
		String lpath = null;
		for (String p : pathmap.keySet()) {
			// lpath moves only to a path outside the current one, so every path inside it counts
			// as nested: with "/a/" and "/a/b/", "/a/b/" is the one collected.
			if (lpath == null || !StringUtils.startsWithIgnoreCase(p, lpath)) {
				lpath = p;
			} else if (lpath != null) {
				LocalServerMetadata meta = pathmap.get(p);
				// Null localserver keeps every nested node; otherwise the path must start with the
				// directory's path plus a slash, and the directory's own node is excluded.
				if (localserver == null || (StringUtils.startsWithIgnoreCase(p, localserver.getPath().endsWith("/") ? localserver.getPath() : localserver.getPath() + "/") && meta.getFileId() != localserver.getId())) {
					if (localserver != null && meta instanceof LocalServerAggregatingMetadata) {
						((LocalServerAggregatingMetadata)meta).setRelativePath(localserver);
					}
					list.add(meta);
				}
			}
		}
		return list;
	}

	/**
	 * Walks the sorted paths and keeps a node when it is not inside the last kept path, or when
	 * its file is a plain file. With "/a/", "/a/b/" and "/c/", it keeps "/a/" and "/c/".
	 */
	private List<LocalServerMetadata> getCommonAncestors(List<? extends LocalServerMetadata> metaList) {
		SortedMap<String, LocalServerMetadata> pathmap = getPathMap(metaList);
		List<LocalServerMetadata> list = new LinkedList<LocalServerMetadata>();
		String lpath = null;
		for (String p : pathmap.keySet()) {
			LocalServerMetadata meta = pathmap.get(p);
			LocalServerFile lf = lsfService.findById(meta.getFileId(), false, false);
			// A kept file becomes the new lpath too, so later paths are compared against the
			// file's path.
			if (lpath == null || !StringUtils.startsWithIgnoreCase(p, lpath) || (lf != null && lf.isFile())) {
				lpath = p;
				list.add(meta);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private List<? extends LocalServerMetadata> getFirstMetadataChildren(LocalServerMetadata meta) {
		Class<?>  metaClass = getMetadataClassForCategory(meta.getCategory());
		if (meta == null || !FiletypeHandler.canAggregate(meta.getCategory())) {
			return null;
		}
		SQL metaSQL = getMetadataSQL(MetadataSQL.FIND_FIRST_CHILDREN_NODE, meta.getCategory());
		if (metaSQL != null) {
			return (List<? extends LocalServerMetadata>) DBOps.readList(metaClass, metaSQL.prepared(), "Could not find first children of " + meta, meta.getFileId());
		}
		return null;
	}

	/**
	 * Collects the metadata nodes of the enclosing directories, nearest first, stopping at a
	 * top-level root node or at the root folder. Non-aggregating metadata has no ancestors.
	 */
	public List<LocalServerAggregatingMetadata> getMetadataAncestors(LocalServerMetadata metadata) {
		if (!(metadata instanceof LocalServerAggregatingMetadata)) {
			return Collections.emptyList();
		}
		LocalServerFile parent = null;
		try {
			LocalServerFile lsf = lsfService.findById(metadata.getFileId(), true, true);
			parent = lsfService.findParent(lsf);
		} catch (NullPointerException e) {
			// File or parent could not be resolved: no ancestors.
			return Collections.emptyList();
		}
		List<LocalServerMetadata> roots = getMetadataRootNodes(metadata.getCategory());
		List<LocalServerAggregatingMetadata> list = new LinkedList<LocalServerAggregatingMetadata>();
		// Directories without a node of their own are passed over, and the walk goes on to their
		// parent.
		while (parent != null && !parent.isRoot()) {
			LocalServerAggregatingMetadata pmeta = (LocalServerAggregatingMetadata) getMetadata(parent.getId(), metadata.getCategory(), false);
			if (pmeta != null) {
				// The previously added entry gets its relative path set against this parent before
				// the parent's node is added.
				if (!list.isEmpty()) {
					LocalServerAggregatingMetadata child = list.get(list.size() - 1);
					child.setRelativePath(parent);
				}
				list.add(pmeta);
				// A top-level root node has nothing above it in the tree, so the walk ends there.
				if (roots.contains(pmeta)) {
					break;
				}
			}
			parent = lsfService.findParent(parent);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public List<? extends LocalServerMetadata> getMetadataChildren(LocalServerMetadata meta, FileCategory cat) {
		Class<?>  metaClass = getMetadataClassForCategory(cat);
		if (meta != null && meta.getCategory() != cat) {
			return Collections.emptyList();
		}
		if (meta == null) {
			return getMetadataRootNodes(cat);
		}
		SQL      metaSQL   = getMetadataSQL(MetadataSQL.FIND_CHILD_NODES, cat);
		List<? extends LocalServerMetadata> rawChildren = null;
		if (metaSQL != null) {
			rawChildren = (List<? extends LocalServerMetadata>) DBOps.readList(metaClass, metaSQL.prepared(), "Could not find metadata children of " + meta, meta.getFileId());
		} else {
			rawChildren = Collections.emptyList();
		}
		// With no direct children the nested root nodes are not added either.
		if (rawChildren.isEmpty()) {
			return rawChildren;
		}
		List<LocalServerMetadata> allChildren = new LinkedList<LocalServerMetadata>(rawChildren);
		// Direct children plus root nodes nested under this directory, reduced by
		// getCommonAncestors so that nodes inside other listed nodes are dropped.
		allChildren.addAll(getMetadataSubRootNodes(cat, lsfService.findById(meta.getFileId(), true, true)));
		return getCommonAncestors(allChildren);
	}

	public boolean insertMetadata(LocalServerMetadata metadata) {
		return insertMetadata(metadata, true);
	}

	/**
	 * update is false here, so an entry that is no longer new is not written and false is
	 * returned.
	 */
	private boolean insertMetadata(LocalServerMetadata metadata, boolean aggregate) {
		return updateMetadata(metadata, true, false, aggregate);
	}

	public boolean updateMetadata(LocalServerMetadata metadata) {
		return updateMetadata(metadata, true, true, true);
	}

	/**
	 * Writes the row, then notifies clients and, if asked, re-aggregates the parent directory.
	 * Returns false when the file cannot be found or nothing is written.
	 */
	private synchronized boolean updateMetadata(LocalServerMetadata metadata, boolean insert, boolean update, boolean aggregate) {
		// A new object for a file that already has a stored row takes that row's ID.
		if (metadata.isNewEntry()) {
			LocalServerMetadata oldmeta = getMetadata(metadata.getFileId(), metadata.getCategory(), false);
			if (oldmeta != null) {
				metadata.setId(oldmeta.getId());
			}
		}
		LocalServerFile lsf = lsfService.findById(metadata.getFileId(), false, false);
		if (lsf == null) {
			return false;
		}
		// Size and modification time are copied from the file record and the dirty flag is cleared
		// before writing.
		metadata.setLastFileModified(lsf.getLastModified());
		metadata.setFileSize(lsf.getSize());
		metadata.setDirty(false);
		metadata.wasRefreshedFromDisk();

		// A node is a root exactly when its parent directory has no node of this category.
		if (FiletypeHandler.canAggregate(metadata.getCategory())) {
			LocalServerAggregatingMetadata ameta = (LocalServerAggregatingMetadata) metadata;
			LocalServerMetadata pmeta = getMetadata(lsf.getParentId(), metadata.getCategory(), false);
			if (pmeta != null) {
				ameta.setIsRoot(false);
			} else {
				ameta.setIsRoot(true);
			}
		}
		boolean success = false;
		if (update && !metadata.isNewEntry()) {
			log.debug("Update Metadata:" + metadata);
			success = metadata.update();
		} else if (insert && metadata.isNewEntry()) {
			log.debug("Insert Metadata:" + metadata);
			success = metadata.insert();
		}
		if (success) {
			metadataPush.sendUpdate(metadata.getCategory());
		}
		// The parent is checked with lsf.isFile(), since a file change and a directory change can
		// lead shouldAggregate to different results.
		if (success && aggregate && FiletypeHandler.canAggregate(metadata.getCategory())) {
			log.info("Need to aggregate " + lsf);
			aggregate(lsfService.findById(lsf.getParentId(), false, false), metadata.getCategory(), lsf.isFile());
		}
		return success;
	}

	public void deleteMetadata(LocalServerFile lsf, FileCategory cat) {
		if (lsf == null) {
			return;
		}
		// A file with no stored metadata of this category gives null, which deleteMetadata
		// ignores.
		deleteMetadata(getMetadata(lsf.getId(), cat, false), true);
	}

	public void deleteAllMetadata(LocalServerFile lsf) {
		if (lsf == null) {
			return;
		}
		FileCategory[] cats = FileCategory.values();
		// Runs once for each category, each with its own aggregation of the parent.
		for (FileCategory cat : cats) {
			deleteMetadata(lsf, cat);
		}
	}

	/**
	 * Unsaved or null metadata is ignored and false returned.
	 */
	private boolean deleteMetadata(LocalServerMetadata metadata, boolean aggregate) {
		boolean success = false;
		if (metadata == null || metadata.isNewEntry()) {
			return success;
		}
		// File ID and category are read before delete so the parent lookup and the notification
		// use them afterwards.
		long fileID = metadata.getFileId();
		FileCategory category = metadata.getCategory();
		log.debug("Delete Metadata" + metadata);
		success = metadata.delete();
		if (success) {
			metadataPush.sendUpdate(category);
		}
		if (success && aggregate) {
			LocalServerFile file = lsfService.findById(fileID, false, false);
			if (file != null) {
				aggregate(lsfService.findById(file.getParentId(), false, false), metadata.getCategory(), file.isFile());
			}
		}
		return success;
	}

	/**
	 * LinkedHashMap keeps the enum order; keys are lower-case names such as "video".
	 */
	public Map<String, Long> getMetadataCounts() {
		Map<String, Long> map = new LinkedHashMap<String, Long>();
		for (FileCategory cat : FileCategory.values()) {
			map.put(cat.toString().toLowerCase(), countMetadata(cat));
		}
		return map;
	}

	public long countMetadata(FileCategory cat) {
		SQL metaSQL = getMetadataSQL(MetadataSQL.COUNT, cat);
		if (metaSQL != null) {
			// Returns 0 when the category has no COUNT statement.
			return DBServer.getInstance().read(long.class, metaSQL.prepared(), "Could not count metadata");
		}
		return 0;
	}

	public long countMetadataChildren(LocalServerMetadata metadata) {
		return countMetadataChildren(metadata.getFileId(), metadata.getCategory());
	}

	public long countMetadataChildren(LocalServerFile lsf, FileCategory cat) {
		return countMetadataChildren(lsf.getId(), cat);
	}

	/**
	 * Only video has COUNT_CHILDREN, so the others count 0.
	 */
	private long countMetadataChildren(long lsfid, FileCategory cat) {

		SQL metaSQL = getMetadataSQL(MetadataSQL.COUNT_CHILDREN, cat);
		if (metaSQL != null) {
			return DBServer.getInstance().read(long.class, metaSQL.prepared(), "Could not count metadata children", lsfid);
		}
		return 0;
	}

	/**
	 * Decides whether directory lsf should have its own node. Only two cases act: an existing node
	 * that should go is de-aggregated, and a missing one that should exist is aggregated; every
	 * other combination leaves things as they are.
	 */
	public void aggregate(LocalServerFile lsf, FileCategory cat, boolean changeIsFiles) {
		if (!FiletypeHandler.canAggregate(cat) || lsf == null) {
			return;
		}
		boolean transactionRun = false;
		LocalServerMetadata pmeta = null;
		boolean should_aggregate = false;
		// Only the lookup and child count run under the lock; the transaction runs outside it.
		synchronized (this) {
			// create true gives an unsaved instance when no node exists, so isNewEntry tells "no
			// node yet" apart from a stored one.
			pmeta = getMetadata(lsf.getId(), cat, true);
			should_aggregate = FiletypeHandler.shouldAggregate(cat, countMetadataChildren(lsf, cat), changeIsFiles);
		}
		log.debug("Attempting aggregation of directory=" + lsf + ", cat=" + cat + ", shouldAggregate=" + should_aggregate);
		if (pmeta == null) {
			log.debug("Could not create metadata for directory=" + lsf);
			return;
		}
		if (!pmeta.isNewEntry() && !should_aggregate) {
			log.debug("De-aggregating metadata: " + pmeta);
			AggregationTransaction transaction = new AggregationTransaction(lsf, cat, changeIsFiles);
			// The transaction is saved before it runs.
			transaction.save();
			transactionRun = transaction.run("Could not de-aggregate metadata: " + pmeta);
		} else if (pmeta.isNewEntry() && should_aggregate) {
			log.debug("Aggregating metadata: " + pmeta);
			AggregationTransaction transaction = new AggregationTransaction(lsf, cat, changeIsFiles);
			transaction.save();
			transactionRun = transaction.run("Could not aggregate metadata: " + pmeta);
		}
		// After a change the parent directory is checked next, with false because at that level
		// the changed child is a directory. The climb stops when no transaction runs or the parent
		// is not found.
		if (transactionRun) {
			aggregate(lsfService.findById(lsf.getParentId(), false, false), cat, false);
		}
	}

	/**
	 * Carries out one step: deletes or inserts the directory's node, then sets the root flags of
	 * its children. The aggregate argument is false so the write does not start a second climb
	 * alongside the one aggregate makes.
	 */
	synchronized void doAggregationTransaction(long lsfID, FileCategory cat, boolean changeIsFiles) {
		LocalServerFile lsf = lsfService.findById(lsfID, false, false);
		LocalServerMetadata pmeta = getMetadata(lsf.getId(), cat, true);
		boolean should_aggregate = FiletypeHandler.shouldAggregate(cat, countMetadataChildren(lsf, cat), changeIsFiles);

		if (!pmeta.isNewEntry() && !should_aggregate) {
			deleteMetadata(pmeta, false);
		} else if (pmeta.isNewEntry() && should_aggregate) {
			insertMetadata(pmeta, false);
		}
		// Children of a directory that holds a node are flagged non-root; otherwise they become
		// roots.
		if (should_aggregate) {
			markChildNodes(lsf, cat, false);
		} else {
			markChildNodes(lsf, cat, true);
		}
	}

	private boolean markChildNodes(LocalServerFile lsf, FileCategory cat, boolean root) {
		SQL metaSQL = getMetadataSQL(MetadataSQL.MARK_CHILD_ROOT, cat);
		if (metaSQL != null) {
			// Binds the flag first and the parent's file ID second.
			return DBServer.getInstance().executeUpdate(metaSQL, "could not update child nodes of parent=" + lsf + ", cat=" + cat + ", isRoot=" + root, root, lsf.getId());
		}
		return false;
	}

	public RenderedImage getThumbnail(LocalServerFile lsf, Dimensions d) throws IOException, TimeoutException {
		return FiletypeHandler.getThumbnail(lsf, d);
	}

	/**
	 * A file gives its own thumbnail. A directory tries its first children in order and returns
	 * the first non-null result, recursing into child directories.
	 */
	public RenderedImage getThumbnail(LocalServerMetadata meta, Dimensions d) throws IOException, TimeoutException {
		if (meta == null) {
			return null;
		}
		LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);
		if (lsf.isFile()) {
			return getThumbnail(lsf, d);
		} else if (FiletypeHandler.canAggregate(meta.getCategory())) {
			List<? extends LocalServerMetadata> children = getFirstMetadataChildren(meta);
			for (LocalServerMetadata child : children) {
				RenderedImage thumb = getThumbnail(child, d);
				if (thumb != null) {
					return thumb;
				}
		    }
		}
		return null;
	}

	/**
	 * Sends one update for the moved file's type when it is refreshed on rename. Then, for each
	 * aggregating category, it re-aggregates both the old and the new parent.
	 */
	public void handleMove(LocalServerFile oldParent, LocalServerFile newParent, LocalServerFile target) {
        if (FiletypeHandler.shouldRefreshOnRename(target)) {
            metadataPush.sendUpdate(target.getFileType());
        }
        for (FileCategory cat : FileCategory.values()) {
        	if (FiletypeHandler.canAggregate(cat)) {
            	aggregate(oldParent, cat, target.isFile());
            	aggregate(newParent, cat, target.isFile());
                if (FiletypeHandler.shouldRefreshOnRename(cat)) {
	                // At most one update per category is sent, even when both parents hold nodes.
	                if (getMetadata(oldParent.getId(), cat, false) != null) {
	                    metadataPush.sendUpdate(cat);
	                } else if (getMetadata(newParent.getId(), cat, false) != null) {
	                    metadataPush.sendUpdate(cat);
	                }
                }
        	}
        }
	}

	@SuppressWarnings("unchecked")
	public List<LocalServerMusicMetadata> findMusicAlbum(String albumArtist, String artist, String album) {
		if (!StringUtils.isEmpty(album)) {
			if (!StringUtils.isEmpty(albumArtist)) {
				return DBOps.readList(LocalServerMusicMetadata.class, SQL.GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ALBUM_ARTIST.prepared(), "Could not find album members for " + album + " by " + albumArtist, albumArtist, album);
			} else if (!StringUtils.isEmpty(artist)) {
				return DBOps.readList(LocalServerMusicMetadata.class, SQL.GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ARTIST.prepared(), "Could not find album members for " + album + " by " + artist, artist, album);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null for a category outside these three.
	 */
	private Class<? extends LocalServerMetadata> getMetadataClassForCategory(FileCategory cat) {
		switch (cat) {
			case Photo: return LocalServerPhotoMetadata.class;
			case Music: return LocalServerMusicMetadata.class;
			case Video: return LocalServerVideoMetadata.class;
		}
		return null;
	}

	/**
	 * Returns null when the category's map lacks the statement, which callers treat as nothing
	 * found.
	 */
	private SQL getMetadataSQL(MetadataSQL type, FileCategory cat) {
		switch (cat) {
			case Music: return musicSQL.get(type);
			case Video: return videoSQL.get(type);
			case Photo: return photoSQL.get(type);
		}
		return null;
	}

	/**
	 * Keys of the per-category statement maps.
	 */
	private enum MetadataSQL {
		FIND_BY_ID, FIND_BY_LSF, FIND_ROOT_NODES, FIND_CHILD_NODES, FIND_FIRST_CHILDREN_NODE,
		CHANGED, CHANGED_LIMIT, CHANGED_INITIAL_SYNC, CHANGED_INITIAL_SYNC_LIMIT,
		COUNT, COUNT_CHILDREN, MARK_CHILD_ROOT,
		CLEANUP_PARENT_FIX_COUNT, PREP_PARENT_FIX_COUNT, RUN_PARENT_FIX_COUNT, PARENT_FIX_COUNT,
	}

	@NoTable
	public static class ParentCount {
		private long parentID;
		private long childCount;
		private long isRootSum;
		private long isDirSum;
		private long nodeID;
		/**
		 * Cached file record of the parent, loaded by lsf().
		 */
		LocalServerFile lsf = null;

		public long getParentID() {
			return parentID;
		}

		public void setParentID(long parentID) {
			this.parentID = parentID;
		}

		public long getChildCount() {
			return childCount;
		}

		public void setChildCount(long childCount) {
			this.childCount = childCount;
		}

		public long getIsRootSum() {
			return isRootSum;
		}

		public void setIsRootSum(long isRootSum) {
			this.isRootSum = isRootSum;
		}

		public long getIsDirSum() {
			return isDirSum;
		}

		public void setIsDirSum(long isDirSum) {
			this.isDirSum = isDirSum;
		}

		public long getNodeID() {
			return nodeID;
		}

		public void setNodeID(long nodeID) {
			this.nodeID = nodeID;
		}

		/**
		 * True only for exactly one child and no directory children: childCount 1 with isDirSum 0
		 * gives true, and two file children give false.
		 */
		public boolean childIsFile() {
			return childCount == 1 && isDirSum == 0;
		}

		/**
		 * Reloads when nothing is cached or the cached record belongs to another ID, so a changed
		 * parentID is picked up.
		 */
		public synchronized LocalServerFile lsf() {
			if (lsf == null || lsf.getId() != getParentID()) {
				lsf = LocalServerFileService.getInstance().findById(getParentID(), false, false);
			}
			return lsf;
		}

		@Override
		public String toString() {
			// Calls lsf(), so printing a row may look up the file.
			return "nodeID=" + getNodeID() + ", childCount=" + getChildCount() + ", isRootSum=" + getIsRootSum() + ", Parent=" + lsf();
		}
	}

	/**
	 * Music has lookups, change queries and a count, but no tree, child-count, root-flag or
	 * parent-fix statements, so music metadata is never aggregated through these maps.
	 */
	private final static Map<MetadataSQL, SQL> musicSQL = new HashMap<MetadataSQL, SQL>() {{
		put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_MUSIC_FIND_BY_ID);
		put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_MUSIC_FIND_BY_LSF);
		put(MetadataSQL.CHANGED, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED);
		put(MetadataSQL.CHANGED_LIMIT, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_LIMIT);
		put(MetadataSQL.CHANGED_INITIAL_SYNC, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC);
		put(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC_LIMIT);
		put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_MUSIC);
	}};

	/**
	 * Video is the only category with the full set of tree and repair statements.
	 */
	private final static Map<MetadataSQL, SQL> videoSQL = new HashMap<MetadataSQL, SQL>() {{
		put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_VIDEO_FIND_BY_ID);
		put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_VIDEO_FIND_BY_LSF);
		put(MetadataSQL.FIND_ROOT_NODES, SQL.GET_LOCAL_SERVER_VIDEO_FIND_ROOT_NODES);
		put(MetadataSQL.FIND_CHILD_NODES, SQL.GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES);
		put(MetadataSQL.FIND_FIRST_CHILDREN_NODE, SQL.GET_LOCAL_SERVER_VIDEO_FIND_FIRST_CHILDREN_NODE);
		put(MetadataSQL.CHANGED, SQL.GET_LOCAL_SERVER_VIDEO_CHANGED);
		put(MetadataSQL.CHANGED_LIMIT, SQL.GET_LOCAL_SERVER_VIDEO_CHANGED_LIMIT);
		put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_VIDEO);
		put(MetadataSQL.COUNT_CHILDREN, SQL.COUNT_LOCAL_SERVER_VIDEO_CHILDREN);
		put(MetadataSQL.MARK_CHILD_ROOT, SQL.UPDATE_LOCAL_SERVER_VIDEO_MARK_CHILD_ROOT);
		put(MetadataSQL.CLEANUP_PARENT_FIX_COUNT, SQL.CLEANUP_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
		put(MetadataSQL.PREP_PARENT_FIX_COUNT, SQL.PREPARE_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
		put(MetadataSQL.RUN_PARENT_FIX_COUNT, SQL.RUN_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
		put(MetadataSQL.PARENT_FIX_COUNT, SQL.GET_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
	}};

	/**
	 * Empty, so every photo lookup yields null and the callers return null, an empty list or zero.
	 */
	private final static Map<MetadataSQL, SQL> photoSQL = new HashMap<MetadataSQL, SQL>() {{
	}};
}
