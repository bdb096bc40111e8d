/*
 * Stand-in for libvoicelayersdk.so, the native audio side of the bundled PTT SDK (the device's microphone,
 * speaker, upload and download), which can't be had here. Each native method of
 * io.wellanor.wellanorSdk.WellaNorClient is handed on, with its arguments, to the static method of the same
 * name and signature in voicelayer.VoiceLayer (stubs/voicelayer/VoiceLayer.java), which does the work.
 * prepare-android.sh compiles it with gcc against the JDK's JNI headers into target/native/, which the tests
 * put on java.library.path; WellaNorClient loads it with System.loadLibrary("voicelayersdk") as before.
 */
#include <jni.h>

static jclass layer(JNIEnv *env) {
    return (*env)->FindClass(env, "voicelayer/VoiceLayer");
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

#define FN(name) Java_io_wellanor_wellanorSdk_WellaNorClient_##name

/* The methods without a result, by their argument lists. */
#define VOID0(name) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls) { \
    jclass c = layer(env); jmethodID m = method(env, c, #name, "()V"); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m); }
#define VOID_S(name) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jstring a) { \
    jclass c = layer(env); jmethodID m = method(env, c, #name, "(Ljava/lang/String;)V"); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, a); }
#define VOID_SS(name) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jstring a, jstring b) { \
    jclass c = layer(env); jmethodID m = method(env, c, #name, "(Ljava/lang/String;Ljava/lang/String;)V"); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, a, b); }
#define VOID_I(name) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jint a) { \
    jclass c = layer(env); jmethodID m = method(env, c, #name, "(I)V"); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, a); }

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass cls, jstring packageName, jstring cacheDir, jstring serverUrl,
                                jstring appId, jstring appKey, jstring appSecret) {
    jclass c = layer(env);
    jmethodID m = method(env, c, "init", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, packageName, cacheDir, serverUrl, appId, appKey, appSecret);
}

VOID0(release)
VOID0(disableNativeQuicSupport)
VOID_S(enableNativeQuicSupport)
VOID0(connectNativeOptimisticReceiver)
VOID0(disconnectNativeOptimisticReceiver)
VOID_SS(startRecord)
VOID_S(cancelUpload)
VOID_I(setAudioPlaybackStream)
VOID0(resetRecorder)
VOID_SS(startPlay)
VOID0(stopPlay)
VOID0(pausePlay)
VOID0(resumePlay)
VOID0(startPingingQuicServer)
VOID0(stopPingingQuicServer)
VOID_S(sendOptimisticReceiverCommand)
VOID_I(setMaximumUploadAttempts)
VOID_I(setMaximumDownloadAttempts)
VOID_SS(uploadFailedMessage)
VOID_S(discardFailedMessage)
VOID_S(didStartReceivingOptimisticMessageData)
VOID_S(didFinishReceivingOptimisticMessageData)

JNIEXPORT jfloat JNICALL FN(stopRecord)(JNIEnv *env, jclass cls) {
    jclass c = layer(env);
    jmethodID m = method(env, c, "stopRecord", "()F");
    return m == NULL ? 0 : (*env)->CallStaticFloatMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL FN(isUploadingMessage)(JNIEnv *env, jclass cls, jstring id) {
    jclass c = layer(env);
    jmethodID m = method(env, c, "isUploadingMessage", "(Ljava/lang/String;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, id);
}

JNIEXPORT void JNICALL FN(didReceiveOptimisticMessageData)(JNIEnv *env, jclass cls, jstring id, jbyteArray data, jint seq) {
    jclass c = layer(env);
    jmethodID m = method(env, c, "didReceiveOptimisticMessageData", "(Ljava/lang/String;[BI)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, id, data, seq);
}
