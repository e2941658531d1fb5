/*
 * The player core. prepare runs on its own thread; start runs a decode thread that fills the
 * output buffer and an audio thread that empties it into the sink once buffering is complete.
 */
#include "mmsplayer.h"

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AUDIO_CHUNK 8192
#define MMST_TIMEOUT "3000000"

enum { STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_STARTED, STATE_ENDED };

struct MmsPlayer {
    MmsSink sink;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int state;
    int abort;                 /* set by reset: ends the threads and interrupts I/O */
    char *url;
    int buffer_size;

    pthread_t prepare_thread, decode_thread, audio_thread;
    int prepare_started, play_started;

    AVFormatContext *ic;
    AVCodecContext *dec;
    SwrContext *swr;
    int stream_index;
    int channels;

    uint8_t *ring;             /* the output buffer */
    int ring_size, ring_read, ring_fill;
    int last_percent;
    int buffered;              /* buffering is complete: the audio thread plays */
    int input_ended;           /* the last sample is in the output buffer */
    int failed;
    int playing;
};

static int aborted(MmsPlayer *p) {
    return __atomic_load_n(&p->abort, __ATOMIC_SEQ_CST);
}

static int interrupt_cb(void *opaque) {
    return aborted(opaque);
}

static void post(MmsPlayer *p, int what, int arg1, int arg2) {
    if (!aborted(p)) {
        p->sink.event(p->sink.opaque, what, arg1, arg2);
    }
}

/* rw_timeout, in microseconds, bounds each read and write, or is NULL for none. */
static int open_url(MmsPlayer *p, const char *url, const char *rw_timeout) {
    AVDictionary *options = NULL;
    p->ic = avformat_alloc_context();
    if (!p->ic) {
        return AVERROR(ENOMEM);
    }
    p->ic->interrupt_callback.callback = interrupt_cb;
    p->ic->interrupt_callback.opaque = p;
    if (rw_timeout) {
        av_dict_set(&options, "rw_timeout", rw_timeout, 0);
    }
    int ret = avformat_open_input(&p->ic, url, NULL, &options);
    av_dict_free(&options);
    return ret;
}

/* mms:// is tried as MMS over TCP, then as MMS over HTTP; other URLs go as they are. A server
 * that doesn't speak MMS over TCP may never answer it, hence the timeout. */
static int open_input(MmsPlayer *p) {
    if (strncmp(p->url, "mms://", 6) != 0) {
        return open_url(p, p->url, NULL);
    }
    char *url = malloc(strlen(p->url) + 2);
    if (!url) {
        return AVERROR(ENOMEM);
    }
    sprintf(url, "mmst://%s", p->url + 6);
    int ret = open_url(p, url, MMST_TIMEOUT);
    if (ret < 0 && !aborted(p)) {
        int tcp_error = ret;
        sprintf(url, "mmsh://%s", p->url + 6);
        ret = open_url(p, url, NULL);
        if (ret >= 0) {
            post(p, MMS_MEDIA_INFO, MMS_INFO_MMSH_FALLBACK, tcp_error);
        }
    }
    free(url);
    return ret;
}

/* Opens the decoder of the first audio stream and a resampler to 16-bit mono or stereo. */
static int open_decoder(MmsPlayer *p) {
    int ret = AVERROR_STREAM_NOT_FOUND;
    for (unsigned i = 0; i < p->ic->nb_streams; i++) {
        if (p->ic->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) {
            p->stream_index = i;
            ret = 0;
            break;
        }
    }
    if (ret < 0) {
        return ret;
    }
    AVCodecParameters *par = p->ic->streams[p->stream_index]->codecpar;
    const AVCodec *codec = avcodec_find_decoder(par->codec_id);
    if (!codec) {
        return AVERROR_DECODER_NOT_FOUND;
    }
    if (!(p->dec = avcodec_alloc_context3(codec))) {
        return AVERROR(ENOMEM);
    }
    if ((ret = avcodec_parameters_to_context(p->dec, par)) < 0
            || (ret = avcodec_open2(p->dec, codec, NULL)) < 0) {
        return ret;
    }
    AVChannelLayout in = { 0 }, out = { 0 };
    if (p->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_default(&in, p->dec->ch_layout.nb_channels);
    } else if ((ret = av_channel_layout_copy(&in, &p->dec->ch_layout)) < 0) {
        return ret;
    }
    p->channels = in.nb_channels > 1 ? 2 : 1;
    av_channel_layout_default(&out, p->channels);
    ret = swr_alloc_set_opts2(&p->swr, &out, AV_SAMPLE_FMT_S16, p->dec->sample_rate,
                              &in, p->dec->sample_fmt, p->dec->sample_rate, 0, NULL);
    av_channel_layout_uninit(&in);
    return ret < 0 ? ret : swr_init(p->swr);
}

static void *prepare_thread(void *arg) {
    MmsPlayer *p = arg;
    int ret = open_input(p);
    if (ret >= 0) {
        ret = avformat_find_stream_info(p->ic, NULL);
    }
    if (ret >= 0) {
        ret = open_decoder(p);
    }
    pthread_mutex_lock(&p->lock);
    if (!p->abort) {
        p->state = ret >= 0 ? STATE_PREPARED : STATE_ENDED;
    }
    pthread_mutex_unlock(&p->lock);
    if (ret >= 0) {
        post(p, MMS_MEDIA_PREPARED, 0, 0);
    } else {
        post(p, MMS_MEDIA_ERROR, MMS_ERROR_OPEN, ret);
    }
    return NULL;
}

/* Called with the lock held, once the output buffer is full or the input has ended. */
static void finish_buffering(MmsPlayer *p) {
    p->buffered = 1;
    pthread_cond_broadcast(&p->cond);
    post(p, MMS_MEDIA_BUFFERING_COMPLETE, 0, 0);
}

/* Called with the lock held, when reading, decoding or the audio sink fails. */
static void fail_playback(MmsPlayer *p, int error) {
    p->failed = 1;
    p->playing = 0;
    p->state = STATE_ENDED;
    pthread_cond_broadcast(&p->cond);
    post(p, MMS_MEDIA_ERROR, MMS_ERROR_PLAYBACK, error);
}

/* Copies PCM into the output buffer, waiting for room once buffering is complete. */
static int buffer_pcm(MmsPlayer *p, const uint8_t *data, int size) {
    pthread_mutex_lock(&p->lock);
    while (size > 0 && !p->abort) {
        int room = p->ring_size - p->ring_fill;
        if (room == 0) {
            if (!p->buffered) {
                finish_buffering(p);
            }
            pthread_cond_wait(&p->cond, &p->lock);
            continue;
        }
        int pos = (p->ring_read + p->ring_fill) % p->ring_size;
        int n = size < room ? size : room;
        if (n > p->ring_size - pos) {
            n = p->ring_size - pos;
        }
        memcpy(p->ring + pos, data, n);
        p->ring_fill += n;
        data += n;
        size -= n;
        pthread_cond_broadcast(&p->cond);
        if (!p->buffered) {
            int percent = (int) ((int64_t) p->ring_fill * 100 / p->ring_size);
            if (percent != p->last_percent) {
                p->last_percent = percent;
                post(p, MMS_MEDIA_BUFFERING_UPDATE, p->ring_fill, p->ring_size);
            }
        }
    }
    int ret = p->abort ? AVERROR_EXIT : 0;
    pthread_mutex_unlock(&p->lock);
    return ret;
}

/* Decodes what the decoder holds; returns AVERROR_EOF once it is drained. */
static int receive_frames(MmsPlayer *p, AVFrame *frame, uint8_t **pcm, int *pcm_size) {
    int ret;
    while ((ret = avcodec_receive_frame(p->dec, frame)) >= 0) {
        int samples = swr_get_out_samples(p->swr, frame->nb_samples);
        int size = samples * p->channels * 2;
        if (size > *pcm_size) {
            uint8_t *grown = realloc(*pcm, size);
            if (!grown) {
                ret = AVERROR(ENOMEM);
                break;
            }
            *pcm = grown;
            *pcm_size = size;
        }
        ret = swr_convert(p->swr, pcm, samples, (const uint8_t **) frame->extended_data,
                          frame->nb_samples);
        av_frame_unref(frame);
        if (ret < 0 || (ret = buffer_pcm(p, *pcm, ret * p->channels * 2)) < 0) {
            break;
        }
    }
    return ret == AVERROR(EAGAIN) ? 0 : ret;
}

static void *decode_thread(void *arg) {
    MmsPlayer *p = arg;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    uint8_t *pcm = NULL;
    int pcm_size = 0;
    int ret = pkt && frame ? 0 : AVERROR(ENOMEM);
    while (ret >= 0) {
        ret = av_read_frame(p->ic, pkt);
        if (ret == AVERROR_EOF) {
            ret = avcodec_send_packet(p->dec, NULL);
        } else if (ret < 0) {
            break;
        } else if (pkt->stream_index != p->stream_index) {
            av_packet_unref(pkt);
            continue;
        } else {
            ret = avcodec_send_packet(p->dec, pkt);
            av_packet_unref(pkt);
            if (ret == AVERROR_INVALIDDATA) {
                ret = 0;   /* a damaged packet is skipped */
                continue;
            }
        }
        if (ret >= 0) {
            ret = receive_frames(p, frame, &pcm, &pcm_size);
        }
    }
    free(pcm);
    av_frame_free(&frame);
    av_packet_free(&pkt);

    pthread_mutex_lock(&p->lock);
    if (!p->abort) {
        if (ret == AVERROR_EOF) {
            p->input_ended = 1;
            if (!p->buffered) {
                finish_buffering(p);
            }
        } else {
            fail_playback(p, ret);
        }
        pthread_cond_broadcast(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
    return NULL;
}

static void *audio_thread(void *arg) {
    MmsPlayer *p = arg;
    void *out = NULL;
    int complete = 0;
    pthread_mutex_lock(&p->lock);
    while (!p->buffered && !p->failed && !p->abort) {
        pthread_cond_wait(&p->cond, &p->lock);
    }
    while (!p->failed && !p->abort) {
        if (p->ring_fill == 0) {
            if (p->input_ended) {
                complete = 1;
                break;
            }
            pthread_cond_wait(&p->cond, &p->lock);
            continue;
        }
        /* The decode thread writes only outside [ring_read, ring_read + ring_fill). */
        int n = p->ring_size - p->ring_read;
        if (n > p->ring_fill) {
            n = p->ring_fill;
        }
        if (n > AUDIO_CHUNK) {
            n = AUDIO_CHUNK;
        }
        const uint8_t *data = p->ring + p->ring_read;
        pthread_mutex_unlock(&p->lock);
        if (!out) {
            out = p->sink.audio_open(p->sink.opaque, p->dec->sample_rate, p->channels);
        }
        int written = out ? p->sink.audio_write(p->sink.opaque, out, data, n) : -1;
        pthread_mutex_lock(&p->lock);
        if (written < 0) {
            if (!p->abort) {
                fail_playback(p, AVERROR(EIO));
            }
            break;
        }
        p->ring_read = (p->ring_read + n) % p->ring_size;
        p->ring_fill -= n;
        pthread_cond_broadcast(&p->cond);
    }
    if (complete) {
        p->playing = 0;
        p->state = STATE_ENDED;
    }
    pthread_mutex_unlock(&p->lock);
    if (out) {
        p->sink.audio_close(p->sink.opaque, out);
    }
    if (complete) {
        post(p, MMS_MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }
    return NULL;
}

MmsPlayer *mms_player_create(const MmsSink *sink, int output_buffer_size) {
    MmsPlayer *p = calloc(1, sizeof(*p));
    if (!p) {
        return NULL;
    }
    p->sink = *sink;
    p->buffer_size = output_buffer_size;
    p->last_percent = -1;
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    return p;
}

void mms_player_set_output_buffer_size(MmsPlayer *p, int output_buffer_size) {
    if (output_buffer_size > 0) {
        p->buffer_size = output_buffer_size;
    }
}

int mms_player_set_data_source(MmsPlayer *p, const char *url) {
    mms_player_reset(p);
    if (!(p->url = strdup(url))) {
        return -1;
    }
    p->state = STATE_INITIALIZED;
    return 0;
}

int mms_player_prepare_async(MmsPlayer *p) {
    pthread_mutex_lock(&p->lock);
    int ready = p->state == STATE_INITIALIZED;
    if (ready) {
        p->state = STATE_PREPARING;
    }
    pthread_mutex_unlock(&p->lock);
    if (!ready || pthread_create(&p->prepare_thread, NULL, prepare_thread, p) != 0) {
        return -1;
    }
    p->prepare_started = 1;
    return 0;
}

int mms_player_start(MmsPlayer *p) {
    pthread_mutex_lock(&p->lock);
    int ready = p->state == STATE_PREPARED && (p->ring = malloc(p->buffer_size)) != NULL;
    if (ready) {
        p->ring_size = p->buffer_size;
        p->state = STATE_STARTED;
        p->playing = 1;
    }
    pthread_mutex_unlock(&p->lock);
    if (!ready) {
        return -1;
    }
    pthread_create(&p->decode_thread, NULL, decode_thread, p);
    pthread_create(&p->audio_thread, NULL, audio_thread, p);
    p->play_started = 1;
    return 0;
}

int mms_player_is_playing(MmsPlayer *p) {
    pthread_mutex_lock(&p->lock);
    int playing = p->playing;
    pthread_mutex_unlock(&p->lock);
    return playing;
}

int mms_player_get_media_info(MmsPlayer *p, const char **format, const char **codec,
                              int64_t *bitrate) {
    pthread_mutex_lock(&p->lock);
    int ready = p->state >= STATE_PREPARED && p->swr != NULL;
    if (ready) {
        int64_t stream_rate = p->ic->streams[p->stream_index]->codecpar->bit_rate;
        *format = p->ic->iformat->name;
        *codec = p->dec->codec->name;
        *bitrate = stream_rate > 0 ? stream_rate : p->ic->bit_rate;
    }
    pthread_mutex_unlock(&p->lock);
    return ready ? 0 : -1;
}

void mms_player_reset(MmsPlayer *p) {
    pthread_mutex_lock(&p->lock);
    __atomic_store_n(&p->abort, 1, __ATOMIC_SEQ_CST);
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    if (p->prepare_started) {
        pthread_join(p->prepare_thread, NULL);
        p->prepare_started = 0;
    }
    if (p->play_started) {
        pthread_join(p->decode_thread, NULL);
        pthread_join(p->audio_thread, NULL);
        p->play_started = 0;
    }
    swr_free(&p->swr);
    avcodec_free_context(&p->dec);
    avformat_close_input(&p->ic);
    free(p->ring);
    free(p->url);
    p->ring = NULL;
    p->url = NULL;
    p->ring_size = p->ring_read = p->ring_fill = 0;
    p->last_percent = -1;
    p->buffered = p->input_ended = p->failed = p->playing = 0;
    p->state = STATE_IDLE;
    __atomic_store_n(&p->abort, 0, __ATOMIC_SEQ_CST);
}

void mms_player_destroy(MmsPlayer *p) {
    mms_player_reset(p);
    pthread_cond_destroy(&p->cond);
    pthread_mutex_destroy(&p->lock);
    free(p);
}
