package com.meldavik.javkit;

/**
 * Reads the packets of a media file one at a time. ReadFrame advances to the next packet;
 * GetMetadata, IsKey and GetFrame then describe it.
 */
public class AVDeMuxer {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AVDeMuxer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AVDeMuxer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_AVDeMuxer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public AVDeMuxer(String fileName) {
    this(AVKitJNI.new_AVDeMuxer(fileName), true);
  }

  public void Close() {
    AVKitJNI.AVDeMuxer_Close(swigCPtr, this);
  }

  public String GetFileName() {
    return AVKitJNI.AVDeMuxer_GetFileName(swigCPtr, this);
  }

  public double GetSecondsBetweenFrames(int streamIndex) {
    return AVKitJNI.AVDeMuxer_GetSecondsBetweenFrames(swigCPtr, this, streamIndex);
  }

  public long GetStreamExtraDataSize(int streamIndex) {
    return AVKitJNI.AVDeMuxer_GetStreamExtraDataSize(swigCPtr, this, streamIndex);
  }

  public void CopyStreamExtraData(int streamIndex, byte[] output) {
    AVKitJNI.AVDeMuxer_CopyStreamExtraData(swigCPtr, this, streamIndex, output);
  }

  public int GetStreamCount() {
    return AVKitJNI.AVDeMuxer_GetStreamCount(swigCPtr, this);
  }

  public StreamInfo GetStreamInfo(int streamIndex) {
    return new StreamInfo(AVKitJNI.AVDeMuxer_GetStreamInfo(swigCPtr, this, streamIndex), true);
  }

  public int GetVideoStreamIndex() {
    return AVKitJNI.AVDeMuxer_GetVideoStreamIndex(swigCPtr, this);
  }

  public int GetPrimaryAudioStreamIndex() {
    return AVKitJNI.AVDeMuxer_GetPrimaryAudioStreamIndex(swigCPtr, this);
  }

  public boolean ReadFrame() {
    return AVKitJNI.AVDeMuxer_ReadFrame(swigCPtr, this);
  }

  public FrameMetadata GetMetadata() {
    return new FrameMetadata(AVKitJNI.AVDeMuxer_GetMetadata(swigCPtr, this), true);
  }

  public boolean EndOfFile() {
    return AVKitJNI.AVDeMuxer_EndOfFile(swigCPtr, this);
  }

  public boolean IsKey() {
    return AVKitJNI.AVDeMuxer_IsKey(swigCPtr, this);
  }

  public void GetFrame(byte[] output) {
    AVKitJNI.AVDeMuxer_GetFrame(swigCPtr, this, output);
  }

  public static StreamStatistics GetVideoStreamStatistics(String fileName) {
    return new StreamStatistics(AVKitJNI.AVDeMuxer_GetVideoStreamStatistics(fileName), true);
  }

}
