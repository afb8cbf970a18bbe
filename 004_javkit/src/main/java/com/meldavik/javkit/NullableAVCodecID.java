package com.meldavik.javkit;

/**
 * Native optional value: IsNull tells whether a value is held; Value is only meaningful when
 * it is not null. Clear drops the held value.
 */
public class NullableAVCodecID {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NullableAVCodecID(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NullableAVCodecID obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_NullableAVCodecID(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NullableAVCodecID() {
    this(AVKitJNI.new_NullableAVCodecID__SWIG_0(), true);
  }

  public NullableAVCodecID(AVCodecID value) {
    this(AVKitJNI.new_NullableAVCodecID__SWIG_1(value.swigValue()), true);
  }

  public AVCodecID Value() {
    return AVCodecID.swigToEnum(AVKitJNI.NullableAVCodecID_Value(swigCPtr, this));
  }

  public void SetValue(AVCodecID value) {
    AVKitJNI.NullableAVCodecID_SetValue(swigCPtr, this, value.swigValue());
  }

  public boolean IsNull() {
    return AVKitJNI.NullableAVCodecID_IsNull(swigCPtr, this);
  }

  public void Clear() {
    AVKitJNI.NullableAVCodecID_Clear(swigCPtr, this);
  }

}
