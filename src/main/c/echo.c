/*
 * Native side of SoftwareEcho: JNI glue over libspeexdsp's echo canceller. Played buffers are
 * resampled to the capture rate when the two differ and queued as the far end; each captured
 * 10 ms frame is cancelled against the next queued far-end frame, in place. The queue keeps at
 * most the playback delay plus the captured buffer, so the far end stays aligned with the echo;
 * the canceller's 200 ms filter absorbs what is left. SoftwareEcho synchronizes every call.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_resampler.h>

typedef struct {
    SpeexEchoState *echo;
    SpeexResamplerState *resampler; /* NULL when both sides share one rate */
    int rate, renderRate;
    int frame;
    spx_int16_t *far;               /* ring of far-end samples at the capture rate */
    int capacity, start, count;
} Session;

JNIEXPORT jlong JNICALL Java_dev_aya_teamspeakmodern_SoftwareEcho_nativeCreate(
        JNIEnv *env, jclass type, jint captureRate, jint renderRate) {
    Session *session = calloc(1, sizeof(Session));
    session->rate = captureRate;
    session->renderRate = renderRate;
    session->frame = captureRate / 100;
    session->echo = speex_echo_state_init(session->frame, captureRate / 5);
    speex_echo_ctl(session->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &session->rate);
    if (captureRate != renderRate) {
        session->resampler = speex_resampler_init(1, renderRate, captureRate, 5, NULL);
    }
    session->capacity = captureRate * 2;
    session->far = calloc(session->capacity, sizeof(spx_int16_t));
    return (jlong) (intptr_t) session;
}

static void queue(Session *session, const spx_int16_t *samples, int length) {
    for (int i = 0; i < length; i++) {
        if (session->count == session->capacity) {
            session->start = (session->start + 1) % session->capacity;
            session->count--;
        }
        session->far[(session->start + session->count++) % session->capacity] = samples[i];
    }
}

JNIEXPORT void JNICALL Java_dev_aya_teamspeakmodern_SoftwareEcho_nativeRender(
        JNIEnv *env, jclass type, jlong handle, jshortArray samples, jlong nanoTime) {
    Session *session = (Session *) (intptr_t) handle;
    jsize length = (*env)->GetArrayLength(env, samples);
    jshort *played = (*env)->GetShortArrayElements(env, samples, NULL);
    if (session->resampler == NULL) {
        queue(session, played, length);
    } else {
        spx_uint32_t in = length,
                out = (spx_uint32_t) ((long long) length * session->rate / session->renderRate) + 64;
        spx_int16_t *converted = malloc(out * sizeof(spx_int16_t));
        speex_resampler_process_int(session->resampler, 0, played, &in, converted, &out);
        queue(session, converted, out);
        free(converted);
    }
    (*env)->ReleaseShortArrayElements(env, samples, played, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_dev_aya_teamspeakmodern_SoftwareEcho_nativeCapture(
        JNIEnv *env, jclass type, jlong handle, jshortArray samples, jint delayMilliseconds,
        jlong nanoTime) {
    Session *session = (Session *) (intptr_t) handle;
    jsize length = (*env)->GetArrayLength(env, samples);
    int keep = session->rate * delayMilliseconds / 1000 + length;
    while (session->count > keep) {
        session->start = (session->start + 1) % session->capacity;
        session->count--;
    }
    jshort *captured = (*env)->GetShortArrayElements(env, samples, NULL);
    spx_int16_t *far = malloc(session->frame * sizeof(spx_int16_t));
    spx_int16_t *out = malloc(session->frame * sizeof(spx_int16_t));
    /* A trailing part shorter than a frame is left as it is. */
    for (int offset = 0; offset + session->frame <= length; offset += session->frame) {
        for (int i = 0; i < session->frame; i++) {
            far[i] = session->count > 0 ? session->far[session->start] : 0;
            if (session->count > 0) {
                session->start = (session->start + 1) % session->capacity;
                session->count--;
            }
        }
        speex_echo_cancellation(session->echo, captured + offset, far, out);
        memcpy(captured + offset, out, session->frame * sizeof(spx_int16_t));
    }
    free(far);
    free(out);
    (*env)->ReleaseShortArrayElements(env, samples, captured, 0);
}

JNIEXPORT void JNICALL Java_dev_aya_teamspeakmodern_SoftwareEcho_nativeDestroy(
        JNIEnv *env, jclass type, jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    speex_echo_state_destroy(session->echo);
    if (session->resampler != NULL) speex_resampler_destroy(session->resampler);
    free(session->far);
    free(session);
}
