/*
 * Stand-in for the native audio engine libLehraAudioEngineAndroid, which cannot be had: it decodes
 * and stretches nothing. While playing it renders a plain tone at the pitch, counts beats from the
 * bpm and keeps the level of the last block; a file it cannot open, or an engine with no lehra,
 * sets the error flag.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define RATE 44100.0
#define CLASS(name) Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_##name

typedef struct {
    int lehras;
    int error;
    double phase;
    double beat;
    float level;
} Engine;

static const int matras[] = {16, 7, 10, 12};

static void addFile(JNIEnv *env, Engine *e, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    if (f)
        fclose(f);
    else
        e->error = 1;
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT jlong JNICALL CLASS(createLehraAudioEngine)(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

JNIEXPORT void JNICALL CLASS(destroyNativeClasses)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID ptr = (*env)->GetFieldID(env, cls, "audioEnginePtr", "J");
    free((Engine *)(intptr_t)(*env)->GetLongField(env, self, ptr));
    (*env)->SetLongField(env, self, ptr, 0);
}

JNIEXPORT void JNICALL CLASS(initializeNative)(JNIEnv *env, jobject self, jlong p) {
    Engine *e = (Engine *)(intptr_t)p;
    if (e->lehras == 0)
        e->error = 2;
}

JNIEXPORT void JNICALL CLASS(StartAudioEngine)(JNIEnv *env, jobject self, jlong p) {
}

JNIEXPORT void JNICALL CLASS(AddLehraFileNative)(JNIEnv *env, jobject self, jlong p, jstring path,
        jint instrument, jint taal, jint raag, jint bpm) {
    Engine *e = (Engine *)(intptr_t)p;
    e->lehras++;
    addFile(env, e, path);
}

JNIEXPORT void JNICALL CLASS(AddTanpuraFileNative)(JNIEnv *env, jobject self, jlong p, jstring path) {
    addFile(env, (Engine *)(intptr_t)p, path);
}

/* parameters: play flag, pitch coefficient, bpm, raag, taal, instrument, tanpura and lehra volume */
JNIEXPORT void JNICALL CLASS(ProcessAudioNative)(JNIEnv *env, jobject self, jlong p, jshortArray pcm,
        jint size, jint offset, jfloatArray parameters) {
    Engine *e = (Engine *)(intptr_t)p;
    float par[8];
    (*env)->GetFloatArrayRegion(env, parameters, 0, 8, par);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    double sum = 0;
    int playing = par[0] == 1;
    double step = 2 * M_PI * 146.83 / par[1] / RATE;
    for (int i = 0; i < size; i++) {
        double v = playing ? par[7] * sin(e->phase) : 0;
        e->phase = fmod(e->phase + step, 2 * M_PI);
        out[offset + i] = (jshort)(v * 32767);
        sum += v * v;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    e->level = (float)(sqrt(sum / size) * 30);
    if (playing) {
        e->beat = fmod(e->beat + size * par[2] / (60 * RATE), matras[(int)par[4]]);
    }
}

JNIEXPORT void JNICALL CLASS(UpdateParamsNative)(JNIEnv *env, jobject self, jlong p, jfloatArray parameters) {
}

JNIEXPORT jfloat JNICALL CLASS(GetAudioLevelNative)(JNIEnv *env, jobject self, jlong p) {
    return ((Engine *)(intptr_t)p)->level;
}

JNIEXPORT jint JNICALL CLASS(GetErrorFlagNative)(JNIEnv *env, jobject self, jlong p) {
    return ((Engine *)(intptr_t)p)->error;
}

JNIEXPORT jfloat JNICALL CLASS(GetBeatCounterNative)(JNIEnv *env, jobject self, jlong p) {
    return (jfloat)((Engine *)(intptr_t)p)->beat;
}
