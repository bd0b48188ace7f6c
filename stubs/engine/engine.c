/*
 * Stand-in for the native engine (C++, not part of this repository), written for this project.
 * It implements every native method of com.galbetra.androidengine.JavaCallbacks plainly: it keeps
 * what nativeInit gets, and each call that hands the engine something writes one line to standard
 * error (Java's System.err) naming the call and its values, so a run shows what reached the
 * engine. It draws nothing and answers 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char package_name[256];

/* Prints one line through java.lang.System.err, so the JVM's own stderr carries it. */
static void say(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID fid = (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;");
	jobject err = (*env)->GetStaticObjectField(env, sys, fid);
	jclass ps = (*env)->GetObjectClass(env, err);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, err, println, s);
	(*env)->DeleteLocalRef(env, s);
}

/* Appends a byte array as text (at most cap-1 bytes; NULL gives "null"). */
static void bytes_text(JNIEnv *env, jbyteArray a, char *out, size_t cap)
{
	if (a == NULL) { snprintf(out, cap, "null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	if ((size_t)n >= cap) n = (jsize)(cap - 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
	out[n] = 0;
}

#define FN(name) Java_com_galbetra_androidengine_JavaCallbacks_##name

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jbyteArray files)
{
	char line[300];
	bytes_text(env, files, package_name, sizeof package_name);
	snprintf(line, sizeof line, "engine: nativeInit %s", package_name);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jobject self, jint w, jint h)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeResize %d %d", w, h);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeResize2)(JNIEnv *env, jobject self, jint a1, jint a2, jint scale)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeResize2 %d %d %d", a1, a2, scale);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeSetKeyboardText)(JNIEnv *env, jobject self, jbyteArray text, jint reason, jint keyboardId)
{
	char t[4096], line[4200];
	bytes_text(env, text, t, sizeof t);
	snprintf(line, sizeof line, "engine: nativeSetKeyboardText %s %d %d", t, reason, keyboardId);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeDone)(JNIEnv *env, jobject self)
{
	say(env, "engine: nativeDone");
}

JNIEXPORT void JNICALL FN(nativeSetTilt)(JNIEnv *env, jobject self, jfloatArray data, jint keys)
{
	char line[600];
	int len = snprintf(line, sizeof line, "engine: nativeSetTilt");
	if (data != NULL) {
		jsize n = (*env)->GetArrayLength(env, data);
		jfloat v[32];
		if (n > 32) n = 32;
		(*env)->GetFloatArrayRegion(env, data, 0, n, v);
		for (jsize i = 0; i < n; i++)
			len += snprintf(line + len, sizeof line - len, " %g", v[i]);
	}
	snprintf(line + len, sizeof line - len, " keys=%d", keys);
	say(env, line);
}

JNIEXPORT jint JNICALL FN(nativeRender)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jobject self)
{
	say(env, "engine: nativePause");
}

JNIEXPORT void JNICALL FN(nativeButton)(JNIEnv *env, jobject self, jint option)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeButton %d", option);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeDialogButton)(JNIEnv *env, jobject self, jint option)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeDialogButton %d", option);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeUserImage)(JNIEnv *env, jobject self, jint id, jint w, jint h)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeUserImage %d %d %d", id, w, h);
	say(env, line);
}

JNIEXPORT jint JNICALL FN(nativeTouch)(JNIEnv *env, jobject self, jint x, jint y, jint event, jint id, jint point)
{
	char line[120];
	snprintf(line, sizeof line, "engine: nativeTouch %d %d %d %d %d", x, y, event, id, point);
	say(env, line);
	return 0;
}

JNIEXPORT void JNICALL FN(nativeSetLocation2)(JNIEnv *env, jobject self, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e)
{
	char line[200];
	snprintf(line, sizeof line, "engine: nativeSetLocation2 %g %g %g %g %g", a, b, c, d, e);
	say(env, line);
}

JNIEXPORT void JNICALL FN(nativeSpawnThread)(JNIEnv *env, jobject self, jint data)
{
	char line[160];
	jclass th = (*env)->FindClass(env, "java/lang/Thread");
	jobject cur = (*env)->CallStaticObjectMethod(env, th, (*env)->GetStaticMethodID(env, th, "currentThread", "()Ljava/lang/Thread;"));
	jstring name = (*env)->CallObjectMethod(env, cur, (*env)->GetMethodID(env, th, "getName", "()Ljava/lang/String;"));
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(line, sizeof line, "engine: nativeSpawnThread %d on %s", data, n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	say(env, line);
}

JNIEXPORT jint JNICALL FN(nativeHandleCommand)(JNIEnv *env, jobject self, jint command, jint data)
{
	char line[100];
	snprintf(line, sizeof line, "engine: nativeHandleCommand %d %d", command, data);
	say(env, line);
	return 0;
}

JNIEXPORT jint JNICALL FN(nativeHandleStringsCommand)(JNIEnv *env, jobject self, jint command, jint data, jobjectArray result)
{
	size_t cap = 65536, len;
	char *line = malloc(cap);
	len = snprintf(line, cap, "engine: nativeHandleStringsCommand %d %d", command, data);
	if (result != NULL) {
		jclass strc = (*env)->FindClass(env, "java/lang/String");
		jclass bytc = (*env)->FindClass(env, "[B");
		jsize n = (*env)->GetArrayLength(env, result);
		for (jsize i = 0; i < n && len < cap - 1; i++) {
			jobject o = (*env)->GetObjectArrayElement(env, result, i);
			if (o == NULL) {
				len += snprintf(line + len, cap - len, " | null");
			} else if ((*env)->IsInstanceOf(env, o, strc)) {
				const char *s = (*env)->GetStringUTFChars(env, o, NULL);
				len += snprintf(line + len, cap - len, " | %s", s);
				(*env)->ReleaseStringUTFChars(env, o, s);
			} else if ((*env)->IsInstanceOf(env, o, bytc)) {
				char t[8192];
				bytes_text(env, o, t, sizeof t);
				len += snprintf(line + len, cap - len, " | %s", t);
			} else {
				len += snprintf(line + len, cap - len, " | ?");
			}
			(*env)->DeleteLocalRef(env, o);
		}
	}
	say(env, line);
	free(line);
	return 0;
}

JNIEXPORT jint JNICALL FN(nativeARGetImageAndroid)(JNIEnv *env, jclass cls, jobject y, jint y_sz, jint y_s, jobject u, jint u_sz, jint u_s, jobject v, jint v_sz, jint v_s, jint w, jint h, jint depth, jint transpose, jint yuvType)
{
	char line[200];
	snprintf(line, sizeof line, "engine: nativeARGetImageAndroid %dx%d y=%d u=%d v=%d depth=%d transpose=%d yuv=%d", w, h, y_sz, u_sz, v_sz, depth, transpose, yuvType);
	say(env, line);
	return 0;
}
