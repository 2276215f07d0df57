/* Plain stand-in for the game's native engine libtrine2, which this project can't have: it implements
 * only GameActivity's four native methods. It keeps what it is handed, runs the main loop that pulls
 * events through syncEvents until the activity is destroyed, and prints each event record it
 * receives to standard error. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_EOF 0
#define TYPE_CUSTOM 1
#define TYPE_ONDESTROY 8

static jobject assetManager = NULL;
static jobject *objects = NULL;
static int objectCount = 0;
static volatile int destroyed = 0;

static int readInt(const char *p)
{
	int v;
	memcpy(&v, p, sizeof(v));
	return v;
}

JNIEXPORT void JNICALL Java_com_obrevo_game_GameActivity_nativeInitAssetManager(JNIEnv *env, jobject self, jobject assets)
{
	if (assetManager != NULL)
		(*env)->DeleteGlobalRef(env, assetManager);
	assetManager = (*env)->NewGlobalRef(env, assets);
}

JNIEXPORT jint JNICALL Java_com_obrevo_game_GameActivity_nativeSerialize(JNIEnv *env, jobject self, jobject o)
{
	objects = realloc(objects, (objectCount + 1) * sizeof(jobject));
	objects[objectCount] = (*env)->NewGlobalRef(env, o);
	return objectCount++;
}

JNIEXPORT void JNICALL Java_com_obrevo_game_GameActivity_nativeReceive(JNIEnv *env, jobject self, jobject buffer)
{
	const char *p = (*env)->GetDirectBufferAddress(env, buffer);
	int type;
	while ((type = readInt(p)) != TYPE_EOF) {
		p += 4;
		if (type == TYPE_CUSTOM) {
			int nameLength = readInt(p);
			fprintf(stderr, "engine: %s", p + 4);
			p += 4 + nameLength + 1;
		} else {
			fprintf(stderr, "engine: type %d", type);
		}
		int length = readInt(p);
		fprintf(stderr, ", %d payload bytes\n", length);
		p += 4 + length;
		if (type == TYPE_ONDESTROY)
			destroyed = 1;
	}
}

JNIEXPORT void JNICALL Java_com_obrevo_game_GameActivity_nativeMain(JNIEnv *env, jobject self, jstring packageName,
		jstring obbPath, jstring externalPath, jstring internalPath)
{
	jstring paths[] = { packageName, obbPath, externalPath, internalPath };
	const char *names[] = { "package", "obb path", "external storage", "internal storage" };
	for (int i = 0; i < 4; i++) {
		const char *s = (*env)->GetStringUTFChars(env, paths[i], NULL);
		fprintf(stderr, "engine: %s %s\n", names[i], s);
		(*env)->ReleaseStringUTFChars(env, paths[i], s);
	}
	jmethodID syncEvents = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "syncEvents", "(Z)V");
	destroyed = 0;
	while (!destroyed) {
		(*env)->CallVoidMethod(env, self, syncEvents, JNI_TRUE);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}
