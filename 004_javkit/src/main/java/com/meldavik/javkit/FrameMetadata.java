package com.meldavik.javkit;

/**
 * Size, presentation time, stream index and key flag of one demuxed packet.
 */
public class FrameMetadata {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected FrameMetadata(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FrameMetadata obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_FrameMetadata(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setSize(long value) {
    AVKitJNI.FrameMetadata_size_set(swigCPtr, this, value);
  }

  public long getSize() {
    return AVKitJNI.FrameMetadata_size_get(swigCPtr, this);
  }

  public void setPts(long value) {
    AVKitJNI.FrameMetadata_pts_set(swigCPtr, this, value);
  }

  public long getPts() {
    return AVKitJNI.FrameMetadata_pts_get(swigCPtr, this);
  }

  public void setStreamIndex(int value) {
    AVKitJNI.FrameMetadata_streamIndex_set(swigCPtr, this, value);
  }

  public int getStreamIndex() {
    return AVKitJNI.FrameMetadata_streamIndex_get(swigCPtr, this);
  }

  public void setIsKey(boolean value) {
    AVKitJNI.FrameMetadata_isKey_set(swigCPtr, this, value);
  }

  public boolean getIsKey() {
    return AVKitJNI.FrameMetadata_isKey_get(swigCPtr, this);
  }

  public FrameMetadata() {
    this(AVKitJNI.new_FrameMetadata(), true);
  }

}
