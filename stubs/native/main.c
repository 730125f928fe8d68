/* Stand-in for the native library libmain of the com.g5e activity (not the real one): one JNI
   function for every native method of KDNativeActivity and KDUtils; each call prints one line.
   It is linked with xpromo.c, as the real libmain carries the xpromo part. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onCreateNative(JNIEnv *env, jobject activity, jobjectArray arguments)
{
	line_t line = { "", 0 };
	add(&line, "engine: main.onCreate arguments=[");
	for (jsize i = 0; i < (*env)->GetArrayLength(env, arguments); i++) {
		add(&line, i ? ", " : "");
		add_string(env, &line, (jstring) (*env)->GetObjectArrayElement(env, arguments, i));
	}
	add(&line, "]");
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onPauseNative(JNIEnv *env, jobject activity) { SAY(env, "main.onPause"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onResumeNative(JNIEnv *env, jobject activity) { SAY(env, "main.onResume"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onDestroyNative(JNIEnv *env, jobject activity) { SAY(env, "main.onDestroy"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onLowMemNative(JNIEnv *env, jobject activity) { SAY(env, "main.onLowMemory"); }

/* No string tables are loaded: the key answers itself. */
JNIEXPORT jstring JNICALL Java_com_g5e_KDUtils_getLocalized(JNIEnv *env, jclass c, jstring key)
{
	line_t line = { "", 0 };
	add(&line, "engine: main.getLocalized key=");
	add_string(env, &line, key);
	say(env, &line);
	return key;
}
