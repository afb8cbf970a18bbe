/*
 * Declares the Java entry points into the native JAVKit library, a video toolkit built on FFmpeg
 * types: decoding, JPEG encoding, scaling, demuxing, codec options and FFmpeg constants. Native
 * objects are reached through long handles: new_* calls return a handle, instance calls take that
 * handle together with the matching Java object (CodecOptions, MediaDecoder and so on), and
 * delete_* calls release it. Results that are themselves native objects come back as further
 * handles, while bulk data such as frames, extra data and pixels moves through byte arrays the
 * caller supplies. Constants are read from the native side at run time through parameterless *_get
 * calls, so the Java code holds no literal values for them.
 */
package com.meldavik.javkit;

/**
 * Method names join the native type and its member with an underscore, so
 * CodecOptions_gop_size_get reads gop_size of a CodecOptions handle, and a __SWIG_n suffix marks
 * one overload of a native constructor or function, each with its own native symbol.
 */
public class AVKitJNI {
  /**
   * Builds a native string from the Java String and returns its handle; XString_c_str turns a
   * handle back into a Java String.
   */
  public final static native long new_XString(String jarg1);
  public final static native String XString_c_str(long jarg1, XString jarg1_);
  /**
   * Java cannot check whether a long handle is still live, so callers must not pass this handle to
   * any other call once it has been released here.
   */
  public final static native void delete_XString(long jarg1);
  /**
   * The no-argument and one-argument constructors are separate native symbols; the Java side
   * chooses between them by argument count.
   */
  public final static native long new_NullableXString__SWIG_0();
  public final static native long new_NullableXString__SWIG_1(long jarg1, XString jarg1_);
  /**
   * Returns a handle to an XString, not text: reading the string takes a second call,
   * XString_c_str, on that handle.
   */
  public final static native long NullableXString_Value(long jarg1, NullableXString jarg1_);
  public final static native void NullableXString_SetValue(long jarg1, NullableXString jarg1_, long jarg2, XString jarg2_);
  /**
   * IsNull and Clear let a caller test and reset the nullable state without reading Value.
   */
  public final static native boolean NullableXString_IsNull(long jarg1, NullableXString jarg1_);
  public final static native void NullableXString_Clear(long jarg1, NullableXString jarg1_);
  public final static native void delete_NullableXString(long jarg1);
  /**
   * Same shape as NullableXString, but the int value crosses the boundary directly, with no inner
   * handle.
   */
  public final static native long new_NullableInt__SWIG_0();
  public final static native long new_NullableInt__SWIG_1(int jarg1);
  public final static native int NullableInt_Value(long jarg1, NullableInt jarg1_);
  public final static native void NullableInt_SetValue(long jarg1, NullableInt jarg1_, int jarg2);
  public final static native boolean NullableInt_IsNull(long jarg1, NullableInt jarg1_);
  public final static native void NullableInt_Clear(long jarg1, NullableInt jarg1_);
  public final static native void delete_NullableInt(long jarg1);
  public final static native long new_NullableBool__SWIG_0();
  public final static native long new_NullableBool__SWIG_1(boolean jarg1);
  public final static native boolean NullableBool_Value(long jarg1, NullableBool jarg1_);
  public final static native void NullableBool_SetValue(long jarg1, NullableBool jarg1_, boolean jarg2);
  public final static native boolean NullableBool_IsNull(long jarg1, NullableBool jarg1_);
  public final static native void NullableBool_Clear(long jarg1, NullableBool jarg1_);
  public final static native void delete_NullableBool(long jarg1);
  /**
   * Holds the codec ID as a plain int, the same Java type the AV_CODEC_ID_*_get calls below
   * return.
   */
  public final static native long new_NullableAVCodecID__SWIG_0();
  public final static native long new_NullableAVCodecID__SWIG_1(int jarg1);
  public final static native int NullableAVCodecID_Value(long jarg1, NullableAVCodecID jarg1_);
  public final static native void NullableAVCodecID_SetValue(long jarg1, NullableAVCodecID jarg1_, int jarg2);
  public final static native boolean NullableAVCodecID_IsNull(long jarg1, NullableAVCodecID jarg1_);
  public final static native void NullableAVCodecID_Clear(long jarg1, NullableAVCodecID jarg1_);
  public final static native void delete_NullableAVCodecID(long jarg1);
  /**
   * Each CodecOptions field has a set/get pair; the getter returns a handle to a Nullable* object
   * rather than a value, so an unset field is found by calling IsNull on that handle, and the
   * setter takes a Nullable* handle and its Java object.
   */
  public final static native void CodecOptions_gop_size_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_gop_size_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_bit_rate_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_bit_rate_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_width_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_width_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_height_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_height_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_time_base_num_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_time_base_num_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_time_base_den_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_time_base_den_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_me_method_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_me_method_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_me_subpel_quality_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_me_subpel_quality_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_delay_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_delay_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_thread_count_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_thread_count_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_refs_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_refs_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_qmin_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_qmin_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_qmax_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_qmax_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_max_qdiff_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_max_qdiff_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_rc_buffer_size_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableInt jarg2_);
  public final static native long CodecOptions_rc_buffer_size_get(long jarg1, CodecOptions jarg1_);
  /**
   * Profile, preset and tune are two handles deep: the getter gives a NullableXString handle, its
   * Value gives an XString handle, and XString_c_str gives the Java String.
   */
  public final static native void CodecOptions_profile_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableXString jarg2_);
  public final static native long CodecOptions_profile_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_preset_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableXString jarg2_);
  public final static native long CodecOptions_preset_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_tune_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableXString jarg2_);
  public final static native long CodecOptions_tune_get(long jarg1, CodecOptions jarg1_);
  /**
   * The codec ID and the JPEG-source flag use NullableAVCodecID and NullableBool, so they can be
   * unset like the int fields.
   */
  public final static native void CodecOptions_codecID_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableAVCodecID jarg2_);
  public final static native long CodecOptions_codecID_get(long jarg1, CodecOptions jarg1_);
  public final static native void CodecOptions_jpeg_source_set(long jarg1, CodecOptions jarg1_, long jarg2, NullableBool jarg2_);
  public final static native long CodecOptions_jpeg_source_get(long jarg1, CodecOptions jarg1_);
  /**
   * Creates an empty CodecOptions and returns its handle; delete_CodecOptions releases it.
   */
  public final static native long new_CodecOptions();
  public final static native void delete_CodecOptions(long jarg1);
  /**
   * Takes no arguments and returns the handle of a ready-made options object.
   */
  public final static native long GetFastH264DecoderOptions();
  /**
   * Both H.264 presets take five ints and return an options handle; the meaning of each argument
   * is fixed by the native code.
   */
  public final static native long GetFastH264EncoderOptions(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native long GetHLSH264EncoderOptions(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  /**
   * These three values are fetched from the native library on each call rather than stored as Java
   * constants.
   */
  public final static native int DEFAULT_JPEG_BIT_RATE_get();
  public final static native int DEFAULT_JPEG_QMIN_get();
  public final static native int DEFAULT_JPEG_QMAX_get();
  /**
   * Four JPEG overloads take five, four, three and two ints, each a separate native symbol; the
   * shorter ones keep the leading parameters in the same order.
   */
  public final static native long GetJPEGOptions__SWIG_0(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native long GetJPEGOptions__SWIG_1(int jarg1, int jarg2, int jarg3, int jarg4);
  public final static native long GetJPEGOptions__SWIG_2(int jarg1, int jarg2, int jarg3);
  public final static native long GetJPEGOptions__SWIG_3(int jarg1, int jarg2);
  /**
   * The decoder is built from a CodecOptions handle, and the second overload also passes a byte
   * array to the native constructor.
   */
  public final static native long new_MediaDecoder__SWIG_0(long jarg1, CodecOptions jarg1_);
  public final static native long new_MediaDecoder__SWIG_1(long jarg1, CodecOptions jarg1_, byte[] jarg2);
  public final static native void delete_MediaDecoder(long jarg1);
  /**
   * Feeds one buffer to the decoder; a long travels with the array, separate from the array's own
   * int length.
   */
  public final static native void MediaDecoder_Decode(long jarg1, MediaDecoder jarg1_, byte[] jarg2, long jarg3);
  public final static native int MediaDecoder_GetWidth(long jarg1, MediaDecoder jarg1_);
  public final static native int MediaDecoder_GetHeight(long jarg1, MediaDecoder jarg1_);
  /**
   * The output size is a long, but CopyOutput fills a Java array whose length is an int, so a size
   * above 2147483647 cannot be held in one array and the caller must narrow the value when
   * allocating.
   */
  public final static native long MediaDecoder_GetOutputSize(long jarg1, MediaDecoder jarg1_);
  public final static native void MediaDecoder_CopyOutput(long jarg1, MediaDecoder jarg1_, byte[] jarg2);
  /**
   * Returns the pixel format as an int, the same type the AV_PIX_FMT_*_get calls return.
   */
  public final static native int MediaDecoder_GetPixelFormat(long jarg1, MediaDecoder jarg1_);
  /**
   * The encoder is built from a CodecOptions handle, optionally with one extra int.
   */
  public final static native long new_JPEGEncoder__SWIG_0(long jarg1, CodecOptions jarg1_, int jarg2);
  public final static native long new_JPEGEncoder__SWIG_1(long jarg1, CodecOptions jarg1_);
  public final static native void delete_JPEGEncoder(long jarg1);
  /**
   * Takes two byte arrays and returns a long result computed by the native encoder.
   */
  public final static native long JPEGEncoder_EncodeYUV420P(long jarg1, JPEGEncoder jarg1_, byte[] jarg2, byte[] jarg3);
  /**
   * A Scaler holds its geometry in native state: six setters fix input and output width, height
   * and pixel format, GetOutputSize reports a long size, and Scale works on two byte arrays using
   * that state.
   */
  public final static native long new_Scaler();
  public final static native void delete_Scaler(long jarg1);
  public final static native long Scaler_GetOutputSize(long jarg1, Scaler jarg1_);
  public final static native void Scaler_SetOutputWidth(long jarg1, Scaler jarg1_, int jarg2);
  public final static native void Scaler_SetOutputHeight(long jarg1, Scaler jarg1_, int jarg2);
  public final static native void Scaler_SetOutputPixelFormat(long jarg1, Scaler jarg1_, int jarg2);
  public final static native void Scaler_SetInputWidth(long jarg1, Scaler jarg1_, int jarg2);
  public final static native void Scaler_SetInputHeight(long jarg1, Scaler jarg1_, int jarg2);
  public final static native void Scaler_SetInputPixelFormat(long jarg1, Scaler jarg1_, int jarg2);
  /**
   * Scale takes no sizes or formats itself; it relies on what the setters above stored in the
   * native Scaler.
   */
  public final static native void Scaler_Scale(long jarg1, Scaler jarg1_, byte[] jarg2, byte[] jarg3);
  /**
   * Register and Unregister take no handle, so they act on process-wide native state rather than
   * on one Locky object.
   */
  public final static native void Locky_RegisterFFMPEG();
  public final static native void Locky_UnregisterFFMPEG();
  public final static native void delete_Locky(long jarg1);
  /**
   * StreamStatistics fields are plain values with no nullable wrapper, so every field always reads
   * as a value; averageBitRate and numFrames are longs, frameRate is a double.
   */
  public final static native void StreamStatistics_averageBitRate_set(long jarg1, StreamStatistics jarg1_, long jarg2);
  public final static native long StreamStatistics_averageBitRate_get(long jarg1, StreamStatistics jarg1_);
  public final static native void StreamStatistics_frameRate_set(long jarg1, StreamStatistics jarg1_, double jarg2);
  public final static native double StreamStatistics_frameRate_get(long jarg1, StreamStatistics jarg1_);
  public final static native void StreamStatistics_timeBaseNum_set(long jarg1, StreamStatistics jarg1_, int jarg2);
  public final static native int StreamStatistics_timeBaseNum_get(long jarg1, StreamStatistics jarg1_);
  public final static native void StreamStatistics_timeBaseDen_set(long jarg1, StreamStatistics jarg1_, int jarg2);
  public final static native int StreamStatistics_timeBaseDen_get(long jarg1, StreamStatistics jarg1_);
  public final static native void StreamStatistics_gopSize_set(long jarg1, StreamStatistics jarg1_, int jarg2);
  public final static native int StreamStatistics_gopSize_get(long jarg1, StreamStatistics jarg1_);
  public final static native void StreamStatistics_numFrames_set(long jarg1, StreamStatistics jarg1_, long jarg2);
  public final static native long StreamStatistics_numFrames_get(long jarg1, StreamStatistics jarg1_);
  public final static native long new_StreamStatistics();
  public final static native void delete_StreamStatistics(long jarg1);
  /**
   * The unknown stream type is read from the native side so it matches the value the native code
   * stores in StreamInfo.type.
   */
  public final static native int STREAM_TYPE_UNKNOWN_get();
  /**
   * StreamInfo carries the stream type and codec as ints and the stream index as a long.
   */
  public final static native void StreamInfo_type_set(long jarg1, StreamInfo jarg1_, int jarg2);
  public final static native int StreamInfo_type_get(long jarg1, StreamInfo jarg1_);
  public final static native void StreamInfo_index_set(long jarg1, StreamInfo jarg1_, long jarg2);
  public final static native long StreamInfo_index_get(long jarg1, StreamInfo jarg1_);
  public final static native void StreamInfo_codec_set(long jarg1, StreamInfo jarg1_, int jarg2);
  public final static native int StreamInfo_codec_get(long jarg1, StreamInfo jarg1_);
  public final static native long new_StreamInfo();
  public final static native void delete_StreamInfo(long jarg1);
  /**
   * FrameMetadata carries the frame size and pts as longs, the stream index as an int and the
   * key-frame flag as a boolean.
   */
  public final static native void FrameMetadata_size_set(long jarg1, FrameMetadata jarg1_, long jarg2);
  public final static native long FrameMetadata_size_get(long jarg1, FrameMetadata jarg1_);
  public final static native void FrameMetadata_pts_set(long jarg1, FrameMetadata jarg1_, long jarg2);
  public final static native long FrameMetadata_pts_get(long jarg1, FrameMetadata jarg1_);
  public final static native void FrameMetadata_streamIndex_set(long jarg1, FrameMetadata jarg1_, int jarg2);
  public final static native int FrameMetadata_streamIndex_get(long jarg1, FrameMetadata jarg1_);
  public final static native void FrameMetadata_isKey_set(long jarg1, FrameMetadata jarg1_, boolean jarg2);
  public final static native boolean FrameMetadata_isKey_get(long jarg1, FrameMetadata jarg1_);
  public final static native long new_FrameMetadata();
  public final static native void delete_FrameMetadata(long jarg1);
  /**
   * Opens a demuxer from a Java String and returns its handle; Close and delete_AVDeMuxer are
   * separate calls, so closing does not by itself release the handle.
   */
  public final static native long new_AVDeMuxer(String jarg1);
  public final static native void delete_AVDeMuxer(long jarg1);
  public final static native void AVDeMuxer_Close(long jarg1, AVDeMuxer jarg1_);
  /**
   * Returns the name held by the native demuxer as a Java String.
   */
  public final static native String AVDeMuxer_GetFileName(long jarg1, AVDeMuxer jarg1_);
  /**
   * Per-stream queries take the stream as an int argument, in the numbering reported by
   * GetStreamCount and the stream-index getters.
   */
  public final static native double AVDeMuxer_GetSecondsBetweenFrames(long jarg1, AVDeMuxer jarg1_, int jarg2);
  /**
   * Extra data follows a size-then-copy pattern: the size comes back as a long, and
   * CopyStreamExtraData writes into a caller-allocated array, so the long must be narrowed to an
   * int array length.
   */
  public final static native long AVDeMuxer_GetStreamExtraDataSize(long jarg1, AVDeMuxer jarg1_, int jarg2);
  public final static native void AVDeMuxer_CopyStreamExtraData(long jarg1, AVDeMuxer jarg1_, int jarg2, byte[] jarg3);
  public final static native int AVDeMuxer_GetStreamCount(long jarg1, AVDeMuxer jarg1_);
  /**
   * Returns a handle to a StreamInfo for the given stream rather than a Java object.
   */
  public final static native long AVDeMuxer_GetStreamInfo(long jarg1, AVDeMuxer jarg1_, int jarg2);
  /**
   * The video and primary audio stream indexes come back as plain ints.
   */
  public final static native int AVDeMuxer_GetVideoStreamIndex(long jarg1, AVDeMuxer jarg1_);
  public final static native int AVDeMuxer_GetPrimaryAudioStreamIndex(long jarg1, AVDeMuxer jarg1_);
  /**
   * ReadFrame, EndOfFile, IsKey, GetMetadata and GetFrame take no frame argument, so they act on
   * the current-frame state inside the native demuxer rather than on a value passed from Java.
   */
  public final static native boolean AVDeMuxer_ReadFrame(long jarg1, AVDeMuxer jarg1_);
  /**
   * Returns a handle to the current frame's metadata rather than a Java object.
   */
  public final static native long AVDeMuxer_GetMetadata(long jarg1, AVDeMuxer jarg1_);
  public final static native boolean AVDeMuxer_EndOfFile(long jarg1, AVDeMuxer jarg1_);
  public final static native boolean AVDeMuxer_IsKey(long jarg1, AVDeMuxer jarg1_);
  /**
   * Copies the current frame into a caller-supplied array; the caller chooses its length on the
   * Java side.
   */
  public final static native void AVDeMuxer_GetFrame(long jarg1, AVDeMuxer jarg1_, byte[] jarg2);
  /**
   * Static call with no demuxer handle: it takes a String and returns a StreamStatistics handle.
   */
  public final static native long AVDeMuxer_GetVideoStreamStatistics(String jarg1);
  /**
   * Palette sizes are fetched from the native library, not written as literals in Java.
   */
  public final static native int AVPALETTE_SIZE_get();
  public final static native int AVPALETTE_COUNT_get();
  /**
   * Pixel-format values come from the native headers the library was built with, so Java code
   * should compare against these getters rather than fixed numbers.
   */
  public final static native int AV_PIX_FMT_NONE_get();
  public final static native int AV_PIX_FMT_Y400A_get();
  public final static native int AV_PIX_FMT_GRAY8A_get();
  public final static native int AV_PIX_FMT_RGBA64BE_get();
  public final static native int AV_PIX_FMT_0RGB_get();
  /**
   * Colour primaries, transfer characteristics, colour spaces, ranges and chroma locations each
   * come through their own getter, so their values always match the loaded library.
   */
  public final static native int AVCOL_PRI_RESERVED0_get();
  public final static native int AVCOL_PRI_BT709_get();
  public final static native int AVCOL_PRI_UNSPECIFIED_get();
  public final static native int AVCOL_PRI_RESERVED_get();
  public final static native int AVCOL_PRI_BT470M_get();
  public final static native int AVCOL_PRI_BT470BG_get();
  public final static native int AVCOL_PRI_SMPTE170M_get();
  public final static native int AVCOL_PRI_SMPTE240M_get();
  public final static native int AVCOL_PRI_FILM_get();
  public final static native int AVCOL_PRI_BT2020_get();
  public final static native int AVCOL_TRC_RESERVED0_get();
  public final static native int AVCOL_TRC_BT709_get();
  public final static native int AVCOL_TRC_UNSPECIFIED_get();
  public final static native int AVCOL_TRC_RESERVED_get();
  public final static native int AVCOL_TRC_GAMMA22_get();
  public final static native int AVCOL_TRC_GAMMA28_get();
  public final static native int AVCOL_TRC_SMPTE170M_get();
  public final static native int AVCOL_TRC_SMPTE240M_get();
  public final static native int AVCOL_TRC_LINEAR_get();
  public final static native int AVCOL_TRC_LOG_get();
  public final static native int AVCOL_TRC_LOG_SQRT_get();
  public final static native int AVCOL_TRC_IEC61966_2_4_get();
  public final static native int AVCOL_TRC_BT1361_ECG_get();
  public final static native int AVCOL_TRC_IEC61966_2_1_get();
  public final static native int AVCOL_TRC_BT2020_10_get();
  public final static native int AVCOL_TRC_BT2020_12_get();
  public final static native int AVCOL_SPC_RGB_get();
  public final static native int AVCOL_SPC_BT709_get();
  public final static native int AVCOL_SPC_UNSPECIFIED_get();
  public final static native int AVCOL_SPC_RESERVED_get();
  public final static native int AVCOL_SPC_FCC_get();
  public final static native int AVCOL_SPC_BT470BG_get();
  public final static native int AVCOL_SPC_SMPTE170M_get();
  public final static native int AVCOL_SPC_SMPTE240M_get();
  public final static native int AVCOL_SPC_YCOCG_get();
  public final static native int AVCOL_SPC_BT2020_NCL_get();
  public final static native int AVCOL_SPC_BT2020_CL_get();
  public final static native int AVCOL_RANGE_UNSPECIFIED_get();
  public final static native int AVCOL_RANGE_MPEG_get();
  public final static native int AVCOL_RANGE_JPEG_get();
  public final static native int AVCHROMA_LOC_UNSPECIFIED_get();
  public final static native int AVCHROMA_LOC_LEFT_get();
  public final static native int AVCHROMA_LOC_CENTER_get();
  public final static native int AVCHROMA_LOC_TOPLEFT_get();
  public final static native int AVCHROMA_LOC_TOP_get();
  public final static native int AVCHROMA_LOC_BOTTOMLEFT_get();
  public final static native int AVCHROMA_LOC_BOTTOM_get();
  /**
   * Codec IDs, including the FIRST_* group markers, are read from the native side in the same way.
   */
  public final static native int AV_CODEC_ID_BRENDER_PIX_get();
  public final static native int AV_CODEC_ID_ESCAPE130_get();
  public final static native int AV_CODEC_ID_EXR_get();
  public final static native int AV_CODEC_ID_G2M_get();
  public final static native int AV_CODEC_ID_SANM_get();
  public final static native int AV_CODEC_ID_PAF_VIDEO_get();
  public final static native int AV_CODEC_ID_SGIRLE_get();
  public final static native int AV_CODEC_ID_MVC1_get();
  public final static native int AV_CODEC_ID_MVC2_get();
  public final static native int AV_CODEC_ID_FIRST_AUDIO_get();
  public final static native int AV_CODEC_ID_PCM_S16LE_get();
  public final static native int AV_CODEC_ID_PCM_S24LE_PLANAR_get();
  public final static native int AV_CODEC_ID_PCM_S32LE_PLANAR_get();
  public final static native int AV_CODEC_ID_ADPCM_IMA_QT_get();
  public final static native int AV_CODEC_ID_AMR_NB_get();
  public final static native int AV_CODEC_ID_RA_144_get();
  public final static native int AV_CODEC_ID_ROQ_DPCM_get();
  public final static native int AV_CODEC_ID_MP2_get();
  public final static native int AV_CODEC_ID_PAF_AUDIO_get();
  public final static native int AV_CODEC_ID_OPUS_get();
  public final static native int AV_CODEC_ID_TAK_get();
  public final static native int AV_CODEC_ID_FIRST_SUBTITLE_get();
  public final static native int AV_CODEC_ID_DVD_SUBTITLE_get();
  public final static native int AV_CODEC_ID_FIRST_UNKNOWN_get();
  public final static native int AV_CODEC_ID_TTF_get();
  public final static native int AV_CODEC_ID_PROBE_get();
  public final static native int AV_CODEC_ID_MPEG2TS_get();
  public final static native int AV_CODEC_ID_MPEG4SYSTEMS_get();
  public final static native int AV_CODEC_ID_FFMETADATA_get();

  static {
    // Runs once when the class is initialized, before any native method here can be linked; the
    // JVM maps JAVKit to a platform file name and searches java.library.path, and if that fails
    // the UnsatisfiedLinkError ends initialization and later uses of the class fail with
    // NoClassDefFoundError.
    System.loadLibrary("JAVKit");
  }
}
