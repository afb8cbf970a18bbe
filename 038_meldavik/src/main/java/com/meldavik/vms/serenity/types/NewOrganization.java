package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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

import org.joda.time.DateTime;

/**
 * A new organization to create
 */
public class NewOrganization extends SerenityResource {

	public static final class Field {

		public static final String NAME = "name";

	}

	/**
	 * Here the accessor returns the plain String, because name is a required field, unlike the
	 * optional fields in the sibling types.
	 */
	public enum FieldEnum implements com.meldavik.vms.serenity.SerenityField<NewOrganization> {

		/**
		 * NAME is marked as read-only (R), the same as in the other new-resource types.
		 */
		NAME(Field.NAME, String.class, NewOrganization::getName, ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private java.util.function.Function<NewOrganization, Object> accessor;
		private com.meldavik.vms.serenity.SerenityField.ReadWriteEnum rw;

		FieldEnum(String name, Class<?> type, java.util.function.Function<NewOrganization, Object> accessor,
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
		public java.util.function.Function<NewOrganization, Object> getAccessor() {
			return accessor;
		}

		@Override
		public com.meldavik.vms.serenity.SerenityField.ReadWriteEnum getReadWrite() {
			return rw;
		}

	};

	/**
	 * The required name of the organization
	 */
	private final String name;

	/**
	 * The required name of the organization
	 */
	@JsonProperty(Field.NAME)
	public String getName() {
		// Never null once the object exists, because the constructor rejects a null name. There is
		// no NON_EMPTY rule, so an empty string is still written out.
		return name;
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
	 * Used both for JSON deserialization and by Builder.build, so a missing "name" fails in both
	 * paths.
	 */
	@JsonCreator
	public NewOrganization(@JsonProperty(value = "_type") ResourceTypeEnum resourceType,
			@JsonProperty(value = "_last_modified") DateTime lastModified,
			@JsonProperty(value = "_system_id") String systemId,
			@JsonProperty(value = "_tenant_id") String tenantId,
			@JsonProperty(value = "_links")
			@JsonDeserialize(using = RelDeserializer.class) ImmutableMap<SerenityRel, URI> links,
			@JsonProperty(value = "_embedded") 
			@JsonDeserialize(using = EmbedRelDeserializer.class) Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty(value = "_trash") Boolean trash, @JsonProperty(value = Field.NAME) String name) {
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		// Throws a NullPointerException with this message when name is null. The base constructor
		// has already run at this point.
		Preconditions.checkNotNull(name, "name (String) is a required field");
		this.name = name;
	}

	/**
	 * Builder to create a NewOrganization object
	 * 
	 * 
	 */
	public static class Builder {

		private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_ORGANIZATION;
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
		 * The name is copied directly because getName is not wrapped in an Optional here.
		 */
		public Builder(NewOrganization original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			// The original always holds a non-null name, so a copied builder never fails the null
			// check unless name is later set to null.
			this.name = original.getName();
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
		 * The required name of the organization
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
			// The old links are cleared first. When two links share a rel, the later one
			// overwrites the earlier one.
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
			return this;
		}

		/**
		 * This throws if name was never set. Embedded is passed as the builder's live HashMap,
		 * while links and limits are copied.
		 */
		public NewOrganization build() {
			return new NewOrganization(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
					embedded, ImmutableMap.copyOf(limits), trash, name);
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NewOrganization))
			return false;
		NewOrganization that = (NewOrganization) obj;
		// The name comparison is case-sensitive and exact, and it applies only when the base
		// fields are also equal.
		return super.equals(that) && Objects.equal(this.name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(NewOrganization.class).add("name", name).add("super", super.toString())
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
	public static Builder builder(NewOrganization original) {
		return new Builder(original);
	}

	/**
	 * Validates the field constraints of this object.
	 */
	public void validate() {
		// Allows 0 to 128 characters, twice the limit for a monitor wall name. An empty name
		// passes, because the required check in the constructor only rejects null.
		SerenityPreconditions.checkLength(name, 0, 128, "name", SerenityPreconditions.BadRequest);
	}

}
