/* Stand-in for the native xpromo library libxpromo (not the real one): one JNI function for every
   native method of KDNativeContext and SwrveBloatware; each call prints one line. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_onStartNative(JNIEnv *env, jobject context) { SAY(env, "xpromo.start"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_onStopNative(JNIEnv *env, jobject context) { SAY(env, "xpromo.stop"); }

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_onActivityResultNative(JNIEnv *env, jobject context, jint request, jint result, jobject data)
{
	line_t line = { "", 0 };
	add(&line, "engine: xpromo.onActivityResult requestCode=%d resultCode=%d data=", request, result);
	add_object(env, &line, data);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_g5e_xpromo_SwrveBloatware_onEvent(JNIEnv *env, jobject listener, jstring offer, jstring action)
{
	line_t line = { "", 0 };
	add(&line, "engine: xpromo.onEvent offerId=");
	add_string(env, &line, offer);
	add(&line, " action=");
	add_string(env, &line, action);
	say(env, &line);
}
