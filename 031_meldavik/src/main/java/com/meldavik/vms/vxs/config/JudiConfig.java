/*
 * Holds an immutable configuration that Jackson reads from and writes to JSON. The interface
 * address is optional; the outgoing and playback bandwidth limits, the binary resource location
 * and the mode are required. Reading JSON goes through the annotated constructor, which rejects a
 * null required value. Builder supplies defaults and a copy path for code that creates or changes
 * configs. equals, hashCode and toString all cover the same five fields, so two configs with the
 * same values compare equal.
 */
package com.meldavik.vms.vxs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class JudiConfig {

	/**
	 * Property names shared by the Jackson annotations and toString, so changing one renames both
	 * the JSON key and the printed label.
	 */
	public static final class Field {
		public static final String INTERFACE_ADDRESS = "interfaceAddress";
		public static final String MAX_OUTGOING_MBPS = "maxOutgoingMbps";
		public static final String MIN_PLAYBACK_MBPS = "minPlaybackMbps";
		public static final String BINARY_RESOURCE_LOCATION = "binaryResourceLocation";
		public static final String MODE = "mode";
	}
	
	private final String interfaceAddress;
	
	private final Integer maxOutgoingMbps;
	
	private final Integer minPlaybackMbps;
	
	private final String binaryResourceLocation;

  private final String mode;

	/**
	 * Jackson passes null for any property missing from the JSON. Each required field then fails
	 * Preconditions.checkNotNull with a NullPointerException that names it, and only
	 * interfaceAddress may stay null.
	 */
	@JsonCreator
	public JudiConfig(@JsonProperty(Field.INTERFACE_ADDRESS) String interfaceAddress,
					  @JsonProperty(Field.MAX_OUTGOING_MBPS) Integer maxOutgoingMbps,
					  @JsonProperty(Field.MIN_PLAYBACK_MBPS) Integer minPlaybackMbps,
					  @JsonProperty(Field.BINARY_RESOURCE_LOCATION) String binaryResourceLocation,
            @JsonProperty(Field.MODE) String mode) {
		this.interfaceAddress = interfaceAddress;
		Preconditions.checkNotNull(maxOutgoingMbps, "maxOutgoingMbps (Integer) is a required field");
		this.maxOutgoingMbps = maxOutgoingMbps;
		Preconditions.checkNotNull(minPlaybackMbps, "minPlaybackMbps (Integer) is a required field");
		this.minPlaybackMbps = minPlaybackMbps;
    Preconditions.checkNotNull(binaryResourceLocation, "binaryResourceLocation (String) is a required field");
		this.binaryResourceLocation = binaryResourceLocation;
		Preconditions.checkNotNull(mode, "mode (String) is a required field");
    this.mode = mode;
	}
	
	/**
	 * Wraps the nullable field on each call, and NON_EMPTY asks Jackson to leave the property out
	 * of written JSON when it has no value.
	 */
	@JsonProperty(Field.INTERFACE_ADDRESS)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getInterfaceAddress() {
		return Optional.ofNullable(interfaceAddress);
	}
	
	@JsonProperty(Field.MAX_OUTGOING_MBPS)
	public Integer getMaxOutgoingMbps() {
		return maxOutgoingMbps;
	}

	@JsonProperty(Field.MIN_PLAYBACK_MBPS)
	public Integer getMinPlaybackMbps() {
		return minPlaybackMbps;
	}

	@JsonProperty(Field.BINARY_RESOURCE_LOCATION)
	public String getBinaryResourceLocation() {
		return binaryResourceLocation;
	}

  @JsonProperty(Field.MODE)
  public String getMode() {
    return mode;
  }

	/**
	 * Starts from defaults of 700 and 40 Mbps, location binaryResources and mode vxs, with no
	 * interface address. build() runs the checking constructor, so a required field set to null
	 * throws only at build time.
	 */
	public static class Builder {
		private String interfaceAddress;
		private Integer maxOutgoingMbps = 700;
		private Integer minPlaybackMbps = 40;
		private String binaryResourceLocation = "binaryResources";
		private String mode = "vxs";

		public Builder() { }

		/**
		 * Copies every field of an existing config and turns an empty address Optional back into
		 * null, so the built copy equals the original.
		 */
		public Builder(JudiConfig original) {
			this.interfaceAddress = original.getInterfaceAddress().orElse(null);
			this.maxOutgoingMbps = original.getMaxOutgoingMbps();
			this.minPlaybackMbps = original.getMinPlaybackMbps();
			this.binaryResourceLocation = original.getBinaryResourceLocation();
			this.mode = original.getMode();
		}

		public Builder interfaceAddress(String interfaceAddress) {
			this.interfaceAddress = interfaceAddress;
			return this;
		}

		public Builder maxOutgoingMbps(Integer maxOutgoingMbps) {
			this.maxOutgoingMbps = maxOutgoingMbps;
			return this;
		}

		public Builder minPlaybackMbps(Integer minPlaybackMbps) {
			this.minPlaybackMbps = minPlaybackMbps;
			return this;
		}

		public Builder binaryResourceLocation(String binaryResourceLocation) {
			this.binaryResourceLocation = binaryResourceLocation;
			return this;
		}

    public Builder mode(String mode) {
      this.mode = mode;
      return this;
    }


    public JudiConfig build() {
			return new JudiConfig(interfaceAddress, maxOutgoingMbps, minPlaybackMbps, binaryResourceLocation, mode);
		}
	}

	/**
	 * Uses instanceof rather than exact class comparison, and Guava Objects.equal, so a null
	 * interfaceAddress on both sides counts as equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof JudiConfig))
			return false;

		JudiConfig that = (JudiConfig) other;
		return Objects.equal(interfaceAddress, that.interfaceAddress) && 
			   Objects.equal(maxOutgoingMbps, that.maxOutgoingMbps) &&
			   Objects.equal(minPlaybackMbps, that.minPlaybackMbps) &&
			   Objects.equal(binaryResourceLocation, that.binaryResourceLocation) &&
         Objects.equal(mode, that.mode);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(interfaceAddress, maxOutgoingMbps, minPlaybackMbps, binaryResourceLocation, mode);
	}

	/**
	 * omitNullValues drops interfaceAddress from the text when it is unset; the other fields
	 * cannot be null after construction.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(JudiConfig.class)
			.add(Field.INTERFACE_ADDRESS, interfaceAddress)
			.add(Field.MAX_OUTGOING_MBPS, maxOutgoingMbps)
			.add(Field.MIN_PLAYBACK_MBPS, minPlaybackMbps)
			.add(Field.BINARY_RESOURCE_LOCATION, binaryResourceLocation)
      .add(Field.MODE, mode)
			.omitNullValues()
			.toString();
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * copy must be non-null, because the Builder constructor calls its getters.
	 */
	public static Builder builder(JudiConfig copy) {
		return new Builder(copy);
	}
	
}
