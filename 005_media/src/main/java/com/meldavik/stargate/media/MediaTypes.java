/*
 * Defines shared Guava MediaType constants for the video, audio and metadata encodings this media
 * module names. Each is built from a type and a subtype with no parameters. The private
 * constructor keeps the class a pure holder of these constants.
 */
package com.meldavik.stargate.media;

import com.google.common.net.MediaType;

public class MediaTypes {

  /**
   * Never called, so the class cannot be instantiated and only its static constants are used.
   */
  private MediaTypes() {}

  public static final MediaType MPEG4 = MediaType.create("video", "mp4v-es");
  public static final MediaType MJPEG = MediaType.create("video", "mjpeg");

  public static final MediaType H265 = MediaType.create("video", "h265");
  public static final MediaType H264 = MediaType.create("video", "h264");

  public static final MediaType PCMU = MediaType.create("audio", "pcmu");
  public static final MediaType PCMA = MediaType.create("audio", "pcma");

  public static final MediaType AAC = MediaType.create("audio", "aac");

  public static final MediaType L16 = MediaType.create("audio", "L16");

  /**
   * 8-bit linear PCM audio; upper case like L16.
   */
  public static final MediaType L8 = MediaType.create("audio", "L8");

  /**
   * The four G.726 variants differ only by the suffix, which gives the codec bitrate in kbit/s
   * (16, 24, 32 and 40).
   */
  public static final MediaType G726_16 = MediaType.create("audio", "g726-16");
  public static final MediaType G726_24 = MediaType.create("audio", "g726-24");
  public static final MediaType G726_32 = MediaType.create("audio", "g726-32");
  public static final MediaType G726_40 = MediaType.create("audio", "g726-40");

  /**
   * ONVIF metadata streams (scene descriptions and events as XML over RTP).
   */
  public static final MediaType ONVIF_METADATA = MediaType.create("application", "vnd.onvif.metadata");
}
