package com.meldavik.javkit;

/**
 * Codec ids of the native library. Values read through AVKitJNI getters come from the native side;
 * every other value is one more than the value before it, in the native enum's order
 * (AV_CODEC_ID_NONE is 0, AV_CODEC_ID_H264 is 28). The runs listed are those that hold the codecs
 * the media pipeline carries (MediaTypes) and every value the native side exports.
 */
public enum AVCodecID {
  AV_CODEC_ID_NONE,
  AV_CODEC_ID_MPEG1VIDEO,
  AV_CODEC_ID_MPEG2VIDEO,
  AV_CODEC_ID_MPEG2VIDEO_XVMC,
  AV_CODEC_ID_H261,
  AV_CODEC_ID_H263,
  AV_CODEC_ID_RV10,
  AV_CODEC_ID_RV20,
  AV_CODEC_ID_MJPEG,
  AV_CODEC_ID_MJPEGB,
  AV_CODEC_ID_LJPEG,
  AV_CODEC_ID_SP5X,
  AV_CODEC_ID_JPEGLS,
  AV_CODEC_ID_MPEG4,
  AV_CODEC_ID_RAWVIDEO,
  AV_CODEC_ID_MSMPEG4V1,
  AV_CODEC_ID_MSMPEG4V2,
  AV_CODEC_ID_MSMPEG4V3,
  AV_CODEC_ID_WMV1,
  AV_CODEC_ID_WMV2,
  AV_CODEC_ID_H263P,
  AV_CODEC_ID_H263I,
  AV_CODEC_ID_FLV1,
  AV_CODEC_ID_SVQ1,
  AV_CODEC_ID_SVQ3,
  AV_CODEC_ID_DVVIDEO,
  AV_CODEC_ID_HUFFYUV,
  AV_CODEC_ID_CYUV,
  AV_CODEC_ID_H264,
  AV_CODEC_ID_BRENDER_PIX(AVKitJNI.AV_CODEC_ID_BRENDER_PIX_get()),
  AV_CODEC_ID_ESCAPE130(AVKitJNI.AV_CODEC_ID_ESCAPE130_get()),
  AV_CODEC_ID_EXR(AVKitJNI.AV_CODEC_ID_EXR_get()),
  AV_CODEC_ID_G2M(AVKitJNI.AV_CODEC_ID_G2M_get()),
  AV_CODEC_ID_SANM(AVKitJNI.AV_CODEC_ID_SANM_get()),
  AV_CODEC_ID_PAF_VIDEO(AVKitJNI.AV_CODEC_ID_PAF_VIDEO_get()),
  AV_CODEC_ID_SGIRLE(AVKitJNI.AV_CODEC_ID_SGIRLE_get()),
  AV_CODEC_ID_MVC1(AVKitJNI.AV_CODEC_ID_MVC1_get()),
  AV_CODEC_ID_MVC2(AVKitJNI.AV_CODEC_ID_MVC2_get()),
  AV_CODEC_ID_FIRST_AUDIO(AVKitJNI.AV_CODEC_ID_FIRST_AUDIO_get()),
  AV_CODEC_ID_PCM_S16LE(AVKitJNI.AV_CODEC_ID_PCM_S16LE_get()),
  AV_CODEC_ID_PCM_S16BE,
  AV_CODEC_ID_PCM_U16LE,
  AV_CODEC_ID_PCM_U16BE,
  AV_CODEC_ID_PCM_S8,
  AV_CODEC_ID_PCM_U8,
  AV_CODEC_ID_PCM_MULAW,
  AV_CODEC_ID_PCM_ALAW,
  AV_CODEC_ID_PCM_S24LE_PLANAR(AVKitJNI.AV_CODEC_ID_PCM_S24LE_PLANAR_get()),
  AV_CODEC_ID_PCM_S32LE_PLANAR(AVKitJNI.AV_CODEC_ID_PCM_S32LE_PLANAR_get()),
  AV_CODEC_ID_ADPCM_IMA_QT(AVKitJNI.AV_CODEC_ID_ADPCM_IMA_QT_get()),
  AV_CODEC_ID_ADPCM_IMA_WAV,
  AV_CODEC_ID_ADPCM_IMA_DK3,
  AV_CODEC_ID_ADPCM_IMA_DK4,
  AV_CODEC_ID_ADPCM_IMA_WS,
  AV_CODEC_ID_ADPCM_IMA_SMJPEG,
  AV_CODEC_ID_ADPCM_MS,
  AV_CODEC_ID_ADPCM_4XM,
  AV_CODEC_ID_ADPCM_XA,
  AV_CODEC_ID_ADPCM_ADX,
  AV_CODEC_ID_ADPCM_EA,
  AV_CODEC_ID_ADPCM_G726,
  AV_CODEC_ID_AMR_NB(AVKitJNI.AV_CODEC_ID_AMR_NB_get()),
  AV_CODEC_ID_RA_144(AVKitJNI.AV_CODEC_ID_RA_144_get()),
  AV_CODEC_ID_ROQ_DPCM(AVKitJNI.AV_CODEC_ID_ROQ_DPCM_get()),
  AV_CODEC_ID_MP2(AVKitJNI.AV_CODEC_ID_MP2_get()),
  AV_CODEC_ID_MP3,
  AV_CODEC_ID_AAC,
  AV_CODEC_ID_PAF_AUDIO(AVKitJNI.AV_CODEC_ID_PAF_AUDIO_get()),
  AV_CODEC_ID_OPUS(AVKitJNI.AV_CODEC_ID_OPUS_get()),
  AV_CODEC_ID_TAK(AVKitJNI.AV_CODEC_ID_TAK_get()),
  AV_CODEC_ID_FIRST_SUBTITLE(AVKitJNI.AV_CODEC_ID_FIRST_SUBTITLE_get()),
  AV_CODEC_ID_DVD_SUBTITLE(AVKitJNI.AV_CODEC_ID_DVD_SUBTITLE_get()),
  AV_CODEC_ID_FIRST_UNKNOWN(AVKitJNI.AV_CODEC_ID_FIRST_UNKNOWN_get()),
  AV_CODEC_ID_TTF(AVKitJNI.AV_CODEC_ID_TTF_get()),
  AV_CODEC_ID_PROBE(AVKitJNI.AV_CODEC_ID_PROBE_get()),
  AV_CODEC_ID_MPEG2TS(AVKitJNI.AV_CODEC_ID_MPEG2TS_get()),
  AV_CODEC_ID_MPEG4SYSTEMS(AVKitJNI.AV_CODEC_ID_MPEG4SYSTEMS_get()),
  AV_CODEC_ID_FFMETADATA(AVKitJNI.AV_CODEC_ID_FFMETADATA_get());

  public final int swigValue() {
    return swigValue;
  }

  public static AVCodecID swigToEnum(int swigValue) {
    AVCodecID[] swigValues = AVCodecID.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AVCodecID swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AVCodecID.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AVCodecID() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AVCodecID(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AVCodecID(AVCodecID swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
