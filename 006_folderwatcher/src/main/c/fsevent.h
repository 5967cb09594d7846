/*
 * Event codes passed to com.elrador.folderwatcher.FolderWatcher.FWCallback.
 * They must match com.elrador.folderwatcher.FsEvent.Event: change both together.
 */
#ifndef ZECTERMONITOR_FSEVENT_H
#define ZECTERMONITOR_FSEVENT_H

#define FS_EVENT_FILE_ADDED        1
#define FS_EVENT_FILE_REMOVED      2
#define FS_EVENT_FILE_EDITED       3
#define FS_EVENT_FILE_RENAMED_OLD  4
#define FS_EVENT_FILE_RENAMED_NEW  5
/* old path and new path in one call: FWCallback(FILE_RENAMED, wid, old, new) */
#define FS_EVENT_FILE_RENAMED      6

#endif
