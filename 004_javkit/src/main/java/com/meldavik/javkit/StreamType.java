package com.meldavik.javkit;

/**
 * Kind of a demuxed stream. The first value is read from the native library; the ones after it
 * follow on by one, as in the native enum.
 */
public enum StreamType {
  STREAM_TYPE_UNKNOWN(AVKitJNI.STREAM_TYPE_UNKNOWN_get()),
  STREAM_TYPE_VIDEO,
  STREAM_TYPE_AUDIO;

  public final int swigValue() {
    return swigValue;
  }

  public static StreamType swigToEnum(int swigValue) {
    StreamType[] swigValues = StreamType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (StreamType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + StreamType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private StreamType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private StreamType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private StreamType(StreamType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
