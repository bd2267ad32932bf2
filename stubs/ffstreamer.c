/*
 * Stand-in for the native RTMP streamer behind FFStreamer's native methods. It encodes nothing and
 * connects nowhere: it checks the URL, keeps the settings that have getters, counts the frames and
 * bytes it is sent and posts the open event, so that the Java side runs as a whole.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_ralviria_recordlib_service_streamer_FFStreamer_##name
#define MAX_STREAMERS 64
#define KSYVIDEO_OPEN_STREAM_SUCC 0

typedef struct {
    jweak owner;        /* the FFStreamer this state belongs to; NULL when the slot is free */
    jobject weakRef;    /* what setWeakReference was given, handed back with each event */
    char url[1024];
    int width, height;
    int running, opened;
    long long frames, bytes, firstTimestamp, lastTimestamp;
    int hasTimestamp;
    int initVideoBitrate, audioBitrate, videoCodec, audioCodec, audioChannels, sampleRate;
    double frameRate;
} Streamer;

static Streamer streamers[MAX_STREAMERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Call with the lock held. */
static Streamer *find(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_STREAMERS; i++) {
        if (streamers[i].owner != NULL && (*env)->IsSameObject(env, streamers[i].owner, thiz)) {
            return &streamers[i];
        }
    }
    return NULL;
}

static void clearSlot(JNIEnv *env, Streamer *s) {
    (*env)->DeleteWeakGlobalRef(env, s->owner);
    if (s->weakRef != NULL) {
        (*env)->DeleteGlobalRef(env, s->weakRef);
    }
    memset(s, 0, sizeof(*s));
}

/* Copies the host of rtmp://host[:port]/... into host; returns 0 when the URL has no such form. */
static int parseHost(const char *url, char *host, size_t size) {
    const char *prefix = "rtmp://";
    if (strncmp(url, prefix, strlen(prefix)) != 0) {
        return 0;
    }
    const char *start = url + strlen(prefix);
    const char *slash = strchr(start, '/');
    if (slash == NULL) {
        return 0;
    }
    size_t length = strcspn(start, ":/");
    if (length == 0 || length >= size) {
        return 0;
    }
    memcpy(host, start, length);
    host[length] = '\0';
    return 1;
}

static void count(Streamer *s, long long bytes, long long timestamp) {
    s->bytes += bytes;
    if (!s->hasTimestamp || timestamp < s->firstTimestamp) {
        s->firstTimestamp = timestamp;
    }
    if (!s->hasTimestamp || timestamp > s->lastTimestamp) {
        s->lastTimestamp = timestamp;
    }
    s->hasTimestamp = 1;
}

JNIEXPORT jboolean JNICALL JNI(nativeAllocate)(JNIEnv *env, jobject thiz, jstring url, jint width, jint height,
        jint previewWidth, jint previewHeight, jint channels, jstring streamId) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL) {
        clearSlot(env, s);
    }
    for (int i = 0; i < MAX_STREAMERS && s == NULL; i++) {
        if (streamers[i].owner != NULL && (*env)->IsSameObject(env, streamers[i].owner, NULL)) {
            clearSlot(env, &streamers[i]); /* its FFStreamer was collected without release() */
        }
        if (streamers[i].owner == NULL) {
            s = &streamers[i];
        }
    }
    if (s != NULL) {
        s->owner = (*env)->NewWeakGlobalRef(env, thiz);
        if (url != NULL) {
            const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
            snprintf(s->url, sizeof(s->url), "%s", chars);
            (*env)->ReleaseStringUTFChars(env, url, chars);
        }
        s->width = width;
        s->height = height;
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

JNIEXPORT jboolean JNICALL JNI(nativeDeallocate)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL) {
        clearSlot(env, s);
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

JNIEXPORT void JNICALL JNI(start)(JNIEnv *env, jobject thiz) {
    char host[256];
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    int valid = s != NULL && parseHost(s->url, host, sizeof(host));
    if (valid) {
        s->running = 1;
        s->opened = 0;
    }
    pthread_mutex_unlock(&lock);
    if (!valid) {
        jclass exception = (*env)->FindClass(env, "com/ralviria/recordlib/service/streamer/StreamerException");
        (*env)->ThrowNew(env, exception, s == NULL ? "streamer is not allocated" : "not an rtmp://host/... url");
    }
}

JNIEXPORT void JNICALL JNI(stop)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL) {
        s->running = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(sendVideo)(JNIEnv *env, jobject thiz, jlong timestamp, jint width, jint height,
        jint degree, jint type, jint orientation, jbyteArray data) {
    jobject weakRef = NULL;
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL && s->running) {
        s->frames++;
        count(s, data != NULL ? (*env)->GetArrayLength(env, data) : 0, timestamp);
        if (!s->opened) {
            s->opened = 1;
            if (s->weakRef != NULL) {
                weakRef = (*env)->NewLocalRef(env, s->weakRef);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    if (weakRef != NULL) {
        jclass streamerClass = (*env)->FindClass(env, "com/ralviria/recordlib/service/streamer/FFStreamer");
        jmethodID post = (*env)->GetMethodID(env, streamerClass, "postEventFromNative",
                "(Ljava/lang/Object;IIILjava/lang/String;)V");
        jstring msg = (*env)->NewStringUTF(env, "stream opened");
        (*env)->CallVoidMethod(env, thiz, post, weakRef, KSYVIDEO_OPEN_STREAM_SUCC, 0, 0, msg);
    }
}

JNIEXPORT jboolean JNICALL JNI(sendAudio)(JNIEnv *env, jobject thiz, jobject audio, jint offset, jint numSamples,
        jlong timestamp) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    int sent = s != NULL && s->running;
    if (sent) {
        count(s, 2LL * numSamples, timestamp);
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

JNIEXPORT void JNICALL JNI(setWeakReference)(JNIEnv *env, jobject thiz, jobject weakRef) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL) {
        if (s->weakRef != NULL) {
            (*env)->DeleteGlobalRef(env, s->weakRef);
        }
        s->weakRef = weakRef != NULL ? (*env)->NewGlobalRef(env, weakRef) : NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* Setters whose values the getters below read back. */
#define SETTER(name, type, field) \
    JNIEXPORT void JNICALL JNI(name)(JNIEnv *env, jobject thiz, type value) { \
        pthread_mutex_lock(&lock); \
        Streamer *s = find(env, thiz); \
        if (s != NULL) s->field = value; \
        pthread_mutex_unlock(&lock); \
    }

SETTER(setInitVideoBitrate, jint, initVideoBitrate)
SETTER(setAudioBitrate, jint, audioBitrate)
SETTER(setVideoCodec, jint, videoCodec)
SETTER(setAudioCodec, jint, audioCodec)
SETTER(setAudioChannels, jint, audioChannels)
SETTER(setFrameRate, jdouble, frameRate)

JNIEXPORT void JNICALL JNI(setSampleRate)(JNIEnv *env, jobject thiz, jint inRate, jint outRate) {
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    if (s != NULL) {
        s->sampleRate = outRate;
    }
    pthread_mutex_unlock(&lock);
}

/* Getters of a streamer's state; 0 for one that is not allocated. */
#define GETTER(name, type, value) \
    JNIEXPORT type JNICALL JNI(name)(JNIEnv *env, jobject thiz) { \
        pthread_mutex_lock(&lock); \
        Streamer *s = find(env, thiz); \
        type result = s != NULL ? (type) (value) : 0; \
        pthread_mutex_unlock(&lock); \
        return result; \
    }

GETTER(getInitVideoBitrate, jint, s->initVideoBitrate)
GETTER(getAudioBitrate, jint, s->audioBitrate)
GETTER(getVideoCodec, jint, s->videoCodec)
GETTER(getAudioCodec, jint, s->audioCodec)
GETTER(getAudioChannels, jint, s->audioChannels)
GETTER(getSampleRate, jint, s->sampleRate)
GETTER(getFrameRate, jdouble, s->frameRate)
GETTER(getEncodedFrames, jlong, s->frames)
GETTER(getUploadedKBytes, jint, s->bytes / 1024)
GETTER(getActualWidth, jint, s->width)
GETTER(getActualHeight, jint, s->height)
/* Kilobits per second: the bits counted per millisecond of the timestamps received. */
GETTER(getCurrentBitrate, jfloat, s->lastTimestamp > s->firstTimestamp
        ? s->bytes * 8.0 / (s->lastTimestamp - s->firstTimestamp) : 0)

JNIEXPORT jstring JNICALL JNI(getRtmpHostIP)(JNIEnv *env, jobject thiz) {
    char host[256];
    pthread_mutex_lock(&lock);
    Streamer *s = find(env, thiz);
    int found = s != NULL && parseHost(s->url, host, sizeof(host));
    pthread_mutex_unlock(&lock);
    return found ? (*env)->NewStringUTF(env, host) : NULL;
}

/* Nothing is dropped and nothing is connected to. */
JNIEXPORT jint JNICALL JNI(getDroppedFrameCount)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL JNI(getDnsParseTime)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL JNI(getConnectTime)(JNIEnv *env, jobject thiz) { return 0; }

/* Setters that nothing reads back. */
JNIEXPORT void JNICALL JNI(setAutoAdjustBitrate)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setIFrameInterval)(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL JNI(setMinVideoBitrate)(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL JNI(setMaxVideoBitrate)(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL JNI(setOrientation)(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL JNI(setLogInterval)(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL JNI(setNativeLog)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setIsBeauty)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setIsFrontCamera)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setMuteAudio)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setFrontCameraMirror)(JNIEnv *env, jobject thiz, jboolean value) {}
JNIEXPORT void JNICALL JNI(setWmiTime)(JNIEnv *env, jobject thiz, jintArray colors, jint x, jint y, jint width,
        jint height, jint alpha) {}
JNIEXPORT void JNICALL JNI(setWmiLogo)(JNIEnv *env, jobject thiz, jintArray colors, jint x, jint y, jint width,
        jint height, jint alpha) {}
