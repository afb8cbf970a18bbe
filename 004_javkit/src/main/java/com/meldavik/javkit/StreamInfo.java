/*
 * Wraps a native stream-info record held by its address, forwarding get and set of type, index and
 * codec to native accessors. Enum values cross as their integer codes. Native memory is freed by
 * delete, and only when this wrapper owns it.
 */
package com.meldavik.javkit;

public class StreamInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StreamInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StreamInfo obj) {
    // A null wrapper yields address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The owner flag is cleared before freeing, so a repeated delete or a later finalize finds a
   * zero address and frees nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_StreamInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setType(StreamType value) {
    AVKitJNI.StreamInfo_type_set(swigCPtr, this, value.swigValue());
  }

  public StreamType getType() {
    return StreamType.swigToEnum(AVKitJNI.StreamInfo_type_get(swigCPtr, this));
  }

  public void setIndex(long value) {
    AVKitJNI.StreamInfo_index_set(swigCPtr, this, value);
  }

  public long getIndex() {
    return AVKitJNI.StreamInfo_index_get(swigCPtr, this);
  }

  public void setCodec(AVCodecID value) {
    AVKitJNI.StreamInfo_codec_set(swigCPtr, this, value.swigValue());
  }

  public AVCodecID getCodec() {
    return AVCodecID.swigToEnum(AVKitJNI.StreamInfo_codec_get(swigCPtr, this));
  }

  /**
   * Allocates a new native record that this wrapper owns.
   */
  public StreamInfo() {
    this(AVKitJNI.new_StreamInfo(), true);
  }

}
