/*
 * Stand-in for the app's Vidyo native layer (libndkVidyoSample): the native methods of
 * com.torsalia.urbani.Application over the client library stand-in (libVidyoClientApp). What the
 * real layer reports back to Java arrives the same way, by calling the Application's callbacks:
 * libraryStartedCallback after Construct, loginSuccessfulCallback and callStartedCallback when a
 * guest has joined the room, messageBox when something fails.
 */
#include <jni.h>
#include <string.h>

#include "vidyo_client.h"

#define METHOD(name) Java_com_torsalia_urbani_Application_##name

static void callback(JNIEnv *env, jobject app, const char *name)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), name, "()V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, app, method);
    }
}

static void message_box(JNIEnv *env, jobject app, const char *text)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "messageBox", "(Ljava/lang/String;)V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, app, method, (*env)->NewStringUTF(env, text));
    }
}

/* Copies a Java string into buf ("" for null). */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars != NULL) {
            strncpy(buf, chars, size - 1);
            buf[size - 1] = '\0';
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
    return buf;
}

JNIEXPORT jlong JNICALL METHOD(Construct)(JNIEnv *env, jobject app, jstring caFile, jstring logDir, jstring pathDir,
                                          jobject activity)
{
    char path[1024];
    struct vidyo_client *c = vidyo_client_start(text(env, caFile, path, sizeof path));
    if (c == NULL) {
        message_box(env, app, "The certificate bundle cannot be read");
        return 0;
    }
    callback(env, app, "libraryStartedCallback");
    return (jlong) (size_t) c;
}

static void join(JNIEnv *env, jobject app, jstring portal, jstring room)
{
    char portal_buf[512], room_buf[256];
    struct vidyo_client *c = vidyo_client_get();
    if (c == NULL) {
        message_box(env, app, "The video library is not started");
    } else if (!vidyo_client_login(c, text(env, portal, portal_buf, sizeof portal_buf))) {
        message_box(env, app, "The video portal cannot be reached");
    } else {
        callback(env, app, "loginSuccessfulCallback");
        if (room == NULL) {
            return;
        }
        if (vidyo_client_join(c, text(env, room, room_buf, sizeof room_buf))) {
            callback(env, app, "callStartedCallback");
        } else {
            message_box(env, app, "The conference room cannot be joined");
        }
    }
}

JNIEXPORT void JNICALL METHOD(Login)(JNIEnv *env, jobject app, jstring portal, jstring passCode, jstring displayName)
{
    join(env, app, portal, NULL);
}

JNIEXPORT void JNICALL METHOD(LoginGuest)(JNIEnv *env, jobject app, jstring portal, jstring displayName,
                                          jstring roomKey, jstring meetingPin)
{
    join(env, app, portal, roomKey);
}

JNIEXPORT void JNICALL METHOD(Dispose)(JNIEnv *env, jobject app)
{
    vidyo_client_stop(vidyo_client_get());
}

/* Settings: kept while the library runs. */
#define SETTING(name, jtype, field, value) \
    JNIEXPORT void JNICALL METHOD(name)(JNIEnv *env, jobject app, jtype arg) \
    { \
        struct vidyo_client *c = vidyo_client_get(); \
        if (c != NULL) { \
            c->field = (value); \
        } \
    }

SETTING(MuteCamera, jboolean, camera_muted, arg)
SETTING(SetSpeakerVolume, jint, speaker_volume, arg)
SETTING(AutoStartCamera, jboolean, auto_camera, arg)
SETTING(AutoStartMicrophone, jboolean, auto_microphone, arg)
SETTING(AutoStartSpeaker, jboolean, auto_speaker, arg)
SETTING(SetCameraDevice, jint, camera_device, arg)
SETTING(SetOrientation, jint, orientation, arg)
SETTING(SetPreviewModeON, jboolean, preview, arg)
SETTING(HideToolBar, jboolean, toolbar_hidden, arg)
SETTING(SetEchoCancellation, jboolean, echo_cancellation, arg)

#define ACTION(name, field, value) \
    JNIEXPORT void JNICALL METHOD(name)(JNIEnv *env, jobject app) \
    { \
        struct vidyo_client *c = vidyo_client_get(); \
        if (c != NULL) { \
            c->field = (value); \
        } \
    }

ACTION(DisableShareEvents, share_events, 0)
ACTION(DisableAutoLogin, auto_login, 0)
ACTION(DisableAllVideoStreams, video_streams, 0)
ACTION(EnableAllVideoStreams, video_streams, 1)
ACTION(StartConferenceMedia, media_started, c->in_conference)

JNIEXPORT void JNICALL METHOD(Resize)(JNIEnv *env, jobject app, jint width, jint height)
{
    struct vidyo_client *c = vidyo_client_get();
    if (c != NULL) {
        c->width = width;
        c->height = height;
    }
}

/* Nothing is drawn: the rendering view stays as it is. */
JNIEXPORT void JNICALL METHOD(Render)(JNIEnv *env, jobject app)
{
}

JNIEXPORT void JNICALL METHOD(RenderRelease)(JNIEnv *env, jobject app)
{
}

JNIEXPORT void JNICALL METHOD(TouchEvent)(JNIEnv *env, jobject app, jint type, jint x, jint y, jint pointerId)
{
}

/* Media frames are taken while the conference media runs; the far end is silent. */
JNIEXPORT jint JNICALL METHOD(SendAudioFrame)(JNIEnv *env, jobject app, jbyteArray buffer, jint frameSize,
                                              jint channels, jint sampleRate, jint bitsPerSample)
{
    struct vidyo_client *c = vidyo_client_get();
    return c != NULL && c->media_started ? frameSize : 0;
}

JNIEXPORT jint JNICALL METHOD(SendVideoFrame)(JNIEnv *env, jobject app, jbyteArray buffer, jstring format,
                                              jint frameSize, jint width, jint height, jboolean flag)
{
    struct vidyo_client *c = vidyo_client_get();
    return c != NULL && c->media_started && !c->camera_muted ? frameSize : 0;
}

JNIEXPORT jint JNICALL METHOD(GetAudioFrame)(JNIEnv *env, jobject app, jbyteArray buffer, jint frameSize,
                                             jint channels, jint sampleRate, jint bitsPerSample)
{
    struct vidyo_client *c = vidyo_client_get();
    jsize length = buffer != NULL ? (*env)->GetArrayLength(env, buffer) : 0;
    jsize size = frameSize < length ? frameSize : length;
    jbyte silence[4096];
    jsize done;
    if (c == NULL || !c->media_started || size <= 0) {
        return 0;
    }
    memset(silence, 0, sizeof silence);
    for (done = 0; done < size; done += (jsize) sizeof silence) {
        jsize chunk = size - done < (jsize) sizeof silence ? size - done : (jsize) sizeof silence;
        (*env)->SetByteArrayRegion(env, buffer, done, chunk, silence);
    }
    return size;
}
