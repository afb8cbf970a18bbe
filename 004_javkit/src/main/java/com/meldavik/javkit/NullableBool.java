package com.meldavik.javkit;

/**
 * Native optional value: IsNull tells whether a value is held; Value is only meaningful when
 * it is not null. Clear drops the held value.
 */
public class NullableBool {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NullableBool(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NullableBool obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_NullableBool(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NullableBool() {
    this(AVKitJNI.new_NullableBool__SWIG_0(), true);
  }

  public NullableBool(boolean value) {
    this(AVKitJNI.new_NullableBool__SWIG_1(value), true);
  }

  public boolean Value() {
    return AVKitJNI.NullableBool_Value(swigCPtr, this);
  }

  public void SetValue(boolean value) {
    AVKitJNI.NullableBool_SetValue(swigCPtr, this, value);
  }

  public boolean IsNull() {
    return AVKitJNI.NullableBool_IsNull(swigCPtr, this);
  }

  public void Clear() {
    AVKitJNI.NullableBool_Clear(swigCPtr, this);
  }

}
