/*
 * Holds three required Boolean flags that the driver applies to every RTSP data source builder:
 * RTSP keep-alives, TCP keep-alives and coercion support. Jackson creates it through the annotated
 * constructor, which rejects any missing field. The Builder starts from Defaults or from an
 * existing config and goes through that same constructor, so a null set on the builder also fails
 * at build time.
 */
package com.meldavik.camera.driver.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class GenericUriDriverConfig {
  
  /**
   * These fields are not final, and they stay null when the protected constructor is used.
   */
  private Boolean disableRtspKeepAlives;
  private Boolean disableTcpKeepAlives;
  private Boolean enableCoercionSupport;
  
  /**
   * Only the no-argument Builder reads these defaults. The JSON constructor has none, so every
   * field must be present in the input.
   */
  public static final class Defaults {
    public static final Boolean DISABLE_RTSP_KEEP_ALIVES = Boolean.FALSE;
    public static final Boolean DISABLE_TCP_KEEP_ALIVES = Boolean.TRUE;
    public static final Boolean ENABLE_COERCION_SUPPORT = Boolean.TRUE;
  }
  
  /**
   * These names are shared by the Jackson annotations, the error messages and toString, which
   * keeps all three in step.
   */
  public static final class Field {
    public static final String DISABLE_RTSP_KEEP_ALIVES = "disableRtspKeepAlives";
    public static final String DISABLE_TCP_KEEP_ALIVES = "disableTcpKeepAlives";
    public static final String ENABLE_COERCION_SUPPORT = "enableCoercionSupport";
  }
  
  /**
   * Leaves every flag null, so the getters return null and applyConfiguration would throw on
   * unboxing.
   */
  protected GenericUriDriverConfig() {
  }
  
  @JsonCreator
  public GenericUriDriverConfig(
      @JsonProperty(Field.DISABLE_RTSP_KEEP_ALIVES) Boolean disableRtspKeepAlives,
      @JsonProperty(Field.DISABLE_TCP_KEEP_ALIVES) Boolean disableTcpKeepAlives,
      @JsonProperty(Field.ENABLE_COERCION_SUPPORT) Boolean enableCoercionSupport) {
    // For example, JSON without disableTcpKeepAlives makes the second check throw
    // NullPointerException with the message "disableTcpKeepAlives (Boolean) is a required field".
    this.disableRtspKeepAlives = Preconditions.checkNotNull(disableRtspKeepAlives,
        "%s (Boolean) is a required field", Field.DISABLE_RTSP_KEEP_ALIVES);
    this.disableTcpKeepAlives = Preconditions.checkNotNull(disableTcpKeepAlives,
        "%s (Boolean) is a required field", Field.DISABLE_TCP_KEEP_ALIVES);
    this.enableCoercionSupport = Preconditions.checkNotNull(enableCoercionSupport,
        "%s (Boolean) is a required field", Field.ENABLE_COERCION_SUPPORT);
  }
  
  /**
   * @return Indicates whether RTSP keep alive messages are disabled.
   */
  @JsonProperty(Field.DISABLE_RTSP_KEEP_ALIVES)
  public Boolean isDisableRtspKeepAlives() {
    // The getter annotations reuse the constructor's names, so serialized output reads back
    // unchanged.
    return disableRtspKeepAlives;
  }
  
  /**
   * @return Indicates whether TCP keep alives are disabled.
   */
  @JsonProperty(Field.DISABLE_TCP_KEEP_ALIVES)
  public Boolean isDisableTcpKeepAlives() {
    return disableTcpKeepAlives;
  }
  
  /**
   * @return Indicates whether coercion support is enabled.
   */
  @JsonProperty(Field.ENABLE_COERCION_SUPPORT)
  public Boolean isEnableCoercionSupport() {
    return enableCoercionSupport;
  }
  
  public static class Builder {
    
    private Boolean disableRtspKeepAlives = Defaults.DISABLE_RTSP_KEEP_ALIVES;
    private Boolean disableTcpKeepAlives = Defaults.DISABLE_TCP_KEEP_ALIVES;
    private Boolean enableCoercionSupport = Defaults.ENABLE_COERCION_SUPPORT;
    
    public Builder() {
    }
    
    /**
     * Copies the boxed values as they are. A null from an instance made by the protected
     * constructor passes through until build rejects it.
     */
    public Builder(GenericUriDriverConfig original) {
      this.disableRtspKeepAlives = original.isDisableRtspKeepAlives();
      this.disableTcpKeepAlives = original.isDisableTcpKeepAlives();
      this.enableCoercionSupport = original.isEnableCoercionSupport();
    }
    
    public Builder disableRtspKeepAlives(Boolean disableRtspKeepAlives) {
      this.disableRtspKeepAlives = disableRtspKeepAlives;
      return this;
    }
    
    public Builder disableTcpKeepAlives(Boolean disableTcpKeepAlives) {
      this.disableTcpKeepAlives = disableTcpKeepAlives;
      return this;
    }
    
    public Builder enableCoercionSupport(Boolean enableCoercionSupport) {
      this.enableCoercionSupport = enableCoercionSupport;
      return this;
    }
    
    /**
     * Funnels through the checking constructor, so every built config has three non-null flags.
     */
    public GenericUriDriverConfig build() {
      return new GenericUriDriverConfig(
          this.disableRtspKeepAlives,
          this.disableTcpKeepAlives,
          this.enableCoercionSupport
      );
    }
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof GenericUriDriverConfig)) {
      return false;
    }
    
    GenericUriDriverConfig that = (GenericUriDriverConfig) other;
    // Guava's Objects.equal treats two nulls as equal, so instances made by the protected
    // constructor still compare without error.
    return Objects.equal(this.disableRtspKeepAlives, that.disableRtspKeepAlives) &&
        Objects.equal(this.disableTcpKeepAlives, that.disableTcpKeepAlives) &&
        Objects.equal(this.enableCoercionSupport, that.enableCoercionSupport);
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(disableRtspKeepAlives, disableTcpKeepAlives, enableCoercionSupport);
  }
  
  @Override
  public String toString() {
    // omitNullValues only drops fields for instances made by the protected constructor, since
    // built or deserialized ones have no nulls.
    return MoreObjects.toStringHelper(GenericUriDriverConfig.class)
        .add(Field.DISABLE_RTSP_KEEP_ALIVES, disableRtspKeepAlives)
        .add(Field.DISABLE_TCP_KEEP_ALIVES, disableTcpKeepAlives)
        .add(Field.ENABLE_COERCION_SUPPORT, enableCoercionSupport)
        .omitNullValues()
        .toString();
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * Starts from the given config's flags. Passing null throws NullPointerException in the copy
   * constructor.
   */
  public static Builder builder(GenericUriDriverConfig copy) {
    return new Builder(copy);
  }
}
