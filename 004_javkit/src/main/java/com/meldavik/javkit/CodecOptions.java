package com.meldavik.javkit;

/**
 * Encoder and decoder settings. Every field is a nullable wrapper: a null (cleared) field leaves
 * the codec's own default in place.
 */
public class CodecOptions {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CodecOptions(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CodecOptions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AVKitJNI.delete_CodecOptions(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setGop_size(NullableInt value) {
    AVKitJNI.CodecOptions_gop_size_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getGop_size() {
    long cPtr = AVKitJNI.CodecOptions_gop_size_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setBit_rate(NullableInt value) {
    AVKitJNI.CodecOptions_bit_rate_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getBit_rate() {
    long cPtr = AVKitJNI.CodecOptions_bit_rate_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setWidth(NullableInt value) {
    AVKitJNI.CodecOptions_width_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getWidth() {
    long cPtr = AVKitJNI.CodecOptions_width_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setHeight(NullableInt value) {
    AVKitJNI.CodecOptions_height_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getHeight() {
    long cPtr = AVKitJNI.CodecOptions_height_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setTime_base_num(NullableInt value) {
    AVKitJNI.CodecOptions_time_base_num_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getTime_base_num() {
    long cPtr = AVKitJNI.CodecOptions_time_base_num_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setTime_base_den(NullableInt value) {
    AVKitJNI.CodecOptions_time_base_den_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getTime_base_den() {
    long cPtr = AVKitJNI.CodecOptions_time_base_den_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setMe_method(NullableInt value) {
    AVKitJNI.CodecOptions_me_method_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getMe_method() {
    long cPtr = AVKitJNI.CodecOptions_me_method_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setMe_subpel_quality(NullableInt value) {
    AVKitJNI.CodecOptions_me_subpel_quality_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getMe_subpel_quality() {
    long cPtr = AVKitJNI.CodecOptions_me_subpel_quality_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setDelay(NullableInt value) {
    AVKitJNI.CodecOptions_delay_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getDelay() {
    long cPtr = AVKitJNI.CodecOptions_delay_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setThread_count(NullableInt value) {
    AVKitJNI.CodecOptions_thread_count_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getThread_count() {
    long cPtr = AVKitJNI.CodecOptions_thread_count_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setRefs(NullableInt value) {
    AVKitJNI.CodecOptions_refs_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getRefs() {
    long cPtr = AVKitJNI.CodecOptions_refs_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setQmin(NullableInt value) {
    AVKitJNI.CodecOptions_qmin_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getQmin() {
    long cPtr = AVKitJNI.CodecOptions_qmin_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setQmax(NullableInt value) {
    AVKitJNI.CodecOptions_qmax_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getQmax() {
    long cPtr = AVKitJNI.CodecOptions_qmax_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setMax_qdiff(NullableInt value) {
    AVKitJNI.CodecOptions_max_qdiff_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getMax_qdiff() {
    long cPtr = AVKitJNI.CodecOptions_max_qdiff_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setRc_buffer_size(NullableInt value) {
    AVKitJNI.CodecOptions_rc_buffer_size_set(swigCPtr, this, NullableInt.getCPtr(value), value);
  }

  public NullableInt getRc_buffer_size() {
    long cPtr = AVKitJNI.CodecOptions_rc_buffer_size_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableInt(cPtr, false);
  }

  public void setProfile(NullableXString value) {
    AVKitJNI.CodecOptions_profile_set(swigCPtr, this, NullableXString.getCPtr(value), value);
  }

  public NullableXString getProfile() {
    long cPtr = AVKitJNI.CodecOptions_profile_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableXString(cPtr, false);
  }

  public void setPreset(NullableXString value) {
    AVKitJNI.CodecOptions_preset_set(swigCPtr, this, NullableXString.getCPtr(value), value);
  }

  public NullableXString getPreset() {
    long cPtr = AVKitJNI.CodecOptions_preset_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableXString(cPtr, false);
  }

  public void setTune(NullableXString value) {
    AVKitJNI.CodecOptions_tune_set(swigCPtr, this, NullableXString.getCPtr(value), value);
  }

  public NullableXString getTune() {
    long cPtr = AVKitJNI.CodecOptions_tune_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableXString(cPtr, false);
  }

  public void setCodecID(NullableAVCodecID value) {
    AVKitJNI.CodecOptions_codecID_set(swigCPtr, this, NullableAVCodecID.getCPtr(value), value);
  }

  public NullableAVCodecID getCodecID() {
    long cPtr = AVKitJNI.CodecOptions_codecID_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableAVCodecID(cPtr, false);
  }

  public void setJpeg_source(NullableBool value) {
    AVKitJNI.CodecOptions_jpeg_source_set(swigCPtr, this, NullableBool.getCPtr(value), value);
  }

  public NullableBool getJpeg_source() {
    long cPtr = AVKitJNI.CodecOptions_jpeg_source_get(swigCPtr, this);
    return (cPtr == 0) ? null : new NullableBool(cPtr, false);
  }

  public CodecOptions() {
    this(AVKitJNI.new_CodecOptions(), true);
  }

}
