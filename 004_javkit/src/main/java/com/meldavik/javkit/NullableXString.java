package com.meldavik.javkit;

/**
 * Native optional value: IsNull tells whether a value is held; Value is only meaningful when
 * it is not null. Clear drops the held value.
 */
public class NullableXString {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NullableXString(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NullableXString obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_NullableXString(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NullableXString() {
    this(AVKitJNI.new_NullableXString__SWIG_0(), true);
  }

  public NullableXString(XString value) {
    this(AVKitJNI.new_NullableXString__SWIG_1(XString.getCPtr(value), value), true);
  }

  public XString Value() {
    return new XString(AVKitJNI.NullableXString_Value(swigCPtr, this), false);
  }

  public void SetValue(XString value) {
    AVKitJNI.NullableXString_SetValue(swigCPtr, this, XString.getCPtr(value), value);
  }

  public boolean IsNull() {
    return AVKitJNI.NullableXString_IsNull(swigCPtr, this);
  }

  public void Clear() {
    AVKitJNI.NullableXString_Clear(swigCPtr, this);
  }

}
