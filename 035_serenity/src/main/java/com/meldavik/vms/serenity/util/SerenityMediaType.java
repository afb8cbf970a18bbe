package com.meldavik.vms.serenity.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class with common media types
 */
public final class SerenityMediaType {

  // Common types
  public static final String IMAGE = "image";
  public static final String JPEG = "jpeg";
  public static final String PNG = "png";
  public static final String DWG = "x-dwg";
  public static final String MP4 = "mp4";
  public static final String ZIP = "zip";
  public static final String VIDEO = "video";
  public static final String MULTIPART = "multipart";
  public static final String MIXED = "mixed";
  public static final String APPLICATION = "application";

  /**
   * Separator and key used for the version parameter, as in ";version=4.2".
   */
  public static final String MEDIA_TYPE_PARAM_DELIMITER = ";";
  public static final String MEDIA_TYPE_PARAM_EQUALS_SYMBOL = "=";
  public static final String MEDIA_TYPE_PARAMETER_VERSION = "version";

  public static final String URL_PATH_DELIMITER = "/";

  public static final String VERSION_2_0 = "2.0";
  public static final String VERSION_2_1 = "2.1";
  public static final String VERSION_3_0 = "3.0";
  public static final String VERSION_4_0 = "4.0";
  public static final String VERSION_4_1 = "4.1";
  public static final String VERSION_4_2 = "4.2";
  public static final String VERSION_4_3 = "4.3";
  public static final String VERSION_4_4 = "4.4";
  public static final String VERSION_4_5 = "4.5";
  public static final String VERSION_4_6 = "4.6";
  public static final String VERSION_4_7 = "4.7";
  public static final String VERSION_4_8 = "4.8";
  public static final String VERSION_4_9 = "4.9";

  public static final String WILDCARD = "*";
  /**
   * Subtypes to combine with APPLICATION, as buildVersionedResource does.
   */
  public static final String VND_MELDAVIK_RESOURCE_JSON = "vnd.meldavik.resource+json";
  public static final String VND_MELDAVIK_PATCH_JSON = "vnd.meldavik.patch+json";
  public static final String VND_MELDAVIK_FLEXERA_LICENSE = "vnd.meldavik.flexera.license";
  public static final String VND_MELDAVIK_FLEXERA_CAPABILITY_REQUEST = "vnd.meldavik.flexera.capabilityrequest";
  public static final String VND_MELDAVIK_OCC_CDO = "vnd.meldavik.occcdo+json";
  public static final String VND_MELDAVIK_CSVZIP = "vnd.meldavik.csvzip";
  public static final String VND_MELDAVIK_MKVZIP = "vnd.meldavik.mkvzip";
  public static final String MAC_BINARY = "macbinary";

  // Common types
  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_VND_MELDAVIK_RESOURCE_JSON = "application/vnd.meldavik.resource+json";
  public static final String APPLICATION_VND_MELDAVIK_RESOURCE_JSON_V2_0 = "application/vnd.meldavik.resource+json;version=2.0";
  public static final String APPLICATION_VND_MELDAVIK_RESOURCE_JSON_V2_1 = "application/vnd.meldavik.resource+json;version=2.1";
  public static final String APPLICATION_VND_MELDAVIK_RESOURCE_JSON_V3_0 = "application/vnd.meldavik.resource+json;version=3.0";
  public static final String APPLICATION_VND_MELDAVIK_RESOURCE_JSON_V4_3 = "application/vnd.meldavik.resource+json;version=4.3";
  public static final String APPLICATION_VND_MELDAVIK_PATCH_JSON = "application/vnd.meldavik.patch+json";
  public static final String APPLICATION_VND_MELDAVIK_FLEXERA_LICENSE = "application/vnd.meldavik.flexera.license";
  public static final String APPLICATION_VND_MELDAVIK_FLEXERA_CAPABILITY_REQUEST = "application/vnd.meldavik.flexera.capabilityrequest";
  public static final String APPLICATION_MAC_BINARY = "application/macbinary";
  public static final String APPLICATION_VND_MELDAVIK_OCC_CDO = "application/vnd.meldavik.occcdo+json";
  public static final String APPLICATION_VND_MELDAVIK_CSVZIP = "application/vnd.meldavik.csvzip";
  public static final String ANY_IMAGE_TYPE = "image/*";
  public static final String IMAGE_JPEG = "image/jpeg";
  public static final String IMAGE_PNG = "image/png";
  public static final String IMAGE_DWG = "image/x-dwg";
  public static final String ANY_VIDEO = "video/*";
  public static final String VIDEO_MP4 = "video/mp4";
  public static final String APPLICATION_VND_MELDAVIK_MKVZIP = "application/vnd.meldavik.mkvzip";
  public static final MediaType APPLICATION_VND_MELDAVIK_MKVZIP_TYPE = MediaType.create(APPLICATION, VND_MELDAVIK_MKVZIP);
  public static final String APPLICATION_ZIP = "application/zip";
  public static final String MULTIPART_MIXED = "multipart/mixed";
  public static final String MULTIPART_FORM = "multipart/form-data";

  /**
   * Parse failures are logged at warn without detail, and at debug with the stack trace.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SerenityMediaType.class);

  private static final String DETECTED_ERROR_IN_PARSING_PROVIDED_MEDIA_TYPES = "Detected error in parsing provided MediaTypes.";

  private SerenityMediaType() {}

  /**
   * Take the provided value and split it into a list of media types taking into account commas.
   *
   * @param acceptHeader the provided value of the 'Accept' header
   * @return a list of the media types parsed before the first parse error, if any
   */
  public static ImmutableList<MediaType> getMediaTypes(String acceptHeader) {
    ImmutableList.Builder<MediaType> builder = ImmutableList.builder();
    try {
      // Each comma-separated entry is trimmed before parsing, so "a/b, c/d" gives two types.
      for (String mediaType : Splitter.on(",").trimResults().split(acceptHeader)) {
        builder.add(MediaType.parse(mediaType));
      }
    } catch (IllegalArgumentException e) {
      LOG.warn(DETECTED_ERROR_IN_PARSING_PROVIDED_MEDIA_TYPES);
      LOG.debug(DETECTED_ERROR_IN_PARSING_PROVIDED_MEDIA_TYPES, e);
    }
    return builder.build();
  }

  /**
   * Compare two media types to see if they are equivalent based on type and subtype.
   *
   * @param o1 The first media type to compare
   * @param o2 The second media type to compare
   * @return true if both input have the same type/subtype
   */
  public static boolean equalsTypeAndSubType(MediaType o1, MediaType o2) {
    Preconditions.checkNotNull(o1);
    Preconditions.checkNotNull(o2);
    // Parameters are ignored, and a wildcard in either media type matches any value.
    MediaType t1 = o1.withoutParameters();
    MediaType t2 = o2.withoutParameters();
    return t1.is(t2) || t2.is(t1);
  }

  /**
   * @param providedMediaTypes List of media types provided
   * @param targetMediaTypes List of media types that will be selected from
   * @return the first media type in the list of {@code providedMediaTypes} that matches
   * an item in the list of {@code targetMediaTypes}, trying the targets in order.
   */
  public static Optional<MediaType> select(ImmutableList<MediaType> providedMediaTypes, ImmutableList<MediaType> targetMediaTypes) {
    Preconditions.checkNotNull(providedMediaTypes);
    Preconditions.checkNotNull(targetMediaTypes);
    // With either list empty, the result is empty.
    for (MediaType targetMediaType : targetMediaTypes) {
      for (MediaType type : providedMediaTypes) {
        if (equalsTypeAndSubType(type, targetMediaType)) {
          return Optional.of(type);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Generates the media type string representation (complete with version) that can be specified in HTTP Content-Type and Accept
   * fields as well as Client code
   * @param version Resource Serenity Version (e.g. 4.1 or 4.2)
   * @return The media type with properly applied version attribute (e.g. application/vnd.meldavik.resource+json;version=4.2)
   */
  public static String buildVersionedResource(SerenityVersion version) {
    // Gives, for example, "application/vnd.meldavik.resource+json; version=4.2"; MediaType.toString
    // writes its own spacing, so string comparison with the constants above can fail.
    return MediaType.create(APPLICATION, VND_MELDAVIK_RESOURCE_JSON).
          withParameter(MEDIA_TYPE_PARAMETER_VERSION, version.toString()).toString();
  }
}
