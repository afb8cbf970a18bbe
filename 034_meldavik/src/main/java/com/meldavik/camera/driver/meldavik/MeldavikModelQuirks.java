/*
 * Holds per-model quirk settings for a camera, such as blacklist and whitelist entries, a PTZ
 * preset index range, built-in preset indexes, a zoom ratio and a category. Jackson reads the
 * values through the annotated constructor and writes them back through the getters, using the
 * names in Field for both. Of all the settings, only blacklists must be present; the others may be
 * null and are returned as Optional. The Builder starts from the values in Defaults, and its copy
 * constructor replaces absent values with those defaults.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class MeldavikModelQuirks {
  /**
   * Never null once constructed; the other six fields may be null and are only reached through
   * Optional getters.
   */
  private final List<BlacklistEnum> blacklists;
  private final List<WhitelistEnum> whitelists;
  private final Integer ptzPresetIndexMin;
  private final Integer ptzPresetIndexMax;
  private final Set<Integer> ptzPresetIndexesBuiltIn;
  private final Float opticalDigitalZoomRatio;
  private final MeldavikCameraCategoryEnum category;

  /**
   * Only the Builder reads these defaults. An instance made straight from JSON keeps null for any
   * property the JSON lacks.
   */
  public static final class Defaults {
    public static final List<BlacklistEnum> BLACKLISTS = Collections.emptyList();
    public static final List<WhitelistEnum> WHITELISTS = Collections.emptyList();
    public static final Integer PTZ_PRESET_INDEX_MIN = 1;
    public static final Integer PTZ_PRESET_INDEX_MAX = 256;
    public static final Set<Integer> PTZ_PRESET_INDEXES_BUILT_IN = Collections.emptySet();
    public static final Float OPTICAL_DIGITAL_ZOOM_RATIO = 0.08f;
  }

  /**
   * The constructor and the getters share these JSON property names, so the keys read and the keys
   * written stay the same; renaming one changes the format on both sides.
   */
  public static final class Field {
    public static final String BLACKLISTS = "blacklists";
    public static final String WHITELISTS = "whitelists";
    public static final String PTZ_PRESET_INDEX_MIN = "ptz_preset_index_min";
    public static final String PTZ_PRESET_INDEX_MAX = "ptz_preset_index_max";
    public static final String PTZ_PRESET_INDEXES_BUILT_IN = "ptz_preset_indexes_built_in";
    public static final String OPTICAL_DIGITAL_ZOOM_RATIO = "optical_digital_zoom_ratio";
    public static final String CATEGORY = "category";
  }

  /**
   * Jackson passes null for any absent property. Each argument is stored as given, with no copying
   * and no range checks; for example, a minimum above the maximum is accepted.
   */
  @JsonCreator
  public MeldavikModelQuirks(
      @JsonProperty(Field.BLACKLISTS) List<BlacklistEnum> blacklists,
      @JsonProperty(Field.WHITELISTS) List<WhitelistEnum> whitelists,
      @JsonProperty(Field.PTZ_PRESET_INDEX_MIN) Integer ptzPresetIndexMin,
      @JsonProperty(Field.PTZ_PRESET_INDEX_MAX) Integer ptzPresetIndexMax,
      @JsonProperty(Field.PTZ_PRESET_INDEXES_BUILT_IN) Set<Integer> ptzPresetIndexesBuiltIn,
      @JsonProperty(Field.OPTICAL_DIGITAL_ZOOM_RATIO) Float opticalDigitalZoomRatio,
      @JsonProperty(Field.CATEGORY) MeldavikCameraCategoryEnum category) {
    // Rejects a missing blacklists value with a NullPointerException carrying this message. This
    // check applies both to JSON input and to Builder.build().
    this.blacklists =
        Preconditions.checkNotNull(
            blacklists, "blacklists (List<BlacklistEnum>) is a required field");
    this.whitelists = whitelists;
    this.ptzPresetIndexMin = ptzPresetIndexMin;
    this.ptzPresetIndexMax = ptzPresetIndexMax;
    this.ptzPresetIndexesBuiltIn = ptzPresetIndexesBuiltIn;
    this.opticalDigitalZoomRatio = opticalDigitalZoomRatio;
    this.category = category;
  }

  @JsonProperty(Field.BLACKLISTS)
  public List<BlacklistEnum> getBlacklists() {
    return blacklists;
  }

  /**
   * NON_EMPTY on an Optional leaves an absent value out of the JSON output instead of writing
   * null, so a round trip keeps it absent.
   */
  @JsonProperty(Field.WHITELISTS)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<List<WhitelistEnum>> getWhitelists() {
    return Optional.ofNullable(whitelists);
  }

  @JsonProperty(Field.PTZ_PRESET_INDEX_MIN)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Integer> getPtzPresetIndexMin() {
    return Optional.ofNullable(ptzPresetIndexMin);
  }

  @JsonProperty(Field.PTZ_PRESET_INDEX_MAX)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Integer> getPtzPresetIndexMax() {
    return Optional.ofNullable(ptzPresetIndexMax);
  }

  @JsonProperty(Field.PTZ_PRESET_INDEXES_BUILT_IN)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Set<Integer>> getPtzPresetIndexesBuiltIn() {
    return Optional.ofNullable(ptzPresetIndexesBuiltIn);
  }

  @JsonProperty(Field.OPTICAL_DIGITAL_ZOOM_RATIO)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Float> getOpticalDigitalZoomRatio() {
    return Optional.ofNullable(opticalDigitalZoomRatio);
  }

  @JsonProperty(Field.CATEGORY)
  @JsonInclude(Include.NON_EMPTY)
  public Optional<MeldavikCameraCategoryEnum> getCategory() {
    return Optional.ofNullable(category);
  }

  /**
   * Fields start from Defaults, except category, which has no default and starts as null. Setters
   * accept null; a null blacklists value only fails later, in build().
   */
  public static class Builder {
    private List<BlacklistEnum> blacklists = MeldavikModelQuirks.Defaults.BLACKLISTS;
    private List<WhitelistEnum> whitelists = MeldavikModelQuirks.Defaults.WHITELISTS;
    private Integer ptzPresetIndexMin = MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MIN;
    private Integer ptzPresetIndexMax = MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MAX;
    private Set<Integer> ptzPresetIndexesBuiltIn =
        MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEXES_BUILT_IN;
    private Float opticalDigitalZoomRatio = MeldavikModelQuirks.Defaults.OPTICAL_DIGITAL_ZOOM_RATIO;
    private MeldavikCameraCategoryEnum category;

    public Builder() {}

    /**
     * Absent optional values become defaults. For example, an instance read from JSON without
     * ptz_preset_index_max gets 256 in the copy, so builder(copy).build() is then not equal to the
     * original.
     */
    public Builder(MeldavikModelQuirks original) {
      this.blacklists = original.getBlacklists();
      this.whitelists =
          original.getWhitelists().orElse(MeldavikModelQuirks.Defaults.WHITELISTS);
      this.ptzPresetIndexMin =
          original
              .getPtzPresetIndexMin()
              .orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MIN);
      this.ptzPresetIndexMax =
          original
              .getPtzPresetIndexMax()
              .orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MAX);
      this.ptzPresetIndexesBuiltIn =
          original
              .getPtzPresetIndexesBuiltIn()
              .orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEXES_BUILT_IN);
      this.opticalDigitalZoomRatio =
          original
              .getOpticalDigitalZoomRatio()
              .orElse(MeldavikModelQuirks.Defaults.OPTICAL_DIGITAL_ZOOM_RATIO);
      // Category has no default, so an absent category stays null.
      this.category = original.getCategory().orElse(null);
    }

    public Builder blacklists(List<BlacklistEnum> blacklists) {
      this.blacklists = blacklists;
      return this;
    }

    public Builder whitelists(List<WhitelistEnum> whitelists) {
      this.whitelists = whitelists;
      return this;
    }

    public Builder ptzPresetIndexMin(Integer ptzPresetIndexMin) {
      this.ptzPresetIndexMin = ptzPresetIndexMin;
      return this;
    }

    public Builder ptzPresetIndexMax(Integer ptzPresetIndexMax) {
      this.ptzPresetIndexMax = ptzPresetIndexMax;
      return this;
    }

    public Builder ptzPresetIndexesBuiltIn(Set<Integer> ptzPresetIndexesBuiltIn) {
      this.ptzPresetIndexesBuiltIn = ptzPresetIndexesBuiltIn;
      return this;
    }

    public Builder opticalDigitalZoomRatio(Float opticalDigitalZoomRatio) {
      this.opticalDigitalZoomRatio = opticalDigitalZoomRatio;
      return this;
    }

    public Builder category(MeldavikCameraCategoryEnum category) {
      this.category = category;
      return this;
    }

    /**
     * Goes through the public constructor, so the blacklists null check applies here too.
     */
    public MeldavikModelQuirks build() {
      return new MeldavikModelQuirks(
          blacklists,
          whitelists,
          ptzPresetIndexMin,
          ptzPresetIndexMax,
          ptzPresetIndexesBuiltIn,
          opticalDigitalZoomRatio,
          category);
    }
  }

  /**
   * Compares the raw fields, so a null value and an explicit default differ; for example, a null
   * minimum is not equal to a minimum of 1.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MeldavikModelQuirks)) return false;
    MeldavikModelQuirks that = (MeldavikModelQuirks) other;
    return Objects.equal(this.blacklists, that.blacklists)
        && Objects.equal(this.whitelists, that.whitelists)
        && Objects.equal(this.ptzPresetIndexMin, that.ptzPresetIndexMin)
        && Objects.equal(this.ptzPresetIndexMax, that.ptzPresetIndexMax)
        && Objects.equal(this.ptzPresetIndexesBuiltIn, that.ptzPresetIndexesBuiltIn)
        && Objects.equal(this.opticalDigitalZoomRatio, that.opticalDigitalZoomRatio)
        && Objects.equal(this.category, that.category);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, keeping the two consistent.
    return Objects.hashCode(
        this.blacklists,
        this.whitelists,
        this.ptzPresetIndexMin,
        this.ptzPresetIndexMax,
        this.ptzPresetIndexesBuiltIn,
        this.opticalDigitalZoomRatio,
        this.category);
  }

  /**
   * omitNullValues leaves absent optional fields out of the text, so a missing field and an
   * explicit null look the same.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(MeldavikModelQuirks.class)
        .add("blacklists", this.blacklists)
        .add("whitelists", this.whitelists)
        .add("ptzPresetIndexMin", this.ptzPresetIndexMin)
        .add("ptzPresetIndexMax", this.ptzPresetIndexMax)
        .add("ptzPresetIndexesBuiltIn", this.ptzPresetIndexesBuiltIn)
        .add("opticalDigitalZoomRatio", this.opticalDigitalZoomRatio)
        .add("category", this.category)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as new Builder(copy), so absent values in copy are replaced with defaults.
   */
  public static Builder builder(MeldavikModelQuirks copy) {
    return new Builder(copy);
  }
}
