/*
 * libzecterfs: the drive's FUSE file system (libfuse 2.9) for com.elrador.fuse.ElradorFUSE.
 *
 * mount(path) mounts the drive at path and serves it from a thread of its own; every file
 * operation calls the static methods of com.elrador.filesystem.FileSystemCallback:
 *   FSCallback(int op, String drivename, String path, Object param) -> Map
 *   ReadFileData(String handle, byte[] buffer, int bytesToRead, long offset) -> Map
 *   WriteFileData(String handle, byte[] buffer, int bytesToWrite, long offset) -> Map
 *   ReadLink(String drivename, String path, int unused) -> Map
 * Each reply holds "status" (200 success, 403, 404, 500) and, on failure, "error": the ordinal of
 * FsException.ErrorCode. The drive name is the mount point's last path component.
 * unmount() unmounts the drive and waits for the serving thread to end.
 *
 * Build: gcc -shared -fPIC -O2 -Wall zecterfs.c $(pkg-config --cflags --libs fuse)
 *        -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libzecterfs.so
 */
#define FUSE_USE_VERSION 26

#include <errno.h>
#include <fcntl.h>
#include <fuse.h>
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <time.h>
#include <unistd.h>

#ifndef ENODATA
#define ENODATA ENOATTR
#endif

/* FileSystemCallback.OP ordinals */
enum {
	OP_GET_SIZES = 0, OP_OPEN = 1, OP_CREATE_FILE = 2, OP_CREATE_DIR = 3, OP_DELETE_FILE = 4,
	OP_MOVE = 5, OP_CLOSE = 6, OP_CAN_DELETE_FILE = 7, OP_FORCE_SYNC = 8, OP_LIST = 9,
	OP_GET_ATTR = 10, OP_SET_ATTR = 11, OP_SET_EOF = 12, OP_LIST_XATTR = 13, OP_GET_XATTR = 14,
	OP_SET_XATTR = 15, OP_GET_ICON = 16, OP_GET_IS_EMPTY = 17, OP_SYMLINK = 20
};

/* Constants.FileType ordinals */
enum { TYPE_FILE = 0, TYPE_DIRECTORY = 1, TYPE_SYMLINK = 2 };

/* FsException.ErrorCode ordinals, in order: ENOENT, EIO, EACCESS, EEXIST, EAGAIN, ETIMEDOUT */
static const int error_codes[] = { ENOENT, EIO, EACCES, EEXIST, EAGAIN, ETIMEDOUT };

static JavaVM *jvm;
static pthread_key_t detach_key;
static pthread_once_t key_once = PTHREAD_ONCE_INIT;

static jclass cls_callback, cls_hashmap, cls_long, cls_number, cls_boolean, cls_list, cls_bytes, cls_string;
static jmethodID m_fscallback, m_read, m_write, m_readlink;
static jmethodID m_hashmap_init, m_map_put, m_map_get, m_long_valueof, m_number_longvalue,
	m_boolean_value, m_list_size, m_list_get;

static pthread_mutex_t mount_lock = PTHREAD_MUTEX_INITIALIZER;
static struct fuse *fuse_handle;
static struct fuse_chan *fuse_channel;
static char *mount_point;
static char drive_name[NAME_MAX + 1];
static pthread_t loop_thread;
static int loop_running;   /* the serving thread has not been joined yet */
static int loop_finished;  /* the serving thread has torn the mount down */

/* ---- JNI plumbing ---- */

static void detach_thread(void *unused)
{
	(void) unused;
	if (jvm)
		(*jvm)->DetachCurrentThread(jvm);
}

static void make_key(void)
{
	pthread_key_create(&detach_key, detach_thread);
}

/* The JNIEnv of this thread; FUSE threads attach as daemons and detach when they end. */
static JNIEnv *get_env(void)
{
	JNIEnv *env = NULL;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_OK)
		return env;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	pthread_once(&key_once, make_key);
	pthread_setspecific(detach_key, jvm);
	return env;
}

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	jclass global;
	if (local == NULL)
		return NULL;
	global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

/* Looks up the classes and methods once, on the thread that calls mount (it sees the app's classes). */
static int init_jni(JNIEnv *env)
{
	if (cls_callback)
		return 0;
	cls_hashmap = global_class(env, "java/util/HashMap");
	cls_long = global_class(env, "java/lang/Long");
	cls_number = global_class(env, "java/lang/Number");
	cls_boolean = global_class(env, "java/lang/Boolean");
	cls_list = global_class(env, "java/util/List");
	cls_bytes = global_class(env, "[B");
	cls_string = global_class(env, "java/lang/String");
	jclass cls_map = (*env)->FindClass(env, "java/util/Map");
	jclass cb = global_class(env, "com/elrador/filesystem/FileSystemCallback");
	if (!cls_hashmap || !cls_long || !cls_number || !cls_boolean || !cls_list || !cls_bytes ||
	    !cls_string || !cls_map || !cb)
		return -1;
	m_hashmap_init = (*env)->GetMethodID(env, cls_hashmap, "<init>", "()V");
	m_map_put = (*env)->GetMethodID(env, cls_map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	m_map_get = (*env)->GetMethodID(env, cls_map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	m_long_valueof = (*env)->GetStaticMethodID(env, cls_long, "valueOf", "(J)Ljava/lang/Long;");
	m_number_longvalue = (*env)->GetMethodID(env, cls_number, "longValue", "()J");
	m_boolean_value = (*env)->GetMethodID(env, cls_boolean, "booleanValue", "()Z");
	m_list_size = (*env)->GetMethodID(env, cls_list, "size", "()I");
	m_list_get = (*env)->GetMethodID(env, cls_list, "get", "(I)Ljava/lang/Object;");
	m_fscallback = (*env)->GetStaticMethodID(env, cb, "FSCallback",
		"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/util/Map;");
	m_read = (*env)->GetStaticMethodID(env, cb, "ReadFileData", "(Ljava/lang/String;[BIJ)Ljava/util/Map;");
	m_write = (*env)->GetStaticMethodID(env, cb, "WriteFileData", "(Ljava/lang/String;[BIJ)Ljava/util/Map;");
	m_readlink = (*env)->GetStaticMethodID(env, cb, "ReadLink",
		"(Ljava/lang/String;Ljava/lang/String;I)Ljava/util/Map;");
	(*env)->DeleteLocalRef(env, cls_map);
	if (!m_hashmap_init || !m_map_put || !m_map_get || !m_long_valueof || !m_number_longvalue ||
	    !m_boolean_value || !m_list_size || !m_list_get || !m_fscallback || !m_read || !m_write ||
	    !m_readlink)
		return -1;
	cls_callback = cb;
	return 0;
}

static int check_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static jobject map_get(JNIEnv *env, jobject map, const char *key)
{
	jstring jkey;
	jobject value;
	if (map == NULL)
		return NULL;
	jkey = (*env)->NewStringUTF(env, key);
	value = (*env)->CallObjectMethod(env, map, m_map_get, jkey);
	(*env)->DeleteLocalRef(env, jkey);
	if (check_exception(env))
		return NULL;
	return value;
}

static int map_has_number(JNIEnv *env, jobject map, const char *key)
{
	jobject v = map_get(env, map, key);
	return v != NULL && (*env)->IsInstanceOf(env, v, cls_number);
}

static long long map_long(JNIEnv *env, jobject map, const char *key, long long dflt)
{
	jobject v = map_get(env, map, key);
	if (v == NULL || !(*env)->IsInstanceOf(env, v, cls_number))
		return dflt;
	long long r = (*env)->CallLongMethod(env, v, m_number_longvalue);
	return check_exception(env) ? dflt : r;
}

static int map_bool(JNIEnv *env, jobject map, const char *key, int dflt)
{
	jobject v = map_get(env, map, key);
	if (v == NULL || !(*env)->IsInstanceOf(env, v, cls_boolean))
		return dflt;
	return (*env)->CallBooleanMethod(env, v, m_boolean_value) ? 1 : 0;
}

static void map_put(JNIEnv *env, jobject map, const char *key, jobject value)
{
	jstring jkey = (*env)->NewStringUTF(env, key);
	(*env)->CallObjectMethod(env, map, m_map_put, jkey, value);
	(*env)->DeleteLocalRef(env, jkey);
	check_exception(env);
}

static jobject new_long(JNIEnv *env, long long v)
{
	return (*env)->CallStaticObjectMethod(env, cls_long, m_long_valueof, (jlong) v);
}

static jobject new_map(JNIEnv *env)
{
	return (*env)->NewObject(env, cls_hashmap, m_hashmap_init);
}

/* 0 for a successful reply, else the negative errno the reply stands for. */
static int reply_errno(JNIEnv *env, jobject map)
{
	long long status, error;
	if (map == NULL)
		return -EIO;
	status = map_long(env, map, "status", 0);
	if (status == 200)
		return 0;
	if (map_has_number(env, map, "error")) {
		error = map_long(env, map, "error", -1);
		if (error >= 0 && error < (long long) (sizeof(error_codes) / sizeof(error_codes[0])))
			return -error_codes[error];
	}
	switch (status) {
	case 403:
		return -EACCES;
	case 404:
		return -ENOENT;
	default:
		return -EIO;
	}
}

/* Calls FSCallback(op, drive, path, param). The caller owns a local frame. */
static jobject fs_call(JNIEnv *env, int op, const char *path, jobject param)
{
	jstring jdrive = (*env)->NewStringUTF(env, drive_name);
	jstring jpath = (*env)->NewStringUTF(env, path);
	jobject map = (*env)->CallStaticObjectMethod(env, cls_callback, m_fscallback, (jint) op, jdrive, jpath, param);
	if (check_exception(env))
		return NULL;
	return map;
}

#define BEGIN_CALL(env) \
	JNIEnv *env = get_env(); \
	if (env == NULL || (*env)->PushLocalFrame(env, 64) != 0) \
		return -EIO;
#define END_CALL(env, result) \
	do { (*env)->PopLocalFrame(env, NULL); return (result); } while (0)

/* Handles are the Java handle strings, kept in fi->fh. */
static jstring handle_string(JNIEnv *env, struct fuse_file_info *fi)
{
	if (fi == NULL || fi->fh == 0)
		return NULL;
	return (*env)->NewStringUTF(env, (const char *) (uintptr_t) fi->fh);
}

static int store_handle(JNIEnv *env, jobject map, struct fuse_file_info *fi)
{
	jobject h = map_get(env, map, "handle");
	const char *chars;
	fi->fh = 0;
	if (h == NULL || !(*env)->IsInstanceOf(env, h, cls_string))
		return 0;
	chars = (*env)->GetStringUTFChars(env, (jstring) h, NULL);
	if (chars == NULL)
		return -ENOMEM;
	fi->fh = (uint64_t) (uintptr_t) strdup(chars);
	(*env)->ReleaseStringUTFChars(env, (jstring) h, chars);
	return fi->fh ? 0 : -ENOMEM;
}

static void ms_to_timespec(long long ms, struct timespec *ts)
{
	ts->tv_sec = (time_t) (ms / 1000);
	ts->tv_nsec = (long) ((ms % 1000) * 1000000L);
}

/* ---- file operations ---- */

static int zfs_getattr(const char *path, struct stat *st)
{
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_GET_ATTR, path, NULL);
	int res = reply_errno(env, map);
	if (res == 0 && !map_has_number(env, map, "type"))
		res = -ENOENT;
	if (res == 0) {
		long long type = map_long(env, map, "type", TYPE_FILE);
		int writable = map_bool(env, map, "writable", 1);
		memset(st, 0, sizeof(*st));
		if (type == TYPE_DIRECTORY) {
			st->st_mode = S_IFDIR | (writable ? 0755 : 0555);
			st->st_nlink = 2;
			st->st_size = 4096;
		} else if (type == TYPE_SYMLINK) {
			st->st_mode = S_IFLNK | 0777;
			st->st_nlink = 1;
			st->st_size = map_long(env, map, "size", 0);
		} else {
			st->st_mode = S_IFREG | (writable ? 0644 : 0444);
			st->st_nlink = 1;
			st->st_size = map_long(env, map, "size", 0);
		}
		st->st_uid = getuid();
		st->st_gid = getgid();
		st->st_blksize = 4096;
		st->st_blocks = (st->st_size + 511) / 512;
		ms_to_timespec(map_long(env, map, "last_modified", 0), &st->st_mtim);
		ms_to_timespec(map_long(env, map, "last_accessed", 0), &st->st_atim);
		ms_to_timespec(map_long(env, map, "creation_time", 0), &st->st_ctim);
	}
	END_CALL(env, res);
}

static int zfs_readdir(const char *path, void *buf, fuse_fill_dir_t filler, off_t offset,
		       struct fuse_file_info *fi)
{
	(void) offset;
	(void) fi;
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_LIST, path, NULL);
	int res = reply_errno(env, map);
	if (res == -EACCES)
		res = -ENOTDIR;
	if (res == 0) {
		jobject children = map_get(env, map, "children");
		filler(buf, ".", NULL, 0);
		filler(buf, "..", NULL, 0);
		if (children != NULL && (*env)->IsInstanceOf(env, children, cls_list)) {
			jint n = (*env)->CallIntMethod(env, children, m_list_size);
			for (jint i = 0; i < n && !check_exception(env); i++) {
				jobject name = (*env)->CallObjectMethod(env, children, m_list_get, i);
				if (name == NULL || !(*env)->IsInstanceOf(env, name, cls_string))
					continue;
				const char *chars = (*env)->GetStringUTFChars(env, (jstring) name, NULL);
				if (chars != NULL) {
					filler(buf, chars, NULL, 0);
					(*env)->ReleaseStringUTFChars(env, (jstring) name, chars);
				}
				(*env)->DeleteLocalRef(env, name);
			}
		}
	}
	END_CALL(env, res);
}

static int zfs_open(const char *path, struct fuse_file_info *fi)
{
	const char *mode;
	switch (fi->flags & O_ACCMODE) {
	case O_WRONLY:
		mode = "1";
		break;
	case O_RDWR:
		mode = "2";
		break;
	default:
		mode = "0";
	}
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_OPEN, path, (*env)->NewStringUTF(env, mode));
	int res = reply_errno(env, map);
	if (res == 0)
		res = store_handle(env, map, fi);
	END_CALL(env, res);
}

static int zfs_create(const char *path, mode_t mode, struct fuse_file_info *fi)
{
	(void) mode;
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_CREATE_FILE, path, NULL);
	int res = reply_errno(env, map);
	if (res == 0)
		res = store_handle(env, map, fi);
	END_CALL(env, res);
}

static int zfs_release(const char *path, struct fuse_file_info *fi)
{
	BEGIN_CALL(env);
	jstring handle = handle_string(env, fi);
	int res = 0;
	if (handle != NULL) {
		jobject map = fs_call(env, OP_CLOSE, path, handle);
		res = reply_errno(env, map);
		free((void *) (uintptr_t) fi->fh);
		fi->fh = 0;
	}
	END_CALL(env, res);
}

static int zfs_read(const char *path, char *buf, size_t size, off_t offset, struct fuse_file_info *fi)
{
	(void) path;
	BEGIN_CALL(env);
	jstring handle = handle_string(env, fi);
	int res;
	if (handle == NULL)
		END_CALL(env, -EBADF);
	jbyteArray jbuf = (*env)->NewByteArray(env, (jsize) size);
	if (jbuf == NULL) {
		check_exception(env);
		END_CALL(env, -ENOMEM);
	}
	jobject map = (*env)->CallStaticObjectMethod(env, cls_callback, m_read, handle, jbuf, (jint) size, (jlong) offset);
	if (check_exception(env))
		map = NULL;
	res = reply_errno(env, map);
	if (res == 0) {
		long long n = map_long(env, map, "bytesRead", 0);
		if (n < 0)
			n = 0;
		if (n > (long long) size)
			n = size;
		(*env)->GetByteArrayRegion(env, jbuf, 0, (jsize) n, (jbyte *) buf);
		res = (int) n;
	}
	END_CALL(env, res);
}

static int zfs_write(const char *path, const char *buf, size_t size, off_t offset,
		     struct fuse_file_info *fi)
{
	(void) path;
	BEGIN_CALL(env);
	jstring handle = handle_string(env, fi);
	int res;
	if (handle == NULL)
		END_CALL(env, -EBADF);
	jbyteArray jbuf = (*env)->NewByteArray(env, (jsize) size);
	if (jbuf == NULL) {
		check_exception(env);
		END_CALL(env, -ENOMEM);
	}
	(*env)->SetByteArrayRegion(env, jbuf, 0, (jsize) size, (const jbyte *) buf);
	jobject map = (*env)->CallStaticObjectMethod(env, cls_callback, m_write, handle, jbuf, (jint) size, (jlong) offset);
	if (check_exception(env))
		map = NULL;
	res = reply_errno(env, map);
	if (res == 0)
		res = (int) map_long(env, map, "bytesWritten", 0);
	END_CALL(env, res);
}

static int zfs_mkdir(const char *path, mode_t mode)
{
	(void) mode;
	BEGIN_CALL(env);
	int res = reply_errno(env, fs_call(env, OP_CREATE_DIR, path, NULL));
	END_CALL(env, res);
}

static int zfs_unlink(const char *path)
{
	BEGIN_CALL(env);
	int res = reply_errno(env, fs_call(env, OP_DELETE_FILE, path, NULL));
	END_CALL(env, res);
}

static int zfs_rmdir(const char *path)
{
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_GET_IS_EMPTY, path, NULL);
	int res = reply_errno(env, map);
	if (res == 0 && !map_bool(env, map, "is_empty", 1))
		res = -ENOTEMPTY;
	if (res == 0)
		res = reply_errno(env, fs_call(env, OP_DELETE_FILE, path, NULL));
	END_CALL(env, res);
}

static int zfs_rename(const char *from, const char *to)
{
	BEGIN_CALL(env);
	int res = reply_errno(env, fs_call(env, OP_MOVE, from, (*env)->NewStringUTF(env, to)));
	END_CALL(env, res);
}

static int zfs_symlink(const char *target, const char *link)
{
	BEGIN_CALL(env);
	int res = reply_errno(env, fs_call(env, OP_SYMLINK, link, (*env)->NewStringUTF(env, target)));
	END_CALL(env, res);
}

static int zfs_readlink(const char *path, char *buf, size_t size)
{
	BEGIN_CALL(env);
	jstring jdrive = (*env)->NewStringUTF(env, drive_name);
	jstring jpath = (*env)->NewStringUTF(env, path);
	jobject map = (*env)->CallStaticObjectMethod(env, cls_callback, m_readlink, jdrive, jpath, (jint) 0);
	if (check_exception(env))
		map = NULL;
	int res = reply_errno(env, map);
	if (res == 0) {
		jobject link = map_get(env, map, "linkPath");
		if (link == NULL || !(*env)->IsInstanceOf(env, link, cls_string)) {
			res = -EINVAL;
		} else if (size > 0) {
			const char *chars = (*env)->GetStringUTFChars(env, (jstring) link, NULL);
			if (chars == NULL)
				END_CALL(env, -ENOMEM);
			strncpy(buf, chars, size - 1);
			buf[size - 1] = '\0';
			(*env)->ReleaseStringUTFChars(env, (jstring) link, chars);
		}
	}
	END_CALL(env, res);
}

/* SET_EOF on an open handle: {handle, size} */
static int set_eof(JNIEnv *env, const char *path, jstring handle, off_t size)
{
	jobject param = new_map(env);
	if (param == NULL)
		return -ENOMEM;
	map_put(env, param, "handle", handle);
	map_put(env, param, "size", new_long(env, size));
	return reply_errno(env, fs_call(env, OP_SET_EOF, path, param));
}

static int zfs_ftruncate(const char *path, off_t size, struct fuse_file_info *fi)
{
	BEGIN_CALL(env);
	jstring handle = handle_string(env, fi);
	int res = handle == NULL ? -EBADF : set_eof(env, path, handle, size);
	END_CALL(env, res);
}

/* A truncate by path goes through a handle of its own, so closing it records the change. */
static int zfs_truncate(const char *path, off_t size)
{
	struct fuse_file_info fi;
	int res;
	memset(&fi, 0, sizeof(fi));
	fi.flags = O_WRONLY;
	res = zfs_open(path, &fi);
	if (res != 0)
		return res;
	if (fi.fh == 0)
		return -EISDIR;
	res = zfs_ftruncate(path, size, &fi);
	int closed = zfs_release(path, &fi);
	return res != 0 ? res : closed;
}

static int zfs_utimens(const char *path, const struct timespec ts[2])
{
	struct timespec mtime = ts[1];
	if (mtime.tv_nsec == UTIME_OMIT)
		return 0;
	if (mtime.tv_nsec == UTIME_NOW)
		clock_gettime(CLOCK_REALTIME, &mtime);
	BEGIN_CALL(env);
	jobject param = new_map(env);
	if (param == NULL)
		END_CALL(env, -ENOMEM);
	/* Unix milliseconds, the unit getattr reports */
	map_put(env, param, "last_modified", new_long(env, (long long) mtime.tv_sec * 1000 + mtime.tv_nsec / 1000000));
	int res = reply_errno(env, fs_call(env, OP_SET_ATTR, path, param));
	END_CALL(env, res);
}

static int zfs_chmod(const char *path, mode_t mode)
{
	(void) path;
	(void) mode;
	return 0;
}

static int zfs_chown(const char *path, uid_t uid, gid_t gid)
{
	(void) path;
	(void) uid;
	(void) gid;
	return 0;
}

static int zfs_flush(const char *path, struct fuse_file_info *fi)
{
	(void) path;
	(void) fi;
	return 0;
}

static int zfs_fsync(const char *path, int datasync, struct fuse_file_info *fi)
{
	(void) datasync;
	(void) fi;
	BEGIN_CALL(env);
	int res = reply_errno(env, fs_call(env, OP_FORCE_SYNC, path, NULL));
	END_CALL(env, res);
}

static int zfs_statfs(const char *path, struct statvfs *st)
{
	(void) path;
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_GET_SIZES, "/", NULL);
	int res = reply_errno(env, map);
	if (res == 0) {
		long long kb = map_long(env, map, "size", 0);
		long long kb_left = map_long(env, map, "kbLeft", 0);
		memset(st, 0, sizeof(*st));
		st->f_bsize = 1024;
		st->f_frsize = 1024;
		st->f_blocks = kb;
		st->f_bfree = kb_left;
		st->f_bavail = kb_left;
		st->f_files = 1000000;
		st->f_ffree = 1000000;
		st->f_favail = 1000000;
		st->f_namemax = 255;
	}
	END_CALL(env, res);
}

static int zfs_listxattr(const char *path, char *list, size_t size)
{
	BEGIN_CALL(env);
	jobject map = fs_call(env, OP_LIST_XATTR, path, NULL);
	int res = reply_errno(env, map);
	if (res == 0) {
		jobject attrs = map_get(env, map, "attrs");
		size_t total = 0;
		if (attrs != NULL && (*env)->IsInstanceOf(env, attrs, cls_list)) {
			jint n = (*env)->CallIntMethod(env, attrs, m_list_size);
			for (jint i = 0; i < n && res == 0 && !check_exception(env); i++) {
				jobject name = (*env)->CallObjectMethod(env, attrs, m_list_get, i);
				if (name == NULL || !(*env)->IsInstanceOf(env, name, cls_string))
					continue;
				const char *chars = (*env)->GetStringUTFChars(env, (jstring) name, NULL);
				if (chars == NULL)
					END_CALL(env, -ENOMEM);
				size_t len = strlen(chars) + 1;
				if (size > 0) {
					if (total + len > size)
						res = -ERANGE;
					else
						memcpy(list + total, chars, len);
				}
				total += len;
				(*env)->ReleaseStringUTFChars(env, (jstring) name, chars);
				(*env)->DeleteLocalRef(env, name);
			}
		}
		if (res == 0)
			res = (int) total;
	}
	END_CALL(env, res);
}

static int zfs_getxattr(const char *path, const char *name, char *value, size_t size)
{
	BEGIN_CALL(env);
	jobject param = new_map(env);
	if (param == NULL)
		END_CALL(env, -ENOMEM);
	map_put(env, param, "key", (*env)->NewStringUTF(env, name));
	map_put(env, param, "position", new_long(env, 0));
	map_put(env, param, "size", new_long(env, size > 0 ? (long long) size + 1 : (long long) INT_MAX));
	jobject map = fs_call(env, OP_GET_XATTR, path, param);
	int res = reply_errno(env, map);
	if (res == 0) {
		jobject v = map_get(env, map, "value");
		if (v == NULL || !(*env)->IsInstanceOf(env, v, cls_bytes)) {
			res = -ENODATA;
		} else {
			jsize len = (*env)->GetArrayLength(env, (jbyteArray) v);
			if (size > 0) {
				if ((size_t) len > size)
					END_CALL(env, -ERANGE);
				(*env)->GetByteArrayRegion(env, (jbyteArray) v, 0, len, (jbyte *) value);
			}
			res = len;
		}
	}
	END_CALL(env, res);
}

/* value NULL removes the attribute */
static int set_xattr(const char *path, const char *name, const char *value, size_t size)
{
	BEGIN_CALL(env);
	jobject param = new_map(env);
	if (param == NULL)
		END_CALL(env, -ENOMEM);
	map_put(env, param, "key", (*env)->NewStringUTF(env, name));
	map_put(env, param, "position", new_long(env, 0));
	if (value != NULL) {
		jbyteArray jv = (*env)->NewByteArray(env, (jsize) size);
		if (jv == NULL) {
			check_exception(env);
			END_CALL(env, -ENOMEM);
		}
		(*env)->SetByteArrayRegion(env, jv, 0, (jsize) size, (const jbyte *) value);
		map_put(env, param, "value", jv);
	}
	int res = reply_errno(env, fs_call(env, OP_SET_XATTR, path, param));
	END_CALL(env, res);
}

static int zfs_setxattr(const char *path, const char *name, const char *value, size_t size, int flags)
{
	(void) flags;
	return set_xattr(path, name, value, size);
}

static int zfs_removexattr(const char *path, const char *name)
{
	return set_xattr(path, name, NULL, 0);
}

static struct fuse_operations zfs_ops = {
	.getattr = zfs_getattr,
	.readlink = zfs_readlink,
	.mkdir = zfs_mkdir,
	.unlink = zfs_unlink,
	.rmdir = zfs_rmdir,
	.symlink = zfs_symlink,
	.rename = zfs_rename,
	.chmod = zfs_chmod,
	.chown = zfs_chown,
	.truncate = zfs_truncate,
	.open = zfs_open,
	.read = zfs_read,
	.write = zfs_write,
	.statfs = zfs_statfs,
	.flush = zfs_flush,
	.release = zfs_release,
	.fsync = zfs_fsync,
	.setxattr = zfs_setxattr,
	.getxattr = zfs_getxattr,
	.listxattr = zfs_listxattr,
	.removexattr = zfs_removexattr,
	.readdir = zfs_readdir,
	.create = zfs_create,
	.ftruncate = zfs_ftruncate,
	.utimens = zfs_utimens,
};

/* ---- mount and unmount ---- */

/* Serves the drive until it is unmounted (here or by fusermount), then tears the mount down. */
static void *loop_main(void *arg)
{
	struct fuse *f = (struct fuse *) arg;
	fuse_loop_mt(f);
	pthread_mutex_lock(&mount_lock);
	fuse_unmount(mount_point, fuse_channel);
	fuse_destroy(f);
	fuse_handle = NULL;
	fuse_channel = NULL;
	loop_finished = 1;
	pthread_mutex_unlock(&mount_lock);
	return NULL;
}

static void throw_io(JNIEnv *env, const char *message)
{
	jclass ioe = (*env)->FindClass(env, "java/io/IOException");
	if (ioe != NULL)
		(*env)->ThrowNew(env, ioe, message);
}

/* Joins a serving thread whose mount has ended; 1 if a mount is still being served. */
static int reap_finished_locked(void)
{
	if (!loop_running)
		return 0;
	if (!loop_finished)
		return 1;
	pthread_mutex_unlock(&mount_lock);
	pthread_join(loop_thread, NULL);
	pthread_mutex_lock(&mount_lock);
	loop_running = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_com_elrador_fuse_ElradorFUSE_mount(JNIEnv *env, jclass cls, jstring jpath)
{
	(void) cls;
	const char *path;
	const char *base;
	char options[512];
	char *argv[4];
	struct fuse_args args;

	if (jpath == NULL) {
		throw_io(env, "No mount point");
		return;
	}
	if (jvm == NULL && (*env)->GetJavaVM(env, &jvm) != 0) {
		throw_io(env, "Cannot get the Java VM");
		return;
	}
	if (init_jni(env) != 0) {
		check_exception(env);
		throw_io(env, "Cannot find the file system callbacks");
		return;
	}

	pthread_mutex_lock(&mount_lock);
	if (reap_finished_locked()) {
		pthread_mutex_unlock(&mount_lock);
		throw_io(env, "The drive is already mounted");
		return;
	}

	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL) {
		pthread_mutex_unlock(&mount_lock);
		return;
	}
	free(mount_point);
	mount_point = strdup(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);

	/* the drive is named after the mount point, e.g. /home/u/ZumoDrive is "ZumoDrive" */
	base = strrchr(mount_point, '/');
	base = base ? base + 1 : mount_point;
	strncpy(drive_name, base, sizeof(drive_name) - 1);
	drive_name[sizeof(drive_name) - 1] = '\0';

	snprintf(options, sizeof(options), "fsname=%s,subtype=zecterfs,big_writes,max_write=131072", drive_name);
	argv[0] = "zecterfs";
	argv[1] = "-o";
	argv[2] = options;
	argv[3] = NULL;
	args.argc = 3;
	args.argv = argv;
	args.allocated = 0;

	fuse_channel = fuse_mount(mount_point, &args);
	if (fuse_channel == NULL) {
		fuse_opt_free_args(&args);
		pthread_mutex_unlock(&mount_lock);
		throw_io(env, "Cannot mount the drive");
		return;
	}
	fuse_handle = fuse_new(fuse_channel, &args, &zfs_ops, sizeof(zfs_ops), NULL);
	fuse_opt_free_args(&args);
	if (fuse_handle == NULL) {
		fuse_unmount(mount_point, fuse_channel);
		fuse_channel = NULL;
		pthread_mutex_unlock(&mount_lock);
		throw_io(env, "Cannot start the drive's file system");
		return;
	}
	loop_finished = 0;
	if (pthread_create(&loop_thread, NULL, loop_main, fuse_handle) != 0) {
		fuse_unmount(mount_point, fuse_channel);
		fuse_destroy(fuse_handle);
		fuse_handle = NULL;
		fuse_channel = NULL;
		pthread_mutex_unlock(&mount_lock);
		throw_io(env, "Cannot start the drive's thread");
		return;
	}
	loop_running = 1;
	pthread_mutex_unlock(&mount_lock);
}

JNIEXPORT void JNICALL Java_com_elrador_fuse_ElradorFUSE_unmount(JNIEnv *env, jclass cls)
{
	(void) env;
	(void) cls;
	pthread_mutex_lock(&mount_lock);
	if (!loop_running) {
		pthread_mutex_unlock(&mount_lock);
		return;
	}
	if (!loop_finished && fuse_handle != NULL) {
		fuse_exit(fuse_handle);
		/* unmount by path: the serving thread's read of /dev/fuse then ends */
		fuse_unmount(mount_point, NULL);
	}
	pthread_mutex_unlock(&mount_lock);
	pthread_join(loop_thread, NULL);
	pthread_mutex_lock(&mount_lock);
	loop_running = 0;
	pthread_mutex_unlock(&mount_lock);
}
