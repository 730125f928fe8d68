/* Shared part of the native engine stand-ins (not the real engine): each JNI call is printed as one
   line "engine: name args" through java.lang.System.out, lists and objects field by field. */
#ifndef ENGINE_STANDIN_H
#define ENGINE_STANDIN_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

typedef struct { char text[16384]; size_t length; } line_t;

static void add(line_t *line, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line->text + line->length, sizeof line->text - line->length, format, args);
	va_end(args);
	if (n > 0) line->length += (size_t) n < sizeof line->text - line->length ? (size_t) n : sizeof line->text - line->length - 1;
}

static void add_string(JNIEnv *env, line_t *line, jstring s)
{
	if (s == NULL) { add(line, "null"); return; }
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	add(line, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static jstring call_string(JNIEnv *env, jobject o, const char *name, const char *signature)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jstring s = (jstring) (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, name, signature));
	(*env)->DeleteLocalRef(env, c);
	return s;
}

/* Strings as they are, byte arrays as text, lists element by element, the project's objects
   (com.belvavik.*) public field by public field, anything else through toString(). */
static void add_object(JNIEnv *env, line_t *line, jobject o)
{
	if (o == NULL) { add(line, "null"); return; }
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jclass list_class = (*env)->FindClass(env, "java/util/List");
	jclass bytes_class = (*env)->FindClass(env, "[B");
	if ((*env)->IsInstanceOf(env, o, string_class)) {
		add_string(env, line, (jstring) o);
	} else if ((*env)->IsInstanceOf(env, o, bytes_class)) {
		jsize n = (*env)->GetArrayLength(env, (jbyteArray) o);
		jbyte *bytes = (*env)->GetByteArrayElements(env, (jbyteArray) o, NULL);
		add(line, "%d bytes \"%.*s\"", (int) n, (int) n, (const char *) bytes);
		(*env)->ReleaseByteArrayElements(env, (jbyteArray) o, bytes, JNI_ABORT);
	} else if ((*env)->IsInstanceOf(env, o, list_class)) {
		jint n = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, list_class, "size", "()I"));
		jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
		add(line, "[");
		for (jint i = 0; i < n; i++) {
			jobject element = (*env)->CallObjectMethod(env, o, get, i);
			add(line, i ? ", " : "");
			add_object(env, line, element);
			(*env)->DeleteLocalRef(env, element);
		}
		add(line, "]");
	} else {
		jclass c = (*env)->GetObjectClass(env, o);
		jstring name = call_string(env, c, "getName", "()Ljava/lang/String;");
		const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
		int own = strncmp(chars, "com.belvavik.", 13) == 0;
		(*env)->ReleaseStringUTFChars(env, name, chars);
		if (own) {
			jclass class_class = (*env)->FindClass(env, "java/lang/Class");
			jclass field_class = (*env)->FindClass(env, "java/lang/reflect/Field");
			jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, class_class, "getFields", "()[Ljava/lang/reflect/Field;"));
			jmethodID get = (*env)->GetMethodID(env, field_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
			jmethodID modifiers = (*env)->GetMethodID(env, field_class, "getModifiers", "()I");
			add(line, "{");
			int first = 1;
			for (jsize i = 0; i < (*env)->GetArrayLength(env, fields); i++) {
				jobject field = (*env)->GetObjectArrayElement(env, fields, i);
				if (((*env)->CallIntMethod(env, field, modifiers) & 8) == 0) { /* not static */
					add(line, first ? "" : " ");
					first = 0;
					add_string(env, line, call_string(env, field, "getName", "()Ljava/lang/String;"));
					add(line, "=");
					add_object(env, line, (*env)->CallObjectMethod(env, field, get, o));
				}
				(*env)->DeleteLocalRef(env, field);
			}
			add(line, "}");
		} else {
			add_string(env, line, call_string(env, o, "toString", "()Ljava/lang/String;"));
		}
	}
}

/* Prints the line through System.out and flushes; a pending Java exception is kept. */
static void say(JNIEnv *env, line_t *line)
{
	jthrowable pending = (*env)->ExceptionOccurred(env);
	if (pending) (*env)->ExceptionClear(env);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line->text));
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "flush", "()V"));
	if (pending) (*env)->Throw(env, pending);
}

/* One call, one line: SAY(env, "name handle=%lld", (long long) handle) */
#define SAY(env, ...) do { line_t line_ = { "", 0 }; add(&line_, "engine: " __VA_ARGS__); say(env, &line_); } while (0)

#endif
