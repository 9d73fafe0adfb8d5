/*
 * Stand-in for libSenaoMediaPlayer3, the native RTSP/FFmpeg player behind
 * com.lorsara.util.mediaplayer3.SenaoMediaPlayer, which no registry serves. It decodes nothing:
 * it implements the natives the player declares and drives the player's callbacks the way the
 * real library does.
 *
 * - A network URL (rtsp://...) is accepted without connecting; its video size is the one given
 *   to nativeSetDataSource (640x480 when none), and its frames are a moving gray-scale ramp.
 * - A local file is played when it is an uncompressed I420 AVI (what the recorder below writes):
 *   size, frame rate, duration, seeking and end of file come from the file. Anything else is
 *   reported as MSG_CAN_NOT_OPEN_URL / MSG_CAN_NOT_FIND_STREAM. An http:// URL is such a file on
 *   a web server (a recorded clip): it is fetched whole, then played the same way.
 * - Once opened, it reports the size (onImageUpdate with no planes, then checkStreaming), and
 *   while streaming hands one I420 frame per frame interval to onImageUpdate (video thread) and
 *   16-bit mono silence to onSetAudioFormat/onAudioUpdate (audio thread) until stopped.
 * - A file reports progress (onProgressUpdate) first as a duration-only update (played -1, the
 *   duration), then as played and buffered positions with the buffering and seekable flags.
 * - nativeStartRecording writes the frames it hands on to the given path as an I420 AVI.
 * There is no hardware decoding: nativeGetHwAccel is false and onSetupHwAccel is told
 * "rawvideo"/"yuv420p" when H/W decoding was asked for.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MSG_CAN_NOT_OPEN_URL 3
#define MSG_CAN_NOT_FIND_STREAM 4
#define MSG_PLAY_END 6

typedef struct {
    volatile int busy;
    char source[1024];
    int hintW, hintH, hwRequested;
    volatile int playing, stopReq, opened, eof, live, paused, decode, audio, audioFormatSent;
    int result;
    int width, height, usecPerFrame;
    /* local file */
    pthread_mutex_t srcLock;
    FILE *src;
    long *frameOffsets;
    int frames;
    volatile int frameIndex;
    long long frameNo, nextFrameUs, lastReadUs, lastAudioUs;
    /* recording */
    pthread_mutex_t recLock;
    FILE *rec;
    long *recOffsets;
    int recFrames, recCap;
} Player;

static int debugLevel = 2;

static long long nowUs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void logd(const char *msg, const char *arg) {
    if (debugLevel >= 4) fprintf(stderr, "SenaoMediaPlayer3 stand-in: %s %s\n", msg, arg ? arg : "");
}

static jfieldID contextField(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

/* Takes the player of thiz for the length of one call; release with leave(). */
static Player *enter(JNIEnv *env, jobject thiz) {
    Player *p = (Player *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
    if (p) __sync_add_and_fetch(&p->busy, 1);
    return p;
}

static void leave(Player *p) {
    if (p) __sync_sub_and_fetch(&p->busy, 1);
}

static void callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    va_start(args, sig);
    if (sig[strlen(sig) - 1] == 'Z') (*env)->CallBooleanMethodV(env, thiz, m, args);
    else (*env)->CallVoidMethodV(env, thiz, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void notify(JNIEnv *env, jobject thiz, int status, const char *message) {
    jstring s = (*env)->NewStringUTF(env, message);
    callback(env, thiz, "onStatusChangeNotify", "(ILjava/lang/String;)V", status, s);
    (*env)->DeleteLocalRef(env, s);
}

static uint32_t rd32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

static void wr32(FILE *f, uint32_t v) {
    unsigned char b[4] = {v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, v >> 24};
    fwrite(b, 1, 4, f);
}

static void wr16(FILE *f, uint32_t v) {
    unsigned char b[2] = {v & 0xff, (v >> 8) & 0xff};
    fwrite(b, 1, 2, f);
}

/* Reads an uncompressed I420 AVI: size and rate from avih, one frame per movi chunk. */
static int openAvi(Player *p, FILE *f) {
    unsigned char h[12], avih[56];
    long end, pos = 12, movi = -1;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "AVI ", 4)) return 0;
    fseek(f, 0, SEEK_END);
    end = ftell(f);
    p->width = 0;
    while (pos + 8 <= end) {
        fseek(f, pos, SEEK_SET);
        if (fread(h, 1, 12, f) < 8) break;
        uint32_t size = rd32(h + 4);
        if (!memcmp(h, "LIST", 4)) {
            if (!memcmp(h + 8, "movi", 4)) { movi = pos + 12; break; }
            pos += 12;  /* descend into hdrl / strl */
            continue;
        }
        if (!memcmp(h, "avih", 4) && size >= 56) {
            fseek(f, pos + 8, SEEK_SET);
            if (fread(avih, 1, 56, f) != 56) return 0;
            p->usecPerFrame = rd32(avih);
            p->width = rd32(avih + 32);
            p->height = rd32(avih + 36);
        }
        pos += 8 + size + (size & 1);
    }
    if (movi < 0 || p->width <= 0 || p->height <= 0) return 0;
    long frameSize = (long) p->width * p->height * 3 / 2;
    for (pos = movi; pos + 8 <= end;) {
        fseek(f, pos, SEEK_SET);
        if (fread(h, 1, 8, f) != 8 || !memcmp(h, "idx1", 4)) break;
        uint32_t size = rd32(h + 4);
        if (size == frameSize && h[2] == 'd') {
            p->frameOffsets = realloc(p->frameOffsets, sizeof(long) * (p->frames + 1));
            p->frameOffsets[p->frames++] = pos + 8;
        }
        pos += 8 + size + (size & 1);
    }
    if (p->usecPerFrame <= 0) p->usecPerFrame = 40000;
    return p->frames > 0;
}

static void writeAviHeader(Player *p) {
    FILE *f = p->rec;
    uint32_t frameSize = p->width * p->height * 3 / 2, n = p->recFrames, i;
    fseek(f, 0, SEEK_SET);
    fwrite("RIFF", 1, 4, f); wr32(f, 224 - 8 + n * (8 + frameSize) + 8 + 16 * n); fwrite("AVI ", 1, 4, f);
    fwrite("LIST", 1, 4, f); wr32(f, 192); fwrite("hdrl", 1, 4, f);
    fwrite("avih", 1, 4, f); wr32(f, 56);
    wr32(f, p->usecPerFrame); wr32(f, frameSize * (1000000 / p->usecPerFrame)); wr32(f, 0); wr32(f, 0x10);
    wr32(f, n); wr32(f, 0); wr32(f, 1); wr32(f, frameSize); wr32(f, p->width); wr32(f, p->height);
    for (i = 0; i < 4; i++) wr32(f, 0);
    fwrite("LIST", 1, 4, f); wr32(f, 116); fwrite("strl", 1, 4, f);
    fwrite("strh", 1, 4, f); wr32(f, 56); fwrite("vidsI420", 1, 8, f);
    wr32(f, 0); wr32(f, 0); wr32(f, 0); wr32(f, p->usecPerFrame); wr32(f, 1000000); wr32(f, 0);
    wr32(f, n); wr32(f, frameSize); wr32(f, 0xffffffff); wr32(f, 0);
    wr16(f, 0); wr16(f, 0); wr16(f, p->width); wr16(f, p->height);
    fwrite("strf", 1, 4, f); wr32(f, 40);
    wr32(f, 40); wr32(f, p->width); wr32(f, p->height); wr16(f, 1); wr16(f, 12); fwrite("I420", 1, 4, f);
    wr32(f, frameSize); wr32(f, 0); wr32(f, 0); wr32(f, 0); wr32(f, 0);
    fwrite("LIST", 1, 4, f); wr32(f, 4 + n * (8 + frameSize)); fwrite("movi", 1, 4, f);
}

static void recordFrame(Player *p, const unsigned char *frame, uint32_t size) {
    pthread_mutex_lock(&p->recLock);
    if (p->rec) {
        if (p->recFrames == p->recCap) {
            p->recCap = p->recCap ? p->recCap * 2 : 256;
            p->recOffsets = realloc(p->recOffsets, sizeof(long) * p->recCap);
        }
        fseek(p->rec, 0, SEEK_END);
        p->recOffsets[p->recFrames++] = ftell(p->rec) - 220;
        fwrite("00dc", 1, 4, p->rec);
        wr32(p->rec, size);
        fwrite(frame, 1, size, p->rec);
    }
    pthread_mutex_unlock(&p->recLock);
}

static void stopRecording(Player *p) {
    pthread_mutex_lock(&p->recLock);
    if (p->rec) {
        int i;
        fseek(p->rec, 0, SEEK_END);
        fwrite("idx1", 1, 4, p->rec);
        wr32(p->rec, 16 * p->recFrames);
        for (i = 0; i < p->recFrames; i++) {
            fwrite("00dc", 1, 4, p->rec);
            wr32(p->rec, 0x10);
            wr32(p->rec, p->recOffsets[i]);
            wr32(p->rec, p->width * p->height * 3 / 2);
        }
        writeAviHeader(p);
        fclose(p->rec);
        p->rec = NULL;
        logd("recording stopped", NULL);
    }
    pthread_mutex_unlock(&p->recLock);
}

/* GET of an http:// URL into a temporary file; NULL unless the server answers 200 with a body. */
static FILE *fetchHttp(const char *url) {
    char host[256], port[8] = "80", head[4096], *colon;
    const char *start = url + 7, *path = strchr(start, '/');
    size_t len = path ? (size_t) (path - start) : strlen(start), got = 0;
    struct addrinfo hints = {0}, *addr;
    FILE *body = NULL;
    int fd = -1, n;
    if (len >= sizeof(host)) return NULL;
    memcpy(host, start, len);
    host[len] = 0;
    if ((colon = strchr(host, ':'))) {
        snprintf(port, sizeof(port), "%s", colon + 1);
        *colon = 0;
    }
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addr)) return NULL;
    fd = socket(addr->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && !connect(fd, addr->ai_addr, addr->ai_addrlen)) {
        n = snprintf(head, sizeof(head), "GET %s HTTP/1.0\r\nHost: %s:%s\r\n\r\n", path ? path : "/", host, port);
        if (write(fd, head, n) == n) {
            char *end = NULL;
            while (!end && got < sizeof(head) - 1 && (n = read(fd, head + got, sizeof(head) - 1 - got)) > 0) {
                head[got += n] = 0;
                end = strstr(head, "\r\n\r\n");
            }
            if (end && !strncmp(head, "HTTP/1.", 7) && !strncmp(head + 8, " 200", 4) && (body = tmpfile())) {
                fwrite(end + 4, 1, got - (end + 4 - head), body);
                while ((n = read(fd, head, sizeof(head))) > 0) fwrite(head, 1, n, body);
                rewind(body);
            }
        }
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(addr);
    return body;
}

static int isLocal(const char *s) {
    return !strncmp(s, "file://", 7) || !strstr(s, "://");
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_lorsara_util_mediaplayer3_SenaoMediaPlayer_##name

NATIVE(void, nativeCreatePlayer)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = calloc(1, sizeof(Player));
    p->decode = 1;
    pthread_mutex_init(&p->recLock, NULL);
    pthread_mutex_init(&p->srcLock, NULL);
    (*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong) (intptr_t) p);
}

NATIVE(void, nativeDestroyPlayer)(JNIEnv *env, jobject thiz) {
    Player *p = (Player *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
    int i;
    if (!p) return;
    (*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
    p->stopReq = 1;
    stopRecording(p);
    for (i = 0; i < 100 && (p->busy || p->playing); i++) usleep(10000);
    if (p->busy || p->playing) return;  /* a thread still inside: leave it allocated */
    free(p->frameOffsets);
    free(p->recOffsets);
    free(p);
}

NATIVE(void, nativeSetDataSource)(JNIEnv *env, jobject thiz, jstring url, jint w, jint h) {
    Player *p = enter(env, thiz);
    if (!p) return;
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    snprintf(p->source, sizeof(p->source), "%s", s);
    (*env)->ReleaseStringUTFChars(env, url, s);
    p->hintW = w;
    p->hintH = h;
    logd("data source", p->source);
    leave(p);
}

NATIVE(void, nativeSetDimensions)(JNIEnv *env, jobject thiz, jint w, jint h) {
    Player *p = enter(env, thiz);
    if (p) { p->hintW = w; p->hintH = h; }
    leave(p);
}

NATIVE(jint, nativePrepare)(JNIEnv *env, jobject thiz, jboolean hw) {
    Player *p = enter(env, thiz);
    if (!p) return -1;
    p->hwRequested = hw;
    p->result = 0;
    p->paused = 0;
    p->decode = 1;
    leave(p);
    return 0;
}

/* The reader: opens the source, reports its size, then keeps "receiving" until stopped or the
   file ends. */
JNIEXPORT void JNICALL Java_com_lorsara_util_mediaplayer3_SenaoMediaPlayer_nativePlay_00024senaoMediaPlayer3_1release(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    char text[1100];
    long long lastProgress = 0;
    if (!p) return;
    p->playing = 1;
    p->stopReq = p->eof = p->live = p->opened = 0;
    p->frames = p->frameIndex = 0;
    p->frameNo = 0;
    p->audioFormatSent = 0;
    int http = !strncmp(p->source, "http://", 7);
    if (http || isLocal(p->source)) {
        const char *path = strncmp(p->source, "file://", 7) ? p->source : p->source + 7;
        p->src = http ? fetchHttp(p->source) : fopen(path, "rb");
        if (!p->src) {
            snprintf(text, sizeof(text), "cannot open %s", path);
            p->result = MSG_CAN_NOT_OPEN_URL;
            notify(env, thiz, MSG_CAN_NOT_OPEN_URL, text);
        } else if (!openAvi(p, p->src)) {
            snprintf(text, sizeof(text), "no I420 video stream in %s", path);
            p->result = MSG_CAN_NOT_FIND_STREAM;
            notify(env, thiz, MSG_CAN_NOT_FIND_STREAM, text);
            fclose(p->src);
            p->src = NULL;
        }
        if (!p->src) {
            p->playing = 0;
            leave(p);
            return;
        }
    } else {
        p->width = p->hintW > 0 && p->hintH > 0 ? p->hintW & ~1 : 640;
        p->height = p->hintW > 0 && p->hintH > 0 ? p->hintH & ~1 : 480;
        p->usecPerFrame = 40000;
    }
    if (p->hwRequested) {
        jstring codec = (*env)->NewStringUTF(env, "rawvideo"), fmt = (*env)->NewStringUTF(env, "yuv420p");
        callback(env, thiz, "onSetupHwAccel", "(Ljava/lang/String;Ljava/lang/String;)Z", codec, fmt);
    }
    p->lastReadUs = p->nextFrameUs = nowUs();
    p->opened = 1;
    callback(env, thiz, "onImageUpdate", "([B[B[BIIII)V", NULL, NULL, NULL, p->width, p->height, p->width / 2, p->height / 2);
    callback(env, thiz, "checkStreaming", "()V");
    /* A fetched or local file is buffered whole, and seekable while open. */
    if (p->src)
        callback(env, thiz, "onProgressUpdate", "(JJZZ)V", (jlong) -1, (jlong) p->frames * p->usecPerFrame,
                 JNI_FALSE, JNI_TRUE);
    while (!p->stopReq && !p->eof) {
        usleep(20000);
        if (!p->paused) p->lastReadUs = nowUs();
        if (p->src && p->lastReadUs - lastProgress >= 500000) {
            lastProgress = p->lastReadUs;
            callback(env, thiz, "onProgressUpdate", "(JJZZ)V", (jlong) p->frameIndex * p->usecPerFrame,
                     (jlong) p->frames * p->usecPerFrame, JNI_FALSE, JNI_TRUE);
        }
    }
    p->opened = 0;
    if (p->eof) {
        jlong duration = (jlong) p->frames * p->usecPerFrame;
        callback(env, thiz, "onProgressUpdate", "(JJZZ)V", duration, duration, JNI_FALSE, JNI_FALSE);
        notify(env, thiz, MSG_PLAY_END, "end of file");
    }
    pthread_mutex_lock(&p->srcLock);
    if (p->src) {
        fclose(p->src);
        p->src = NULL;
    }
    pthread_mutex_unlock(&p->srcLock);
    p->playing = 0;
    leave(p);
}

/* One step of the video thread: at most one frame, on time. */
NATIVE(void, nativePlayVideo)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    if (!p) { usleep(10000); return; }
    if (!p->opened || !p->live || p->paused || p->stopReq || p->eof) {
        usleep(10000);
        leave(p);
        return;
    }
    long long wait = p->nextFrameUs - nowUs();
    if (wait > 0) {
        usleep(wait > 10000 ? 10000 : wait);
        leave(p);
        return;
    }
    p->nextFrameUs += p->usecPerFrame;
    if (p->nextFrameUs < nowUs()) p->nextFrameUs = nowUs() + p->usecPerFrame;
    int w = p->width, h = p->height, ySize = w * h, uvSize = ySize / 4, x, y;
    unsigned char *frame = malloc(ySize + 2 * uvSize);
    pthread_mutex_lock(&p->srcLock);
    if (p->src) {
        if (p->frameIndex >= p->frames) p->eof = 1;
        else if (fseek(p->src, p->frameOffsets[p->frameIndex++], SEEK_SET)
                 || fread(frame, 1, ySize + 2 * uvSize, p->src) != (size_t) (ySize + 2 * uvSize)) p->eof = 1;
    }
    pthread_mutex_unlock(&p->srcLock);
    if (p->eof) {
        free(frame);
        leave(p);
        return;
    }
    if (!p->src) {
        for (y = 0; y < h; y++)
            for (x = 0; x < w; x++) frame[y * w + x] = (unsigned char) (16 + ((x + p->frameNo * 4) % w) * 219 / w);
        memset(frame + ySize, 128, 2 * uvSize);
    }
    p->frameNo++;
    recordFrame(p, frame, ySize + 2 * uvSize);
    if (p->decode) {
        jbyteArray ya = (*env)->NewByteArray(env, ySize), ua = (*env)->NewByteArray(env, uvSize), va = (*env)->NewByteArray(env, uvSize);
        (*env)->SetByteArrayRegion(env, ya, 0, ySize, (jbyte *) frame);
        (*env)->SetByteArrayRegion(env, ua, 0, uvSize, (jbyte *) frame + ySize);
        (*env)->SetByteArrayRegion(env, va, 0, uvSize, (jbyte *) frame + ySize + uvSize);
        callback(env, thiz, "onImageUpdate", "([B[B[BIIII)V", ya, ua, va, w, h, w / 2, h / 2);
        (*env)->DeleteLocalRef(env, ya);
        (*env)->DeleteLocalRef(env, ua);
        (*env)->DeleteLocalRef(env, va);
    }
    free(frame);
    leave(p);
}

/* One step of the audio thread: 40 ms of 8 kHz 16-bit mono silence. */
NATIVE(void, nativePlayAudio)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    if (!p) { usleep(10000); return; }
    if (!p->opened || !p->live || !p->audio || p->paused || p->stopReq) {
        usleep(10000);
        leave(p);
        return;
    }
    if (!p->audioFormatSent) {
        p->audioFormatSent = 1;
        p->lastAudioUs = nowUs();
        callback(env, thiz, "onSetAudioFormat", "(III)V", 8000, 16, 1);
    }
    long long wait = p->lastAudioUs + 40000 - nowUs();
    if (wait > 0) usleep(wait);
    p->lastAudioUs += 40000;
    jbyteArray silence = (*env)->NewByteArray(env, 640);
    callback(env, thiz, "onAudioUpdate", "([BI)V", silence, 640);
    (*env)->DeleteLocalRef(env, silence);
    leave(p);
}

NATIVE(void, nativePlayStream)(JNIEnv *env, jobject thiz, jboolean live) {
    Player *p = enter(env, thiz);
    if (p) p->live = live;
    leave(p);
}

static jboolean stop(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    int i;
    if (!p) return JNI_FALSE;
    p->stopReq = 1;
    stopRecording(p);
    for (i = 0; i < 100 && p->playing; i++) usleep(10000);
    leave(p);
    return JNI_TRUE;
}

/* The threads leave on their own once the reader is down, so they are waited for. */
NATIVE(jboolean, nativeStop)(JNIEnv *env, jobject thiz) {
    stop(env, thiz);
    return JNI_FALSE;
}

NATIVE(jboolean, nativeForceStop)(JNIEnv *env, jobject thiz) {
    return stop(env, thiz);
}

NATIVE(jboolean, nativePause)(JNIEnv *env, jobject thiz, jboolean paused) {
    Player *p = enter(env, thiz);
    if (!p) return JNI_FALSE;
    p->paused = paused;
    if (!paused) p->nextFrameUs = p->lastAudioUs = nowUs();
    leave(p);
    return JNI_TRUE;
}

NATIVE(jboolean, nativeRestart)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jboolean ok = p && p->opened;
    if (ok) {
        p->frameIndex = 0;
        p->nextFrameUs = p->lastReadUs = nowUs();
    }
    leave(p);
    return ok;
}

NATIVE(jboolean, nativeSeekTo)(JNIEnv *env, jobject thiz, jlong position) {
    Player *p = enter(env, thiz);
    jboolean ok = p && p->opened && p->src && position >= 0 && position < (jlong) p->frames * p->usecPerFrame;
    if (ok) p->frameIndex = (int) (position / p->usecPerFrame);
    leave(p);
    return ok;
}

NATIVE(jlong, nativeGetPlaybackDuration)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jlong d = p && p->src ? (jlong) p->frames * p->usecPerFrame : 0;
    leave(p);
    return d;
}

NATIVE(jlong, nativeGetPlaybackTime)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jlong t = p && p->src ? (jlong) p->frameIndex * p->usecPerFrame : 0;
    leave(p);
    return t;
}

/* Milliseconds since data last came in, -1 before the source is open. */
NATIVE(jlong, nativeGetLatestTimeout)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jlong t = p && p->opened ? (nowUs() - p->lastReadUs) / 1000 : -1;
    leave(p);
    return t;
}

NATIVE(jint, nativeGetVideoWidth)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jint w = p && p->opened ? p->width : 0;
    leave(p);
    return w;
}

NATIVE(jint, nativeGetVideoHeight)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jint h = p && p->opened ? p->height : 0;
    leave(p);
    return h;
}

NATIVE(jint, nativeGetResultCode)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    jint r = p ? p->result : 0;
    leave(p);
    return r;
}

NATIVE(jboolean, nativeStartRecording)(JNIEnv *env, jobject thiz, jstring path) {
    Player *p = enter(env, thiz);
    jboolean ok = JNI_FALSE;
    if (p && p->opened) {
        const char *s = (*env)->GetStringUTFChars(env, path, NULL);
        stopRecording(p);
        pthread_mutex_lock(&p->recLock);
        p->rec = fopen(s, "w+b");
        if (p->rec) {
            p->recFrames = 0;
            writeAviHeader(p);
            ok = JNI_TRUE;
        }
        pthread_mutex_unlock(&p->recLock);
        logd(ok ? "recording to" : "cannot record to", s);
        (*env)->ReleaseStringUTFChars(env, path, s);
    }
    leave(p);
    return ok;
}

/* The frames are recorded as received; the fisheye view parameters change nothing in them. */
NATIVE(jboolean, nativeStartFisheyeRecording)(JNIEnv *env, jobject thiz, jstring path, jboolean up,
        jfloat rx, jfloat ry, jfloat cx, jfloat cy, jfloat limit) {
    return Java_com_lorsara_util_mediaplayer3_SenaoMediaPlayer_nativeStartRecording(env, thiz, path);
}

NATIVE(void, nativeStopRecording)(JNIEnv *env, jobject thiz) {
    Player *p = enter(env, thiz);
    if (p) stopRecording(p);
    leave(p);
}

NATIVE(void, nativeEnableDecode)(JNIEnv *env, jobject thiz, jboolean enabled) {
    Player *p = enter(env, thiz);
    if (p) p->decode = enabled;
    leave(p);
}

NATIVE(void, nativeEnableAudio)(JNIEnv *env, jobject thiz, jboolean enabled) {
    Player *p = enter(env, thiz);
    if (p) {
        p->audio = enabled;
        p->audioFormatSent = 0;
    }
    leave(p);
}

/* No H/W codec: nothing to extract or to start. */
NATIVE(jboolean, nativeGetHwAccel)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
NATIVE(jbyteArray, nativeGetExtras)(JNIEnv *env, jobject thiz, jstring key) { return (*env)->NewByteArray(env, 0); }
NATIVE(void, nativeRequestHwCodec)(JNIEnv *env, jobject thiz) {}
NATIVE(void, nativeStartAccelerator)(JNIEnv *env, jobject thiz, jboolean enabled) {}
/* Transport and output choices of the real library; the stand-in has one of each. */
NATIVE(void, nativeEnableLive555)(JNIEnv *env, jobject thiz, jboolean enabled) {}
NATIVE(void, nativeEnableOpenSLES)(JNIEnv *env, jobject thiz, jboolean enabled) {}
NATIVE(void, nativeEnablePlayback)(JNIEnv *env, jobject thiz, jlong cacheSize) {}
NATIVE(void, nativeSetTempSource)(JNIEnv *env, jobject thiz, jstring path) {}
NATIVE(void, nativeEnableFFmpegHWaccel)(JNIEnv *env, jclass cls, jboolean enabled) {}

NATIVE(void, nativeSetDebugLevel)(JNIEnv *env, jclass cls, jint level) {
    debugLevel = level;
}

NATIVE(void, nativeSetLive555DebugLevel)(JNIEnv *env, jclass cls, jint level) {}
