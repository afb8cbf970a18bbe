/*
 * Models one connection resource as an object with final fields: Jackson builds it through the
 * annotated constructor and writes it back through the annotated getters. The base class holds the
 * shared fields (type, tenant, links, embedded resources, limits, trash), and this class adds the
 * connection's own eight fields. The nested Builder creates new instances or copies existing ones,
 * and both paths end in the same constructor, so the required-field checks always run. Patch
 * carries a partial update in which only system_alias can be changed, and it records which keys
 * were present. FieldEnum and Rel describe the fields and link relations so that generic code can
 * handle them, and validate() enforces length limits only when it is called explicitly.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import com.meldavik.vms.util.network.Host;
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

/**
 * Once the constructor returns, id, status, systemHost and systemName are never null. The other
 * four fields may be null and are returned as Optional.
 */
public class VxConnection extends SerenityResource {
	private final DateTime created;
	private final DateTime expiration;
	private final String id;
	private final ConnectionStatusEnum status;
	private final String systemAlias;
	private final Host systemHost;
	private final String systemName;
	private final URI tunnelUrl;

	/**
	 * The constructor and the Builder never apply this default. A Builder with no status still
	 * fails in the constructor, and the value is only exposed through getDefaults().
	 */
	public static final class Defaults {
		public static final ConnectionStatusEnum STATUS = ConnectionStatusEnum.PENDING;
	}

	/**
	 * These JSON property names are used by the Jackson annotations, the Patch key set and
	 * validation messages. Renaming one changes the wire format.
	 */
	public static final class Field {
		public static final String CREATED = "created";
		public static final String EXPIRATION = "expiration";
		public static final String ID = "id";
		public static final String STATUS = "status";
		public static final String SYSTEM_ALIAS = "system_alias";
		public static final String SYSTEM_HOST = "system_host";
		public static final String SYSTEM_NAME = "system_name";
		public static final String TUNNEL_URL = "tunnel_url";
	}

	/**
	 * Maps each JSON name to its value class, a getter and its read/write mode. Only SYSTEM_ALIAS
	 * is RW, which matches the single field Patch can carry. For the four optional fields the
	 * accessor returns an Optional wrapper, while the type names the unwrapped class.
	 */
	public static enum FieldEnum implements SerenityField<VxConnection> {
		CREATED("created", DateTime.class, VxConnection::getCreated, ReadWriteEnum.R),
		EXPIRATION("expiration", DateTime.class, VxConnection::getExpiration, ReadWriteEnum.R),
		ID("id", String.class, VxConnection::getId, ReadWriteEnum.R),
		STATUS("status", ConnectionStatusEnum.class, VxConnection::getStatus, ReadWriteEnum.R),
		SYSTEM_ALIAS("system_alias", String.class, VxConnection::getSystemAlias, ReadWriteEnum.RW),
		SYSTEM_HOST("system_host", Host.class, VxConnection::getSystemHost, ReadWriteEnum.R),
		SYSTEM_NAME("system_name", String.class, VxConnection::getSystemName, ReadWriteEnum.R),
		TUNNEL_URL("tunnel_url", URI.class, VxConnection::getTunnelUrl, ReadWriteEnum.R);

		private String name;

		private Class<?> type;

		private Function<VxConnection, Object> accessor;
		private ReadWriteEnum rw;

		FieldEnum(String name, Class<?> type, Function<VxConnection, Object> accessor, ReadWriteEnum rw) {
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
		public Function<VxConnection, Object> getAccessor() {
			return accessor;
		}

		@Override
		public ReadWriteEnum getReadWrite() {
			return rw;
		}
	}

	/**
	 * A partial update: the patch-key set records which properties were supplied, so an omitted
	 * alias and an explicit null alias are different. Example: {"system_alias": null} adds the key
	 * and gives a set, null alias, while {} leaves the key out and the alias unset.
	 */
	public static class Patch extends SerenityPatch {
		private String systemAlias;

		/**
		 * Jackson starts from an empty key set, then calls setSystemAlias or setUnknown once for
		 * each property it reads.
		 */
		@JsonCreator
		protected Patch() {
			super(new HashSet<>());
		}

		public Patch(Set<String> patchKeys, String systemAlias) {
			super(patchKeys);
			this.systemAlias = systemAlias;
		}

		@JsonProperty(Field.SYSTEM_ALIAS)
		public Patch setSystemAlias(String systemAlias) {
			// The key is recorded before the value is stored, so a null alias still counts as set.
			this.addKey(Field.SYSTEM_ALIAS);
			this.systemAlias = systemAlias;
			return this;
		}

		public boolean isSystemAliasSet() {
			return this.isSet(Field.SYSTEM_ALIAS);
		}

		public OptionallySet<String> getSystemAlias() {
			// The value and the set flag are combined, so callers can tell "clear the alias" apart
			// from "leave it unchanged".
			return OptionallySet.of(systemAlias, isSet(Field.SYSTEM_ALIAS));
		}

		public static class Builder {
			private Set<String> patchKeys = new HashSet<>();
			private String systemAlias;

			public Builder() {
			}

			/**
			 * An unset alias and an explicit null both copy as null here. The distinction survives
			 * because the key set is copied as well.
			 */
			public Builder(Patch original) {
				this.addPatchKeys(original.getPatchKeys());
				this.systemAlias = original.getSystemAlias().orElse(null);
			}

			public Builder addPatchKeys(String patchKeys) {
				this.patchKeys.add(patchKeys);
				return this;
			}

			public Builder addPatchKeys(Collection<String> patchKeys) {
				this.patchKeys.addAll(patchKeys);
				return this;
			}

			/**
			 * Removing a key leaves the stored alias in place, but the built Patch will then
			 * report it as not set.
			 */
			public Builder removePatchKeys(String patchKeys) {
				this.patchKeys.remove(patchKeys);
				return this;
			}

			public Builder clearPatchKeys() {
				patchKeys.clear();
				return this;
			}

			public Builder systemAlias(String systemAlias) {
				this.addPatchKeys(Field.SYSTEM_ALIAS);
				this.systemAlias = systemAlias;
				return this;
			}

			/**
			 * No validation is done here; call validate() on the result to apply the length limit.
			 */
			public Patch build() {
				return new Patch(patchKeys, systemAlias);
			}
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Patch)) {
				return false;
			}
			Patch that = (Patch) other;
			// Two patches are equal only when the base class comparison and the alias both match.
			return super.equals(that) && Objects.equal(this.systemAlias, that.systemAlias);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(super.hashCode(), systemAlias);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(Patch.class).add("systemAlias", systemAlias).add("super", super.toString())
					.omitNullValues().toString();
		}

		public static Builder builder() {
			return new Builder();
		}

		public static Builder builder(Patch copy) {
			return new Builder(copy);
		}

		/**
		 * Checks the alias against the bounds 0 and 128. On failure it throws through an
		 * INVALID_VALUE thrower tied to system_alias, unlike the resource's validate(), which uses
		 * BadRequest. Nothing calls this automatically.
		 */
		public void validate() {
			SerenityPreconditions.checkLength(systemAlias, 0, 128, Field.SYSTEM_ALIAS,
					SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.SYSTEM_ALIAS));
		}

		@Override
		protected void serializeHelper(BiConsumer<String, Object> out) {
			out.accept(Field.SYSTEM_ALIAS, systemAlias);
		}

		@JsonAnySetter
		protected void setUnknown(String key, Object value) {
			this.addKey(key);
		}
	}

	/**
	 * Each link relation pairs its relation path, returned by toString, with the resource type it
	 * leads to and the CRUD operation it performs.
	 */
	public static enum Rel implements SerenityRel {
		APPROVE("/meldavik/rel/approve", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		DISABLE("/meldavik/rel/disable", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		ENABLE("/meldavik/rel/enable", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		ORGANIZATIONS("/meldavik/rel/organizations", ResourceTypeEnum.ORGANIZATIONS, CrudOperationEnum.READ),
		REQUEST_CHISEL_TUNNEL("/meldavik/rel/request_chisel_tunnel", ResourceTypeEnum.CHISEL_TUNNEL,
				CrudOperationEnum.CREATE),
		RESET_TOKEN("/meldavik/rel/reset_token", ResourceTypeEnum.RESOURCE_STRING, CrudOperationEnum.CREATE);

		/**
		 * Built from values() after every constant exists. fromString and both deserializers share
		 * it, so they all recognise the same relation strings.
		 */
		private static final EnumUtil<Rel> util = new EnumUtil<>(values());
		private String rel;
		private ResourceTypeEnum relType;
		private CrudOperationEnum crud;

		Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
			this.rel = rel;
			this.relType = relType;
			this.crud = crud;
		}

		@Override
		public String toString() {
			return rel;
		}

		@Override
		public ResourceTypeEnum getRelationResourceType() {
			return relType;
		}

		@Override
		public CrudOperationEnum getCrudOperationEnum() {
			return crud;
		}

		public static Optional<Rel> fromString(String value) {
			return util.toEnum(value);
		}
	}

	/**
	 * Used by the constructor's _links parameter to turn relation names into Rel keys.
	 */
	public static class RelDeserializer extends RelsDeserializer<Rel> {
		private static final long serialVersionUID = 1L;

		public RelDeserializer() {
			super(Rel.util);
		}
	}

	/**
	 * Used by the constructor's _embedded parameter, resolving relation names through the same
	 * lookup.
	 */
	public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer() {
			super(Rel.util);
		}
	}

	@JsonCreator
	public VxConnection(@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId, @JsonProperty("_tenant_id") String tenantId,
			@JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
			@JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash, @JsonProperty(Field.CREATED) DateTime created,
			@JsonProperty(Field.EXPIRATION) DateTime expiration, @JsonProperty(Field.ID) String id,
			@JsonProperty(Field.STATUS) ConnectionStatusEnum status,
			@JsonProperty(Field.SYSTEM_ALIAS) String systemAlias,
			@JsonProperty(Field.SYSTEM_HOST) Host systemHost, @JsonProperty(Field.SYSTEM_NAME) String systemName,
			@JsonProperty(Field.TUNNEL_URL) URI tunnelUrl) {
		// The shared fields go to the base class first, then the four required fields are checked.
		// For example, JSON without "status" fails with a NullPointerException carrying "status
		// (ConnectionStatusEnum) is a required field", even though a PENDING default is declared.
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		this.created = created;
		this.expiration = expiration;
		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;
		Preconditions.checkNotNull(status, "status (ConnectionStatusEnum) is a required field");
		this.status = status;
		this.systemAlias = systemAlias;
		Preconditions.checkNotNull(systemHost, "systemHost (Host) is a required field");
		this.systemHost = systemHost;
		Preconditions.checkNotNull(systemName, "systemName (String) is a required field");
		this.systemName = systemName;
		this.tunnelUrl = tunnelUrl;
	}

	@JsonProperty(Field.CREATED)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<DateTime> getCreated() {
		return Optional.ofNullable(created);
	}

	@JsonProperty(Field.EXPIRATION)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<DateTime> getExpiration() {
		return Optional.ofNullable(expiration);
	}

	/**
	 * There is no inclusion filter because the constructor guarantees a non-null id; status,
	 * systemHost and systemName are the same.
	 */
	@JsonProperty(Field.ID)
	public String getId() {
		return id;
	}

	@JsonProperty(Field.STATUS)
	public ConnectionStatusEnum getStatus() {
		return status;
	}

	@JsonProperty(Field.SYSTEM_ALIAS)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getSystemAlias() {
		return Optional.ofNullable(systemAlias);
	}

	@JsonProperty(Field.SYSTEM_HOST)
	public Host getSystemHost() {
		return systemHost;
	}

	@JsonProperty(Field.SYSTEM_NAME)
	public String getSystemName() {
		return systemName;
	}

	@JsonProperty(Field.TUNNEL_URL)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<URI> getTunnelUrl() {
		return Optional.ofNullable(tunnelUrl);
	}

	/**
	 * Resource type starts as VX_CONNECTION and the three maps start empty. Nothing is checked
	 * until build(), so missing required fields only show up there.
	 */
	public static class Builder {
		private ResourceTypeEnum resourceType = ResourceTypeEnum.VX_CONNECTION;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		private Map<SerenityRel, URI> links = new HashMap<>();
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private DateTime created;
		private DateTime expiration;
		private String id;
		private ConnectionStatusEnum status;
		private String systemAlias;
		private Host systemHost;
		private String systemName;
		private URI tunnelUrl;

		public Builder() {
		}

		/**
		 * Each field is copied back from the instance's getters, with Optionals unwrapped to null,
		 * so the copy can be edited and rebuilt.
		 */
		public Builder(VxConnection original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			// Merges the original's entries into the builder's own maps rather than keeping a
			// reference to them.
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.created = original.getCreated().orElse(null);
			this.expiration = original.getExpiration().orElse(null);
			this.id = original.getId();
			this.status = original.getStatus();
			this.systemAlias = original.getSystemAlias().orElse(null);
			this.systemHost = original.getSystemHost();
			this.systemName = original.getSystemName();
			this.tunnelUrl = original.getTunnelUrl().orElse(null);
		}

		/**
		 * Protected, so only subclasses or this package can change the preset VX_CONNECTION type.
		 */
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

		/**
		 * A key that is already present is overwritten, because this uses Map.put.
		 */
		public Builder addLinks(SerenityRel key, URI value) {
			this.links.put(key, value);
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
			links.clear();
			return this;
		}

		public Builder addEmbedded(SerenityRel key, SerenityResource value) {
			this.embedded.put(key, value);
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
			embedded.clear();
			return this;
		}

		public Builder addLimits(String key, SerenityResource value) {
			this.limits.put(key, value);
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
			limits.clear();
			return this;
		}

		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

		public Builder created(DateTime created) {
			this.created = created;
			return this;
		}

		public Builder expiration(DateTime expiration) {
			this.expiration = expiration;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder status(ConnectionStatusEnum status) {
			this.status = status;
			return this;
		}

		public Builder systemAlias(String systemAlias) {
			this.systemAlias = systemAlias;
			return this;
		}

		public Builder systemHost(Host systemHost) {
			this.systemHost = systemHost;
			return this;
		}

		public Builder systemName(String systemName) {
			this.systemName = systemName;
			return this;
		}

		public Builder tunnelUrl(URI tunnelUrl) {
			this.tunnelUrl = tunnelUrl;
			return this;
		}

		public Builder links(Collection<SerenityLink> links) {
			// Replaces all existing links instead of merging. If two links share a rel, the later
			// one wins, and a null collection throws a NullPointerException.
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
			return this;
		}

		public VxConnection build() {
			// Links and limits are snapshotted with ImmutableMap.copyOf, which throws a
			// NullPointerException on any null key or value. Embedded is passed as the builder's
			// map.
			return new VxConnection(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
					embedded, ImmutableMap.copyOf(limits), trash, created, expiration, id, status, systemAlias,
					systemHost, systemName, tunnelUrl);
		}
	}


	/**
	 * Compares the base class state plus all eight own fields, matching the fields that hashCode
	 * combines.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof VxConnection)) {
			return false;
		}
		VxConnection that = (VxConnection) other;
		return super.equals(that) && Objects.equal(this.created, that.created)
				&& Objects.equal(this.expiration, that.expiration) && Objects.equal(this.id, that.id)
				&& Objects.equal(this.status, that.status) && Objects.equal(this.systemAlias, that.systemAlias)
				&& Objects.equal(this.systemHost, that.systemHost) && Objects.equal(this.systemName, that.systemName)
				&& Objects.equal(this.tunnelUrl, that.tunnelUrl);
	}

	public int hashCode() {
		return Objects.hashCode(super.hashCode(), created, expiration, id, status, systemAlias, systemHost, systemName,
				tunnelUrl);
	}

	/**
	 * omitNullValues drops the unset optional fields from the output.
	 */
	public String toString() {
		return MoreObjects.toStringHelper(VxConnection.class).add("created", created).add("expiration", expiration)
				.add("id", id).add("status", status).add("systemAlias", systemAlias).add("systemHost", systemHost)
				.add("systemName", systemName).add("tunnelUrl", tunnelUrl).add("super", super.toString()).omitNullValues()
				.toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(VxConnection copy) {
		return new Builder(copy);
	}

	/**
	 * Each call returns a new mutable map containing only the STATUS default.
	 */
	public static Map<FieldEnum, Object> getDefaults() {
		Map<FieldEnum, Object> defaults = new HashMap<>();
		defaults.put(FieldEnum.STATUS, Defaults.STATUS);
		return defaults;
	}

	/**
	 * The limits are id up to 1024, and alias and name up to 128, each reported through
	 * BadRequest. A null alias is passed through unchanged, and neither the constructor nor the
	 * builder calls this.
	 */
	public void validate() {
		SerenityPreconditions.checkLength(id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
		SerenityPreconditions.checkLength(systemAlias, 0, 128, Field.SYSTEM_ALIAS, SerenityPreconditions.BadRequest);
		SerenityPreconditions.checkLength(systemName, 0, 128, Field.SYSTEM_NAME, SerenityPreconditions.BadRequest);
	}

	public Optional<URI> getLinkUri(Rel rel) {
		// Narrows the base lookup to this resource's Rel constants.
		return getRelLink(rel);
	}

	public SerenityResource getEmbedded(Rel rel) {
		// Reads the base class's embedded map directly. Pair this with hasEmbedded to tell a
		// missing relation from a present one.
		return embedded.get(rel);
	}

	public boolean hasEmbedded(Rel rel) {
		return embedded.containsKey(rel);
	}
}
