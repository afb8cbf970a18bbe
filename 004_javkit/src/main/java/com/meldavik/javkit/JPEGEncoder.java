package com.meldavik.javkit;

/**
 * Encodes YUV420P pictures as JPEG. EncodeYUV420P returns the number of bytes written to the
 * output array.
 */
public class JPEGEncoder {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JPEGEncoder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JPEGEncoder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_JPEGEncoder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JPEGEncoder(CodecOptions options, int arg1) {
    this(AVKitJNI.new_JPEGEncoder__SWIG_0(CodecOptions.getCPtr(options), options, arg1), true);
  }

  public JPEGEncoder(CodecOptions options) {
    this(AVKitJNI.new_JPEGEncoder__SWIG_1(CodecOptions.getCPtr(options), options), true);
  }

  public long EncodeYUV420P(byte[] input, byte[] output) {
    return AVKitJNI.JPEGEncoder_EncodeYUV420P(swigCPtr, this, input, output);
  }

}
