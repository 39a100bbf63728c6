/*
 * Stand-in for the native organ engine `diamondra` (the renderer and its audio device can't be
 * had here). It makes no sound: it keeps per-handle state (created, running, held notes, levels
 * derived from the held notes) and appends one line per call, name and arguments, to the file
 * named by DIAMONDRA_TRACE, else to stderr, so that a run can be read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int running;
    int velocity[16][128]; /* 0 = note not held */
} Engine;

static void trace(const char *fmt, ...) {
    const char *path = getenv("DIAMONDRA_TRACE");
    FILE *out = path ? fopen(path, "a") : NULL;
    va_list args;
    va_start(args, fmt);
    vfprintf(out ? out : stderr, fmt, args);
    va_end(args);
    fputc('\n', out ? out : stderr);
    if (out) fclose(out);
}

#define ENGINE(h) ((Engine *) (intptr_t) (h))
#define FN(ret, name) JNIEXPORT ret JNICALL Java_id_soltarex_diamondra_1controller_DiamondraEngine_##name

/* Level of one side: held velocities weighted by pan (low notes left, high notes right). */
static jfloat level(Engine *e, int right) {
    float sum = 0;
    for (int c = 0; c < 16; c++)
        for (int n = 0; n < 128; n++)
            if (e->velocity[c][n]) sum += e->velocity[c][n] / 127.0f * (right ? n : 127 - n) / 127.0f;
    if (!e->running) return 0;
    return sum > 1 ? 1 : sum;
}

FN(jlong, nativeCreate)(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize, jint deviceId) {
    Engine *e = calloc(1, sizeof(Engine));
    trace("create %d %d %d", sampleRate, bufferSize, deviceId);
    return (jlong) (intptr_t) e;
}

FN(jboolean, nativeStart)(JNIEnv *env, jobject self, jlong h) {
    trace("start");
    ENGINE(h)->running = 1;
    return JNI_TRUE;
}

FN(void, nativeStop)(JNIEnv *env, jobject self, jlong h) {
    trace("stop");
    ENGINE(h)->running = 0;
}

FN(void, nativeDestroy)(JNIEnv *env, jobject self, jlong h) {
    trace("destroy");
    free(ENGINE(h));
}

FN(jboolean, nativeIsRunning)(JNIEnv *env, jobject self, jlong h) {
    trace("isRunning %d", ENGINE(h)->running);
    return ENGINE(h)->running ? JNI_TRUE : JNI_FALSE;
}

/* The stand-in's stream never dies on its own: a restart is needed only once it was stopped. */
FN(jboolean, nativeNeedsRestart)(JNIEnv *env, jobject self, jlong h) {
    trace("needsRestart %d", !ENGINE(h)->running);
    return ENGINE(h)->running ? JNI_FALSE : JNI_TRUE;
}

FN(jboolean, nativeRestart)(JNIEnv *env, jobject self, jlong h) {
    trace("restart");
    ENGINE(h)->running = 1;
    return JNI_TRUE;
}

FN(void, nativeNoteOn)(JNIEnv *env, jobject self, jlong h, jint channel, jint note, jint velocity) {
    trace("noteOn %d %d %d", channel, note, velocity);
    ENGINE(h)->velocity[channel & 15][note & 127] = velocity;
}

FN(void, nativeNoteOff)(JNIEnv *env, jobject self, jlong h, jint channel, jint note) {
    trace("noteOff %d %d", channel, note);
    ENGINE(h)->velocity[channel & 15][note & 127] = 0;
}

FN(void, nativeAllNotesOff)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    trace("allNotesOff");
    for (int c = 0; c < 16; c++)
        for (int n = 0; n < 128; n++) e->velocity[c][n] = 0;
}

FN(void, nativeControlChange)(JNIEnv *env, jobject self, jlong h, jint channel, jint cc, jint value) {
    trace("controlChange %d %d %d", channel, cc, value);
}

FN(void, nativeProgramChange)(JNIEnv *env, jobject self, jlong h, jint channel, jint program) {
    trace("programChange %d %d", channel, program);
}

FN(jfloat, nativeGetLevelLeft)(JNIEnv *env, jobject self, jlong h) {
    jfloat l = level(ENGINE(h), 0);
    trace("levelLeft %g", l);
    return l;
}

FN(jfloat, nativeGetLevelRight)(JNIEnv *env, jobject self, jlong h) {
    jfloat r = level(ENGINE(h), 1);
    trace("levelRight %g", r);
    return r;
}

#define FLOAT_SETTER(name, label) \
    FN(void, name)(JNIEnv *env, jobject self, jlong h, jfloat v) { trace(label " %g", v); }

FLOAT_SETTER(nativeSetHornRpmSlow, "hornRpmSlow")
FLOAT_SETTER(nativeSetHornRpmFast, "hornRpmFast")
FLOAT_SETTER(nativeSetDrumRpmSlow, "drumRpmSlow")
FLOAT_SETTER(nativeSetDrumRpmFast, "drumRpmFast")
FLOAT_SETTER(nativeSetEqLow, "eqLow")
FLOAT_SETTER(nativeSetEqMid, "eqMid")
FLOAT_SETTER(nativeSetEqHigh, "eqHigh")
FLOAT_SETTER(nativeSetAmpGain, "ampGain")
FLOAT_SETTER(nativeSetKeyclickLevel, "keyclickLevel")

FN(void, nativeSetAmpEnabled)(JNIEnv *env, jobject self, jlong h, jboolean enabled) {
    trace("ampEnabled %d", enabled);
}

FN(void, nativeSetAmpCabinet)(JNIEnv *env, jobject self, jlong h, jint model) {
    trace("ampCabinet %d", model);
}

FN(void, nativeSetAudioDevice)(JNIEnv *env, jobject self, jlong h, jint deviceId) {
    trace("audioDevice %d", deviceId);
}
