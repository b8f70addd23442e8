/*
 * Stand-in for the engine's native library, which is closed code and is not rebuilt here. It
 * implements the natives that DingRtcEngineNative, DingRtcEngineImpl and DingRtmClientImpl declare
 * as an in-process loopback: the engines created in one process share it, engines that join the
 * same channel id are each other's remote users, nothing goes over a network, and every callback
 * is made on the calling thread into the objects that Java handed over. It converts, encodes and
 * resamples nothing.
 *
 * The numbers it sends are the ones the Java enums hold: video tracks 0 none, 1 camera, 2 screen;
 * audio tracks 0 none, 1 mic; publish and subscribe states 0 not, 1 done; connection status
 * 0 init, 1 disconnected, 2 connected, with reason 0 join, 1 leave; offline reason 0 quit; bye
 * 0 replaced by a user with the same id; messaging server state 0 unavailable, 1 available.
 * Video observer positions: 1 captured, 2 pre-encode, 4 remote. Audio observer positions:
 * 1 captured, 2 processed captured, 4 published, 8 playback, 16 remote user.
 * A push refused because the external source is off reports onWarning 1001; one whose length is
 * beyond its array reports onError 2001. Log levels: 0 debug, 1 info, 2 warning, 3 error.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ID_LEN 256
#define MAX_SESSIONS 256
#define MAX_MEMBERS 64
#define TRACK_SCREEN 2
#define FORMAT_I420 1
#define WARNING_SOURCE_OFF 1001
#define ERROR_FRAME_LENGTH 2001
#define REMOVED_SESSION_CLOSED 1

typedef struct {
    unsigned char *data;
    int len, width, height, format, stride, track;
} Frame;

typedef struct {
    char uid[ID_LEN];
    int videoSub;   /* subscribed video tracks, as bits of the track values */
    int streamType; /* -1 until set: the engine's default type applies */
    int firstAudio, firstVideo;
    long long rxAudioBytes, rxAudioFrames, rxVideoBytes, rxVideoFrames;
    Frame last;
} Peer;

typedef struct Engine {
    struct Engine *next;
    jobject listener, rtm, videoObserver, audioObserver;
    int inCall;
    long long joinMs;
    char channel[ID_LEN], uid[ID_LEN], name[ID_LEN];
    int pubAudio, pubVideo, muteAudio, muteVideo, videoEnabled;
    int extVideo, videoTrack, extAudio, extAudioRate, extAudioChannels;
    int subAudio, subVideo, defaultStreamType;
    Peer *peers;
    int peerCount;
    int videoPositions, audioPositions;
    int volumeInterval, volumeVad;
    int encoder[6]; /* width, height, fps, bps, key frame interval, encode type */
    int firstAudioSent, firstVideoSent;
    long long txAudioBytes, txAudioFrames, txVideoBytes, txVideoFrames;
    int lastRate, lastChannels, lastVolume;
    Frame last;
} Engine;

typedef struct {
    char channel[ID_LEN], id[ID_LEN];
    Engine *members[MAX_MEMBERS];
    int count;
} Session;

static pthread_mutex_t gLock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static Engine *gEngines;
static Session *gSessions[MAX_SESSIONS];
static char gLogPath[4096];
static int gLogLevel = 1;

#define ENGINE Engine *e = (Engine *)(intptr_t)h; pthread_mutex_lock(&gLock)
#define RETURN(v) do { pthread_mutex_unlock(&gLock); return (v); } while (0)
/* The other engines in e's channel. */
#define FOR_CHANNEL(o, e) for (Engine *o = gEngines; o; o = o->next) \
    if (o != (e) && o->inCall && strcmp(o->channel, (e)->channel) == 0)
#define NATIVE(ret, cls, name) JNIEXPORT ret JNICALL Java_com_mitabex_rtc_##cls##_##name

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int elapsed(Engine *e) {
    return (int)(now_ms() - e->joinMs);
}

static void log_line(int level, const char *fmt, ...) {
    if (!gLogPath[0] || level < gLogLevel) return;
    FILE *f = fopen(gLogPath, "a");
    if (!f) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(f, "%d ", level);
    vfprintf(f, fmt, ap);
    fputc('\n', f);
    va_end(ap);
    fclose(f);
}

/*
 * Calls obj.name with the arguments that sig lists: I and Z as int, J as long long, a String as a
 * C string (NULL for null), any other object or array as a jobject. Returns an int or boolean
 * result. Nothing is called while a Java exception is pending; it reaches the Java caller.
 */
static int call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj || (*env)->ExceptionCheck(env)) return 0;
    jvalue args[32];
    jobject made[32];
    int n = 0, madeCount = 0, r = 0;
    const char *p = sig + 1;
    va_list ap;
    va_start(ap, sig);
    for (; *p != ')'; p++, n++) {
        if (strncmp(p, "Ljava/lang/String;", 18) == 0) {
            const char *s = va_arg(ap, const char *);
            args[n].l = made[madeCount++] = s ? (*env)->NewStringUTF(env, s) : NULL;
        } else if (*p == 'L' || *p == '[') {
            args[n].l = va_arg(ap, jobject);
            while (*p == '[') p++;
        } else if (*p == 'J') {
            args[n].j = va_arg(ap, long long);
        } else if (*p == 'Z') {
            args[n].z = (jboolean)va_arg(ap, int);
        } else {
            args[n].i = va_arg(ap, int);
        }
        if (*p == 'L') p = strchr(p, ';');
    }
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m && p[1] == 'Z') r = (*env)->CallBooleanMethodA(env, obj, m, args);
    else if (m && p[1] == 'I') r = (*env)->CallIntMethodA(env, obj, m, args);
    else if (m) (*env)->CallVoidMethodA(env, obj, m, args);
    if ((*env)->ExceptionCheck(env)) r = 0;
    while (madeCount > 0) (*env)->DeleteLocalRef(env, made[--madeCount]);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static int set_bits(int value, int set, int bits) {
    return set ? value | bits : value & ~bits;
}

static void set_ref(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void utf(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jbyteArray bytes(JNIEnv *env, const void *data, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    return a;
}

static jbyteArray copy_array(JNIEnv *env, jbyteArray src) {
    if (!src) return NULL;
    jbyte *c = (*env)->GetByteArrayElements(env, src, NULL);
    jbyteArray a = bytes(env, c, (*env)->GetArrayLength(env, src));
    (*env)->ReleaseByteArrayElements(env, src, c, JNI_ABORT);
    return a;
}

/* The engine in e's channel with that user id, or NULL, also when e is not in a channel. */
static Engine *online(Engine *e, const char *uid) {
    if (!e->inCall) return NULL;
    FOR_CHANNEL(o, e) if (strcmp(o->uid, uid) == 0) return o;
    return NULL;
}

static Peer *peer(Engine *e, const char *uid, int create) {
    for (int i = 0; i < e->peerCount; i++)
        if (strcmp(e->peers[i].uid, uid) == 0) return &e->peers[i];
    if (!create) return NULL;
    e->peers = realloc(e->peers, (e->peerCount + 1) * sizeof(Peer));
    Peer *p = &e->peers[e->peerCount++];
    memset(p, 0, sizeof(Peer));
    snprintf(p->uid, ID_LEN, "%s", uid);
    p->videoSub = e->subVideo ? 3 : 0;
    p->streamType = -1;
    return p;
}

static void free_peers(Engine *e) {
    for (int i = 0; i < e->peerCount; i++) free(e->peers[i].last.data);
    free(e->peers);
    e->peers = NULL;
    e->peerCount = 0;
}

static void keep_frame(Frame *to, const Frame *from) {
    to->data = realloc(to->data, from->len > 0 ? from->len : 1);
    memcpy(to->data, from->data, from->len);
    unsigned char *data = to->data;
    *to = *from;
    to->data = data;
}

static void notify_tracks(JNIEnv *env, Engine *e, Engine *to) {
    call(env, to->listener, "onRemoteTrackAvailableNotify", "(Ljava/lang/String;II)V", e->uid,
         e->pubAudio, e->pubVideo ? e->videoTrack : 0);
}

/* ---- engine, log and version ---- */

NATIVE(jlong, DingRtcEngineNative, create)(JNIEnv *env, jobject self, jstring config) {
    Engine *e = calloc(1, sizeof(Engine));
    e->videoEnabled = 1;
    e->videoTrack = 1;
    e->subAudio = e->subVideo = 1;
    e->defaultStreamType = 1;
    pthread_mutex_lock(&gLock);
    e->next = gEngines;
    gEngines = e;
    log_line(1, "create engine %p", (void *)e);
    pthread_mutex_unlock(&gLock);
    return (jlong)(intptr_t)e;
}

NATIVE(jlong, DingRtcEngineNative, setListener)(JNIEnv *env, jobject self, jlong h, jobject listener) {
    ENGINE;
    set_ref(env, &e->listener, listener);
    RETURN(0);
}

NATIVE(jstring, DingRtcEngineImpl, nativeGetSDKVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0.0-loopback");
}

NATIVE(jint, DingRtcEngineImpl, nativeSetLogDirPath)(JNIEnv *env, jclass cls, jstring path) {
    char dir[3800], file[4096];
    utf(env, path, dir, sizeof(dir));
    snprintf(file, sizeof(file), "%s/mitabexrtc.log", dir);
    FILE *f = dir[0] ? fopen(file, "a") : NULL;
    if (!f) return -1;
    fclose(f);
    pthread_mutex_lock(&gLock);
    snprintf(gLogPath, sizeof(gLogPath), "%s", file);
    pthread_mutex_unlock(&gLock);
    return 0;
}

NATIVE(void, DingRtcEngineImpl, nativeSetLogLevel)(JNIEnv *env, jclass cls, jint level) {
    gLogLevel = level;
}

/* ---- channel ---- */

static void session_leave(JNIEnv *env, Session *s, Engine *e, int notify);
static void report_stats(JNIEnv *env, Engine *e);

/* With notify 0 (destroy, or replaced by another engine) the engine itself is told nothing. */
static void leave(JNIEnv *env, Engine *e, int notify) {
    log_line(1, "leave channel %s user %s", e->channel, e->uid);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        Session *s = gSessions[i];
        if (s && strcmp(s->channel, e->channel) == 0) session_leave(env, s, e, notify);
    }
    e->inCall = 0;
    if (notify) {
        report_stats(env, e);
        call(env, e->listener, "onLeaveChannelResult", "(I)V", 0);
        call(env, e->listener, "onConnectionStatusChanged", "(II)V", 1, 1);
        call(env, e->rtm, "onRtmServerStateChanged", "(II)V", 0, 0);
    }
    FOR_CHANNEL(o, e) call(env, o->listener, "onRemoteUserOffLineNotify", "(Ljava/lang/String;I)V", e->uid, 0);
}

NATIVE(jint, DingRtcEngineNative, joinChannel)(JNIEnv *env, jobject self, jlong h, jobject auth, jstring userName) {
    ENGINE;
    if (e->inCall) RETURN(-1);
    jclass cls = (*env)->GetObjectClass(env, auth);
    jfieldID channelId = (*env)->GetFieldID(env, cls, "channelId", "Ljava/lang/String;");
    jfieldID userId = (*env)->GetFieldID(env, cls, "userId", "Ljava/lang/String;");
    utf(env, (*env)->GetObjectField(env, auth, channelId), e->channel, ID_LEN);
    utf(env, (*env)->GetObjectField(env, auth, userId), e->uid, ID_LEN);
    utf(env, userName, e->name, ID_LEN);
    Engine *old = NULL;
    FOR_CHANNEL(o, e) if (strcmp(o->uid, e->uid) == 0) old = o;
    if (old) {
        call(env, old->listener, "onBye", "(I)V", 0);
        leave(env, old, 0);
    }
    e->inCall = 1;
    e->joinMs = now_ms();
    e->firstAudioSent = e->firstVideoSent = 0;
    e->txAudioBytes = e->txAudioFrames = e->txVideoBytes = e->txVideoFrames = 0;
    free_peers(e);
    log_line(1, "join channel %s user %s", e->channel, e->uid);
    call(env, e->listener, "onJoinChannelResult", "(ILjava/lang/String;Ljava/lang/String;I)V", 0, e->channel, e->uid,
         elapsed(e));
    call(env, e->listener, "onConnectionStatusChanged", "(II)V", 2, 0);
    call(env, e->rtm, "onRtmServerStateChanged", "(II)V", 1, 0);
    FOR_CHANNEL(o, e) {
        peer(e, o->uid, 1);
        Peer *p = peer(o, e->uid, 1);
        p->firstAudio = p->firstVideo = 0;
        call(env, o->listener, "onRemoteUserOnLineNotify", "(Ljava/lang/String;I)V", e->uid, elapsed(o));
        call(env, e->listener, "onRemoteUserOnLineNotify", "(Ljava/lang/String;I)V", o->uid, elapsed(e));
        if (o->pubAudio || o->pubVideo) notify_tracks(env, o, e);
        if (e->pubAudio || e->pubVideo) notify_tracks(env, e, o);
    }
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, leaveChannel)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    if (!e->inCall) RETURN(-1);
    leave(env, e, 1);
    RETURN(0);
}

NATIVE(void, DingRtcEngineNative, destroy)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    if (e->inCall) leave(env, e, 0);
    for (Engine **p = &gEngines; *p; p = &(*p)->next) {
        if (*p == e) {
            *p = e->next;
            break;
        }
    }
    set_ref(env, &e->listener, NULL);
    set_ref(env, &e->rtm, NULL);
    set_ref(env, &e->videoObserver, NULL);
    set_ref(env, &e->audioObserver, NULL);
    free_peers(e);
    free(e->last.data);
    log_line(1, "destroy engine %p", (void *)e);
    free(e);
    pthread_mutex_unlock(&gLock);
}

NATIVE(jboolean, DingRtcEngineNative, isInCall)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    RETURN((jboolean)e->inCall);
}

NATIVE(jint, DingRtcEngineNative, getCurrentConnectionStatus)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    RETURN(e->inCall ? 2 : e->joinMs ? 1 : 0);
}

NATIVE(jobjectArray, DingRtcEngineNative, getOnlineRemoteUsers)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    int count = 0;
    if (e->inCall) FOR_CHANNEL(o, e) count++;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray users = (*env)->NewObjectArray(env, count, string, NULL);
    count = 0;
    if (e->inCall) FOR_CHANNEL(o, e) {
        jstring uid = (*env)->NewStringUTF(env, o->uid);
        (*env)->SetObjectArrayElement(env, users, count++, uid);
        (*env)->DeleteLocalRef(env, uid);
    }
    RETURN(users);
}

NATIVE(jboolean, DingRtcEngineNative, isUserOnline)(JNIEnv *env, jobject self, jlong h, jstring juid) {
    ENGINE;
    char uid[ID_LEN];
    utf(env, juid, uid, ID_LEN);
    RETURN(online(e, uid) != NULL);
}

NATIVE(jobject, DingRtcEngineNative, getUserInfo)(JNIEnv *env, jobject self, jlong h, jstring juid) {
    ENGINE;
    char uid[ID_LEN];
    utf(env, juid, uid, ID_LEN);
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    Engine *o = online(e, uid);
    if (o) {
        const char *sig = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
        jmethodID put = (*env)->GetMethodID(env, cls, "put", sig);
        const char *pairs[] = {"userId", o->uid, "displayName", o->name};
        for (int i = 0; i < 4; i += 2) {
            jstring k = (*env)->NewStringUTF(env, pairs[i]), v = (*env)->NewStringUTF(env, pairs[i + 1]);
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
            (*env)->DeleteLocalRef(env, k);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    RETURN(map);
}

/* ---- publishing, muting and subscribing ---- */

static void set_published(JNIEnv *env, Engine *e, int *published, int enable, const char *event) {
    if (*published == enable) return;
    *published = enable;
    log_line(1, "%s %d user %s", event, enable, e->uid);
    if (!e->inCall) return;
    call(env, e->listener, event, "(IIILjava/lang/String;)V", !enable, enable, elapsed(e), e->channel);
    FOR_CHANNEL(o, e) notify_tracks(env, e, o);
}

NATIVE(jint, DingRtcEngineNative, publishLocalAudioStream)(JNIEnv *env, jobject self, jlong h, jboolean enable) {
    ENGINE;
    set_published(env, e, &e->pubAudio, enable, "onAudioPublishStateChanged");
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, publishLocalVideoStream)(JNIEnv *env, jobject self, jlong h, jboolean enable) {
    ENGINE;
    set_published(env, e, &e->pubVideo, enable, "onVideoPublishStateChanged");
    RETURN(0);
}

NATIVE(jboolean, DingRtcEngineNative, isLocalAudioStreamPublished)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    RETURN((jboolean)e->pubAudio);
}

NATIVE(jboolean, DingRtcEngineNative, isLocalVideoStreamPublished)(JNIEnv *env, jobject self, jlong h) {
    ENGINE;
    RETURN((jboolean)e->pubVideo);
}

NATIVE(jint, DingRtcEngineNative, muteLocalAudio)(JNIEnv *env, jobject self, jlong h, jboolean mute) {
    ENGINE;
    e->muteAudio = mute;
    if (e->inCall) FOR_CHANNEL(o, e) call(env, o->listener, "onUserAudioMuted", "(Ljava/lang/String;Z)V", e->uid, mute);
    RETURN(0);
}

static void notify_video_muted(JNIEnv *env, Engine *e, int mute, int track) {
    if (e->inCall) FOR_CHANNEL(o, e)
        call(env, o->listener, "onUserVideoMuted", "(Ljava/lang/String;ZI)V", e->uid, mute, track);
}

NATIVE(jint, DingRtcEngineNative, muteLocalVideo)(JNIEnv *env, jobject self, jlong h, jboolean mute, jint track) {
    ENGINE;
    e->muteVideo = set_bits(e->muteVideo, mute, track);
    notify_video_muted(env, e, mute, track);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, enableLocalVideo)(JNIEnv *env, jobject self, jlong h, jboolean enable) {
    ENGINE;
    e->videoEnabled = enable;
    notify_video_muted(env, e, !enable, e->videoTrack);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, subscribeAllRemoteAudioStreams)(JNIEnv *env, jobject self, jlong h, jboolean sub) {
    ENGINE;
    if (e->subAudio != sub && e->inCall) FOR_CHANNEL(o, e) {
        if (o->pubAudio)
            call(env, e->listener, "onAudioSubscribeStateChanged", "(Ljava/lang/String;IIILjava/lang/String;)V",
                 o->uid, !sub, sub, elapsed(e), e->channel);
    }
    e->subAudio = sub;
    RETURN(0);
}

/* Sets which of o's video tracks e subscribes, and reports a change of o's published track. */
static void set_video_sub(JNIEnv *env, Engine *e, Engine *o, int tracks) {
    Peer *p = peer(e, o->uid, 1);
    int was = (p->videoSub & o->videoTrack) != 0, now = (tracks & o->videoTrack) != 0;
    p->videoSub = tracks;
    if (o->pubVideo && was != now)
        call(env, e->listener, o->videoTrack == TRACK_SCREEN ? "onScreenShareSubscribeStateChanged"
             : "onVideoSubscribeStateChanged", "(Ljava/lang/String;IIILjava/lang/String;)V", o->uid, was, now,
             elapsed(e), e->channel);
}

NATIVE(jint, DingRtcEngineNative, subscribeAllRemoteVideoStreams)(JNIEnv *env, jobject self, jlong h, jboolean sub) {
    ENGINE;
    e->subVideo = sub;
    if (e->inCall) FOR_CHANNEL(o, e) set_video_sub(env, e, o, sub ? 3 : 0);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, subscribeRemoteVideoStream)(JNIEnv *env, jobject self, jlong h, jstring juid,
                                                              jint track, jboolean sub) {
    ENGINE;
    char uid[ID_LEN];
    utf(env, juid, uid, ID_LEN);
    Engine *o = online(e, uid);
    if (!o) RETURN(-1);
    set_video_sub(env, e, o, set_bits(peer(e, uid, 1)->videoSub, sub, track));
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, setRemoteVideoStreamType)(JNIEnv *env, jobject self, jlong h, jstring juid,
                                                            jint type) {
    ENGINE;
    char uid[ID_LEN];
    utf(env, juid, uid, ID_LEN);
    if (!online(e, uid)) RETURN(-1);
    Peer *p = peer(e, uid, 1);
    int old = p->streamType < 0 ? e->defaultStreamType : p->streamType;
    p->streamType = type;
    if (old != type)
        call(env, e->listener, "onSubscribeStreamTypeChanged", "(Ljava/lang/String;IIILjava/lang/String;)V", uid, old,
             type, elapsed(e), e->channel);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, setRemoteDefaultVideoStreamType)(JNIEnv *env, jobject self, jlong h, jint type) {
    ENGINE;
    e->defaultStreamType = type;
    RETURN(0);
}

/* ---- external video, video observer, snapshots ---- */

NATIVE(jint, DingRtcEngineNative, setExternalVideoSource)(JNIEnv *env, jobject self, jlong h, jboolean enable,
                                                          jint track) {
    ENGINE;
    e->extVideo = enable;
    if (enable) e->videoTrack = track;
    log_line(1, "external video source %d track %d user %s", enable, track, e->uid);
    RETURN(0);
}

/* Hands f to o's video observer if its position bit is enabled and f has the preferred format. */
static void deliver_video(JNIEnv *env, Engine *o, const char *name, const char *uid, int position, const Frame *f,
                          int rotation, long long timestamp) {
    if (!o->videoObserver || !(o->videoPositions & position)) return;
    if (call(env, o->videoObserver, "onGetVideoFormatPreference", "()I") != f->format) return;
    int strideY = f->stride > 0 ? f->stride : f->width, strideUV = 0, offsetU = 0, offsetV = 0;
    if (f->format == FORMAT_I420) {
        strideUV = (strideY + 1) / 2;
        offsetU = strideY * f->height;
        offsetV = offsetU + strideUV * ((f->height + 1) / 2);
    }
    jbyteArray data = bytes(env, f->data, f->len);
    if (uid)
        call(env, o->videoObserver, name, "(Ljava/lang/String;I[BIIIIIIIIIIJ)Z", uid, f->track, data, f->format,
             f->width, f->height, strideY, strideUV, strideUV, 0, offsetU, offsetV, rotation, timestamp);
    else
        call(env, o->videoObserver, name, "(I[BIIIIIIIIIIJ)Z", f->track, data, f->format, f->width, f->height,
             strideY, strideUV, strideUV, 0, offsetU, offsetV, rotation, timestamp);
    (*env)->DeleteLocalRef(env, data);
}

NATIVE(jint, DingRtcEngineNative, pushExternalVideoFrame)(JNIEnv *env, jobject self, jlong h, jint width,
                                                          jint height, jint format, jint rotation, jint track,
                                                          jintArray unused, jbyteArray yuv, jlong len, jint stride) {
    ENGINE;
    if (!e->extVideo || e->videoTrack != track) {
        log_line(2, "video frame refused: external source off for track %d", track);
        call(env, e->listener, "onWarning", "(ILjava/lang/String;)V", WARNING_SOURCE_OFF,
             "external video source is off for this track");
        RETURN(-1);
    }
    if (len < 0 || len > (*env)->GetArrayLength(env, yuv)) {
        log_line(3, "video frame refused: length %lld beyond the buffer", (long long)len);
        call(env, e->listener, "onError", "(ILjava/lang/String;)V", ERROR_FRAME_LENGTH,
             "video frame length beyond the buffer");
        RETURN(-1);
    }
    Frame f = {malloc(len > 0 ? len : 1), (int)len, width, height, format, stride, track};
    (*env)->GetByteArrayRegion(env, yuv, 0, (jsize)len, (jbyte *)f.data);
    keep_frame(&e->last, &f);
    long long ts = now_ms();
    deliver_video(env, e, "onCaptureVideoFrame", NULL, 1, &f, rotation, ts);
    if (e->inCall && e->pubVideo && e->videoEnabled && !(e->muteVideo & track)) {
        deliver_video(env, e, "onPreEncodeVideoFrame", NULL, 2, &f, rotation, ts);
        if (!e->firstVideoSent) {
            e->firstVideoSent = 1;
            call(env, e->listener, "onFirstVideoPacketSend", "(II)V", track, elapsed(e));
        }
        e->txVideoBytes += len;
        e->txVideoFrames++;
        FOR_CHANNEL(o, e) {
            Peer *p = peer(o, e->uid, 1);
            if (!(p->videoSub & track)) continue;
            if (!p->firstVideo) {
                p->firstVideo = 1;
                call(env, o->listener, "onFirstVideoPacketReceived", "(Ljava/lang/String;II)V", e->uid, track,
                     elapsed(o));
                call(env, o->listener, "onFirstVideoFrameReceived", "(Ljava/lang/String;II)V", e->uid, track,
                     elapsed(o));
            }
            p->rxVideoBytes += len;
            p->rxVideoFrames++;
            keep_frame(&p->last, &f);
            deliver_video(env, o, "onRemoteVideoFrame", e->uid, 4, &f, rotation, ts);
        }
    }
    free(f.data);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, registerVideoFrameObserver)(JNIEnv *env, jobject self, jlong h, jobject observer) {
    ENGINE;
    set_ref(env, &e->videoObserver, observer);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, enableVideoFrameObserver)(JNIEnv *env, jobject self, jlong h, jboolean enable,
                                                            jint positions) {
    ENGINE;
    e->videoPositions = set_bits(e->videoPositions, enable, positions);
    RETURN(0);
}

/* Writes the luma plane of a YUV frame as a binary PGM. */
static int write_pgm(const char *path, const Frame *f) {
    int stride = f->stride > 0 ? f->stride : f->width;
    if (f->format < 1 || f->format > 3 || f->width <= 0 || f->height <= 0
        || (long long)(f->height - 1) * stride + f->width > f->len)
        return 0;
    FILE *out = fopen(path, "wb");
    if (!out) return 0;
    fprintf(out, "P5\n%d %d\n255\n", f->width, f->height);
    for (int row = 0; row < f->height; row++) fwrite(f->data + (long long)row * stride, 1, f->width, out);
    return fclose(out) == 0;
}

NATIVE(jint, DingRtcEngineNative, snapshotVideo)(JNIEnv *env, jobject self, jlong h, jstring juid, jint track,
                                                 jstring jpath) {
    ENGINE;
    char uid[ID_LEN], path[4096];
    utf(env, juid, uid, ID_LEN);
    utf(env, jpath, path, sizeof(path));
    Peer *p = peer(e, uid, 0);
    const Frame *f = !uid[0] || strcmp(uid, e->uid) == 0 ? &e->last : p ? &p->last : NULL;
    int ok = f && f->data && f->track == track && write_pgm(path, f);
    log_line(1, "snapshot of %s to %s: %d", uid, path, ok);
    call(env, e->listener, "onSnapshotComplete", "(Ljava/lang/String;ILjava/lang/String;IIZ)V", uid, track, path,
         ok ? f->width : 0, ok ? f->height : 0, ok);
    RETURN(ok ? 0 : -1);
}

NATIVE(void, DingRtcEngineNative, setVideoEncoderConfiguration)(JNIEnv *env, jobject self, jlong h, jint width,
                                                                jint height, jint fps, jint bps, jint keyFrameInterval,
                                                                jint encodeType) {
    ENGINE;
    int values[6] = {width, height, fps, bps, keyFrameInterval, encodeType};
    memcpy(e->encoder, values, sizeof(values));
    log_line(1, "video encoder %dx%d user %s", width, height, e->uid);
    pthread_mutex_unlock(&gLock);
}

/* ---- external audio, audio observer, volume ---- */

NATIVE(jint, DingRtcEngineNative, setExternalAudioSource)(JNIEnv *env, jobject self, jlong h, jboolean enable,
                                                          jint sampleRate, jint channels) {
    ENGINE;
    e->extAudio = enable;
    e->extAudioRate = sampleRate;
    e->extAudioChannels = channels;
    log_line(1, "external audio source %d user %s", enable, e->uid);
    RETURN(0);
}

static void deliver_audio(JNIEnv *env, Engine *o, const char *name, const char *uid, int position,
                          const unsigned char *buf, int len, int samples, int bytesPerSample, int channels, int rate,
                          long long timestamp) {
    if (!o->audioObserver || !(o->audioPositions & position)) return;
    jbyteArray data = bytes(env, buf, len);
    if (uid)
        call(env, o->audioObserver, name, "(Ljava/lang/String;[BIIIIJ)V", uid, data, samples, bytesPerSample,
             channels, rate, timestamp);
    else
        call(env, o->audioObserver, name, "([BIIIIJ)V", data, samples, bytesPerSample, channels, rate, timestamp);
    (*env)->DeleteLocalRef(env, data);
}

static void indicate_volume(JNIEnv *env, Engine *to, Engine *from, int volume) {
    if (to->volumeInterval <= 0) return;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jstring uid = (*env)->NewStringUTF(env, from->uid);
    jobjectArray uids = (*env)->NewObjectArray(env, 1, string, uid);
    jint state = to->volumeVad && volume > 0;
    jintArray volumes = (*env)->NewIntArray(env, 1), states = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, volumes, 0, 1, &volume);
    (*env)->SetIntArrayRegion(env, states, 0, 1, &state);
    call(env, to->listener, "onAudioVolumeIndication", "([Ljava/lang/String;[I[II)V", uids, volumes, states, 1);
    jobject refs[] = {string, uid, uids, volumes, states};
    for (int i = 0; i < 5; i++) (*env)->DeleteLocalRef(env, refs[i]);
}

NATIVE(jint, DingRtcEngineNative, pushExternalAudioFrame)(JNIEnv *env, jobject self, jlong h, jbyteArray data,
                                                          jint rate, jint channels, jint bits, jint timestamp,
                                                          jlong len) {
    ENGINE;
    if (!e->extAudio) {
        log_line(2, "audio frame refused: external source off");
        call(env, e->listener, "onWarning", "(ILjava/lang/String;)V", WARNING_SOURCE_OFF,
             "external audio source is off");
        RETURN(-1);
    }
    if (len < 0 || len > (*env)->GetArrayLength(env, data)) {
        log_line(3, "audio frame refused: length %lld beyond the buffer", (long long)len);
        call(env, e->listener, "onError", "(ILjava/lang/String;)V", ERROR_FRAME_LENGTH,
             "audio frame length beyond the buffer");
        RETURN(-1);
    }
    unsigned char *buf = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)len, (jbyte *)buf);
    int bytesPerSample = bits / 8, n = (int)len;
    int samples = channels > 0 && bytesPerSample > 0 ? n / (channels * bytesPerSample) : 0;
    int peak = 0;
    for (int i = 0; bits == 16 && i + 1 < n; i += 2) {
        int s = abs((int16_t)(buf[i] | buf[i + 1] << 8));
        if (s > peak) peak = s;
    }
    int volume = peak * 255 / 32768;
    e->lastVolume = volume;
    e->lastRate = rate;
    e->lastChannels = channels;
    deliver_audio(env, e, "onCapturedAudioFrame", NULL, 1, buf, n, samples, bytesPerSample, channels, rate, timestamp);
    deliver_audio(env, e, "onProcessCapturedAudioFrame", NULL, 2, buf, n, samples, bytesPerSample, channels, rate,
                  timestamp);
    if (e->inCall && e->pubAudio && !e->muteAudio) {
        deliver_audio(env, e, "onPublishAudioFrame", NULL, 4, buf, n, samples, bytesPerSample, channels, rate,
                      timestamp);
        if (!e->firstAudioSent) {
            e->firstAudioSent = 1;
            call(env, e->listener, "onFirstAudioPacketSend", "(I)V", elapsed(e));
        }
        e->txAudioBytes += len;
        e->txAudioFrames++;
        FOR_CHANNEL(o, e) {
            if (!o->subAudio) continue;
            Peer *p = peer(o, e->uid, 1);
            if (!p->firstAudio) {
                p->firstAudio = 1;
                call(env, o->listener, "onFirstAudioPacketReceived", "(Ljava/lang/String;I)V", e->uid, elapsed(o));
            }
            p->rxAudioBytes += len;
            p->rxAudioFrames++;
            deliver_audio(env, o, "onPlaybackAudioFrame", NULL, 8, buf, n, samples, bytesPerSample, channels, rate,
                          timestamp);
            deliver_audio(env, o, "onRemoteUserAudioFrame", e->uid, 16, buf, n, samples, bytesPerSample, channels,
                          rate, timestamp);
        }
        indicate_volume(env, e, e, volume);
        FOR_CHANNEL(o, e) indicate_volume(env, o, e, volume);
    }
    free(buf);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, registerAudioFrameObserver)(JNIEnv *env, jobject self, jlong h, jobject observer) {
    ENGINE;
    set_ref(env, &e->audioObserver, observer);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, enableAudioFrameObserver2)(JNIEnv *env, jobject self, jlong h, jboolean enable,
                                                             jint positions) {
    ENGINE;
    e->audioPositions = set_bits(e->audioPositions, enable, positions);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, enableAudioFrameObserver3)(JNIEnv *env, jobject self, jlong h, jboolean enable,
                                                             jint positions, jint sampleRate, jint channels,
                                                             jboolean readOnly) {
    ENGINE;
    e->audioPositions = set_bits(e->audioPositions, enable, positions);
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, setAudioProfile)(JNIEnv *env, jobject self, jlong h, jint profile, jint scenario) {
    ENGINE;
    RETURN(0);
}

NATIVE(jint, DingRtcEngineNative, enableAudioVolumeIndication)(JNIEnv *env, jobject self, jlong h, jint interval,
                                                               jint smooth, jint vad) {
    ENGINE;
    e->volumeInterval = interval;
    e->volumeVad = vad;
    RETURN(0);
}

/* ---- statistics, reported when an engine leaves its channel ---- */

static int kbps(long long bytes, long long ms) {
    return (int)(bytes * 8 / ms);
}

static void report_stats(JNIEnv *env, Engine *e) {
    long long ms = now_ms() - e->joinMs, rxAudio = 0, rxVideo = 0, rxFrames = 0;
    if (ms < 1) ms = 1;
    if (e->txAudioFrames)
        call(env, e->listener, "onLocalAudioStats", "(IIIII)V", 1, kbps(e->txAudioBytes, ms), e->lastRate,
             e->lastChannels, e->lastVolume);
    if (e->txVideoFrames) {
        int fps = (int)(e->txVideoFrames * 1000 / ms), rate = kbps(e->txVideoBytes, ms);
        call(env, e->listener, "onLocalVideoStats", "(IIIIIIIIIIIII)V", e->videoTrack, 0, rate, rate, fps, fps, fps,
             0, 0, e->encoder[0], e->encoder[1], e->last.width, e->last.height);
    }
    for (int i = 0; i < e->peerCount; i++) {
        Peer *p = &e->peers[i];
        rxAudio += p->rxAudioBytes;
        rxVideo += p->rxVideoBytes;
        rxFrames += p->rxAudioFrames + p->rxVideoFrames;
        if (p->rxAudioFrames)
            call(env, e->listener, "onRemoteAudioStats", "(Ljava/lang/String;IIII)V", p->uid, 0,
                 kbps(p->rxAudioBytes, ms), 0, 0);
        if (p->rxVideoFrames) {
            int fps = (int)(p->rxVideoFrames * 1000 / ms);
            call(env, e->listener, "onRemoteVideoStats", "(Ljava/lang/String;IIIIIIII)V", p->uid, p->last.track,
                 p->last.width, p->last.height, kbps(p->rxVideoBytes, ms), fps, fps, 0, 0);
        }
    }
    long long tx = e->txAudioBytes + e->txVideoBytes;
    call(env, e->listener, "onStats", "(JJJJIIIIJIJJIIIIJIIII)V", ms / 1000, tx, e->txAudioBytes, e->txVideoBytes,
         kbps(tx, ms), kbps(e->txAudioBytes, ms), kbps(e->txVideoBytes, ms), 0, rxAudio + rxVideo, (int)rxFrames,
         rxAudio, rxVideo, kbps(rxAudio + rxVideo, ms), kbps(rxAudio, ms), kbps(rxVideo, ms), 0, 0LL, 0, 0, 0, 0);
}

/* ---- messaging sessions, inside the channel ---- */

static Session *find_session(Engine *e, const char *id) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        Session *s = gSessions[i];
        if (s && strcmp(s->channel, e->channel) == 0 && strcmp(s->id, id) == 0) return s;
    }
    return NULL;
}

static int member_index(Session *s, Engine *e) {
    for (int i = 0; s && i < s->count; i++)
        if (s->members[i] == e) return i;
    return -1;
}

static void drop_session(Session *s) {
    for (int i = 0; i < MAX_SESSIONS; i++)
        if (gSessions[i] == s) gSessions[i] = NULL;
    free(s);
}

static void session_leave(JNIEnv *env, Session *s, Engine *e, int notify) {
    int i = member_index(s, e);
    if (i < 0) return;
    s->members[i] = s->members[--s->count];
    char id[ID_LEN];
    snprintf(id, ID_LEN, "%s", s->id);
    log_line(1, "leave session %s user %s", id, e->uid);
    if (notify) call(env, e->rtm, "onLeaveSessionResult", "(Ljava/lang/String;I)V", id, 0);
    for (int k = 0; k < s->count; k++)
        call(env, s->members[k]->rtm, "onSessionRemoteUserLeave", "(Ljava/lang/String;Ljava/lang/String;)V", id,
             e->uid);
    if (s->count == 0) drop_session(s);
}

NATIVE(void, DingRtmClientImpl, nativeSetListener)(JNIEnv *env, jobject self, jlong h, jobject listener) {
    ENGINE;
    if (!e->rtm) set_ref(env, &e->rtm, listener);
    pthread_mutex_unlock(&gLock);
}

NATIVE(jint, DingRtmClientImpl, nativeJoinSession)(JNIEnv *env, jobject self, jlong h, jstring jid) {
    ENGINE;
    char id[ID_LEN];
    utf(env, jid, id, ID_LEN);
    Session *s = find_session(e, id);
    if (!e->inCall || member_index(s, e) >= 0 || (s && s->count == MAX_MEMBERS)) RETURN(-1);
    if (!s) {
        for (int i = 0; i < MAX_SESSIONS && !s; i++) {
            if (!gSessions[i]) s = gSessions[i] = calloc(1, sizeof(Session));
        }
        if (!s) RETURN(-1);
        snprintf(s->channel, ID_LEN, "%s", e->channel);
        snprintf(s->id, ID_LEN, "%s", id);
        call(env, e->rtm, "onSessionCreate", "(Ljava/lang/String;)V", id);
    }
    s->members[s->count++] = e;
    log_line(1, "join session %s user %s", id, e->uid);
    call(env, e->rtm, "onJoinSessionResult", "(Ljava/lang/String;I)V", id, 0);
    for (int i = 0; i < s->count - 1; i++)
        call(env, s->members[i]->rtm, "onSessionRemoteUserJoin", "(Ljava/lang/String;Ljava/lang/String;)V", id,
             e->uid);
    RETURN(0);
}

NATIVE(jint, DingRtmClientImpl, nativeLeaveSession)(JNIEnv *env, jobject self, jlong h, jstring jid) {
    ENGINE;
    char id[ID_LEN];
    utf(env, jid, id, ID_LEN);
    Session *s = e->inCall ? find_session(e, id) : NULL;
    if (member_index(s, e) < 0) {
        call(env, e->rtm, "onLeaveSessionResult", "(Ljava/lang/String;I)V", id, -1);
        RETURN(-1);
    }
    session_leave(env, s, e, 1);
    RETURN(0);
}

NATIVE(jint, DingRtmClientImpl, nativeCloseSession)(JNIEnv *env, jobject self, jlong h, jstring jid) {
    ENGINE;
    char id[ID_LEN];
    utf(env, jid, id, ID_LEN);
    Session *s = e->inCall ? find_session(e, id) : NULL;
    if (member_index(s, e) < 0) {
        call(env, e->rtm, "onCloseSessionResult", "(Ljava/lang/String;I)V", id, -1);
        RETURN(-1);
    }
    Engine *members[MAX_MEMBERS];
    int count = s->count;
    memcpy(members, s->members, count * sizeof(Engine *));
    drop_session(s);
    log_line(1, "close session %s user %s", id, e->uid);
    for (int i = 0; i < count; i++) call(env, members[i]->rtm, "onSessionClose", "(Ljava/lang/String;)V", id);
    for (int i = 0; i < count; i++) {
        if (members[i] != e)
            call(env, members[i]->rtm, "onRemovedFromSession", "(Ljava/lang/String;I)V", id, REMOVED_SESSION_CLOSED);
    }
    call(env, e->rtm, "onCloseSessionResult", "(Ljava/lang/String;I)V", id, 0);
    RETURN(0);
}

static int send_data(JNIEnv *env, Engine *e, jstring jid, const char *to, jbyteArray data) {
    char id[ID_LEN];
    utf(env, jid, id, ID_LEN);
    Session *s = e->inCall ? find_session(e, id) : NULL;
    if (member_index(s, e) < 0) return -1;
    int sent = 0;
    for (int i = 0; i < s->count; i++) {
        Engine *m = s->members[i];
        if (m == e || (to && strcmp(m->uid, to) != 0)) continue;
        jbyteArray copy = copy_array(env, data);
        call(env, m->rtm, "onMessage", "(Ljava/lang/String;Ljava/lang/String;Z[B)V", id, e->uid, to == NULL, copy);
        if (copy) (*env)->DeleteLocalRef(env, copy);
        sent++;
    }
    return to && !sent ? -1 : 0;
}

NATIVE(jint, DingRtmClientImpl, nativeSendData)(JNIEnv *env, jobject self, jlong h, jstring jid, jstring jto,
                                                jbyteArray data) {
    ENGINE;
    char to[ID_LEN];
    utf(env, jto, to, ID_LEN);
    RETURN(send_data(env, e, jid, to, data));
}

NATIVE(jint, DingRtmClientImpl, nativeBroadcastData)(JNIEnv *env, jobject self, jlong h, jstring jid,
                                                     jbyteArray data) {
    ENGINE;
    RETURN(send_data(env, e, jid, NULL, data));
}
