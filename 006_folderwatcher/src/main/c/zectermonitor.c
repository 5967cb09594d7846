/*
 * libzectermonitor: the native folder watcher that com.elrador.folderwatcher.LinuxFolderWatcher
 * loads, written on Linux inotify.
 *
 * init(logFile)          starts the watcher (one inotify instance, one reader thread).
 * addFolder(path, wid)   watches path and every directory under it (symlinks are not followed).
 * removeFolder(wid)      drops every watch of wid.
 * shutdown()             stops the reader thread and drops all watches.
 *
 * Changes are passed to the static com.elrador.folderwatcher.FolderWatcher.FWCallback(int event,
 * long wid, String path, String extra) with the codes of fsevent.h and paths relative to the
 * watched root, without a leading "/". A rename inside one watched root is one FILE_RENAMED call
 * (extra is the new path); a move out of or into a root is FILE_REMOVED or FILE_ADDED.
 *
 * FolderWatcher.ForceScan(long wid) asks Java to rescan a root. It is called when the inotify queue
 * overflowed (events were lost) and when a root that was lost (deleted, moved away or unmounted)
 * exists again; its watches are then added again. While a root is lost nothing is reported for it:
 * Java's availability checker reports the missing folder.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "fsevent.h"

#define WATCH_MASK (IN_CREATE | IN_DELETE | IN_CLOSE_WRITE | IN_MODIFY | IN_ATTRIB | \
                    IN_MOVED_FROM | IN_MOVED_TO | IN_DELETE_SELF | IN_MOVE_SELF | \
                    IN_DONT_FOLLOW | IN_EXCL_UNLINK | IN_ONLYDIR)
#define NBUCKETS 4096
#define MAX_DEPTH 256
#define MAX_PENDING 16
#define LOST_CHECK_MS 2000
#define PENDING_WAIT_MS 50

/* one (watch id, path relative to its root) that an inotify watch stands for */
typedef struct ref {
    jlong wid;
    char *rel;
} ref_t;

/* an inotify watch; one directory can belong to several roots */
typedef struct watch {
    int wd;
    int nrefs;
    ref_t *refs;
    struct watch *next;
} watch_t;

typedef struct root {
    jlong wid;
    char *path;
    int lost;
    struct root *next;
} root_t;

/* a call into Java, collected under the lock and made after it is released */
typedef struct call {
    int force;      /* 1: ForceScan(wid), 0: FWCallback(ev, wid, a, b) */
    int ev;
    jlong wid;
    char *a;
    char *b;
} call_t;

/* the first half of a move, waiting for its IN_MOVED_TO */
typedef struct pending {
    uint32_t cookie;
    int n;
    struct {
        jlong wid;
        char *rel;
        int isdir;
        int used;
    } e[MAX_PENDING];
} pending_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static watch_t *buckets[NBUCKETS];
static root_t *roots;
static pending_t pend;
static int have_pend;

static call_t *calls;
static int ncalls, capcalls;

static int ifd = -1;
static int wake_pipe[2] = { -1, -1 };
static pthread_t reader;
static int running;

static JavaVM *jvm;
static jclass fw_class, string_class;
static jmethodID fw_callback, force_scan, string_ctor, string_get_bytes;
static jstring utf8_name;

static FILE *logf;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

static void log_msg(const char *fmt, ...)
{
    if (!logf)
        return;
    pthread_mutex_lock(&log_lock);
    time_t now = time(NULL);
    struct tm tmv;
    char stamp[32];
    localtime_r(&now, &tmv);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tmv);
    fprintf(logf, "%s zectermonitor: ", stamp);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
    pthread_mutex_unlock(&log_lock);
}

static char *join(const char *a, const char *b)
{
    size_t la = strlen(a), lb = strlen(b);
    char *s = malloc(la + lb + 2);
    if (!s)
        return NULL;
    if (la == 0) {
        memcpy(s, b, lb + 1);
    } else {
        memcpy(s, a, la);
        s[la] = '/';
        memcpy(s + la + 1, b, lb + 1);
    }
    return s;
}

/* rel equals prefix or lies under it */
static int under(const char *rel, const char *prefix)
{
    size_t n = strlen(prefix);
    if (n == 0)
        return 1;
    return strncmp(rel, prefix, n) == 0 && (rel[n] == '\0' || rel[n] == '/');
}

/* ---- calls into Java ---- */

static void push_call(int force, int ev, jlong wid, const char *a, const char *b)
{
    /* a run of edits of one file (IN_MODIFY on every write) is passed on once */
    if (!force && ev == FS_EVENT_FILE_EDITED) {
        for (int i = ncalls - 1; i >= 0 && !calls[i].force && calls[i].ev == ev; i--)
            if (calls[i].wid == wid && strcmp(calls[i].a, a) == 0)
                return;
    }
    /* one rescan per root and batch is enough */
    if (force) {
        for (int i = 0; i < ncalls; i++)
            if (calls[i].force && calls[i].wid == wid)
                return;
    }
    if (ncalls == capcalls) {
        int cap = capcalls ? capcalls * 2 : 64;
        call_t *c = realloc(calls, cap * sizeof(call_t));
        if (!c)
            return;
        calls = c;
        capcalls = cap;
    }
    call_t *c = &calls[ncalls++];
    c->force = force;
    c->ev = ev;
    c->wid = wid;
    c->a = a ? strdup(a) : NULL;
    c->b = b ? strdup(b) : NULL;
}

static jstring to_jstring(JNIEnv *env, const char *s)
{
    if (!s)
        return NULL;
    jsize len = (jsize) strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (!bytes)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) s);
    jstring str = (jstring) (*env)->NewObject(env, string_class, string_ctor, bytes, utf8_name);
    (*env)->DeleteLocalRef(env, bytes);
    return str;
}

/* a Java string as UTF-8 bytes (not JNI's modified UTF-8); free() the result */
static char *from_jstring(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, string_get_bytes, utf8_name);
    if ((*env)->ExceptionCheck(env) || !bytes)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *r = malloc(len + 1);
    if (r) {
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) r);
        r[len] = '\0';
    }
    (*env)->DeleteLocalRef(env, bytes);
    return r;
}

static void dispatch_calls(JNIEnv *env, call_t *list, int n)
{
    for (int i = 0; i < n; i++) {
        call_t *c = &list[i];
        if (c->force) {
            (*env)->CallStaticVoidMethod(env, fw_class, force_scan, c->wid);
        } else {
            jstring a = to_jstring(env, c->a);
            jstring b = to_jstring(env, c->b);
            (*env)->CallStaticVoidMethod(env, fw_class, fw_callback, (jint) c->ev, c->wid, a, b);
            if (a)
                (*env)->DeleteLocalRef(env, a);
            if (b)
                (*env)->DeleteLocalRef(env, b);
        }
        if ((*env)->ExceptionCheck(env)) {
            log_msg("java exception in callback for wid %lld", (long long) c->wid);
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(c->a);
        free(c->b);
    }
}

/* ---- the watch table (callers hold lock) ---- */

static watch_t *watch_find(int wd)
{
    for (watch_t *w = buckets[(unsigned) wd % NBUCKETS]; w; w = w->next)
        if (w->wd == wd)
            return w;
    return NULL;
}

static watch_t *watch_get(int wd)
{
    watch_t *w = watch_find(wd);
    if (w)
        return w;
    w = calloc(1, sizeof(watch_t));
    if (!w)
        return NULL;
    w->wd = wd;
    w->next = buckets[(unsigned) wd % NBUCKETS];
    buckets[(unsigned) wd % NBUCKETS] = w;
    return w;
}

/* unlinks and frees w; rm asks the kernel to drop the watch too */
static void watch_free(watch_t *w, int rm)
{
    watch_t **pp = &buckets[(unsigned) w->wd % NBUCKETS];
    while (*pp && *pp != w)
        pp = &(*pp)->next;
    if (*pp)
        *pp = w->next;
    if (rm && ifd >= 0)
        inotify_rm_watch(ifd, w->wd);
    for (int i = 0; i < w->nrefs; i++)
        free(w->refs[i].rel);
    free(w->refs);
    free(w);
}

/* 0: added, 1: already there, 2: the wid reaches this directory under another path (a loop) */
static int watch_add_ref(watch_t *w, jlong wid, const char *rel)
{
    for (int i = 0; i < w->nrefs; i++) {
        if (w->refs[i].wid == wid)
            return strcmp(w->refs[i].rel, rel) == 0 ? 1 : 2;
    }
    ref_t *r = realloc(w->refs, (w->nrefs + 1) * sizeof(ref_t));
    if (!r)
        return 1;
    w->refs = r;
    w->refs[w->nrefs].wid = wid;
    w->refs[w->nrefs].rel = strdup(rel);
    w->nrefs++;
    return 0;
}

/* drops the watches of wid at prefix and under it (all of them for NULL) */
static void remove_watches(jlong wid, const char *prefix)
{
    for (int b = 0; b < NBUCKETS; b++) {
        watch_t *w = buckets[b];
        while (w) {
            watch_t *next = w->next;
            int j = 0;
            for (int i = 0; i < w->nrefs; i++) {
                if (w->refs[i].wid == wid && (!prefix || under(w->refs[i].rel, prefix)))
                    free(w->refs[i].rel);
                else
                    w->refs[j++] = w->refs[i];
            }
            w->nrefs = j;
            if (w->nrefs == 0)
                watch_free(w, 1);
            w = next;
        }
    }
}

/* a directory of wid moved inside its root: its watches and those under it take the new path */
static void rekey(jlong wid, const char *oldrel, const char *newrel)
{
    size_t lo = strlen(oldrel);
    for (int b = 0; b < NBUCKETS; b++) {
        for (watch_t *w = buckets[b]; w; w = w->next) {
            for (int i = 0; i < w->nrefs; i++) {
                ref_t *r = &w->refs[i];
                if (r->wid == wid && under(r->rel, oldrel)) {
                    char *n = malloc(strlen(newrel) + strlen(r->rel) - lo + 1);
                    if (!n)
                        continue;
                    strcpy(n, newrel);
                    strcat(n, r->rel + lo);
                    free(r->rel);
                    r->rel = n;
                }
            }
        }
    }
}

static root_t *root_find(jlong wid)
{
    for (root_t *r = roots; r; r = r->next)
        if (r->wid == wid)
            return r;
    return NULL;
}

/* watches dir and every directory under it; -1 if dir itself cannot be watched */
static int add_tree(jlong wid, const char *abs, const char *rel, int depth)
{
    int wd = inotify_add_watch(ifd, abs, WATCH_MASK);
    if (wd < 0) {
        log_msg("cannot watch %s: %s%s", abs, strerror(errno),
                errno == ENOSPC ? " (raise fs.inotify.max_user_watches)" : "");
        return -1;
    }
    watch_t *w = watch_get(wd);
    if (!w || watch_add_ref(w, wid, rel) == 2 || depth >= MAX_DEPTH)
        return 0;

    DIR *d = opendir(abs);
    if (!d)
        return 0;
    struct dirent *de;
    while ((de = readdir(d)) != NULL) {
        if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0)
            continue;
        char *cabs = join(abs, de->d_name);
        if (!cabs)
            continue;
        int isdir = de->d_type == DT_DIR;
        if (de->d_type == DT_UNKNOWN) {
            struct stat st;
            isdir = lstat(cabs, &st) == 0 && S_ISDIR(st.st_mode);
        }
        if (isdir) {
            char *crel = join(rel, de->d_name);
            if (crel)
                add_tree(wid, cabs, crel, depth + 1);
            free(crel);
        }
        free(cabs);
    }
    closedir(d);
    return 0;
}

static void add_subtree(jlong wid, const char *rel)
{
    root_t *r = root_find(wid);
    if (!r || r->lost)
        return;
    char *abs = join(r->path, rel);
    if (abs) {
        add_tree(wid, abs, rel, 0);
        free(abs);
    }
}

/* the root of wid was deleted, moved away or unmounted: stop following it */
static void root_lost(jlong wid)
{
    root_t *r = root_find(wid);
    if (!r || r->lost)
        return;
    r->lost = 1;
    remove_watches(wid, NULL);
    for (int i = 0; i < pend.n; i++)
        if (pend.e[i].wid == wid)
            pend.e[i].used = 1;
    log_msg("lost watched folder %s (wid %lld)", r->path, (long long) wid);
}

static void check_lost_roots(void)
{
    for (root_t *r = roots; r; r = r->next) {
        struct stat st;
        if (r->lost && stat(r->path, &st) == 0 && S_ISDIR(st.st_mode)) {
            if (add_tree(r->wid, r->path, "", 0) == 0) {
                r->lost = 0;
                log_msg("watched folder %s is back (wid %lld)", r->path, (long long) r->wid);
                push_call(1, 0, r->wid, NULL, NULL);
            }
        }
    }
}

/* the source of a move that got no IN_MOVED_TO left the root: a removal */
static void flush_pending(void)
{
    if (!have_pend)
        return;
    for (int i = 0; i < pend.n; i++) {
        if (!pend.e[i].used) {
            push_call(0, FS_EVENT_FILE_REMOVED, pend.e[i].wid, pend.e[i].rel, NULL);
            if (pend.e[i].isdir)
                remove_watches(pend.e[i].wid, pend.e[i].rel);
        }
        free(pend.e[i].rel);
    }
    pend.n = 0;
    have_pend = 0;
}

static void process_event(const struct inotify_event *ev)
{
    if (have_pend && !((ev->mask & IN_MOVED_TO) && ev->cookie == pend.cookie))
        flush_pending();

    if (ev->mask & IN_Q_OVERFLOW) {
        log_msg("event queue overflow, rescanning all watched folders");
        for (root_t *r = roots; r; r = r->next) {
            if (!r->lost) {
                add_tree(r->wid, r->path, "", 0);
                push_call(1, 0, r->wid, NULL, NULL);
            }
        }
        return;
    }

    watch_t *w = watch_find(ev->wd);
    if (!w)
        return;

    /* copies, since handling an event may change or free w */
    int n = w->nrefs;
    ref_t *refs = malloc((n ? n : 1) * sizeof(ref_t));
    if (!refs)
        return;
    for (int i = 0; i < n; i++) {
        refs[i].wid = w->refs[i].wid;
        refs[i].rel = strdup(w->refs[i].rel);
    }

    if (ev->mask & (IN_IGNORED | IN_DELETE_SELF | IN_MOVE_SELF | IN_UNMOUNT)) {
        /* a lost root; other directories are handled through their parent's events */
        for (int i = 0; i < n; i++)
            if (refs[i].rel[0] == '\0')
                root_lost(refs[i].wid);
        if (ev->mask & IN_IGNORED) {
            w = watch_find(ev->wd);
            if (w)
                watch_free(w, 0);
        }
        goto done;
    }

    if (ev->len == 0 || ev->name[0] == '\0')
        goto done;

    int isdir = (ev->mask & IN_ISDIR) != 0;
    int matched_move = (ev->mask & IN_MOVED_TO) && have_pend && ev->cookie == pend.cookie;

    for (int i = 0; i < n; i++) {
        jlong wid = refs[i].wid;
        char *full = join(refs[i].rel, ev->name);
        if (!full)
            continue;
        if (ev->mask & IN_MOVED_FROM) {
            if (have_pend && pend.cookie != ev->cookie)
                flush_pending();
            if (pend.n < MAX_PENDING) {
                have_pend = 1;
                pend.cookie = ev->cookie;
                pend.e[pend.n].wid = wid;
                pend.e[pend.n].rel = strdup(full);
                pend.e[pend.n].isdir = isdir;
                pend.e[pend.n].used = 0;
                pend.n++;
            } else {
                push_call(0, FS_EVENT_FILE_REMOVED, wid, full, NULL);
                if (isdir)
                    remove_watches(wid, full);
            }
        } else if (ev->mask & IN_MOVED_TO) {
            int k = -1;
            if (matched_move)
                for (int j = 0; j < pend.n; j++)
                    if (!pend.e[j].used && pend.e[j].wid == wid) {
                        k = j;
                        break;
                    }
            if (k >= 0) {
                pend.e[k].used = 1;
                push_call(0, FS_EVENT_FILE_RENAMED, wid, pend.e[k].rel, full);
                if (isdir)
                    rekey(wid, pend.e[k].rel, full);
            } else {
                push_call(0, FS_EVENT_FILE_ADDED, wid, full, NULL);
                if (isdir)
                    add_subtree(wid, full);
            }
        } else if (ev->mask & IN_CREATE) {
            push_call(0, FS_EVENT_FILE_ADDED, wid, full, NULL);
            if (isdir)
                add_subtree(wid, full);
        } else if (ev->mask & IN_DELETE) {
            push_call(0, FS_EVENT_FILE_REMOVED, wid, full, NULL);
            if (isdir)
                remove_watches(wid, full);
        } else if (ev->mask & (IN_CLOSE_WRITE | IN_MODIFY | IN_ATTRIB)) {
            push_call(0, FS_EVENT_FILE_EDITED, wid, full, NULL);
        }
        free(full);
    }
    /* sources of this move in other roots left theirs */
    if (matched_move)
        flush_pending();

done:
    for (int i = 0; i < n; i++)
        free(refs[i].rel);
    free(refs);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void *reader_main(void *arg)
{
    (void) arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, (char *) "FolderWatcher Native", NULL };
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) {
        log_msg("cannot attach reader thread to the JVM");
        return NULL;
    }

    char buf[64 * 1024] __attribute__((aligned(__alignof__(struct inotify_event))));
    long long last_check = now_ms();

    for (;;) {
        struct pollfd fds[2] = { { ifd, POLLIN, 0 }, { wake_pipe[0], POLLIN, 0 } };
        int timeout = have_pend ? PENDING_WAIT_MS : LOST_CHECK_MS;
        int pr = poll(fds, 2, timeout);
        if (pr < 0 && errno != EINTR) {
            log_msg("poll failed: %s", strerror(errno));
            break;
        }
        if (pr > 0 && (fds[1].revents & POLLIN))
            break;

        pthread_mutex_lock(&lock);
        if (pr > 0 && (fds[0].revents & POLLIN)) {
            for (;;) {
                ssize_t len = read(ifd, buf, sizeof buf);
                if (len <= 0)
                    break;
                for (char *p = buf; p < buf + len;) {
                    const struct inotify_event *ev = (const struct inotify_event *) p;
                    process_event(ev);
                    p += sizeof(struct inotify_event) + ev->len;
                }
            }
        } else if (pr == 0) {
            flush_pending();
        }
        if (now_ms() - last_check >= LOST_CHECK_MS) {
            last_check = now_ms();
            check_lost_roots();
        }
        call_t *list = calls;
        int n = ncalls;
        calls = NULL;
        ncalls = capcalls = 0;
        pthread_mutex_unlock(&lock);

        dispatch_calls(env, list, n);
        free(list);
    }

    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void free_all(void)
{
    for (int b = 0; b < NBUCKETS; b++) {
        while (buckets[b])
            watch_free(buckets[b], 0);
    }
    while (roots) {
        root_t *r = roots;
        roots = r->next;
        free(r->path);
        free(r);
    }
    for (int i = 0; i < pend.n; i++)
        free(pend.e[i].rel);
    pend.n = 0;
    have_pend = 0;
    for (int i = 0; i < ncalls; i++) {
        free(calls[i].a);
        free(calls[i].b);
    }
    free(calls);
    calls = NULL;
    ncalls = capcalls = 0;
}

static jboolean lookup_java(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "com/elrador/folderwatcher/FolderWatcher");
    if (!c)
        return JNI_FALSE;
    fw_class = (*env)->NewGlobalRef(env, c);
    fw_callback = (*env)->GetStaticMethodID(env, c, "FWCallback",
                                            "(IJLjava/lang/String;Ljava/lang/String;)V");
    force_scan = (*env)->GetStaticMethodID(env, c, "ForceScan", "(J)V");
    (*env)->DeleteLocalRef(env, c);
    c = (*env)->FindClass(env, "java/lang/String");
    if (!c)
        return JNI_FALSE;
    string_class = (*env)->NewGlobalRef(env, c);
    string_ctor = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
    string_get_bytes = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
    (*env)->DeleteLocalRef(env, c);
    jstring name = (*env)->NewStringUTF(env, "UTF-8");
    if (!name)
        return JNI_FALSE;
    utf8_name = (*env)->NewGlobalRef(env, name);
    (*env)->DeleteLocalRef(env, name);
    return fw_callback && force_scan && string_ctor && string_get_bytes;
}

static void release_java(JNIEnv *env)
{
    if (fw_class)
        (*env)->DeleteGlobalRef(env, fw_class);
    if (string_class)
        (*env)->DeleteGlobalRef(env, string_class);
    if (utf8_name)
        (*env)->DeleteGlobalRef(env, utf8_name);
    fw_class = string_class = NULL;
    utf8_name = NULL;
}

static void close_fds(void)
{
    if (ifd >= 0)
        close(ifd);
    if (wake_pipe[0] >= 0)
        close(wake_pipe[0]);
    if (wake_pipe[1] >= 0)
        close(wake_pipe[1]);
    ifd = wake_pipe[0] = wake_pipe[1] = -1;
}

JNIEXPORT jboolean JNICALL
Java_com_elrador_folderwatcher_LinuxFolderWatcher_init(JNIEnv *env, jclass cls, jstring logFile)
{
    (void) cls;
    pthread_mutex_lock(&lock);
    if (running) {
        pthread_mutex_unlock(&lock);
        return JNI_TRUE;
    }
    if ((*env)->GetJavaVM(env, &jvm) != JNI_OK || !lookup_java(env)) {
        (*env)->ExceptionClear(env);
        release_java(env);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    if (logFile && !logf) {
        char *path = from_jstring(env, logFile);
        if (path) {
            logf = fopen(path, "a");
            free(path);
        }
    }
    ifd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
    if (ifd < 0 || pipe2(wake_pipe, O_NONBLOCK | O_CLOEXEC) < 0) {
        log_msg("cannot start inotify: %s", strerror(errno));
        close_fds();
        release_java(env);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    if (pthread_create(&reader, NULL, reader_main, NULL) != 0) {
        log_msg("cannot start the reader thread");
        close_fds();
        release_java(env);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    running = 1;
    log_msg("started");
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_elrador_folderwatcher_LinuxFolderWatcher_shutdown(JNIEnv *env, jclass cls)
{
    (void) cls;
    pthread_mutex_lock(&lock);
    if (!running) {
        pthread_mutex_unlock(&lock);
        return JNI_TRUE;
    }
    running = 0;
    pthread_mutex_unlock(&lock);

    /* wake the reader and wait for it outside the lock, which it takes */
    char c = 1;
    if (write(wake_pipe[1], &c, 1) < 0)
        log_msg("cannot wake the reader thread: %s", strerror(errno));
    pthread_join(reader, NULL);

    pthread_mutex_lock(&lock);
    free_all();
    close_fds();
    release_java(env);
    log_msg("stopped");
    if (logf) {
        fclose(logf);
        logf = NULL;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_elrador_folderwatcher_LinuxFolderWatcher_addFolder(JNIEnv *env, jclass cls, jstring folder,
                                                            jlong wid)
{
    (void) cls;
    /* before init the String method ids are not looked up yet */
    if (!running)
        return JNI_FALSE;
    char *path = from_jstring(env, folder);
    if (!path)
        return JNI_FALSE;
    /* "/a/b/" and "/a/b" are the same root */
    size_t len = strlen(path);
    while (len > 1 && path[len - 1] == '/')
        path[--len] = '\0';

    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (!running) {
        pthread_mutex_unlock(&lock);
        free(path);
        return JNI_FALSE;
    }
    root_t *r = root_find(wid);
    if (r && strcmp(r->path, path) == 0 && !r->lost) {
        ok = JNI_TRUE;  /* already watched */
    } else {
        if (r) {
            /* the wid now names another folder */
            remove_watches(wid, NULL);
            free(r->path);
            r->path = strdup(path);
            r->lost = 0;
        }
        if (add_tree(wid, path, "", 0) == 0) {
            if (!r) {
                r = calloc(1, sizeof(root_t));
                if (r) {
                    r->wid = wid;
                    r->path = strdup(path);
                    r->next = roots;
                    roots = r;
                }
            }
            ok = r != NULL;
            log_msg("watching %s (wid %lld)", path, (long long) wid);
        } else if (r) {
            r->lost = 1;  /* picked up when it exists again */
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_elrador_folderwatcher_LinuxFolderWatcher_removeFolder(JNIEnv *env, jclass cls, jlong wid)
{
    (void) env;
    (void) cls;
    jboolean found = JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (root_t **pp = &roots; *pp; pp = &(*pp)->next) {
        if ((*pp)->wid == wid) {
            root_t *r = *pp;
            *pp = r->next;
            log_msg("stopped watching %s (wid %lld)", r->path, (long long) wid);
            free(r->path);
            free(r);
            found = JNI_TRUE;
            break;
        }
    }
    remove_watches(wid, NULL);
    for (int i = 0; i < pend.n; i++)
        if (pend.e[i].wid == wid)
            pend.e[i].used = 1;
    pthread_mutex_unlock(&lock);
    return found;
}
