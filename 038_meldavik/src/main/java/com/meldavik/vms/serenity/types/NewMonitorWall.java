package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A new monitor wall to create
 */
public class NewMonitorWall extends SerenityResource {

	public static final class Field {

		public static final String NAME = "name";

	}

	/**
	 * One constant per JSON field, pairing its wire name, declared type, accessor and read/write
	 * mode so fields can be handled generically.
	 */
	public enum FieldEnum implements com.meldavik.vms.serenity.SerenityField<NewMonitorWall> {

		/**
		 * The accessor yields the Optional returned by getName, not the bare String that the
		 * declared type names.
		 */
		NAME(Field.NAME, String.class, NewMonitorWall::getName, ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private java.util.function.Function<NewMonitorWall, Object> accessor;
		private com.meldavik.vms.serenity.SerenityField.ReadWriteEnum rw;

		FieldEnum(String name, Class<?> type, java.util.function.Function<NewMonitorWall, Object> accessor,
				com.meldavik.vms.serenity.SerenityField.ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public java.util.function.Function<NewMonitorWall, Object> getAccessor() {
			return accessor;
		}

		@Override
		public com.meldavik.vms.serenity.SerenityField.ReadWriteEnum getReadWrite() {
			return rw;
		}

	};

	/**
	 * The name of the monitor wall
	 */
	private final String name;

	/**
	 * The name of the monitor wall
	 */
	@JsonProperty(Field.NAME)
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public Optional<String> getName() {
		// A missing name is reported as an empty Optional, and NON_EMPTY then leaves the "name"
		// key out of the JSON entirely.
		return Optional.ofNullable(name);
	}

	public static class RelDeserializer extends RelsDeserializer<BaseRel> {

		private static final long serialVersionUID = 1L;

		public RelDeserializer() {
			super(BaseRel.util);

		}

	}

	public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {

		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer() {
			super(BaseRel.util);

		}

	}

	/**
	 * Jackson builds instances through this constructor, mapping each underscore-prefixed key to
	 * the matching base resource field.
	 */
	@JsonCreator
	public NewMonitorWall(@JsonProperty(value = "_type") ResourceTypeEnum resourceType,
			@JsonProperty(value = "_last_modified") DateTime lastModified,
			@JsonProperty(value = "_system_id") String systemId,
			@JsonProperty(value = "_tenant_id") String tenantId,
			@JsonProperty(value = "_links")
			@JsonDeserialize(using = RelDeserializer.class) ImmutableMap<SerenityRel, URI> links,
			@JsonProperty(value = "_embedded") 
			@JsonDeserialize(using = EmbedRelDeserializer.class) Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty(value = "_trash") Boolean trash, @JsonProperty(value = Field.NAME) String name) {
		// The name is not checked here, so a null or overlong name is accepted until validate() is
		// called.
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		this.name = name;
	}

	/**
	 * Builder to create a NewMonitorWall object
	 * 
	 * 
	 */
	public static class Builder {

		/**
		 * Defaults to the new monitor wall type; only subclasses can change it, through the
		 * protected setter.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MONITOR_WALL;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		private Map<SerenityRel, URI> links = new HashMap<>();
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private String name;

		public Builder() {
			super();
		}

		/**
		 * Copies every field of the original, turning empty Optionals back into nulls so the copy
		 * builds an equal object.
		 */
		public Builder(NewMonitorWall original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			// The three maps are merged into fresh HashMaps, so editing the builder never alters
			// the original.
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.name = original.getName().orElse(null);
		}

		protected Builder resourceType(ResourceTypeEnum resourceType) {
			this.resourceType = resourceType;
			return this;
		}

		/**
		 * the time when this resource was last modified
		 * 
		 * @param lastModified the value to set
		 * @return this builder
		 */
		public Builder lastModified(DateTime lastModified) {
			this.lastModified = lastModified;
			return this;
		}

		/**
		 * the system identifier for this resource
		 * 
		 * @param systemId the value to set
		 * @return this builder
		 */
		public Builder systemId(String systemId) {
			this.systemId = systemId;
			return this;
		}

		/**
		 * the tenant for this resource
		 * 
		 * @param tenantId the value to set
		 * @return this builder
		 */
		public Builder tenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		/**
		 * Adds entries of links to the resource
		 * links to related and child resources
		 * 
		 * @param k the value to add
		 * @param v the value to add
		 * @return this builder
		 */
		public Builder addLinks(SerenityRel k, URI v) {
			this.links.put(k, v);
			return this;
		}

		/**
		 * Adds all entries of links to the resource
		 * links to related and child resources
		 * 
		 * @param map the values to add
		 * @return this builder
		 */
		public Builder addLinks(Map<SerenityRel, URI> map) {
			this.links.putAll(map);
			return this;
		}

		/**
		 * Removes an entry from links to the resource
		 * links to related and child resources
		 * 
		 * @param k the value to remove
		 * @return this builder
		 */
		public Builder removeLinks(SerenityRel k) {
			this.links.remove(k);
			return this;
		}

		/**
		 * Removes all entries from links to the resource
		 * links to related and child resources
		 * 
		 * @return this builder
		 */
		public Builder clearLinks() {
			this.links.clear();
			return this;
		}

		/**
		 * Adds entries of embedded objects corresponding to embedded links
		 * 
		 * @param k the value to add
		 * @param v the value to add
		 * @return this builder
		 */
		public Builder addEmbedded(SerenityRel k, SerenityResource v) {
			this.embedded.put(k, v);
			return this;
		}

		/**
		 * Adds all entries of embedded objects corresponding to embedded links
		 * 
		 * @param map the values to add
		 * @return this builder
		 */
		public Builder addEmbedded(Map<SerenityRel, SerenityResource> map) {
			this.embedded.putAll(map);
			return this;
		}

		/**
		 * Removes an entry from embedded objects corresponding to embedded links
		 * 
		 * @param k the value to remove
		 * @return this builder
		 */
		public Builder removeEmbedded(SerenityRel k) {
			this.embedded.remove(k);
			return this;
		}

		/**
		 * Removes all entries from embedded objects corresponding to embedded links
		 * 
		 * @return this builder
		 */
		public Builder clearEmbedded() {
			this.embedded.clear();
			return this;
		}

		/**
		 * Adds entries of limits
		 * 
		 * @param k the value to add
		 * @param v the value to add
		 * @return this builder
		 */
		public Builder addLimits(String k, SerenityResource v) {
			this.limits.put(k, v);
			return this;
		}

		/**
		 * Adds all entries of limits
		 * 
		 * @param map the values to add
		 * @return this builder
		 */
		public Builder addLimits(Map<String, SerenityResource> map) {
			this.limits.putAll(map);
			return this;
		}

		/**
		 * Removes an entry from limits
		 * 
		 * @param k the value to remove
		 * @return this builder
		 */
		public Builder removeLimits(String k) {
			this.limits.remove(k);
			return this;
		}

		/**
		 * Removes all entries from limits
		 * 
		 * @return this builder
		 */
		public Builder clearLimits() {
			this.limits.clear();
			return this;
		}

		/**
		 * whether this resource is in the trash
		 * 
		 * @param trash the value to set
		 * @return this builder
		 */
		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

		/**
		 * The name of the monitor wall
		 * 
		 * @param name the value to set
		 * @return this builder
		 */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Sets links of this builder from SerenityLink
		 * 
		 * @param links the values to set
		 * @return this builder
		 */
		public Builder links(Collection<SerenityLink> links) {
			// The old links are cleared before copying. When two links share a rel, the later one
			// wins.
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
			return this;
		}

		/**
		 * Links and limits are frozen into ImmutableMaps here, but embedded is passed as the
		 * builder's own HashMap. Calling build again after changing embedded can therefore affect
		 * objects already built.
		 */
		public NewMonitorWall build() {
			return new NewMonitorWall(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
					embedded, ImmutableMap.copyOf(limits), trash, name);
		}

	}

	@Override
	public boolean equals(Object obj) {
		// Only instanceof is checked, so a subclass instance can compare equal to a plain
		// NewMonitorWall when the base fields and name match.
		if (this == obj)
			return true;
		if (!(obj instanceof NewMonitorWall))
			return false;
		NewMonitorWall that = (NewMonitorWall) obj;
		return super.equals(that) && Objects.equal(this.name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), name);
	}

	@Override
	public String toString() {
		// Fields that are null, including a null name, are left out of the output.
		return MoreObjects.toStringHelper(NewMonitorWall.class).add("name", name).add("super", super.toString())
				.omitNullValues().toString();
	}

	/**
	 * Create a new builder
	 * 
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Create a new builder prepopulated with a copy of the given original
	 * 
	 */
	public static Builder builder(NewMonitorWall original) {
		return new Builder(original);
	}

	/**
	 * Validates the field constraints of this object.
	 */
	public void validate() {
		// The name length must be between 0 and 64, and a failure is reported as a bad request.
		// This check runs only when validate() is called, never during construction.
		SerenityPreconditions.checkLength(name, 0, 64, "name", SerenityPreconditions.BadRequest);
	}

}
