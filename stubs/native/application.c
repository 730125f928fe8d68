/* Stand-in for the native engine library libapplication (not the real engine): one JNI function for
   every native method of the com.belvavik classes. create hands out a new handle, init opens the data
   package it was given and answers whether that is a zip file, run drives the frame loop through the GL thread (checkGLState) and the GL view
   (swapBuffers) until setCloseMessage or a Java exception; every other call prints one line. */
#include "engine.h"

#define MAX_ENGINES 64

static struct {
	jobject activity;
	jobject renderer;
	char zip[4096];
	volatile int closed;
} engines[MAX_ENGINES];
static int next_handle = 1;

#define NAME(c, m) Java_com_belvavik_application_##c##_##m
#define H (long long) handle

static void say_string(JNIEnv *env, const char *head, long long handle, const char *name, jstring s)
{
	line_t line = { "", 0 };
	add(&line, "engine: %s handle=%lld %s=", head, handle, name);
	add_string(env, &line, s);
	say(env, &line);
}

JNIEXPORT jlong JNICALL NAME(EngineJNILib, create)(JNIEnv *env, jclass c, jobject activity, jobject renderer, jobject assets, jstring zip, jstring prefix)
{
	int handle = next_handle;
	next_handle = next_handle % (MAX_ENGINES - 1) + 1;
	engines[handle].activity = (*env)->NewGlobalRef(env, activity);
	engines[handle].renderer = (*env)->NewGlobalRef(env, renderer);
	engines[handle].closed = 0;
	const char *path = (*env)->GetStringUTFChars(env, zip, NULL);
	snprintf(engines[handle].zip, sizeof engines[handle].zip, "%s", path);
	(*env)->ReleaseStringUTFChars(env, zip, path);
	line_t line = { "", 0 };
	add(&line, "engine: create zip=");
	add_string(env, &line, zip);
	add(&line, " prefix=");
	add_string(env, &line, prefix);
	add(&line, " -> handle=%d", handle);
	say(env, &line);
	return handle;
}

JNIEXPORT jlong JNICALL NAME(EngineJNILib, destroy)(JNIEnv *env, jclass c, jlong handle)
{
	SAY(env, "destroy handle=%lld", H);
	(*env)->DeleteGlobalRef(env, engines[handle].activity);
	(*env)->DeleteGlobalRef(env, engines[handle].renderer);
	engines[handle].activity = engines[handle].renderer = NULL;
	return 0;
}

JNIEXPORT jboolean JNICALL NAME(EngineJNILib, init)(JNIEnv *env, jclass c, jlong handle)
{
	char magic[4] = { 0 };
	FILE *file = fopen(engines[handle].zip, "rb");
	if (file) {
		fread(magic, 1, sizeof magic, file);
		fclose(file);
	}
	jboolean zip = memcmp(magic, "PK\003\004", 4) == 0;
	SAY(env, "init handle=%lld -> %s", H, zip ? "true" : "false");
	return zip;
}

JNIEXPORT void JNICALL NAME(EngineJNILib, run)(JNIEnv *env, jclass c, jlong handle)
{
	SAY(env, "run handle=%lld", H);
	jobject activity = engines[handle].activity, renderer = engines[handle].renderer;
	jclass renderer_class = (*env)->GetObjectClass(env, renderer);
	jmethodID check = (*env)->GetMethodID(env, renderer_class, "checkGLState", "()V");
	jfieldID view_field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, activity), "mGLView", "Lcom/belvavik/application/EngineGLJNIView;");
	jmethodID swap = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/belvavik/application/EngineGLJNIView"), "swapBuffers", "()V");
	long long frames = 0;
	while (!engines[handle].closed && !(*env)->ExceptionCheck(env)) {
		(*env)->CallVoidMethod(env, renderer, check);
		if (engines[handle].closed || (*env)->ExceptionCheck(env)) break;
		jobject view = (*env)->GetObjectField(env, activity, view_field);
		(*env)->CallVoidMethod(env, view, swap);
		(*env)->DeleteLocalRef(env, view);
		frames++;
	}
	SAY(env, "run end handle=%lld frames=%lld", H, frames);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, done)(JNIEnv *env, jclass c, jlong handle) { SAY(env, "done handle=%lld", H); }
JNIEXPORT void JNICALL NAME(EngineJNILib, resize)(JNIEnv *env, jclass c, jlong handle, jint w, jint h) { SAY(env, "resize handle=%lld width=%d height=%d", H, w, h); }
JNIEXPORT void JNICALL NAME(EngineJNILib, idle)(JNIEnv *env, jclass c, jlong handle, jboolean blockingMode) {}

JNIEXPORT void JNICALL NAME(EngineJNILib, setCloseMessage)(JNIEnv *env, jclass c, jlong handle)
{
	engines[handle].closed = 1;
	SAY(env, "setCloseMessage handle=%lld", H);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, onNotificationReceived)(JNIEnv *env, jclass c, jlong handle, jint type, jstring userData)
{
	line_t line = { "", 0 };
	add(&line, "engine: onNotificationReceived handle=%lld type=%d userData=", H, type);
	add_string(env, &line, userData);
	say(env, &line);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, onPushNotificationDeviceTokenReceived)(JNIEnv *env, jclass c, jlong handle, jstring token)
{
	say_string(env, "onPushNotificationDeviceTokenReceived", H, "token", token);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, queueKeyEvent)(JNIEnv *env, jclass c, jlong handle, jint keyCode, jint state, jint unicode)
{
	SAY(env, "queueKeyEvent handle=%lld keyCode=%d state=%d unicodeChar=%d", H, keyCode, state, unicode);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, queueMotionEvent)(JNIEnv *env, jclass c, jlong handle, jint action, jfloat x, jfloat y, jfloat pressure, jint pointer)
{
	SAY(env, "queueMotionEvent handle=%lld action=%d x=%.1f y=%.1f pressure=%.2f pointerId=%d", H, action, x, y, pressure, pointer);
}

JNIEXPORT void JNICALL NAME(EngineJNILib, setInputEnabled)(JNIEnv *env, jclass c, jlong handle, jboolean on) { SAY(env, "setInputEnabled handle=%lld enable=%d", H, on); }
JNIEXPORT void JNICALL NAME(EngineJNILib, onOrientationChanged)(JNIEnv *env, jclass c, jlong handle) { SAY(env, "onOrientationChanged handle=%lld", H); }
JNIEXPORT void JNICALL NAME(EngineJNILib, invalidateGraphicsDeviceObjects)(JNIEnv *env, jclass c, jlong handle) { SAY(env, "invalidateGraphicsDeviceObjects handle=%lld", H); }
JNIEXPORT void JNICALL NAME(EngineJNILib, setPause)(JNIEnv *env, jclass c, jlong handle, jboolean on) { SAY(env, "setPause handle=%lld pause=%d", H, on); }
JNIEXPORT void JNICALL NAME(EngineJNILib, setActive)(JNIEnv *env, jclass c, jlong handle, jboolean on) { SAY(env, "setActive handle=%lld active=%d", H, on); }

JNIEXPORT void JNICALL NAME(EngineJNIActivity, onMessageBoxButtonClicked)(JNIEnv *env, jclass c, jlong handle, jint button)
{
	SAY(env, "onMessageBoxButtonClicked handle=%lld buttonIndex=%d", H, button);
}

/* HTTP */
JNIEXPORT void JNICALL NAME(EngineJNIHTTP, onProgress)(JNIEnv *env, jclass c, jlong handle, jint id, jint written, jint total)
{
	SAY(env, "http.onProgress handle=%lld requestId=%d bytesWritten=%d totalSize=%d", H, id, written, total);
}

JNIEXPORT void JNICALL NAME(EngineJNIHTTP, onSuccess)(JNIEnv *env, jclass c, jlong handle, jint id, jint status, jobject headers, jbyteArray body)
{
	line_t line = { "", 0 };
	add(&line, "engine: http.onSuccess handle=%lld requestId=%d status=%d headers=", H, id, status);
	add_object(env, &line, headers);
	add(&line, " body=");
	add_object(env, &line, body);
	say(env, &line);
}

JNIEXPORT void JNICALL NAME(EngineJNIHTTP, onFailed)(JNIEnv *env, jclass c, jlong handle, jint id, jstring message)
{
	line_t line = { "", 0 };
	add(&line, "engine: http.onFailed handle=%lld requestId=%d message=", H, id);
	add_string(env, &line, message);
	say(env, &line);
}

/* Purchases */
static void say_list(JNIEnv *env, const char *name, jlong handle, jobject list)
{
	line_t line = { "", 0 };
	add(&line, "engine: %s handle=%lld ", name, H);
	add_object(env, &line, list);
	say(env, &line);
}

static void say_failure(JNIEnv *env, const char *name, jlong handle, jboolean cancelled, jstring error)
{
	line_t line = { "", 0 };
	add(&line, "engine: %s handle=%lld cancelled=%d error=", name, H, cancelled);
	add_string(env, &line, error);
	say(env, &line);
}

JNIEXPORT void JNICALL NAME(EngineJNIPurchaseService, processTransactions)(JNIEnv *env, jclass c, jlong handle, jobject list) { say_list(env, "processTransactions", handle, list); }
JNIEXPORT void JNICALL NAME(EngineJNIPurchaseService, productsInfo)(JNIEnv *env, jclass c, jlong handle, jobject list) { say_list(env, "productsInfo", handle, list); }
JNIEXPORT void JNICALL NAME(EngineJNIPurchaseService, restoreCompletedTransactionsFailed)(JNIEnv *env, jclass c, jlong handle, jboolean cancelled, jstring error) { say_failure(env, "restoreCompletedTransactionsFailed", handle, cancelled, error); }
JNIEXPORT void JNICALL NAME(EngineJNIPurchaseService, getProductsInfoFailed)(JNIEnv *env, jclass c, jlong handle, jboolean cancelled, jstring error) { say_failure(env, "getProductsInfoFailed", handle, cancelled, error); }

/* Facebook */
JNIEXPORT void JNICALL NAME(EngineJNIFBConnect, onLogin)(JNIEnv *env, jclass c, jlong handle, jint result, jint callback)
{
	SAY(env, "fb.onLogin handle=%lld result=%d callbackId=%d", H, result, callback);
}

static void say_fb(JNIEnv *env, const char *name, jlong handle, jboolean success, jstring text, jint callback)
{
	line_t line = { "", 0 };
	add(&line, "engine: %s handle=%lld success=%d callbackId=%d text=", name, H, success, callback);
	add_string(env, &line, text);
	say(env, &line);
}

JNIEXPORT void JNICALL NAME(EngineJNIFBConnect, onGraph)(JNIEnv *env, jclass c, jlong handle, jboolean success, jstring response, jint callback) { say_fb(env, "fb.onGraph", handle, success, response, callback); }
JNIEXPORT void JNICALL NAME(EngineJNIFBConnect, onDialog)(JNIEnv *env, jclass c, jlong handle, jboolean success, jstring url, jint callback) { say_fb(env, "fb.onDialog", handle, success, url, callback); }

/* Game services */
JNIEXPORT void JNICALL Java_com_belvavik_gamereportservice_EngineIGameReportService_onLoggedIn(JNIEnv *env, jclass c, jlong handle, jstring id, jstring name, jstring token)
{
	line_t line = { "", 0 };
	add(&line, "engine: games.onLoggedIn handle=%lld playerId=", H);
	add_string(env, &line, id);
	add(&line, " playerDisplayName=");
	add_string(env, &line, name);
	add(&line, " loginToken=");
	add_string(env, &line, token);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_belvavik_gamereportservice_EngineIGameReportService_onLoginFailed(JNIEnv *env, jclass c, jlong handle) { SAY(env, "games.onLoginFailed handle=%lld", H); }
JNIEXPORT void JNICALL Java_com_belvavik_gamereportservice_EngineIGameReportService_onLoginCancelled(JNIEnv *env, jclass c, jlong handle) { SAY(env, "games.onLoginCancelled handle=%lld", H); }

/* BFG SDK */
JNIEXPORT void JNICALL NAME(EngineJNIBFGSdk, onMoreGamesClosedNative)(JNIEnv *env, jobject o, jlong handle) { SAY(env, "bfg.onMoreGamesClosed socialPtr=%lld", H); }
JNIEXPORT void JNICALL NAME(EngineJNIBFGSdk, onMainMenuNative)(JNIEnv *env, jobject o, jlong handle) { SAY(env, "bfg.onMainMenu socialPtr=%lld", H); }
JNIEXPORT void JNICALL NAME(EngineJNIBFGSdk, onBrandingCompleteNative)(JNIEnv *env, jobject o, jlong handle) { SAY(env, "bfg.onBrandingComplete socialPtr=%lld", H); }
