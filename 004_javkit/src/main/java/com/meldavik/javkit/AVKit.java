package com.meldavik.javkit;

/**
 * Module-level functions and values of the native library: ready-made codec options and the
 * default JPEG settings. The five ints of the H.264 and JPEG option functions are positional and
 * passed on in the native declaration's order.
 */
public class AVKit implements AVKitConstants {
  public static CodecOptions GetFastH264DecoderOptions() {
    return new CodecOptions(AVKitJNI.GetFastH264DecoderOptions(), true);
  }

  public static CodecOptions GetFastH264EncoderOptions(int arg0, int arg1, int arg2, int arg3, int arg4) {
    return new CodecOptions(AVKitJNI.GetFastH264EncoderOptions(arg0, arg1, arg2, arg3, arg4), true);
  }

  public static CodecOptions GetHLSH264EncoderOptions(int arg0, int arg1, int arg2, int arg3, int arg4) {
    return new CodecOptions(AVKitJNI.GetHLSH264EncoderOptions(arg0, arg1, arg2, arg3, arg4), true);
  }

  public static int getDEFAULT_JPEG_BIT_RATE() {
    return AVKitJNI.DEFAULT_JPEG_BIT_RATE_get();
  }

  public static int getDEFAULT_JPEG_QMIN() {
    return AVKitJNI.DEFAULT_JPEG_QMIN_get();
  }

  public static int getDEFAULT_JPEG_QMAX() {
    return AVKitJNI.DEFAULT_JPEG_QMAX_get();
  }

  public static CodecOptions GetJPEGOptions(int arg0, int arg1, int arg2, int arg3, int arg4) {
    return new CodecOptions(AVKitJNI.GetJPEGOptions__SWIG_0(arg0, arg1, arg2, arg3, arg4), true);
  }

  public static CodecOptions GetJPEGOptions(int arg0, int arg1, int arg2, int arg3) {
    return new CodecOptions(AVKitJNI.GetJPEGOptions__SWIG_1(arg0, arg1, arg2, arg3), true);
  }

  public static CodecOptions GetJPEGOptions(int arg0, int arg1, int arg2) {
    return new CodecOptions(AVKitJNI.GetJPEGOptions__SWIG_2(arg0, arg1, arg2), true);
  }

  public static CodecOptions GetJPEGOptions(int arg0, int arg1) {
    return new CodecOptions(AVKitJNI.GetJPEGOptions__SWIG_3(arg0, arg1), true);
  }
}
