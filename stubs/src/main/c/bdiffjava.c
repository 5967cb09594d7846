/*
 * Stand-in for libBDiffJava, the BDiff vendor's native library behind com.mellavel.BDiff
 * (011_mellavel), which is not available. Written from BDiff's native declarations on top of
 * librsync (Debian librsync-dev): an rsync-style signature of a base file, a delta of a new file
 * against a signature, and a patch of a base file with a delta. Files are named by path; each
 * function returns JNI_TRUE on success. The signature/delta format is librsync's.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/src/main/c/bdiffjava.c -lrsync -o libBDiffJava.so
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>
#include <librsync.h>

/* Runs op on the three UTF-8 paths; a NULL path stays NULL. */
typedef jboolean (*bdiff_op)(const char *a, const char *b, const char *c);

static jboolean with_paths(JNIEnv *env, jstring ja, jstring jb, jstring jc, bdiff_op op)
{
	const char *a = NULL, *b = NULL, *c = NULL;
	jboolean result = JNI_FALSE;

	if (ja == NULL || jb == NULL)
		return JNI_FALSE;
	a = (*env)->GetStringUTFChars(env, ja, NULL);
	b = (*env)->GetStringUTFChars(env, jb, NULL);
	if (jc != NULL)
		c = (*env)->GetStringUTFChars(env, jc, NULL);
	if (a != NULL && b != NULL && (jc == NULL || c != NULL))
		result = op(a, b, c);
	if (a != NULL)
		(*env)->ReleaseStringUTFChars(env, ja, a);
	if (b != NULL)
		(*env)->ReleaseStringUTFChars(env, jb, b);
	if (c != NULL)
		(*env)->ReleaseStringUTFChars(env, jc, c);
	return result;
}

/* Closes f and reports whether the close (the final flush) worked. */
static int close_ok(FILE *f)
{
	return f != NULL && fclose(f) == 0;
}

/* base -> sig */
static jboolean signature(const char *base, const char *sig, const char *unused)
{
	struct stat st;
	rs_magic_number magic = 0;
	size_t block_len = 0, strong_len = 0;
	FILE *in, *out;
	rs_result r;

	(void) unused;
	if (stat(base, &st) != 0)
		return JNI_FALSE;
	if (rs_sig_args((rs_long_t) st.st_size, &magic, &block_len, &strong_len) != RS_DONE)
		return JNI_FALSE;
	in = fopen(base, "rb");
	if (in == NULL)
		return JNI_FALSE;
	out = fopen(sig, "wb");
	if (out == NULL) {
		fclose(in);
		return JNI_FALSE;
	}
	r = rs_sig_file(in, out, block_len, strong_len, magic, NULL);
	fclose(in);
	return (close_ok(out) && r == RS_DONE) ? JNI_TRUE : JNI_FALSE;
}

/* new file + sig -> delta */
static jboolean delta(const char *newfile, const char *sig, const char *deltafile)
{
	FILE *sigf, *in, *out;
	rs_signature_t *sums = NULL;
	rs_result r;

	sigf = fopen(sig, "rb");
	if (sigf == NULL)
		return JNI_FALSE;
	r = rs_loadsig_file(sigf, &sums, NULL);
	fclose(sigf);
	if (r != RS_DONE)
		return JNI_FALSE;
	if (rs_build_hash_table(sums) != RS_DONE) {
		rs_free_sumset(sums);
		return JNI_FALSE;
	}
	in = fopen(newfile, "rb");
	out = (in != NULL) ? fopen(deltafile, "wb") : NULL;
	if (in == NULL || out == NULL) {
		if (in != NULL)
			fclose(in);
		rs_free_sumset(sums);
		return JNI_FALSE;
	}
	r = rs_delta_file(sums, in, out, NULL);
	fclose(in);
	rs_free_sumset(sums);
	return (close_ok(out) && r == RS_DONE) ? JNI_TRUE : JNI_FALSE;
}

/* base + delta -> new file */
static jboolean patch(const char *base, const char *deltafile, const char *newfile)
{
	FILE *basef, *deltaf, *out;
	rs_result r;

	basef = fopen(base, "rb");
	deltaf = fopen(deltafile, "rb");
	out = (basef != NULL && deltaf != NULL) ? fopen(newfile, "wb") : NULL;
	if (out == NULL) {
		if (basef != NULL)
			fclose(basef);
		if (deltaf != NULL)
			fclose(deltaf);
		return JNI_FALSE;
	}
	r = rs_patch_file(basef, deltaf, out, NULL);
	fclose(basef);
	fclose(deltaf);
	return (close_ok(out) && r == RS_DONE) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mellavel_BDiff__1generateSignature(JNIEnv *env, jclass cls,
		jstring baseFile, jstring sigFile)
{
	(void) cls;
	return with_paths(env, baseFile, sigFile, NULL, signature);
}

JNIEXPORT jboolean JNICALL Java_com_mellavel_BDiff__1generateDelta(JNIEnv *env, jclass cls,
		jstring newFile, jstring sigFile, jstring deltaFile)
{
	(void) cls;
	if (deltaFile == NULL)
		return JNI_FALSE;
	return with_paths(env, newFile, sigFile, deltaFile, delta);
}

JNIEXPORT jboolean JNICALL Java_com_mellavel_BDiff__1applyPatch(JNIEnv *env, jclass cls,
		jstring baseFile, jstring deltaFile, jstring newFile)
{
	(void) cls;
	if (newFile == NULL)
		return JNI_FALSE;
	return with_paths(env, baseFile, deltaFile, newFile, patch);
}
