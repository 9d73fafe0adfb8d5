/*
 * Stand-in for libudptunnel, the UID tunnel library (rendezvous server, relay, NAT traversal)
 * that no registry serves. It implements every native that udptunnelJNI declares, for devices on
 * this machine only. The file named by the environment variable UDPTUNNEL_MAP lists them, one a
 * line:
 *     UID port[:localport][,port[:localport]...] [relayed]
 * Device port `port` of that UID stands at 127.0.0.1:localport (at 127.0.0.1:port when no local
 * port is given); a line ending in `relayed` has its tunnels report that they go through the
 * relay. An alive check makes a TCP connect to the first one listed; a tunnel maps each
 * asked port that the line lists to its local port and forwards nothing, the device being
 * reachable there already. Results reach Java from within the call (a list check's after a
 * pause, as after the library's round trips), through the TunnelCallback director
 * (udptunnelJNI's SwigDirector upcalls). Encrypt and decrypt hand the
 * bytes through unchanged. The build compiles it into target/native/libudptunnel.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define J(name) Java_com_lorsara_share_pjsip_udptunnel_udptunnelJNI_##name
#define MAXP 16 /* ports of a tunnel */
#define MAXT 64 /* tunnels at once */

struct director { jobject self; };  /* native side of a TunnelCallback */
static struct director *callback;   /* the one setTunnelCallback gave */
static jclass jni;                  /* udptunnelJNI, which holds the upcalls */
static jmethodID upChecked, upListChecked, upConnected, upBroken;
static struct tunnel { char uid[16]; int n, in[MAXP], local[MAXP], relayed; } tunnels[MAXT];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* reads the ports of uid from the map file and whether its line says relayed; returns how many
   ports (0: not listed) */
static int lookup(const char *uid, int *in, int *local, int *relayed) {
    const char *path = getenv("UDPTUNNEL_MAP");
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[512], id[64], ports[448], flag[16], *save, *p;
    int n = 0, words;
    while (f && !n && fgets(line, sizeof line, f))
        if ((words = sscanf(line, "%63s %447s %15s", id, ports, flag)) >= 2 && !strcmp(id, uid))
            for (*relayed = words == 3 && !strcmp(flag, "relayed"), p = strtok_r(ports, ",", &save); p && n < MAXP;
                 p = strtok_r(NULL, ",", &save), n++) {
                in[n] = atoi(p);
                local[n] = strchr(p, ':') ? atoi(strchr(p, ':') + 1) : in[n];
            }
    if (f) fclose(f);
    return n;
}

static int reachable(int port) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    int s = socket(AF_INET, SOCK_STREAM, 0), ok;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    ok = s >= 0 && connect(s, (struct sockaddr *)&a, sizeof a) == 0;
    if (s >= 0) close(s);
    return ok;
}

static int alive(const char *uid) {
    int in[MAXP], local[MAXP], relayed;
    return lookup(uid, in, local, &relayed) > 0 && reachable(local[0]);
}

/* the tunnel of uid, or NULL; call with lock held */
static struct tunnel *find(const char *uid) {
    for (int i = 0; i < MAXT; i++) if (tunnels[i].n && !strcmp(tunnels[i].uid, uid)) return &tunnels[i];
    return NULL;
}

static jobject target(JNIEnv *e) {
    return callback && callback->self ? (*e)->NewLocalRef(e, callback->self) : NULL;
}

/* maps the asked ports ("p1,p2,...") of a listed, reachable device; reports on the first one */
static jboolean start(JNIEnv *e, jstring juid, jstring jports) {
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL), *list = (*e)->GetStringUTFChars(e, jports, NULL);
    int in[MAXP], local[MAXP], relayed = 0, n = lookup(uid, in, local, &relayed), first = atoi(list), mapped = 0;
    char ports[256], *save, *p;
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(uid);
    for (int i = 0; !t && i < MAXT; i++) if (!tunnels[i].n) t = &tunnels[i];
    if (t) t->n = 0;
    if (t && n && reachable(local[0]) && strlen(uid) < sizeof t->uid) {
        snprintf(ports, sizeof ports, "%s", list);
        strcpy(t->uid, uid);
        t->n = 0;
        t->relayed = relayed;
        for (p = strtok_r(ports, ",", &save); p; p = strtok_r(NULL, ",", &save))
            for (int j = 0; j < n; j++)
                if (in[j] == atoi(p) && t->n < MAXP) {
                    t->in[t->n] = in[j];
                    t->local[t->n++] = local[j];
                    if (in[j] == first) mapped = local[j];
                }
    }
    int connected = t && t->n > 0;
    pthread_mutex_unlock(&lock);
    jobject cb = target(e);
    if (cb && connected)
        (*e)->CallStaticVoidMethod(e, jni, upConnected, cb, juid, first, mapped, (jboolean)relayed);
    else if (cb)
        (*e)->CallStaticVoidMethod(e, jni, upBroken, cb, juid, first, n ? 2 : 404,
                                   (*e)->NewStringUTF(e, n ? "device unreachable" : "UID not in UDPTUNNEL_MAP"));
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    (*e)->ReleaseStringUTFChars(e, jports, list);
    return connected;
}

JNIEXPORT void JNICALL J(swig_1module_1init)(JNIEnv *e, jclass c) {
    const char *cb = "(Lcom/lorsara/share/pjsip/udptunnel/TunnelCallback;";
    char sig[256];
    jni = (*e)->NewGlobalRef(e, c);
    snprintf(sig, sizeof sig, "%sLjava/lang/String;ZILjava/lang/String;)V", cb);
    upChecked = (*e)->GetStaticMethodID(e, c, "SwigDirector_TunnelCallback_onDeviceChecked", sig);
    snprintf(sig, sizeof sig, "%sI[I[I[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)V", cb);
    upListChecked = (*e)->GetStaticMethodID(e, c, "SwigDirector_TunnelCallback_onDeviceListChecked", sig);
    snprintf(sig, sizeof sig, "%sLjava/lang/String;IIZ)V", cb);
    upConnected = (*e)->GetStaticMethodID(e, c, "SwigDirector_TunnelCallback_onTunnelConnected", sig);
    snprintf(sig, sizeof sig, "%sLjava/lang/String;IILjava/lang/String;)V", cb);
    upBroken = (*e)->GetStaticMethodID(e, c, "SwigDirector_TunnelCallback_onTunnelBroken", sig);
}

/* the director object */
JNIEXPORT jlong JNICALL J(new_1TunnelCallback)(JNIEnv *e, jclass c) {
    return (jlong)(intptr_t)calloc(1, sizeof(struct director));
}
JNIEXPORT void JNICALL J(delete_1TunnelCallback)(JNIEnv *e, jclass c, jlong p) {
    struct director *d = (struct director *)(intptr_t)p;
    if (callback == d) callback = NULL;
    if (d && d->self) (*e)->DeleteWeakGlobalRef(e, d->self);
    free(d);
}
JNIEXPORT void JNICALL J(TunnelCallback_1director_1connect)(JNIEnv *e, jclass c, jobject self, jlong p, jboolean own, jboolean weak) {
    ((struct director *)(intptr_t)p)->self = (*e)->NewWeakGlobalRef(e, self);
}
JNIEXPORT void JNICALL J(TunnelCallback_1change_1ownership)(JNIEnv *e, jclass c, jobject self, jlong p, jboolean take) {}

/* the library's own handlers of the callbacks: nothing to do */
#define BASE(name, ...) \
    JNIEXPORT void JNICALL J(TunnelCallback_1##name)(JNIEnv *e, jclass c, jlong p, jobject self, __VA_ARGS__) {} \
    JNIEXPORT void JNICALL J(TunnelCallback_1##name##SwigExplicitTunnelCallback)(JNIEnv *e, jclass c, jlong p, jobject self, __VA_ARGS__) {}
BASE(onDeviceChecked, jstring uid, jboolean result, jint code, jstring msg)
BASE(onDeviceListChecked, jint code, jintArray r, jintArray nat, jobjectArray alts, jobjectArray msgs, jobjectArray uids, jobjectArray tasks)
BASE(onTunnelListChecked, jintArray r, jobjectArray uids)
BASE(onTunnelConnected, jstring uid, jint port, jint mapport, jboolean turn)
BASE(onTunnelDisconnected, jstring uid, jint port)
BASE(onTunnelBroken, jstring uid, jint port, jint code, jstring msg)
BASE(onTunnelIgnored, jstring uid, jint port, jint code, jstring msg)

JNIEXPORT jboolean JNICALL J(initTunnel)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL J(setTunnelCallback)(JNIEnv *e, jclass c, jlong p, jobject self) {
    callback = (struct director *)(intptr_t)p;
    return callback != NULL;
}
JNIEXPORT void JNICALL J(stopTunnels)(JNIEnv *e, jclass c, jboolean force) {
    pthread_mutex_lock(&lock);
    memset(tunnels, 0, sizeof tunnels);
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL J(deinitTunnel)(JNIEnv *e, jclass c) {
    J(stopTunnels)(e, c, JNI_TRUE);
    callback = NULL;
}

/* no NAT, relay, rendezvous server or key on this machine: settings are accepted and unused */
JNIEXPORT void JNICALL J(resetLocalNatType)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL J(setLocalTunnelIgnore)(JNIEnv *e, jclass c, jboolean b) {}
JNIEXPORT void JNICALL J(skipLocalNatTypeCheck)(JNIEnv *e, jclass c, jboolean b) {}
JNIEXPORT void JNICALL J(setTunnelDebug)(JNIEnv *e, jclass c, jint level) {}
JNIEXPORT void JNICALL J(cancelDeviceListCheck)(JNIEnv *e, jclass c) {}
JNIEXPORT jboolean JNICALL J(setAppAesKey)(JNIEnv *e, jclass c, jstring k) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL J(setAppAesKeyType)(JNIEnv *e, jclass c, jint k) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL J(setRelayConfig)(JNIEnv *e, jclass c, jstring h, jstring u, jstring p) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL J(setTunnelConfig)(JNIEnv *e, jclass c, jstring h, jint p) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL J(getVersionCode)(JNIEnv *e, jclass c) { return 1; }
JNIEXPORT jstring JNICALL J(getVersionName)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, "stand-in 1"); }
JNIEXPORT jint JNICALL J(getLocalNatType)(JNIEnv *e, jclass c, jboolean detect) { return 0; }
JNIEXPORT jstring JNICALL J(getLocalPublicIp)(JNIEnv *e, jclass c, jboolean detect) { return (*e)->NewStringUTF(e, "127.0.0.1"); }

JNIEXPORT jint JNICALL J(getRemoteNatType)(JNIEnv *e, jclass c, jstring juid) {
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    int in[MAXP], local[MAXP], relayed, n = lookup(uid, in, local, &relayed);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    return n ? 0 : -1;
}
JNIEXPORT jstring JNICALL J(getRemotPublicIp)(JNIEnv *e, jclass c, jstring juid) {
    return (*e)->NewStringUTF(e, J(getRemoteNatType)(e, c, juid) == 0 ? "127.0.0.1" : "");
}

/* alive checks */
JNIEXPORT jboolean JNICALL J(checkDeviceAlive)(JNIEnv *e, jclass c, jstring juid) {
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    int in[MAXP], local[MAXP], relayed, n = lookup(uid, in, local, &relayed), up = n && reachable(local[0]);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    jobject cb = target(e);
    if (cb)
        (*e)->CallStaticVoidMethod(e, jni, upChecked, cb, juid, (jboolean)up, up ? 0 : n ? 2 : 404,
                                   (*e)->NewStringUTF(e, up ? "" : n ? "device unreachable" : "UID not in UDPTUNNEL_MAP"));
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL J(checkDeviceListAlive)(JNIEnv *e, jclass c, jint count, jstring jlist) {
    const char *list = (*e)->GetStringUTFChars(e, jlist, NULL);
    jclass str = (*e)->FindClass(e, "java/lang/String");
    jstring empty = (*e)->NewStringUTF(e, "");
    jintArray result = (*e)->NewIntArray(e, count), nat = (*e)->NewIntArray(e, count);
    jobjectArray alts = (*e)->NewObjectArray(e, count, str, empty), msgs = (*e)->NewObjectArray(e, count, str, empty);
    jobjectArray uids = (*e)->NewObjectArray(e, count, str, empty);
    char *copy = strdup(list), *save, *p;
    int i = 0;
    for (p = strtok_r(copy, ",", &save); p && i < count; p = strtok_r(NULL, ",", &save), i++) {
        jint up = alive(p), type = up ? 0 : -1;
        (*e)->SetIntArrayRegion(e, result, i, 1, &up);
        (*e)->SetIntArrayRegion(e, nat, i, 1, &type);
        (*e)->SetObjectArrayElement(e, uids, i, (*e)->NewStringUTF(e, p));
    }
    free(copy);
    (*e)->ReleaseStringUTFChars(e, jlist, list);
    usleep(200000); /* the library answers after its round trips; the app registers its connectors meanwhile */
    jobject cb = target(e);
    if (cb) (*e)->CallStaticVoidMethod(e, jni, upListChecked, cb, 0, result, nat, alts, msgs, uids, NULL);
    return JNI_TRUE;
}

/* tunnels */
JNIEXPORT jboolean JNICALL J(startTunnel_1_1SWIG_10)(JNIEnv *e, jclass c, jstring uid, jstring ports, jint mode, jboolean relay) {
    return start(e, uid, ports);
}
JNIEXPORT jboolean JNICALL J(startTunnel_1_1SWIG_11)(JNIEnv *e, jclass c, jstring uid, jstring ports, jint mode, jboolean relay, jboolean connect) {
    return start(e, uid, ports);
}
JNIEXPORT jboolean JNICALL J(startTunnelWithPause)(JNIEnv *e, jclass c, jstring uid, jstring ports, jint mode, jboolean relay, jboolean connect, jint pause, jboolean b) {
    return start(e, uid, ports);
}
JNIEXPORT jboolean JNICALL J(startUdpTunnel_1_1SWIG_10)(JNIEnv *e, jclass c, jstring uid, jstring port, jint mode, jboolean opt) {
    return start(e, uid, port);
}
JNIEXPORT jboolean JNICALL J(startUdpTunnel_1_1SWIG_11)(JNIEnv *e, jclass c, jstring uid, jstring port, jint mode, jboolean opt, jboolean nat) {
    return start(e, uid, port);
}
JNIEXPORT jboolean JNICALL J(startUdpTunnelWithPause)(JNIEnv *e, jclass c, jstring uid, jstring port, jint mode, jboolean opt, jboolean nat, jint pause, jboolean b) {
    return start(e, uid, port);
}

/* the local port of device port `port` (local: 0) or the device port of local port `port` (local: 1) */
static int mapping(JNIEnv *e, jstring juid, int port, int local) {
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    int found = -1;
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(uid);
    for (int j = 0; t && j < t->n; j++) if ((local ? t->local[j] : t->in[j]) == port) found = local ? t->in[j] : t->local[j];
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    return found;
}
JNIEXPORT jint JNICALL J(getTunnelLocalPort)(JNIEnv *e, jclass c, jstring uid, jint port) {
    return mapping(e, uid, port, 0);
}
JNIEXPORT jstring JNICALL J(getTunnelLocalPorts)(JNIEnv *e, jclass c, jstring juid) {
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    char pairs[MAXP * 16] = "";
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(uid);
    for (int j = 0; t && j < t->n; j++)
        snprintf(pairs + strlen(pairs), sizeof pairs - strlen(pairs), "%s%d:%d", j ? ";" : "", t->local[j], t->in[j]);
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    return (*e)->NewStringUTF(e, pairs);
}
JNIEXPORT jboolean JNICALL J(checkTunnelAlive)(JNIEnv *e, jclass c, jstring uid, jint localPort) {
    return mapping(e, uid, localPort, 1) > 0 && reachable(localPort);
}
JNIEXPORT jboolean JNICALL J(setTunnelSleep)(JNIEnv *e, jclass c, jstring uid, jint localPort, jboolean b) {
    return mapping(e, uid, localPort, 1) > 0;
}
JNIEXPORT jboolean JNICALL J(setTunnelKeepalive)(JNIEnv *e, jclass c, jstring uid, jint localPort, jboolean b) {
    return mapping(e, uid, localPort, 1) > 0;
}
/* whether the tunnel of uid that holds `port`, as device or local port, goes through the relay */
JNIEXPORT jboolean JNICALL J(isTunnelRelayed)(JNIEnv *e, jclass c, jstring juid, jint port) {
    int held = mapping(e, juid, port, 0) > 0 || mapping(e, juid, port, 1) > 0;
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    pthread_mutex_lock(&lock);
    struct tunnel *t = held ? find(uid) : NULL;
    int relayed = t && t->relayed;
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    return relayed;
}
JNIEXPORT jboolean JNICALL J(setAllTunnelsSleep)(JNIEnv *e, jclass c, jboolean b) { return JNI_TRUE; }
/* stops the tunnel of uid that holds `port`, as device or local port */
JNIEXPORT jboolean JNICALL J(stopTunnel)(JNIEnv *e, jclass c, jstring juid, jint port) {
    int held = mapping(e, juid, port, 0) > 0 || mapping(e, juid, port, 1) > 0;
    const char *uid = (*e)->GetStringUTFChars(e, juid, NULL);
    pthread_mutex_lock(&lock);
    struct tunnel *t = held ? find(uid) : NULL;
    if (t) t->n = 0;
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, juid, uid);
    return t != NULL;
}

/* no encryption between app and device here: bytes go through unchanged */
JNIEXPORT jstring JNICALL J(getEncryptedString)(JNIEnv *e, jclass c, jstring s) { return s; }
JNIEXPORT jstring JNICALL J(getDecryptedString)(JNIEnv *e, jclass c, jstring s) { return s; }
JNIEXPORT jbyteArray JNICALL J(getDecryptedBytes)(JNIEnv *e, jclass c, jstring s) {
    jmethodID getBytes = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, s), "getBytes", "(Ljava/lang/String;)[B");
    return (*e)->CallObjectMethod(e, s, getBytes, (*e)->NewStringUTF(e, "UTF-8"));
}
