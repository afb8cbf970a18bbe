package com.meldavik.javkit;

/**
 * Converts raw pictures between sizes and pixel formats. Set the input and output width, height
 * and pixel format before GetOutputSize or Scale.
 */
public class Scaler {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Scaler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Scaler obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_Scaler(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Scaler() {
    this(AVKitJNI.new_Scaler(), true);
  }

  public long GetOutputSize() {
    return AVKitJNI.Scaler_GetOutputSize(swigCPtr, this);
  }

  public void SetOutputWidth(int width) {
    AVKitJNI.Scaler_SetOutputWidth(swigCPtr, this, width);
  }

  public void SetOutputHeight(int height) {
    AVKitJNI.Scaler_SetOutputHeight(swigCPtr, this, height);
  }

  public void SetOutputPixelFormat(AVPixelFormat format) {
    AVKitJNI.Scaler_SetOutputPixelFormat(swigCPtr, this, format.swigValue());
  }

  public void SetInputWidth(int width) {
    AVKitJNI.Scaler_SetInputWidth(swigCPtr, this, width);
  }

  public void SetInputHeight(int height) {
    AVKitJNI.Scaler_SetInputHeight(swigCPtr, this, height);
  }

  public void SetInputPixelFormat(AVPixelFormat format) {
    AVKitJNI.Scaler_SetInputPixelFormat(swigCPtr, this, format.swigValue());
  }

  public void Scale(byte[] input, byte[] output) {
    AVKitJNI.Scaler_Scale(swigCPtr, this, input, output);
  }

}
