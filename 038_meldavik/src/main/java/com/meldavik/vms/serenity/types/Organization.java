/*
 * Models an organization resource with a required id and name on top of the shared
 * SerenityResource metadata, and a Patch type for partial updates to its name. A Patch records
 * which keys were supplied in the superclass key set, so a field that was never sent can be told
 * apart from one sent as null. The Rel enum lists the relations an organization can link to, each
 * with a target resource type and a CRUD operation. Its EnumUtil lookup backs fromString and the
 * two deserializers, which turn "_links" and "_embedded" keys into Rel constants. Builders give a
 * copyable, fluent way to build both the resource and the patch. validate checks length bounds.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Organization extends SerenityResource {
	/** field key names */
	public static final class Field {
		public static final String ID = "id";
		public static final String NAME = "name";	
	}

	/** field keys represented as an Enum */
	public enum FieldEnum implements SerenityField<Organization> {
		/**
		 * id is read-only, while name is RW, which matches Patch allowing only name to change.
		 */
		ID(Field.ID, String.class, Organization::getId, SerenityField.ReadWriteEnum.R),
		NAME(Field.NAME, String.class, Organization::getName, SerenityField.ReadWriteEnum.RW);
	
		private String name;
		private Class<?> type;
		private Function<Organization, Object> accessor;
		private ReadWriteEnum rw;
		private FieldEnum(String name, Class<?> type, Function<Organization, Object> accessor,ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}
		public String getName() {
			return this.name;
		}
		public Class<?> getType(){
			return this.type;
		}
		public Function<Organization, Object> getAccessor(){
			return this.accessor;
		}
		public ReadWriteEnum getReadWrite(){
			return this.rw;
		}
	}
	
		

	/**
	 * Partial update of an organization: each setter records its key even when the value is null,
	 * so "set name to null" differs from "name not sent".
	 */
	public static class Patch extends SerenityPatch {
		private String name;

		/**
		 * Jackson uses this no-argument constructor, starting with an empty key set, and then
		 * calls setName for a "name" property and setUnknown for any other property.
		 */
		@JsonCreator
		protected Patch() {
			super(new HashSet<String>());
		}

		/**
		 * Keys are taken as given and NAME is not added here. If a name is passed without NAME in
		 * patchKeys, getName reports it as unset.
		 */
		public Patch(Set<String> patchKeys, String name) {
			super(patchKeys);
			this.name = name;
		}

		@JsonProperty("name")
		public Patch setName(String name) {
			addKey(Field.NAME);
			this.name = name;
			return this;
		}

		public boolean isNameSet() {
			return isSet(Field.NAME);
		}

		/**
		 * Pairs the stored value with whether NAME was recorded. For example, after setName(null)
		 * the result is set with a null value, while a fresh Patch gives unset.
		 */
		public OptionallySet<String> getName() {
			return OptionallySet.of(name, isSet(Field.NAME));
		}

		public static class Builder {
			private Set<String> patchKeys = new HashSet<String>();
			private String name;

			public Builder() {
			}

			/**
			 * Copies every key of the original, including keys recorded by setUnknown, so the copy
			 * keeps the same set or unset state.
			 */
			public Builder(Patch original) {
				this.addPatchKeys(original.getPatchKeys());
				this.name = original.getName().orElse(null);
			}

			public Builder addPatchKeys(String patchKeys) {
				this.patchKeys.add(patchKeys);
				return this;
			}

			public Builder addPatchKeys(Collection<String> patchKeys) {
				this.patchKeys.addAll(patchKeys);
				return this;
			}

			public Builder removePatchKeys(String patchKeys) {
				this.patchKeys.remove(patchKeys);
				return this;
			}

			public Builder clearPatchKeys() {
				this.patchKeys.clear();
				return this;
			}

			/**
			 * Records NAME as well as storing the value, like Patch.setName.
			 */
			public Builder name(String name) {
				this.addPatchKeys(Field.NAME);
				this.name = name;
				return this;
			}

			/**
			 * Builds through the public constructor, so the keys gathered here decide what the
			 * Patch reports as set.
			 */
			public Patch build() {
				return new Patch(patchKeys, name);
			}
		}

		/**
		 * Equal only when the superclass state and the name both match.
		 */
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Organization.Patch)) {
				return false;
			}
			Organization.Patch that = (Organization.Patch) other;
			return super.equals(that) && Objects.equal(this.name, that.name);
		}

		public int hashCode() {
			return Objects.hashCode(super.hashCode(), this.name);
		}

		public String toString() {
			return MoreObjects.toStringHelper(Patch.class).add("name", name).add("super", super.toString())
					.omitNullValues().toString();
		}

		public static Builder builder() {
			return new Builder();
		}

		public static Builder builder(Organization.Patch copy) {
			return new Builder(copy);
		}
		
		 /** validation ensures data is valid */
	    public void validate() {
	      // Limits name to 0–128 characters and raises INVALID_VALUE naming the "name" field. The
	      // check runs whether or not NAME was set.
	      SerenityPreconditions.checkLength(name, 0, 128, Organization.Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
	    }
	    
	    @Override
	  	protected void serializeHelper(BiConsumer<String, Object> out) {
	  		// Passes only the name field to the superclass's output callback; the id is never part
	  		// of a patch.
	  		out.accept(Field.NAME, name);
	  	}
	    
	    @JsonAnySetter
		protected void setUnknown(String key, Object value) {
			// For an unrecognised JSON property, only the key is recorded and the value is
			// dropped, so the key set can name fields this class does not hold.
			addKey(key);
		}
	}

	/**
	 * Each constant pairs a rel path with the resource type it points to and the CRUD operation it
	 * stands for. toString returns the path, and fromString maps a path back to a constant.
	 */
	public static enum Rel implements SerenityRel {
		ASSIGN_USER("/meldavik/rel/assign_user", ResourceTypeEnum.RESOURCE_STRING, CrudOperationEnum.CREATE), 
		CONNECTIONS("/meldavik/rel/connections",ResourceTypeEnum.VX_CONNECTIONS, CrudOperationEnum.READ), 
		CONNECTION_REQUEST("/meldavik/rel/connection_request", ResourceTypeEnum.VX_CONNECTION_REQUEST, CrudOperationEnum.READ), 
		GENERATE_CONNECTION_REQUEST("/meldavik/rel/generate_connection_request", ResourceTypeEnum.VX_CONNECTION_REQUEST, CrudOperationEnum.CREATE), 
		UNASSIGN_USER("/meldavik/rel/unassign_user", ResourceTypeEnum.RESOURCE_STRING, CrudOperationEnum.CREATE), 
		USERS("/meldavik/rel/users", ResourceTypeEnum.USERS, CrudOperationEnum.READ);
		/**
		 * This lookup is shared by fromString and both deserializers below. An unknown path yields
		 * an empty Optional from fromString.
		 */
		private static final EnumUtil<Rel> util = new EnumUtil<>(values());
		private String rel;
		private ResourceTypeEnum relType;
		private CrudOperationEnum crud;
		private Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
			this.rel = rel;
			this.relType = relType;
			this.crud = crud;
		}
		public String toString() {
			return rel;
		}
		public ResourceTypeEnum getRelationResourceType() {
			return relType;
		}
		public CrudOperationEnum getCrudOperationEnum() {
			return crud;
		}
		public static Optional<Rel> fromString(String value) {
			return util.toEnum(value);
		}
		
	}
	
	/**
	 * Parses "_links" keys against this type's Rel constants instead of the base rel set used by
	 * simpler resources.
	 */
	public static class RelDeserializer extends RelsDeserializer<Rel> {

		private static final long serialVersionUID = 1L;

		public RelDeserializer() {
			super(Rel.util);
		}

	}

	/**
	 * Parses "_embedded" keys against the same Rel constants, so embedded lookups by Rel match.
	 */
	public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer() {
			super(Rel.util);
		}

	}
	
	private final String id;
	private final String name;

	@JsonCreator
	public Organization(@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
			@JsonProperty("_tenant_id") String tenantId,
			@JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
			@JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash") Boolean trash,
			@JsonProperty(Field.ID) String id, @JsonProperty(Field.NAME) String name) {
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		// Both id and name are required. A null value fails here with a NullPointerException, on
		// both the Jackson and the Builder path.
		Preconditions.checkNotNull(id, Field.ID + " (String) is a required field");
		this.id = id;
		Preconditions.checkNotNull(name, Field.NAME + " (String) is a required field");
		this.name = name;
	}

	@JsonProperty(Field.ID)
	public String getId() {
		return id;
	}

	@JsonProperty(Field.NAME)
	public String getName() {
		return name;
	}
	
	
	public static class Builder {
		/**
		 * Defaults to ORGANIZATION, so built instances carry the right type without a setter call.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.ORGANIZATION;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		@SuppressWarnings("unchecked")
		private Map<SerenityRel, URI> links = new HashMap<>();
		@SuppressWarnings("unchecked")
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private String id;
		private String name;

		public Builder() {
		}

		/**
		 * Unwraps optional metadata to null and merges the maps into this builder's own HashMaps,
		 * so later edits to the builder do not reach the original.
		 */
		public Builder(Organization original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.id = original.getId();
			this.name = original.getName();
		}

		protected Builder resourceType(ResourceTypeEnum resourceType) {
			this.resourceType = resourceType;
			return this;
		}

		public Builder lastModified(DateTime lastModified) {
			this.lastModified = lastModified;
			return this;
		}

		public Builder systemId(String systemId) {
			this.systemId = systemId;
			return this;
		}

		public Builder tenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		public Builder addLinks(SerenityRel k, URI v) {
			this.links.put(k, v);
			return this;
		}

		public Builder addLinks(Map<SerenityRel, URI> links) {
			this.links.putAll(links);
			return this;
		}

		public Builder removeLinks(SerenityRel links) {
			this.links.remove(links);
			return this;
		}

		public Builder clearLinks() {
			this.links.clear();
			return this;
		}

		public Builder addEmbedded(SerenityRel k, SerenityResource v) {
			this.embedded.put(k, v);
			return this;
		}

		public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
			this.embedded.putAll(embedded);
			return this;
		}

		public Builder removeEmbedded(SerenityRel embedded) {
			this.embedded.remove(embedded);
			return this;
		}

		public Builder clearEmbedded() {
			this.embedded.clear();
			return this;
		}

		public Builder addLimits(String k, SerenityResource v) {
			this.limits.put(k, v);
			return this;
		}

		public Builder addLimits(Map<String, SerenityResource> limits) {
			this.limits.putAll(limits);
			return this;
		}

		public Builder removeLimits(String limits) {
			this.limits.remove(limits);
			return this;
		}

		public Builder clearLimits() {
			this.limits.clear();
			return this;
		}

		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Clears the existing links and then puts each link as rel to href. If rels repeat, the
		 * last link wins, and a null collection fails at the check.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
			return this;
		}

		/**
		 * Links and limits are copied into ImmutableMaps, which reject nulls. A missing id or name
		 * fails in the constructor.
		 */
		public Organization build() {
			return new Organization(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
					embedded, ImmutableMap.copyOf(limits), trash, id, name);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Organization)) {
			return false;
		}
		Organization that = (Organization) other;
		// Organizations are equal when the superclass fields, id and name all match. hashCode
		// combines the same values, which keeps equals and hashCode consistent.
		return super.equals(that) && Objects.equal(this.id, that.id) && Objects.equal(this.name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), this.id, this.name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(Organization.class).add("id", id).add("name", name).add("super", super.toString())
				.omitNullValues().toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(Organization copy) {
		return new Builder(copy);
	}

	public void validate() {
		// Allows an id of up to 1024 characters and a name of up to 128, and uses the BadRequest
		// thrower instead of the INVALID_VALUE error that Patch.validate raises.
		SerenityPreconditions.checkLength(id, 0, 1024, Organization.Field.ID, SerenityPreconditions.BadRequest);
		SerenityPreconditions.checkLength(name, 0, 128, Organization.Field.NAME, SerenityPreconditions.BadRequest);
	}
	
	//embedded
	public Optional<URI> getLinkUri(Rel rel) {
        // Hands the lookup to the superclass link helper, typed to this resource's Rel constants.
        return getRelLink(rel);
    }
    public SerenityResource getEmbedded(Rel rel) {
        // Returns null when nothing is embedded under rel, so call hasEmbedded first when absence
        // must be handled.
        return embedded.get(rel);
    }
    public boolean hasEmbedded(Rel rel) {
        return embedded.containsKey(rel);
    }
		
}
