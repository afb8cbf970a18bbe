package com.meldavik.javkit;

/**
 * Decodes compressed frames to raw pictures. After Decode, GetOutputSize gives the number of
 * bytes CopyOutput writes, so the output array must be at least that long.
 */
public class MediaDecoder {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected MediaDecoder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaDecoder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_MediaDecoder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MediaDecoder(CodecOptions options) {
    this(AVKitJNI.new_MediaDecoder__SWIG_0(CodecOptions.getCPtr(options), options), true);
  }

  public MediaDecoder(CodecOptions options, byte[] extraData) {
    this(AVKitJNI.new_MediaDecoder__SWIG_1(CodecOptions.getCPtr(options), options, extraData), true);
  }

  public void Decode(byte[] data, long size) {
    AVKitJNI.MediaDecoder_Decode(swigCPtr, this, data, size);
  }

  public int GetWidth() {
    return AVKitJNI.MediaDecoder_GetWidth(swigCPtr, this);
  }

  public int GetHeight() {
    return AVKitJNI.MediaDecoder_GetHeight(swigCPtr, this);
  }

  public long GetOutputSize() {
    return AVKitJNI.MediaDecoder_GetOutputSize(swigCPtr, this);
  }

  public void CopyOutput(byte[] output) {
    AVKitJNI.MediaDecoder_CopyOutput(swigCPtr, this, output);
  }

  public AVPixelFormat GetPixelFormat() {
    return AVPixelFormat.swigToEnum(AVKitJNI.MediaDecoder_GetPixelFormat(swigCPtr, this));
  }

}
