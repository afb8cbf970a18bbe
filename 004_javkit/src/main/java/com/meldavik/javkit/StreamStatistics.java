package com.meldavik.javkit;

/**
 * Summary of a video stream: average bit rate, frame rate, time base, GOP size and frame count.
 */
public class StreamStatistics {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StreamStatistics(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StreamStatistics obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_StreamStatistics(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAverageBitRate(long value) {
    AVKitJNI.StreamStatistics_averageBitRate_set(swigCPtr, this, value);
  }

  public long getAverageBitRate() {
    return AVKitJNI.StreamStatistics_averageBitRate_get(swigCPtr, this);
  }

  public void setFrameRate(double value) {
    AVKitJNI.StreamStatistics_frameRate_set(swigCPtr, this, value);
  }

  public double getFrameRate() {
    return AVKitJNI.StreamStatistics_frameRate_get(swigCPtr, this);
  }

  public void setTimeBaseNum(int value) {
    AVKitJNI.StreamStatistics_timeBaseNum_set(swigCPtr, this, value);
  }

  public int getTimeBaseNum() {
    return AVKitJNI.StreamStatistics_timeBaseNum_get(swigCPtr, this);
  }

  public void setTimeBaseDen(int value) {
    AVKitJNI.StreamStatistics_timeBaseDen_set(swigCPtr, this, value);
  }

  public int getTimeBaseDen() {
    return AVKitJNI.StreamStatistics_timeBaseDen_get(swigCPtr, this);
  }

  public void setGopSize(int value) {
    AVKitJNI.StreamStatistics_gopSize_set(swigCPtr, this, value);
  }

  public int getGopSize() {
    return AVKitJNI.StreamStatistics_gopSize_get(swigCPtr, this);
  }

  public void setNumFrames(long value) {
    AVKitJNI.StreamStatistics_numFrames_set(swigCPtr, this, value);
  }

  public long getNumFrames() {
    return AVKitJNI.StreamStatistics_numFrames_get(swigCPtr, this);
  }

  public StreamStatistics() {
    this(AVKitJNI.new_StreamStatistics(), true);
  }

}
