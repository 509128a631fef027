/*
 * Stand-in for the native RSS UI engine, librssclientcore. It is not the engine: it opens the
 * start page, draws its title through the Java drawing object, keeps a page depth (SELECT_S
 * enters, SELECT_RETURN leaves), shows the last thing it got, and prints one line on standard
 * output for each call. A call before init or after uninit does nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define SELECT_S 5
#define SELECT_RETURN 7
#define CP_UTF8 65001
#define TEXT_ALIGN_CENTER 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject graphic, player, scriptFunction, packageManager, database;
static int obj = -1, width, height, depth;
static char title[256];
static struct { char name[64]; int value; } ints[64];
static int intCount;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

/* Calls a method of the drawing object; a Java exception is printed and cleared, not rethrown. */
static jint callGraphic(JNIEnv *env, const char *name, const char *sig, ...)
{
	jint ret = 0;
	va_list ap;
	jclass cls = (*env)->GetObjectClass(env, graphic);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	va_start(ap, sig);
	if (sig[strlen(sig) - 1] == 'I')
		ret = (*env)->CallIntMethodV(env, graphic, m, ap);
	else
		(*env)->CallVoidMethodV(env, graphic, m, ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	return ret;
}

static void drawText(JNIEnv *env, int y, int h, const char *str, float size)
{
	jsize len = (jsize) strlen(str);
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) str);
	callGraphic(env, "DG_TextByteOut", "(IIIIIIIIIII[BJIFZ)V", obj, 0, y, width, h,
			255, 255, 255, 0, 0, 0, bytes, (jlong) CP_UTF8, TEXT_ALIGN_CENTER, size, JNI_TRUE);
	(*env)->DeleteLocalRef(env, bytes);
}

/* Background, the page's title and a status line into the drawing object, then a display update. */
static void repaint(JNIEnv *env, const char *status)
{
	if (obj < 0)
		return;
	callGraphic(env, "DrawRectangle", "(IIIIIIII)V", obj, 0, 0, width, height, 16, 32, 96);
	drawText(env, height / 3, height / 6, title, height / 14.0f);
	drawText(env, height * 2 / 3, height / 10, status, height / 32.0f);
	callGraphic(env, "updateDisplay", "()V");
}

JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientActivity_init(JNIEnv *env, jobject thiz,
		jobject g, jobject p, jobject s, jobject pm, jobject db)
{
	pthread_mutex_lock(&lock);
	jobject *refs[] = { &graphic, &player, &scriptFunction, &packageManager, &database };
	jobject objs[] = { g, p, s, pm, db };
	for (int i = 0; i < 5; i++) {
		if (*refs[i])
			(*env)->DeleteGlobalRef(env, *refs[i]);
		*refs[i] = (*env)->NewGlobalRef(env, objs[i]);
	}
	obj = -1;
	depth = 0;
	intCount = 0;
	say(env, "rssclientcore: init");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientActivity_uninit(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (graphic) {
		jobject *refs[] = { &graphic, &player, &scriptFunction, &packageManager, &database };
		for (int i = 0; i < 5; i++) {
			(*env)->DeleteGlobalRef(env, *refs[i]);
			*refs[i] = NULL;
		}
		say(env, "rssclientcore: uninit");
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_priberio_rssclient_RssClientActivity_InitApplication(JNIEnv *env,
		jobject thiz, jint w, jint h, jstring startPage, jstring dataPath)
{
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (graphic) {
		const char *page = (*env)->GetStringUTFChars(env, startPage, NULL);
		const char *data = (*env)->GetStringUTFChars(env, dataPath, NULL);
		char path[2048], buf[65536];
		const char *prefix = "rss_file://./";
		if (strncmp(page, prefix, strlen(prefix)) == 0)
			snprintf(path, sizeof path, "%sfiles/%s", data, page + strlen(prefix));
		else
			snprintf(path, sizeof path, "%s", page);
		FILE *f = fopen(path, "rb");
		if (!f) {
			say(env, "rssclientcore: InitApplication cannot open %s", path);
		} else {
			size_t n = fread(buf, 1, sizeof buf - 1, f);
			fclose(f);
			buf[n] = 0;
			char *start = strstr(buf, "<title>"), *end = start ? strstr(start, "</title>") : NULL;
			title[0] = 0;
			if (start && end) {
				start += strlen("<title>");
				snprintf(title, sizeof title, "%.*s", (int) (end - start), start);
			}
			width = w;
			height = h;
			depth = 0;
			obj = callGraphic(env, "getDrawingObj", "()I");
			repaint(env, "start page");
			say(env, "rssclientcore: InitApplication %dx%d %s title \"%s\" drawing object %d", w, h, path, title, obj);
			ok = JNI_TRUE;
		}
		(*env)->ReleaseStringUTFChars(env, startPage, page);
		(*env)->ReleaseStringUTFChars(env, dataPath, data);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_priberio_rssclient_RssClientActivity_QuitApplication(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (graphic) {
		if (obj >= 0)
			callGraphic(env, "releaseDrawingObj", "(I)V", obj);
		say(env, "rssclientcore: QuitApplication released drawing object %d", obj);
		obj = -1;
	}
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priberio_rssclient_RssClientNative_process(JNIEnv *env, jobject thiz, jint code)
{
	char status[128];
	pthread_mutex_lock(&lock);
	if (graphic) {
		if (SELECT_S == code)
			depth++;
		else if (SELECT_RETURN == code && depth > 0)
			depth--;
		snprintf(status, sizeof status, "page %d, code %d", depth, code);
		repaint(env, status);
		say(env, "rssclientcore: process %d depth %d", code, depth);
	}
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priberio_rssclient_RssClientNative_atHome(JNIEnv *env, jobject thiz)
{
	jboolean home = JNI_TRUE;
	pthread_mutex_lock(&lock);
	if (graphic) {
		home = 0 == depth;
		say(env, "rssclientcore: atHome %s", home ? "true" : "false");
	}
	pthread_mutex_unlock(&lock);
	return home;
}

/* Copies the engine's drawing object to object 0, the one the UI surface shows. */
JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientNative_onPaint(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (graphic && obj >= 0) {
		callGraphic(env, "bitBlt", "(IIIIIIIIJ)V", 0, 0, 0, width, height, obj, 0, 0, (jlong) 0);
		say(env, "rssclientcore: onPaint drawing object %d", obj);
	}
	pthread_mutex_unlock(&lock);
}

static void show(JNIEnv *env, const char *what)
{
	pthread_mutex_lock(&lock);
	if (graphic) {
		repaint(env, what);
		say(env, "rssclientcore: %s", what);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_priberio_rssclient_RssClientNative_onTimer(JNIEnv *env, jobject thiz, jlong id)
{
	char what[64];
	snprintf(what, sizeof what, "onTimer %lld", (long long) id);
	show(env, what);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientNative_onDownloadFinished(JNIEnv *env, jobject thiz, jint result)
{
	char what[64];
	snprintf(what, sizeof what, "onDownloadFinished %d", result);
	show(env, what);
}

JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientNative_copyInputToNative(JNIEnv *env, jobject thiz, jstring input)
{
	char what[512];
	const char *s = input ? (*env)->GetStringUTFChars(env, input, NULL) : NULL;
	snprintf(what, sizeof what, "copyInputToNative \"%s\"", s ? s : "");
	if (s)
		(*env)->ReleaseStringUTFChars(env, input, s);
	show(env, what);
}

JNIEXPORT jint JNICALL Java_com_priberio_rssclient_RssClientNative_getInt(JNIEnv *env, jobject thiz, jstring name)
{
	jint value = 0;
	pthread_mutex_lock(&lock);
	if (graphic) {
		const char *n = (*env)->GetStringUTFChars(env, name, NULL);
		for (int i = 0; i < intCount; i++)
			if (strcmp(ints[i].name, n) == 0)
				value = ints[i].value;
		say(env, "rssclientcore: getInt %s = %d", n, value);
		(*env)->ReleaseStringUTFChars(env, name, n);
	}
	pthread_mutex_unlock(&lock);
	return value;
}

JNIEXPORT void JNICALL Java_com_priberio_rssclient_RssClientNative_setInt(JNIEnv *env, jobject thiz, jstring name, jint value)
{
	pthread_mutex_lock(&lock);
	if (graphic) {
		const char *n = (*env)->GetStringUTFChars(env, name, NULL);
		int i = 0;
		while (i < intCount && strcmp(ints[i].name, n) != 0)
			i++;
		if (i < (int) (sizeof ints / sizeof ints[0])) {
			snprintf(ints[i].name, sizeof ints[i].name, "%s", n);
			ints[i].value = value;
			if (i == intCount)
				intCount++;
		}
		say(env, "rssclientcore: setInt %s = %d", n, value);
		(*env)->ReleaseStringUTFChars(env, name, n);
	}
	pthread_mutex_unlock(&lock);
}
