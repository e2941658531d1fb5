/*
 * libmmsplayer_jni: MmsPlayer's native methods over libmmsplayer. Events go back through
 * MmsPlayer.postEventFromNative; the audio sink is android.media.AudioTrack.
 */
#include "mmsplayer.h"

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define STREAM_MUSIC 3
#define CHANNEL_OUT_MONO 4
#define CHANNEL_OUT_STEREO 12
#define ENCODING_PCM_16BIT 2
#define MODE_STREAM 1
#define WRITE_CHUNK 8192

/* Looked up by native_init on a Java thread: a native thread's FindClass can't see the app's
 * class loader. */
static struct {
    JavaVM *vm;
    pthread_key_t env_key;
    jclass player;
    jfieldID context;
    jmethodID post_event;
    jclass media_info;
    jmethodID media_info_init;
    jclass audio_track;
    jmethodID track_init, track_play, track_write, track_stop, track_release;
} g;

typedef struct {
    MmsPlayer *player;
    jobject weak_this;
} JniPlayer;

typedef struct {
    jobject track;
    jbyteArray buffer;
} AudioOut;

/* mNativeContext is a Java int, so it holds an index into this table, counted from 1. */
static pthread_mutex_t players_lock = PTHREAD_MUTEX_INITIALIZER;
static JniPlayer **players;
static int players_size;

static void detach_thread(void *env) {
    (*g.vm)->DetachCurrentThread(g.vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g.vm = vm;
    pthread_key_create(&g.env_key, detach_thread);
    return JNI_VERSION_1_6;
}

/* Attaches a player thread on its first call; it is detached when the thread ends. */
static JNIEnv *get_env(void) {
    JNIEnv *env;
    if ((*g.vm)->GetEnv(g.vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        return env;
    }
    if ((*g.vm)->AttachCurrentThread(g.vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_setspecific(g.env_key, env);
    return env;
}

static int check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static void on_event(void *opaque, int what, int arg1, int arg2) {
    JniPlayer *jp = opaque;
    JNIEnv *env = get_env();
    if (env) {
        (*env)->CallStaticVoidMethod(env, g.player, g.post_event, jp->weak_this, what, arg1, arg2,
                                     NULL);
        check_exception(env);
    }
}

static void audio_close(void *opaque, void *handle) {
    AudioOut *out = handle;
    JNIEnv *env = get_env();
    if (env) {
        if (out->track) {
            (*env)->CallVoidMethod(env, out->track, g.track_stop);
            check_exception(env);
            (*env)->CallVoidMethod(env, out->track, g.track_release);
            check_exception(env);
            (*env)->DeleteGlobalRef(env, out->track);
        }
        if (out->buffer) {
            (*env)->DeleteGlobalRef(env, out->buffer);
        }
    }
    free(out);
}

static void *audio_open(void *opaque, int sample_rate, int channels) {
    JNIEnv *env = get_env();
    AudioOut *out = calloc(1, sizeof(*out));
    if (!env || !out) {
        free(out);
        return NULL;
    }
    /* Half a second of sound in the track's own buffer. */
    jobject track = (*env)->NewObject(env, g.audio_track, g.track_init, STREAM_MUSIC, sample_rate,
                                      channels == 1 ? CHANNEL_OUT_MONO : CHANNEL_OUT_STEREO,
                                      ENCODING_PCM_16BIT, sample_rate * channels, MODE_STREAM);
    if (!check_exception(env) && track) {
        out->track = (*env)->NewGlobalRef(env, track);
        (*env)->DeleteLocalRef(env, track);
        (*env)->CallVoidMethod(env, out->track, g.track_play);
    }
    jbyteArray buffer = (*env)->NewByteArray(env, WRITE_CHUNK);
    if (buffer) {
        out->buffer = (*env)->NewGlobalRef(env, buffer);
        (*env)->DeleteLocalRef(env, buffer);
    }
    if (check_exception(env) || !out->track || !out->buffer) {
        audio_close(opaque, out);
        return NULL;
    }
    return out;
}

static int audio_write(void *opaque, void *handle, const uint8_t *data, int size) {
    AudioOut *out = handle;
    JNIEnv *env = get_env();
    while (env && size > 0) {
        int n = size < WRITE_CHUNK ? size : WRITE_CHUNK;
        (*env)->SetByteArrayRegion(env, out->buffer, 0, n, (const jbyte *) data);
        int written = (*env)->CallIntMethod(env, out->track, g.track_write, out->buffer, 0, n);
        if (check_exception(env) || written < 0) {
            return -1;
        }
        /* Writes the rest of the chunk again when the track took only a part. */
        data += written;
        size -= written;
    }
    return env ? 0 : -1;
}

static JniPlayer *get_player(JNIEnv *env, jobject thiz) {
    int handle = (*env)->GetIntField(env, thiz, g.context);
    pthread_mutex_lock(&players_lock);
    JniPlayer *jp = handle > 0 && handle <= players_size ? players[handle - 1] : NULL;
    pthread_mutex_unlock(&players_lock);
    if (!jp) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ise, "MmsPlayer has been released");
    }
    return jp;
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1init(JNIEnv *env, jclass clazz) {
    g.player = (*env)->NewGlobalRef(env, clazz);
    g.context = (*env)->GetFieldID(env, clazz, "mNativeContext", "I");
    g.post_event = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
                                             "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    jclass info = (*env)->FindClass(env, "com/seltalix/media/MmsPlayer$MediaInfo");
    g.media_info = (*env)->NewGlobalRef(env, info);
    g.media_info_init = (*env)->GetMethodID(env, info, "<init>",
                                            "(Ljava/lang/String;Ljava/lang/String;J)V");
    jclass track = (*env)->FindClass(env, "android/media/AudioTrack");
    g.audio_track = (*env)->NewGlobalRef(env, track);
    g.track_init = (*env)->GetMethodID(env, track, "<init>", "(IIIIII)V");
    g.track_play = (*env)->GetMethodID(env, track, "play", "()V");
    g.track_write = (*env)->GetMethodID(env, track, "write", "([BII)I");
    g.track_stop = (*env)->GetMethodID(env, track, "stop", "()V");
    g.track_release = (*env)->GetMethodID(env, track, "release", "()V");
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1setup(JNIEnv *env, jobject thiz,
        jstring library_path, jstring files_path, jint output_buffer_size, jobject weak_this,
        jint sdk_int) {
    JniPlayer *jp = calloc(1, sizeof(*jp));
    if (!jp) {
        return;
    }
    MmsSink sink = { jp, on_event, audio_open, audio_write, audio_close };
    jp->player = mms_player_create(&sink, output_buffer_size);
    jp->weak_this = (*env)->NewGlobalRef(env, weak_this);

    pthread_mutex_lock(&players_lock);
    int handle = 0;
    while (handle < players_size && players[handle]) {
        handle++;
    }
    if (handle == players_size) {
        JniPlayer **grown = realloc(players, (players_size + 16) * sizeof(*players));
        if (grown) {
            players = grown;
            for (int i = players_size; i < players_size + 16; i++) {
                players[i] = NULL;
            }
            players_size += 16;
        }
    }
    if (handle < players_size) {
        players[handle] = jp;
    }
    pthread_mutex_unlock(&players_lock);
    (*env)->SetIntField(env, thiz, g.context, handle + 1);
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1set_1output_1buffer_1size(
        JNIEnv *env, jobject thiz, jint output_buffer_size) {
    JniPlayer *jp = get_player(env, thiz);
    if (jp) {
        mms_player_set_output_buffer_size(jp->player, output_buffer_size);
    }
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1set_1data_1source(JNIEnv *env,
        jobject thiz, jstring url) {
    JniPlayer *jp = get_player(env, thiz);
    if (jp) {
        const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
        mms_player_set_data_source(jp->player, chars);
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1prepare_1async(JNIEnv *env,
        jobject thiz) {
    JniPlayer *jp = get_player(env, thiz);
    if (jp) {
        mms_player_prepare_async(jp->player);
    }
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1reset(JNIEnv *env, jobject thiz) {
    JniPlayer *jp = get_player(env, thiz);
    if (jp) {
        mms_player_reset(jp->player);
    }
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1start(JNIEnv *env, jobject thiz) {
    JniPlayer *jp = get_player(env, thiz);
    if (jp) {
        mms_player_start(jp->player);
    }
}

JNIEXPORT jboolean JNICALL Java_com_seltalix_media_MmsPlayer_native_1is_1playing(JNIEnv *env,
        jobject thiz) {
    JniPlayer *jp = get_player(env, thiz);
    return jp && mms_player_is_playing(jp->player) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_seltalix_media_MmsPlayer_native_1get_1media_1info(JNIEnv *env,
        jobject thiz) {
    JniPlayer *jp = get_player(env, thiz);
    const char *format, *codec;
    int64_t bitrate;
    if (!jp || mms_player_get_media_info(jp->player, &format, &codec, &bitrate) < 0) {
        return NULL;
    }
    return (*env)->NewObject(env, g.media_info, g.media_info_init,
                             (*env)->NewStringUTF(env, format), (*env)->NewStringUTF(env, codec),
                             (jlong) bitrate);
}

JNIEXPORT void JNICALL Java_com_seltalix_media_MmsPlayer_native_1release(JNIEnv *env,
        jobject thiz) {
    int handle = (*env)->GetIntField(env, thiz, g.context);
    JniPlayer *jp = get_player(env, thiz);
    if (!jp) {
        return;
    }
    mms_player_destroy(jp->player);
    (*env)->DeleteGlobalRef(env, jp->weak_this);
    pthread_mutex_lock(&players_lock);
    players[handle - 1] = NULL;
    pthread_mutex_unlock(&players_lock);
    free(jp);
    (*env)->SetIntField(env, thiz, g.context, 0);
}
