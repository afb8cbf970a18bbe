package com.meldavik.javkit;

/**
 * Native string; the text is copied in on construction and read back through c_str.
 */
public class XString {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XString(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XString obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_XString(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XString(String str) {
    this(AVKitJNI.new_XString(str), true);
  }

  public String c_str() {
    return AVKitJNI.XString_c_str(swigCPtr, this);
  }

}
