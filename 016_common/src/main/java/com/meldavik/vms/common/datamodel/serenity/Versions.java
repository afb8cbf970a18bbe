/*
 * Holds a VERSIONS resource made of one current version string and a non-empty list of supported
 * version strings. Jackson builds it from the "current_version" and "supported_versions"
 * properties through the private constructor. Code can also use the Builder, which turns
 * SerenityVersion values into strings with toString. equals and hashCode combine these fields with
 * the superclass state.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;

public class Versions extends SerenityResource {

  private static final String CURRENT_VERSION_PROPERTY_NAME = "current_version";
  private static final String SUPPORTED_VERSIONS_PROPERTY_NAME = "supported_versions";

  private final String currentVersion;
  private final ImmutableList<String> supportedVersions;

  @JsonCreator
  private Versions(
      @JsonProperty(CURRENT_VERSION_PROPERTY_NAME) String currentVersion,
      @JsonProperty(SUPPORTED_VERSIONS_PROPERTY_NAME) ImmutableList<String> supportedVersions) {

    super(ResourceTypeEnum.VERSIONS, null);

    // A null list throws NullPointerException inside the nested check. An empty list passes that
    // check and then throws IllegalArgumentException, so every instance has at least one supported
    // version.
    Preconditions.checkArgument(!Preconditions.checkNotNull(supportedVersions).isEmpty());

    // Builder fields start as null, so calling build without first calling currentVersion fails
    // here.
    this.currentVersion = Preconditions.checkNotNull(currentVersion);
    this.supportedVersions = Preconditions.checkNotNull(supportedVersions);
  }

  @JsonProperty("current_version")
  public String getCurrentVersion() {
    return this.currentVersion;
  }

  @JsonProperty("supported_versions")
  public ImmutableList<String> getSupportedVersions() {
    return this.supportedVersions;
  }

  @Override
  public String toString() {
    return toStringHelper()
        .add("currentVersion", currentVersion)
        .add("supportVersions", supportedVersions)
        .toString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof Versions)) {
      return false;
    }

    Versions that = (Versions)other;

    return super.equals(other) &&
        Objects.equal(this.currentVersion, that.currentVersion) &&
        Objects.equal(this.supportedVersions, that.supportedVersions);
  }

  @Override
  public int hashCode() {
    // Adding the superclass hash keeps hashCode consistent with equals, which also requires
    // super.equals to hold.
    return super.hashCode() + Objects.hashCode(currentVersion, supportedVersions);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private String currentVersion;
    private ImmutableList<String> supportedVersions;

    private Builder() {}

    public Builder currentVersion(SerenityVersion currentVersion) {
      // Only the string form is kept, so two SerenityVersion values with the same toString produce
      // equal Versions objects.
      this.currentVersion = Preconditions.checkNotNull(currentVersion).toString();
      return this;
    }

    /**
     * Converts each SerenityVersion through toString before storing it, so the built object only
     * ever holds strings; a null list or a null element throws here.
     */
    public Builder supportedVersions(ImmutableList<SerenityVersion> supportedVersions) {
      final ImmutableList.Builder<String> supportedVersionsStrings = ImmutableList.builder();
      for (SerenityVersion version : supportedVersions)
        supportedVersionsStrings.add(version.toString());
      this.supportedVersions = supportedVersionsStrings.build();
      return this;
    }

    public Versions build() {
      // The builder does no checks of its own; every rule is enforced by the constructor, which
      // receives whatever was set, including null.
      return new Versions(currentVersion, supportedVersions);
    }
  }
}
