package com.meldavik.javkit;

/**
 * Pixel formats of the native library. Values read through AVKitJNI getters come from the native
 * side; every other value is one more than the value before it, in the native enum's order
 * (AV_PIX_FMT_YUV420P is 0). Only the leading run of formats is listed here.
 */
public enum AVPixelFormat {
  AV_PIX_FMT_NONE(AVKitJNI.AV_PIX_FMT_NONE_get()),
  AV_PIX_FMT_YUV420P,
  AV_PIX_FMT_YUYV422,
  AV_PIX_FMT_RGB24,
  AV_PIX_FMT_BGR24,
  AV_PIX_FMT_YUV422P,
  AV_PIX_FMT_YUV444P,
  AV_PIX_FMT_YUV410P,
  AV_PIX_FMT_YUV411P,
  AV_PIX_FMT_GRAY8,
  AV_PIX_FMT_MONOWHITE,
  AV_PIX_FMT_MONOBLACK,
  AV_PIX_FMT_PAL8,
  AV_PIX_FMT_YUVJ420P,
  AV_PIX_FMT_YUVJ422P,
  AV_PIX_FMT_YUVJ444P,
  AV_PIX_FMT_XVMC_MPEG2_MC,
  AV_PIX_FMT_XVMC_MPEG2_IDCT,
  AV_PIX_FMT_UYVY422,
  AV_PIX_FMT_UYYVYY411,
  AV_PIX_FMT_BGR8,
  AV_PIX_FMT_BGR4,
  AV_PIX_FMT_BGR4_BYTE,
  AV_PIX_FMT_RGB8,
  AV_PIX_FMT_RGB4,
  AV_PIX_FMT_RGB4_BYTE,
  AV_PIX_FMT_NV12,
  AV_PIX_FMT_NV21,
  AV_PIX_FMT_ARGB,
  AV_PIX_FMT_RGBA,
  AV_PIX_FMT_ABGR,
  AV_PIX_FMT_BGRA,
  AV_PIX_FMT_Y400A(AVKitJNI.AV_PIX_FMT_Y400A_get()),
  AV_PIX_FMT_GRAY8A(AVKitJNI.AV_PIX_FMT_GRAY8A_get()),
  AV_PIX_FMT_RGBA64BE(AVKitJNI.AV_PIX_FMT_RGBA64BE_get()),
  AV_PIX_FMT_0RGB(AVKitJNI.AV_PIX_FMT_0RGB_get());

  public final int swigValue() {
    return swigValue;
  }

  public static AVPixelFormat swigToEnum(int swigValue) {
    AVPixelFormat[] swigValues = AVPixelFormat.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AVPixelFormat swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AVPixelFormat.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AVPixelFormat() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AVPixelFormat(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AVPixelFormat(AVPixelFormat swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
