/*
 * Stand-in for the native JAVKit media library (libJAVKit.so) behind 004_javkit's AVKitJNI, which
 * can't be had. It writes every native method of AVKitJNI and hands the work on to FFmpeg
 * (libavcodec, libavformat, libswscale, libavutil): MediaDecoder decodes, Scaler scales, JPEGEncoder
 * encodes JPEG, AVDeMuxer reads a media file; the nullables, XString, CodecOptions, StreamInfo,
 * FrameMetadata and StreamStatistics are plain native structures owned through their pointers.
 *
 * Numbering: the getters return FFmpeg's own values. The leading runs of pixel formats and codec
 * ids that the Java enums number by position follow the library's enum order, which still holds
 * the XvMC entries FFmpeg has since dropped; those runs are translated through the tables below.
 *
 * Build (Debian: libavcodec-dev libavformat-dev libswscale-dev libavutil-dev):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/javkit/javkit.c \
 *       -o run/libs/libJAVKit.so -lavformat -lavcodec -lswscale -lavutil
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_meldavik_javkit_AVKitJNI_##name
#define P(type, ptr) ((type *) (intptr_t) (ptr))
#define PTR(p) ((jlong) (intptr_t) (p))

/* ---- The library's numbering of its leading runs ---- */

static const int PIX_RUN[] = {
    AV_PIX_FMT_YUV420P, AV_PIX_FMT_YUYV422, AV_PIX_FMT_RGB24, AV_PIX_FMT_BGR24, AV_PIX_FMT_YUV422P,
    AV_PIX_FMT_YUV444P, AV_PIX_FMT_YUV410P, AV_PIX_FMT_YUV411P, AV_PIX_FMT_GRAY8, AV_PIX_FMT_MONOWHITE,
    AV_PIX_FMT_MONOBLACK, AV_PIX_FMT_PAL8, AV_PIX_FMT_YUVJ420P, AV_PIX_FMT_YUVJ422P, AV_PIX_FMT_YUVJ444P,
    AV_PIX_FMT_NONE, AV_PIX_FMT_NONE, /* XVMC_MPEG2_MC, XVMC_MPEG2_IDCT */
    AV_PIX_FMT_UYVY422, AV_PIX_FMT_UYYVYY411, AV_PIX_FMT_BGR8, AV_PIX_FMT_BGR4, AV_PIX_FMT_BGR4_BYTE,
    AV_PIX_FMT_RGB8, AV_PIX_FMT_RGB4, AV_PIX_FMT_RGB4_BYTE, AV_PIX_FMT_NV12, AV_PIX_FMT_NV21,
    AV_PIX_FMT_ARGB, AV_PIX_FMT_RGBA, AV_PIX_FMT_ABGR, AV_PIX_FMT_BGRA};
#define PIX_RUN_LEN ((int) (sizeof(PIX_RUN) / sizeof(PIX_RUN[0])))

static const int CODEC_RUN[] = {
    AV_CODEC_ID_NONE, AV_CODEC_ID_MPEG1VIDEO, AV_CODEC_ID_MPEG2VIDEO, AV_CODEC_ID_NONE /* MPEG2VIDEO_XVMC */,
    AV_CODEC_ID_H261, AV_CODEC_ID_H263, AV_CODEC_ID_RV10, AV_CODEC_ID_RV20, AV_CODEC_ID_MJPEG,
    AV_CODEC_ID_MJPEGB, AV_CODEC_ID_LJPEG, AV_CODEC_ID_SP5X, AV_CODEC_ID_JPEGLS, AV_CODEC_ID_MPEG4,
    AV_CODEC_ID_RAWVIDEO, AV_CODEC_ID_MSMPEG4V1, AV_CODEC_ID_MSMPEG4V2, AV_CODEC_ID_MSMPEG4V3,
    AV_CODEC_ID_WMV1, AV_CODEC_ID_WMV2, AV_CODEC_ID_H263P, AV_CODEC_ID_H263I, AV_CODEC_ID_FLV1,
    AV_CODEC_ID_SVQ1, AV_CODEC_ID_SVQ3, AV_CODEC_ID_DVVIDEO, AV_CODEC_ID_HUFFYUV, AV_CODEC_ID_CYUV,
    AV_CODEC_ID_H264};
#define CODEC_RUN_LEN ((int) (sizeof(CODEC_RUN) / sizeof(CODEC_RUN[0])))

static int from_run(const int *run, int len, int value, int none) {
    if (value >= 0 && value < len) {
        return run[value];
    }
    return value;
}

static int to_run(const int *run, int len, int value, int none) {
    for (int i = 0; i < len; i++) {
        if (run[i] == value && value != none) {
            return i;
        }
    }
    return value >= len || value < 0 ? value : none;
}

static enum AVPixelFormat pix_in(int v) { return from_run(PIX_RUN, PIX_RUN_LEN, v, AV_PIX_FMT_NONE); }
static int pix_out(enum AVPixelFormat v) { return to_run(PIX_RUN, PIX_RUN_LEN, v, AV_PIX_FMT_NONE); }
static enum AVCodecID codec_in(int v) { return from_run(CODEC_RUN, CODEC_RUN_LEN, v, AV_CODEC_ID_NONE); }
static int codec_out(enum AVCodecID v) {
    return v == AV_CODEC_ID_NONE ? 0 : to_run(CODEC_RUN, CODEC_RUN_LEN, v, AV_CODEC_ID_NONE);
}

static void throw_error(JNIEnv *env, const char *what, int err) {
    char msg[256], reason[AV_ERROR_MAX_STRING_SIZE] = "";
    if (err < 0) {
        av_strerror(err, reason, sizeof(reason));
    }
    snprintf(msg, sizeof(msg), "%s%s%s", what, err < 0 ? ": " : "", reason);
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* ---- XString and the nullables ---- */

typedef struct { char *s; } XString;
typedef struct { int has; XString value; } NullableXString;
typedef struct { int has; int value; } NullableInt;
typedef struct { int has; jboolean value; } NullableBool;
typedef struct { int has; int value; } NullableAVCodecID;

static void xstring_set(XString *x, const char *s) {
    free(x->s);
    x->s = s ? strdup(s) : NULL;
}

static void nxs_assign(NullableXString *dst, const NullableXString *src) {
    if (dst == src) {
        return;
    }
    dst->has = src->has;
    xstring_set(&dst->value, src->has ? src->value.s : NULL);
}

J(jlong, new_1XString)(JNIEnv *env, jclass c, jstring s) {
    XString *x = calloc(1, sizeof(XString));
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    xstring_set(x, chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return PTR(x);
}
J(jstring, XString_1c_1str)(JNIEnv *env, jclass c, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, P(XString, p)->s ? P(XString, p)->s : "");
}
J(void, delete_1XString)(JNIEnv *env, jclass c, jlong p) {
    if (p) {
        free(P(XString, p)->s);
        free(P(XString, p));
    }
}

J(jlong, new_1NullableXString_1_1SWIG_10)(JNIEnv *env, jclass c) { return PTR(calloc(1, sizeof(NullableXString))); }
J(jlong, new_1NullableXString_1_1SWIG_11)(JNIEnv *env, jclass c, jlong x, jobject o) {
    NullableXString *n = calloc(1, sizeof(NullableXString));
    n->has = 1;
    xstring_set(&n->value, P(XString, x)->s);
    return PTR(n);
}
J(jlong, NullableXString_1Value)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(&P(NullableXString, p)->value); }
J(void, NullableXString_1SetValue)(JNIEnv *env, jclass c, jlong p, jobject o, jlong x, jobject xo) {
    P(NullableXString, p)->has = 1;
    xstring_set(&P(NullableXString, p)->value, P(XString, x)->s);
}
J(jboolean, NullableXString_1IsNull)(JNIEnv *env, jclass c, jlong p, jobject o) { return !P(NullableXString, p)->has; }
J(void, NullableXString_1Clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
    P(NullableXString, p)->has = 0;
    xstring_set(&P(NullableXString, p)->value, NULL);
}
J(void, delete_1NullableXString)(JNIEnv *env, jclass c, jlong p) {
    if (p) {
        free(P(NullableXString, p)->value.s);
        free(P(NullableXString, p));
    }
}

#define NULLABLE(N, JT) \
    J(jlong, new_1##N##_1_1SWIG_10)(JNIEnv *env, jclass c) { return PTR(calloc(1, sizeof(N))); } \
    J(jlong, new_1##N##_1_1SWIG_11)(JNIEnv *env, jclass c, JT v) { \
        N *n = calloc(1, sizeof(N)); n->has = 1; n->value = v; return PTR(n); } \
    J(JT, N##_1Value)(JNIEnv *env, jclass c, jlong p, jobject o) { return P(N, p)->value; } \
    J(void, N##_1SetValue)(JNIEnv *env, jclass c, jlong p, jobject o, JT v) { P(N, p)->has = 1; P(N, p)->value = v; } \
    J(jboolean, N##_1IsNull)(JNIEnv *env, jclass c, jlong p, jobject o) { return !P(N, p)->has; } \
    J(void, N##_1Clear)(JNIEnv *env, jclass c, jlong p, jobject o) { P(N, p)->has = 0; P(N, p)->value = 0; } \
    J(void, delete_1##N)(JNIEnv *env, jclass c, jlong p) { free(P(N, p)); }

NULLABLE(NullableInt, jint)
NULLABLE(NullableBool, jboolean)
NULLABLE(NullableAVCodecID, jint)

/* ---- CodecOptions ---- */

typedef struct {
    NullableInt gop_size, bit_rate, width, height, time_base_num, time_base_den, me_method, me_subpel_quality,
        delay, thread_count, refs, qmin, qmax, max_qdiff, rc_buffer_size;
    NullableXString profile, preset, tune;
    NullableAVCodecID codecID;
    NullableBool jpeg_source;
} CodecOptions;

#define OPTION(MANGLED, FIELD, N) \
    J(void, CodecOptions_1##MANGLED##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo) { \
        P(CodecOptions, p)->FIELD = *P(N, v); } \
    J(jlong, CodecOptions_1##MANGLED##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
        return PTR(&P(CodecOptions, p)->FIELD); }
#define XOPTION(MANGLED, FIELD) \
    J(void, CodecOptions_1##MANGLED##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo) { \
        nxs_assign(&P(CodecOptions, p)->FIELD, P(NullableXString, v)); } \
    J(jlong, CodecOptions_1##MANGLED##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
        return PTR(&P(CodecOptions, p)->FIELD); }

OPTION(gop_1size, gop_size, NullableInt)
OPTION(bit_1rate, bit_rate, NullableInt)
OPTION(width, width, NullableInt)
OPTION(height, height, NullableInt)
OPTION(time_1base_1num, time_base_num, NullableInt)
OPTION(time_1base_1den, time_base_den, NullableInt)
OPTION(me_1method, me_method, NullableInt)
OPTION(me_1subpel_1quality, me_subpel_quality, NullableInt)
OPTION(delay, delay, NullableInt)
OPTION(thread_1count, thread_count, NullableInt)
OPTION(refs, refs, NullableInt)
OPTION(qmin, qmin, NullableInt)
OPTION(qmax, qmax, NullableInt)
OPTION(max_1qdiff, max_qdiff, NullableInt)
OPTION(rc_1buffer_1size, rc_buffer_size, NullableInt)
XOPTION(profile, profile)
XOPTION(preset, preset)
XOPTION(tune, tune)
OPTION(codecID, codecID, NullableAVCodecID)
OPTION(jpeg_1source, jpeg_source, NullableBool)

static CodecOptions *options_new(void) { return calloc(1, sizeof(CodecOptions)); }
static void set_int(NullableInt *n, int v) { n->has = 1; n->value = v; }
static void set_str(NullableXString *n, const char *s) { n->has = 1; xstring_set(&n->value, s); }

J(jlong, new_1CodecOptions)(JNIEnv *env, jclass c) { return PTR(options_new()); }
J(void, delete_1CodecOptions)(JNIEnv *env, jclass c, jlong p) {
    CodecOptions *o = P(CodecOptions, p);
    if (o) {
        free(o->profile.value.s);
        free(o->preset.value.s);
        free(o->tune.value.s);
        free(o);
    }
}

/* Decoding without frame threads and with low delay, so each frame gives its picture at once. */
J(jlong, GetFastH264DecoderOptions)(JNIEnv *env, jclass c) {
    CodecOptions *o = options_new();
    o->codecID.has = 1;
    o->codecID.value = codec_out(AV_CODEC_ID_H264);
    set_int(&o->thread_count, 1);
    set_int(&o->delay, 0);
    return PTR(o);
}

/* The five ints: width, height, bit rate, frames per second and GOP size. */
static CodecOptions *h264_encoder_options(int width, int height, int bitRate, int fps, int gop, const char *preset) {
    CodecOptions *o = options_new();
    o->codecID.has = 1;
    o->codecID.value = codec_out(AV_CODEC_ID_H264);
    set_int(&o->width, width);
    set_int(&o->height, height);
    set_int(&o->bit_rate, bitRate);
    set_int(&o->time_base_num, 1);
    set_int(&o->time_base_den, fps);
    set_int(&o->gop_size, gop);
    set_str(&o->profile, "baseline");
    set_str(&o->preset, preset);
    return o;
}
J(jlong, GetFastH264EncoderOptions)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f) {
    CodecOptions *o = h264_encoder_options(a, b, d, e, f, "ultrafast");
    set_str(&o->tune, "zerolatency");
    return PTR(o);
}
J(jlong, GetHLSH264EncoderOptions)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f) {
    return PTR(h264_encoder_options(a, b, d, e, f, "veryfast"));
}

#define DEFAULT_JPEG_BIT_RATE 4000000
#define DEFAULT_JPEG_QMIN 2
#define DEFAULT_JPEG_QMAX 10
J(jint, DEFAULT_1JPEG_1BIT_1RATE_1get)(JNIEnv *env, jclass c) { return DEFAULT_JPEG_BIT_RATE; }
J(jint, DEFAULT_1JPEG_1QMIN_1get)(JNIEnv *env, jclass c) { return DEFAULT_JPEG_QMIN; }
J(jint, DEFAULT_1JPEG_1QMAX_1get)(JNIEnv *env, jclass c) { return DEFAULT_JPEG_QMAX; }

static jlong jpeg_options(int width, int height, int bitRate, int qmin, int qmax) {
    CodecOptions *o = options_new();
    o->codecID.has = 1;
    o->codecID.value = codec_out(AV_CODEC_ID_MJPEG);
    set_int(&o->width, width);
    set_int(&o->height, height);
    set_int(&o->bit_rate, bitRate);
    set_int(&o->qmin, qmin);
    set_int(&o->qmax, qmax);
    o->jpeg_source.has = 1;
    o->jpeg_source.value = JNI_TRUE;
    return PTR(o);
}
J(jlong, GetJPEGOptions_1_1SWIG_10)(JNIEnv *env, jclass c, jint w, jint h, jint r, jint qmin, jint qmax) {
    return jpeg_options(w, h, r, qmin, qmax);
}
J(jlong, GetJPEGOptions_1_1SWIG_11)(JNIEnv *env, jclass c, jint w, jint h, jint r, jint qmin) {
    return jpeg_options(w, h, r, qmin, DEFAULT_JPEG_QMAX);
}
J(jlong, GetJPEGOptions_1_1SWIG_12)(JNIEnv *env, jclass c, jint w, jint h, jint r) {
    return jpeg_options(w, h, r, DEFAULT_JPEG_QMIN, DEFAULT_JPEG_QMAX);
}
J(jlong, GetJPEGOptions_1_1SWIG_13)(JNIEnv *env, jclass c, jint w, jint h) {
    return jpeg_options(w, h, DEFAULT_JPEG_BIT_RATE, DEFAULT_JPEG_QMIN, DEFAULT_JPEG_QMAX);
}

/* Applies the options that are set to a codec context. */
static void apply_options(AVCodecContext *ctx, const CodecOptions *o, AVDictionary **opts) {
    if (o->gop_size.has) ctx->gop_size = o->gop_size.value;
    if (o->bit_rate.has) ctx->bit_rate = o->bit_rate.value;
    if (o->width.has) ctx->width = o->width.value;
    if (o->height.has) ctx->height = o->height.value;
    if (o->time_base_num.has && o->time_base_den.has) ctx->time_base = (AVRational) {o->time_base_num.value, o->time_base_den.value};
    if (o->me_subpel_quality.has) ctx->me_subpel_quality = o->me_subpel_quality.value;
    if (o->delay.has && o->delay.value == 0) ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (o->thread_count.has) ctx->thread_count = o->thread_count.value;
    if (o->refs.has) ctx->refs = o->refs.value;
    if (o->qmin.has) ctx->qmin = o->qmin.value;
    if (o->qmax.has) ctx->qmax = o->qmax.value;
    if (o->max_qdiff.has) ctx->max_qdiff = o->max_qdiff.value;
    if (o->rc_buffer_size.has) ctx->rc_buffer_size = o->rc_buffer_size.value;
    if (o->profile.has) av_dict_set(opts, "profile", o->profile.value.s, 0);
    if (o->preset.has) av_dict_set(opts, "preset", o->preset.value.s, 0);
    if (o->tune.has) av_dict_set(opts, "tune", o->tune.value.s, 0);
}

/* ---- MediaDecoder ---- */

typedef struct {
    AVCodecContext *ctx;
    AVPacket *packet;
    AVFrame *frame;
    int hasPicture;
} MediaDecoder;

static void decoder_free(MediaDecoder *d) {
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    free(d);
}

static jlong decoder_new(JNIEnv *env, const CodecOptions *o, jbyteArray extra) {
    enum AVCodecID id = o->codecID.has ? codec_in(o->codecID.value) : AV_CODEC_ID_NONE;
    const AVCodec *codec = avcodec_find_decoder(id);
    if (!codec) {
        throw_error(env, "No decoder for the codec id", 0);
        return 0;
    }
    MediaDecoder *d = calloc(1, sizeof(MediaDecoder));
    d->ctx = avcodec_alloc_context3(codec);
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    AVDictionary *opts = NULL;
    apply_options(d->ctx, o, &opts);
    if (extra) {
        jsize len = (*env)->GetArrayLength(env, extra);
        d->ctx->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        d->ctx->extradata_size = len;
        (*env)->GetByteArrayRegion(env, extra, 0, len, (jbyte *) d->ctx->extradata);
    }
    int err = avcodec_open2(d->ctx, codec, &opts);
    av_dict_free(&opts);
    if (err < 0) {
        decoder_free(d);
        throw_error(env, "Cannot open the decoder", err);
        return 0;
    }
    return PTR(d);
}

J(jlong, new_1MediaDecoder_1_1SWIG_10)(JNIEnv *env, jclass c, jlong o, jobject oo) {
    return decoder_new(env, P(CodecOptions, o), NULL);
}
J(jlong, new_1MediaDecoder_1_1SWIG_11)(JNIEnv *env, jclass c, jlong o, jobject oo, jbyteArray extra) {
    return decoder_new(env, P(CodecOptions, o), extra);
}
J(void, delete_1MediaDecoder)(JNIEnv *env, jclass c, jlong p) {
    if (p) {
        decoder_free(P(MediaDecoder, p));
    }
}

/* Decodes one compressed frame; the last picture it gives stays until the next Decode. */
J(void, MediaDecoder_1Decode)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray data, jlong size) {
    MediaDecoder *d = P(MediaDecoder, p);
    d->hasPicture = 0;
    if (size <= 0 || av_new_packet(d->packet, (int) size) < 0) {
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) size, (jbyte *) d->packet->data);
    int err = avcodec_send_packet(d->ctx, d->packet);
    av_packet_unref(d->packet);
    if (err < 0) {
        return;
    }
    AVFrame *next = av_frame_alloc();
    while (avcodec_receive_frame(d->ctx, next) == 0) {
        av_frame_unref(d->frame);
        av_frame_move_ref(d->frame, next);
        d->hasPicture = 1;
    }
    av_frame_free(&next);
}
J(jint, MediaDecoder_1GetWidth)(JNIEnv *env, jclass c, jlong p, jobject o) {
    MediaDecoder *d = P(MediaDecoder, p);
    return d->hasPicture ? d->frame->width : d->ctx->width;
}
J(jint, MediaDecoder_1GetHeight)(JNIEnv *env, jclass c, jlong p, jobject o) {
    MediaDecoder *d = P(MediaDecoder, p);
    return d->hasPicture ? d->frame->height : d->ctx->height;
}
J(jlong, MediaDecoder_1GetOutputSize)(JNIEnv *env, jclass c, jlong p, jobject o) {
    MediaDecoder *d = P(MediaDecoder, p);
    if (!d->hasPicture) {
        return 0;
    }
    int size = av_image_get_buffer_size(d->frame->format, d->frame->width, d->frame->height, 1);
    return size < 0 ? 0 : size;
}
J(void, MediaDecoder_1CopyOutput)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray out) {
    MediaDecoder *d = P(MediaDecoder, p);
    if (!d->hasPicture) {
        return;
    }
    AVFrame *f = d->frame;
    int size = av_image_get_buffer_size(f->format, f->width, f->height, 1);
    if (size < 0 || (*env)->GetArrayLength(env, out) < size) {
        throw_error(env, "The output array is shorter than the picture", 0);
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    av_image_copy_to_buffer((uint8_t *) bytes, size, (const uint8_t *const *) f->data, f->linesize, f->format,
                            f->width, f->height, 1);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
}
J(jint, MediaDecoder_1GetPixelFormat)(JNIEnv *env, jclass c, jlong p, jobject o) {
    MediaDecoder *d = P(MediaDecoder, p);
    return pix_out(d->hasPicture ? d->frame->format : d->ctx->pix_fmt);
}

/* ---- JPEGEncoder ---- */

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *packet;
} JPEGEncoder;

static void encoder_free(JPEGEncoder *e) {
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->packet);
    free(e);
}

static jlong encoder_new(JNIEnv *env, const CodecOptions *o) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    JPEGEncoder *e = calloc(1, sizeof(JPEGEncoder));
    e->ctx = avcodec_alloc_context3(codec);
    e->frame = av_frame_alloc();
    e->packet = av_packet_alloc();
    e->ctx->time_base = (AVRational) {1, 25};
    e->ctx->pix_fmt = AV_PIX_FMT_YUVJ420P;
    AVDictionary *opts = NULL;
    apply_options(e->ctx, o, &opts);
    /* The standard Huffman tables, which a JPEG sent over RTP (RFC 2435) must use. */
    av_dict_set(&opts, "huffman", "default", 0);
    int err = e->ctx->width > 0 && e->ctx->height > 0 ? avcodec_open2(e->ctx, codec, &opts) : AVERROR(EINVAL);
    av_dict_free(&opts);
    if (err < 0) {
        encoder_free(e);
        throw_error(env, "Cannot open the JPEG encoder", err);
        return 0;
    }
    e->frame->format = e->ctx->pix_fmt;
    e->frame->width = e->ctx->width;
    e->frame->height = e->ctx->height;
    return PTR(e);
}

/* The int of the first form is not used: nothing in the tree shows its meaning. */
J(jlong, new_1JPEGEncoder_1_1SWIG_10)(JNIEnv *env, jclass c, jlong o, jobject oo, jint unused) {
    return encoder_new(env, P(CodecOptions, o));
}
J(jlong, new_1JPEGEncoder_1_1SWIG_11)(JNIEnv *env, jclass c, jlong o, jobject oo) {
    return encoder_new(env, P(CodecOptions, o));
}
J(void, delete_1JPEGEncoder)(JNIEnv *env, jclass c, jlong p) {
    if (p) {
        encoder_free(P(JPEGEncoder, p));
    }
}
/* Encodes one YUV420P picture of the encoder's size; answers the JPEG's length, or -1. */
J(jlong, JPEGEncoder_1EncodeYUV420P)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray in, jbyteArray out) {
    JPEGEncoder *e = P(JPEGEncoder, p);
    int need = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, e->ctx->width, e->ctx->height, 1);
    if ((*env)->GetArrayLength(env, in) < need) {
        throw_error(env, "The input array is shorter than the picture", 0);
        return -1;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, in, NULL);
    av_image_fill_arrays(e->frame->data, e->frame->linesize, (const uint8_t *) pixels, AV_PIX_FMT_YUV420P,
                         e->ctx->width, e->ctx->height, 1);
    e->frame->pts++;
    int err = avcodec_send_frame(e->ctx, e->frame);
    (*env)->ReleaseByteArrayElements(env, in, pixels, JNI_ABORT);
    if (err < 0 || avcodec_receive_packet(e->ctx, e->packet) < 0) {
        return -1;
    }
    jlong size = e->packet->size;
    if ((*env)->GetArrayLength(env, out) < size) {
        size = -1;
    } else {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (const jbyte *) e->packet->data);
    }
    av_packet_unref(e->packet);
    return size;
}

/* ---- Scaler ---- */

typedef struct {
    int inWidth, inHeight, inFormat, outWidth, outHeight, outFormat;
    struct SwsContext *sws;
} Scaler;

J(jlong, new_1Scaler)(JNIEnv *env, jclass c) {
    Scaler *s = calloc(1, sizeof(Scaler));
    s->inFormat = s->outFormat = AV_PIX_FMT_NONE;
    return PTR(s);
}
J(void, delete_1Scaler)(JNIEnv *env, jclass c, jlong p) {
    if (p) {
        sws_freeContext(P(Scaler, p)->sws);
        free(P(Scaler, p));
    }
}
J(jlong, Scaler_1GetOutputSize)(JNIEnv *env, jclass c, jlong p, jobject o) {
    Scaler *s = P(Scaler, p);
    int size = av_image_get_buffer_size(s->outFormat, s->outWidth, s->outHeight, 1);
    return size < 0 ? 0 : size;
}
J(void, Scaler_1SetOutputWidth)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->outWidth = v; }
J(void, Scaler_1SetOutputHeight)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->outHeight = v; }
J(void, Scaler_1SetOutputPixelFormat)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->outFormat = pix_in(v); }
J(void, Scaler_1SetInputWidth)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->inWidth = v; }
J(void, Scaler_1SetInputHeight)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->inHeight = v; }
J(void, Scaler_1SetInputPixelFormat)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { P(Scaler, p)->inFormat = pix_in(v); }

J(void, Scaler_1Scale)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray in, jbyteArray out) {
    Scaler *s = P(Scaler, p);
    int inSize = av_image_get_buffer_size(s->inFormat, s->inWidth, s->inHeight, 1);
    int outSize = av_image_get_buffer_size(s->outFormat, s->outWidth, s->outHeight, 1);
    if (inSize < 0 || outSize < 0) {
        throw_error(env, "The scaler's sizes or pixel formats are not set", 0);
        return;
    }
    if ((*env)->GetArrayLength(env, in) < inSize || (*env)->GetArrayLength(env, out) < outSize) {
        throw_error(env, "An array is shorter than its picture", 0);
        return;
    }
    s->sws = sws_getCachedContext(s->sws, s->inWidth, s->inHeight, s->inFormat, s->outWidth, s->outHeight,
                                  s->outFormat, SWS_BILINEAR, NULL, NULL, NULL);
    if (!s->sws) {
        throw_error(env, "The scaler cannot convert between these formats", 0);
        return;
    }
    uint8_t *src[4], *dst[4];
    int srcStride[4], dstStride[4];
    jbyte *inBytes = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *outBytes = (*env)->GetByteArrayElements(env, out, NULL);
    av_image_fill_arrays(src, srcStride, (const uint8_t *) inBytes, s->inFormat, s->inWidth, s->inHeight, 1);
    av_image_fill_arrays(dst, dstStride, (const uint8_t *) outBytes, s->outFormat, s->outWidth, s->outHeight, 1);
    sws_scale(s->sws, (const uint8_t *const *) src, srcStride, 0, s->inHeight, dst, dstStride);
    (*env)->ReleaseByteArrayElements(env, in, inBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, outBytes, 0);
}

/* FFmpeg needs no registration or lock manager since version 4; nothing creates a Locky. */
J(void, Locky_1RegisterFFMPEG)(JNIEnv *env, jclass c) {}
J(void, Locky_1UnregisterFFMPEG)(JNIEnv *env, jclass c) {}
J(void, delete_1Locky)(JNIEnv *env, jclass c, jlong p) { free(P(void, p)); }

/* ---- Plain structures ---- */

typedef struct { jlong averageBitRate; double frameRate; int timeBaseNum, timeBaseDen, gopSize; jlong numFrames; } StreamStatistics;
enum { STREAM_TYPE_UNKNOWN, STREAM_TYPE_VIDEO, STREAM_TYPE_AUDIO };
typedef struct { int type; jlong index; int codec; } StreamInfo;
typedef struct { jlong size, pts; int streamIndex; jboolean isKey; } FrameMetadata;

#define FIELD(S, MANGLED, F, JT) \
    J(void, S##_1##MANGLED##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, JT v) { P(S, p)->F = v; } \
    J(JT, S##_1##MANGLED##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return P(S, p)->F; }
#define STRUCT(S) \
    J(jlong, new_1##S)(JNIEnv *env, jclass c) { return PTR(calloc(1, sizeof(S))); } \
    J(void, delete_1##S)(JNIEnv *env, jclass c, jlong p) { free(P(S, p)); }

FIELD(StreamStatistics, averageBitRate, averageBitRate, jlong)
FIELD(StreamStatistics, frameRate, frameRate, jdouble)
FIELD(StreamStatistics, timeBaseNum, timeBaseNum, jint)
FIELD(StreamStatistics, timeBaseDen, timeBaseDen, jint)
FIELD(StreamStatistics, gopSize, gopSize, jint)
FIELD(StreamStatistics, numFrames, numFrames, jlong)
STRUCT(StreamStatistics)
J(jint, STREAM_1TYPE_1UNKNOWN_1get)(JNIEnv *env, jclass c) { return STREAM_TYPE_UNKNOWN; }
FIELD(StreamInfo, type, type, jint)
FIELD(StreamInfo, index, index, jlong)
FIELD(StreamInfo, codec, codec, jint)
STRUCT(StreamInfo)
FIELD(FrameMetadata, size, size, jlong)
FIELD(FrameMetadata, pts, pts, jlong)
FIELD(FrameMetadata, streamIndex, streamIndex, jint)
FIELD(FrameMetadata, isKey, isKey, jboolean)
STRUCT(FrameMetadata)

/* ---- AVDeMuxer ---- */

typedef struct {
    char *fileName;
    AVFormatContext *fmt;
    AVPacket *packet;
    int hasPacket, endOfFile;
} AVDeMuxer;

static AVFormatContext *open_file(JNIEnv *env, const char *name) {
    AVFormatContext *fmt = NULL;
    int err = avformat_open_input(&fmt, name, NULL, NULL);
    if (err >= 0 && (err = avformat_find_stream_info(fmt, NULL)) < 0) {
        avformat_close_input(&fmt);
    }
    if (err < 0) {
        char what[512];
        snprintf(what, sizeof(what), "Cannot open %s", name);
        throw_error(env, what, err);
        return NULL;
    }
    return fmt;
}

J(jlong, new_1AVDeMuxer)(JNIEnv *env, jclass c, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    AVFormatContext *fmt = open_file(env, chars);
    AVDeMuxer *d = NULL;
    if (fmt) {
        d = calloc(1, sizeof(AVDeMuxer));
        d->fileName = strdup(chars);
        d->fmt = fmt;
        d->packet = av_packet_alloc();
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return PTR(d);
}
static void demuxer_close(AVDeMuxer *d) {
    avformat_close_input(&d->fmt);
    av_packet_unref(d->packet);
    d->hasPacket = 0;
}
J(void, AVDeMuxer_1Close)(JNIEnv *env, jclass c, jlong p, jobject o) { demuxer_close(P(AVDeMuxer, p)); }
J(void, delete_1AVDeMuxer)(JNIEnv *env, jclass c, jlong p) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    if (d) {
        demuxer_close(d);
        av_packet_free(&d->packet);
        free(d->fileName);
        free(d);
    }
}
J(jstring, AVDeMuxer_1GetFileName)(JNIEnv *env, jclass c, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, P(AVDeMuxer, p)->fileName);
}

static AVStream *stream_at(JNIEnv *env, AVDeMuxer *d, int index) {
    if (!d->fmt || index < 0 || index >= (int) d->fmt->nb_streams) {
        throw_error(env, "No such stream, or the file is closed", 0);
        return NULL;
    }
    return d->fmt->streams[index];
}

J(jdouble, AVDeMuxer_1GetSecondsBetweenFrames)(JNIEnv *env, jclass c, jlong p, jobject o, jint index) {
    AVStream *s = stream_at(env, P(AVDeMuxer, p), index);
    AVRational rate = s ? (s->avg_frame_rate.num ? s->avg_frame_rate : s->r_frame_rate) : (AVRational) {0, 1};
    return rate.num ? av_q2d(av_inv_q(rate)) : 0;
}
J(jlong, AVDeMuxer_1GetStreamExtraDataSize)(JNIEnv *env, jclass c, jlong p, jobject o, jint index) {
    AVStream *s = stream_at(env, P(AVDeMuxer, p), index);
    return s ? s->codecpar->extradata_size : 0;
}
J(void, AVDeMuxer_1CopyStreamExtraData)(JNIEnv *env, jclass c, jlong p, jobject o, jint index, jbyteArray out) {
    AVStream *s = stream_at(env, P(AVDeMuxer, p), index);
    if (s && s->codecpar->extradata_size > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, s->codecpar->extradata_size, (const jbyte *) s->codecpar->extradata);
    }
}
J(jint, AVDeMuxer_1GetStreamCount)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    return d->fmt ? (jint) d->fmt->nb_streams : 0;
}
J(jlong, AVDeMuxer_1GetStreamInfo)(JNIEnv *env, jclass c, jlong p, jobject o, jint index) {
    AVStream *s = stream_at(env, P(AVDeMuxer, p), index);
    if (!s) {
        return 0;
    }
    StreamInfo *info = calloc(1, sizeof(StreamInfo));
    info->type = s->codecpar->codec_type == AVMEDIA_TYPE_VIDEO ? STREAM_TYPE_VIDEO
               : s->codecpar->codec_type == AVMEDIA_TYPE_AUDIO ? STREAM_TYPE_AUDIO : STREAM_TYPE_UNKNOWN;
    info->index = index;
    info->codec = codec_out(s->codecpar->codec_id);
    return PTR(info);
}
J(jint, AVDeMuxer_1GetVideoStreamIndex)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    return d->fmt ? av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0) : -1;
}
J(jint, AVDeMuxer_1GetPrimaryAudioStreamIndex)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    return d->fmt ? av_find_best_stream(d->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0) : -1;
}
J(jboolean, AVDeMuxer_1ReadFrame)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    av_packet_unref(d->packet);
    d->hasPacket = 0;
    if (!d->fmt) {
        return JNI_FALSE;
    }
    int err = av_read_frame(d->fmt, d->packet);
    d->endOfFile = err == AVERROR_EOF;
    d->hasPacket = err >= 0;
    return d->hasPacket;
}
J(jlong, AVDeMuxer_1GetMetadata)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    FrameMetadata *m = calloc(1, sizeof(FrameMetadata));
    if (d->hasPacket) {
        m->size = d->packet->size;
        m->pts = d->packet->pts;
        m->streamIndex = d->packet->stream_index;
        m->isKey = (d->packet->flags & AV_PKT_FLAG_KEY) != 0;
    }
    return PTR(m);
}
J(jboolean, AVDeMuxer_1EndOfFile)(JNIEnv *env, jclass c, jlong p, jobject o) { return P(AVDeMuxer, p)->endOfFile; }
J(jboolean, AVDeMuxer_1IsKey)(JNIEnv *env, jclass c, jlong p, jobject o) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    return d->hasPacket && (d->packet->flags & AV_PKT_FLAG_KEY);
}
J(void, AVDeMuxer_1GetFrame)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray out) {
    AVDeMuxer *d = P(AVDeMuxer, p);
    if (d->hasPacket) {
        (*env)->SetByteArrayRegion(env, out, 0, d->packet->size, (const jbyte *) d->packet->data);
    }
}

/* Reads the whole file: frame count, average bit rate, frame rate, time base and the longest GOP. */
J(jlong, AVDeMuxer_1GetVideoStreamStatistics)(JNIEnv *env, jclass c, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    AVFormatContext *fmt = open_file(env, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (!fmt) {
        return 0;
    }
    StreamStatistics *st = calloc(1, sizeof(StreamStatistics));
    int index = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (index >= 0) {
        AVStream *s = fmt->streams[index];
        AVPacket *packet = av_packet_alloc();
        int64_t bytes = 0, first = AV_NOPTS_VALUE, last = AV_NOPTS_VALUE;
        int sinceKey = -1;
        while (av_read_frame(fmt, packet) >= 0) {
            if (packet->stream_index == index) {
                st->numFrames++;
                bytes += packet->size;
                int64_t t = packet->pts != AV_NOPTS_VALUE ? packet->pts : packet->dts;
                if (t != AV_NOPTS_VALUE) {
                    first = first == AV_NOPTS_VALUE || t < first ? t : first;
                    last = last == AV_NOPTS_VALUE || t > last ? t : last;
                }
                if (packet->flags & AV_PKT_FLAG_KEY) {
                    sinceKey = 0;
                }
                if (sinceKey >= 0 && ++sinceKey > st->gopSize) {
                    st->gopSize = sinceKey;
                }
            }
            av_packet_unref(packet);
        }
        av_packet_free(&packet);
        AVRational rate = s->avg_frame_rate.num ? s->avg_frame_rate : s->r_frame_rate;
        st->frameRate = rate.num ? av_q2d(rate) : 0;
        st->timeBaseNum = s->time_base.num;
        st->timeBaseDen = s->time_base.den;
        double seconds = first != AV_NOPTS_VALUE && last > first ? (last - first) * av_q2d(s->time_base)
                       : st->frameRate > 0 ? st->numFrames / st->frameRate : 0;
        if (st->frameRate > 0 && first != AV_NOPTS_VALUE && last > first) {
            seconds += 1 / st->frameRate;
        }
        st->averageBitRate = seconds > 0 ? (jlong) (bytes * 8 / seconds) : 0;
    }
    avformat_close_input(&fmt);
    return PTR(st);
}

/* ---- FFmpeg's own values ---- */

#define VALUE(MANGLED, V) J(jint, MANGLED##_1get)(JNIEnv *env, jclass c) { return V; }

VALUE(AVPALETTE_1SIZE, AVPALETTE_SIZE)
VALUE(AVPALETTE_1COUNT, AVPALETTE_COUNT)
VALUE(AV_1PIX_1FMT_1NONE, AV_PIX_FMT_NONE)
VALUE(AV_1PIX_1FMT_1Y400A, AV_PIX_FMT_Y400A)
VALUE(AV_1PIX_1FMT_1GRAY8A, AV_PIX_FMT_GRAY8A)
VALUE(AV_1PIX_1FMT_1RGBA64BE, AV_PIX_FMT_RGBA64BE)
VALUE(AV_1PIX_1FMT_10RGB, AV_PIX_FMT_0RGB)
VALUE(AVCOL_1PRI_1RESERVED0, AVCOL_PRI_RESERVED0)
VALUE(AVCOL_1PRI_1BT709, AVCOL_PRI_BT709)
VALUE(AVCOL_1PRI_1UNSPECIFIED, AVCOL_PRI_UNSPECIFIED)
VALUE(AVCOL_1PRI_1RESERVED, AVCOL_PRI_RESERVED)
VALUE(AVCOL_1PRI_1BT470M, AVCOL_PRI_BT470M)
VALUE(AVCOL_1PRI_1BT470BG, AVCOL_PRI_BT470BG)
VALUE(AVCOL_1PRI_1SMPTE170M, AVCOL_PRI_SMPTE170M)
VALUE(AVCOL_1PRI_1SMPTE240M, AVCOL_PRI_SMPTE240M)
VALUE(AVCOL_1PRI_1FILM, AVCOL_PRI_FILM)
VALUE(AVCOL_1PRI_1BT2020, AVCOL_PRI_BT2020)
VALUE(AVCOL_1TRC_1RESERVED0, AVCOL_TRC_RESERVED0)
VALUE(AVCOL_1TRC_1BT709, AVCOL_TRC_BT709)
VALUE(AVCOL_1TRC_1UNSPECIFIED, AVCOL_TRC_UNSPECIFIED)
VALUE(AVCOL_1TRC_1RESERVED, AVCOL_TRC_RESERVED)
VALUE(AVCOL_1TRC_1GAMMA22, AVCOL_TRC_GAMMA22)
VALUE(AVCOL_1TRC_1GAMMA28, AVCOL_TRC_GAMMA28)
VALUE(AVCOL_1TRC_1SMPTE170M, AVCOL_TRC_SMPTE170M)
VALUE(AVCOL_1TRC_1SMPTE240M, AVCOL_TRC_SMPTE240M)
VALUE(AVCOL_1TRC_1LINEAR, AVCOL_TRC_LINEAR)
VALUE(AVCOL_1TRC_1LOG, AVCOL_TRC_LOG)
VALUE(AVCOL_1TRC_1LOG_1SQRT, AVCOL_TRC_LOG_SQRT)
VALUE(AVCOL_1TRC_1IEC61966_12_14, AVCOL_TRC_IEC61966_2_4)
VALUE(AVCOL_1TRC_1BT1361_1ECG, AVCOL_TRC_BT1361_ECG)
VALUE(AVCOL_1TRC_1IEC61966_12_11, AVCOL_TRC_IEC61966_2_1)
VALUE(AVCOL_1TRC_1BT2020_110, AVCOL_TRC_BT2020_10)
VALUE(AVCOL_1TRC_1BT2020_112, AVCOL_TRC_BT2020_12)
VALUE(AVCOL_1SPC_1RGB, AVCOL_SPC_RGB)
VALUE(AVCOL_1SPC_1BT709, AVCOL_SPC_BT709)
VALUE(AVCOL_1SPC_1UNSPECIFIED, AVCOL_SPC_UNSPECIFIED)
VALUE(AVCOL_1SPC_1RESERVED, AVCOL_SPC_RESERVED)
VALUE(AVCOL_1SPC_1FCC, AVCOL_SPC_FCC)
VALUE(AVCOL_1SPC_1BT470BG, AVCOL_SPC_BT470BG)
VALUE(AVCOL_1SPC_1SMPTE170M, AVCOL_SPC_SMPTE170M)
VALUE(AVCOL_1SPC_1SMPTE240M, AVCOL_SPC_SMPTE240M)
VALUE(AVCOL_1SPC_1YCOCG, AVCOL_SPC_YCOCG)
VALUE(AVCOL_1SPC_1BT2020_1NCL, AVCOL_SPC_BT2020_NCL)
VALUE(AVCOL_1SPC_1BT2020_1CL, AVCOL_SPC_BT2020_CL)
VALUE(AVCOL_1RANGE_1UNSPECIFIED, AVCOL_RANGE_UNSPECIFIED)
VALUE(AVCOL_1RANGE_1MPEG, AVCOL_RANGE_MPEG)
VALUE(AVCOL_1RANGE_1JPEG, AVCOL_RANGE_JPEG)
VALUE(AVCHROMA_1LOC_1UNSPECIFIED, AVCHROMA_LOC_UNSPECIFIED)
VALUE(AVCHROMA_1LOC_1LEFT, AVCHROMA_LOC_LEFT)
VALUE(AVCHROMA_1LOC_1CENTER, AVCHROMA_LOC_CENTER)
VALUE(AVCHROMA_1LOC_1TOPLEFT, AVCHROMA_LOC_TOPLEFT)
VALUE(AVCHROMA_1LOC_1TOP, AVCHROMA_LOC_TOP)
VALUE(AVCHROMA_1LOC_1BOTTOMLEFT, AVCHROMA_LOC_BOTTOMLEFT)
VALUE(AVCHROMA_1LOC_1BOTTOM, AVCHROMA_LOC_BOTTOM)
VALUE(AV_1CODEC_1ID_1BRENDER_1PIX, AV_CODEC_ID_BRENDER_PIX)
VALUE(AV_1CODEC_1ID_1ESCAPE130, AV_CODEC_ID_ESCAPE130)
VALUE(AV_1CODEC_1ID_1EXR, AV_CODEC_ID_EXR)
VALUE(AV_1CODEC_1ID_1G2M, AV_CODEC_ID_G2M)
VALUE(AV_1CODEC_1ID_1SANM, AV_CODEC_ID_SANM)
VALUE(AV_1CODEC_1ID_1PAF_1VIDEO, AV_CODEC_ID_PAF_VIDEO)
VALUE(AV_1CODEC_1ID_1SGIRLE, AV_CODEC_ID_SGIRLE)
VALUE(AV_1CODEC_1ID_1MVC1, AV_CODEC_ID_MVC1)
VALUE(AV_1CODEC_1ID_1MVC2, AV_CODEC_ID_MVC2)
VALUE(AV_1CODEC_1ID_1FIRST_1AUDIO, AV_CODEC_ID_FIRST_AUDIO)
VALUE(AV_1CODEC_1ID_1PCM_1S16LE, AV_CODEC_ID_PCM_S16LE)
VALUE(AV_1CODEC_1ID_1PCM_1S24LE_1PLANAR, AV_CODEC_ID_PCM_S24LE_PLANAR)
VALUE(AV_1CODEC_1ID_1PCM_1S32LE_1PLANAR, AV_CODEC_ID_PCM_S32LE_PLANAR)
VALUE(AV_1CODEC_1ID_1ADPCM_1IMA_1QT, AV_CODEC_ID_ADPCM_IMA_QT)
VALUE(AV_1CODEC_1ID_1AMR_1NB, AV_CODEC_ID_AMR_NB)
VALUE(AV_1CODEC_1ID_1RA_1144, AV_CODEC_ID_RA_144)
VALUE(AV_1CODEC_1ID_1ROQ_1DPCM, AV_CODEC_ID_ROQ_DPCM)
VALUE(AV_1CODEC_1ID_1MP2, AV_CODEC_ID_MP2)
VALUE(AV_1CODEC_1ID_1PAF_1AUDIO, AV_CODEC_ID_PAF_AUDIO)
VALUE(AV_1CODEC_1ID_1OPUS, AV_CODEC_ID_OPUS)
VALUE(AV_1CODEC_1ID_1TAK, AV_CODEC_ID_TAK)
VALUE(AV_1CODEC_1ID_1FIRST_1SUBTITLE, AV_CODEC_ID_FIRST_SUBTITLE)
VALUE(AV_1CODEC_1ID_1DVD_1SUBTITLE, AV_CODEC_ID_DVD_SUBTITLE)
VALUE(AV_1CODEC_1ID_1FIRST_1UNKNOWN, AV_CODEC_ID_FIRST_UNKNOWN)
VALUE(AV_1CODEC_1ID_1TTF, AV_CODEC_ID_TTF)
VALUE(AV_1CODEC_1ID_1PROBE, AV_CODEC_ID_PROBE)
VALUE(AV_1CODEC_1ID_1MPEG2TS, AV_CODEC_ID_MPEG2TS)
VALUE(AV_1CODEC_1ID_1MPEG4SYSTEMS, AV_CODEC_ID_MPEG4SYSTEMS)
VALUE(AV_1CODEC_1ID_1FFMETADATA, AV_CODEC_ID_FFMETADATA)
