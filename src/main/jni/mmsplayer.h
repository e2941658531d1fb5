/*
 * libmmsplayer: the player core behind com.seltalix.media.MmsPlayer, over FFmpeg and with no JNI.
 * It opens a stream, decodes its first audio stream to 16-bit PCM, keeps that PCM in an output
 * buffer and hands it to the audio sink that the caller supplies.
 */
#ifndef MMSPLAYER_H
#define MMSPLAYER_H

#include <stdint.h>

/* Event codes, the same as MmsPlayer's MEDIA_* */
#define MMS_MEDIA_PREPARED 1
#define MMS_MEDIA_PLAYBACK_COMPLETE 2
#define MMS_MEDIA_BUFFERING_UPDATE 3   /* arg1 bytes buffered, arg2 output buffer size */
#define MMS_MEDIA_BUFFERING_COMPLETE 4
#define MMS_MEDIA_ERROR 100            /* arg1 one of MMS_ERROR_*, arg2 the FFmpeg error code */
#define MMS_MEDIA_INFO 200             /* arg1 one of MMS_INFO_* */

#define MMS_ERROR_OPEN 1               /* the stream could not be opened or has no usable audio */
#define MMS_ERROR_PLAYBACK 2           /* reading, decoding or the audio sink failed */

#define MMS_INFO_MMSH_FALLBACK 1       /* mms:// plays over HTTP; arg2 the MMS over TCP error */

typedef struct MmsSink {
    void *opaque;
    /* Called from the player's threads; none is called once mms_player_reset has returned. */
    void (*event)(void *opaque, int what, int arg1, int arg2);
    /* Returns the audio output for interleaved 16-bit PCM, or NULL. */
    void *(*audio_open)(void *opaque, int sample_rate, int channels);
    /* Returns a negative number on failure. */
    int (*audio_write)(void *opaque, void *out, const uint8_t *data, int size);
    void (*audio_close)(void *opaque, void *out);
} MmsSink;

typedef struct MmsPlayer MmsPlayer;

MmsPlayer *mms_player_create(const MmsSink *sink, int output_buffer_size);
/* Takes effect at the next start. */
void mms_player_set_output_buffer_size(MmsPlayer *p, int output_buffer_size);
/* Resets the player first, so it also starts over after completion or an error. */
int mms_player_set_data_source(MmsPlayer *p, const char *url);
/* Opens the stream in the background; MMS_MEDIA_PREPARED or MMS_MEDIA_ERROR follows. */
int mms_player_prepare_async(MmsPlayer *p);
/* Buffers, then plays; returns -1 unless prepared. */
int mms_player_start(MmsPlayer *p);
int mms_player_is_playing(MmsPlayer *p);
/* Returns 0 and the demuxer's name, the decoder's name and the bit rate once prepared, else -1. */
int mms_player_get_media_info(MmsPlayer *p, const char **format, const char **codec,
                              int64_t *bitrate);
/* Interrupts I/O, joins the threads, closes the audio output and frees the stream. */
void mms_player_reset(MmsPlayer *p);
void mms_player_destroy(MmsPlayer *p);

#endif
