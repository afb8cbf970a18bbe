package com.meldavik.javkit;

/**
 * Native optional value: IsNull tells whether a value is held; Value is only meaningful when
 * it is not null. Clear drops the held value.
 */
public class NullableInt {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NullableInt(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NullableInt obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_NullableInt(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NullableInt() {
    this(AVKitJNI.new_NullableInt__SWIG_0(), true);
  }

  public NullableInt(int value) {
    this(AVKitJNI.new_NullableInt__SWIG_1(value), true);
  }

  public int Value() {
    return AVKitJNI.NullableInt_Value(swigCPtr, this);
  }

  public void SetValue(int value) {
    AVKitJNI.NullableInt_SetValue(swigCPtr, this, value);
  }

  public boolean IsNull() {
    return AVKitJNI.NullableInt_IsNull(swigCPtr, this);
  }

  public void Clear() {
    AVKitJNI.NullableInt_Clear(swigCPtr, this);
  }

}
