/*
 * Models a connection resource as an immutable object that adds a status and a status reason to
 * the fields its superclass holds. Instances come either from Jackson, through the annotated
 * constructor, or from the nested Builder, which can also start from a copy of an existing
 * instance. FieldEnum describes the two readable fields, and Rel lists the link relations the
 * resource may carry. The shared Rel lookup feeds both nested deserializers, so keys under
 * "_links" and "_embedded" become Rel values while JSON is read. equals, hashCode and toString
 * each combine the superclass result with the two status fields.
 */
package com.meldavik.vms.serenity.types;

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
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Serenity Config Vx Connection definition
 *
 */
public class ConfigVxConnection extends SerenityResource {

	public static final class Field {

		public static final String STATUS = "status";
		public static final String STATUS_REASON = "status_reason";
	}

	/**
	 * Each constant pairs a JSON field name with its value type, a getter reference and a
	 * read/write mode. Both are read-only, and the accessor yields the getter's Optional rather
	 * than the bare enum value.
	 */
	public enum FieldEnum implements SerenityField<ConfigVxConnection> {

		STATUS(Field.STATUS, ConnectionStatusEnum.class,
		       ConfigVxConnection::getStatus,
		       SerenityField.ReadWriteEnum.R),
		STATUS_REASON(Field.STATUS_REASON, ConnectionStatusReasonEnum.class,
		              ConfigVxConnection::getStatusReason,
		              SerenityField.ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private Function<ConfigVxConnection, Object> accessor;
		private ReadWriteEnum rw;

		FieldEnum(String name, Class<?> type,
		          Function<ConfigVxConnection, Object> accessor,
		          SerenityField.ReadWriteEnum rw) {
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
		public Function<ConfigVxConnection, Object> getAccessor() {
			return accessor;
		}

		@Override
		public ReadWriteEnum getReadWrite() {
			return rw;
		}
	}

	public static final class Defaults {

		/**
		 * getDefaults is the only place this is read. The constructor does not apply it, so a
		 * status missing from the JSON stays empty rather than becoming DISCONNECTED.
		 */
		public static final ConnectionStatusEnum STATUS = ConnectionStatusEnum.DISCONNECTED;
	}

	@SuppressWarnings("squid:S1192")
	public enum Rel implements SerenityRel {

		/**
		 * The path string serves as both toString and the lookup key. The second argument is the
		 * resource type the relation refers to. CONNECT takes a resource string, while DISABLE,
		 * DISCONNECT and ENABLE take none. ORGANIZATION is the only read relation.
		 */
		CONNECT("/meldavik/rel/connect", ResourceTypeEnum.RESOURCE_STRING, CrudOperationEnum.CREATE),
		DISABLE("/meldavik/rel/disable", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		DISCONNECT("/meldavik/rel/disconnect", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		ENABLE("/meldavik/rel/enable", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
		ORGANIZATION("/meldavik/rel/organization", ResourceTypeEnum.ORGANIZATION, CrudOperationEnum.READ);

		/**
		 * Built once from every constant when the enum is initialised. Although private, it is
		 * reachable from the sibling deserializer classes below, because private access spans the
		 * whole top-level class.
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

		/**
		 * Delegates to the shared lookup built from all constants, so adding a constant makes it
		 * findable without further changes.
		 */
		public static Optional<Rel> fromString(String value) {
			return util.toEnum(value);
		}
	}

	public static class RelDeserializer extends RelsDeserializer<Rel> {

		private static final long serialVersionUID = 1L;

		public RelDeserializer() {
			super(Rel.util);
		}
	}

	public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer() {
			super(Rel.util);
		}
	}

	private final ConnectionStatusEnum status;
	private final ConnectionStatusReasonEnum statusReason;

	/**
	 * Values pass straight through without checks, so status and statusReason may be null; the
	 * getters then report them as empty.
	 */
	@JsonCreator
	public ConfigVxConnection(
	    @JsonProperty("_type") ResourceTypeEnum resourceType,
	    @JsonProperty("_last_modified") DateTime lastModified,
	    @JsonProperty("_system_id") String systemId,
	    @JsonProperty("_tenant_id") String tenantId,
	    @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
	    @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
	    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
	    @JsonProperty("_trash") Boolean trash,
	    @JsonProperty(Field.STATUS) ConnectionStatusEnum status,
	    @JsonProperty(Field.STATUS_REASON) ConnectionStatusReasonEnum statusReason
	) {
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);

		this.status = status;
		this.statusReason = statusReason;
	}

	/**
	 * Get the status value for this object. Not to be confused with http status.
	 *
	 * @return Status value for this object if exists
	 */
	@JsonProperty(Field.STATUS)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<ConnectionStatusEnum> getStatus() {
		// ofNullable turns a null from JSON or from the builder into an empty Optional. With
		// NON_EMPTY on the getter, Jackson then leaves the field out when writing.
		return Optional.ofNullable(status);
	}

	/**
	 * Get the status_reason value for this object.
	 *
	 * The value of status_reason is one of many possible values from the
	 * ConnectionStatusReasonEnum enumeration
	 *
	 * @return The status_reason value
	 */
	@JsonProperty(Field.STATUS_REASON)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<ConnectionStatusReasonEnum> getStatusReason() {
		return Optional.ofNullable(statusReason);
	}

	public static class Builder {

		/**
		 * Defaults to the connection type, so built objects carry the right "_type" without a call
		 * to the protected setter.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_VX_CONNECTION;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		private Map<SerenityRel, URI> links = new HashMap<>();
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private ConnectionStatusEnum status;
		private ConnectionStatusReasonEnum statusReason;

		public Builder() {
		}

		/**
		 * The Optional getters are unwrapped back to null, so build hands the same nulls to the
		 * constructor and the copy equals the original. Links, embedded resources and limits are
		 * merged into this builder's own fresh maps.
		 */
		public Builder(ConfigVxConnection original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.status = original.getStatus().orElse(null);
			this.statusReason = original.getStatusReason().orElse(null);
		}

		/**
		 * Protected, so only subclasses or same-package code can change the type from its default.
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
		 * A repeated key replaces the earlier URI.
		 */
		public Builder addLinks(SerenityRel k, URI v) {
			links.put(k, v);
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

		public Builder addEmbedded(SerenityRel k, SerenityResource v) {
			embedded.put(k, v);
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

		public Builder addLimits(String k, SerenityResource v) {
			limits.put(k, v);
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

		public Builder status(ConnectionStatusEnum status) {
			this.status = status;
			return this;
		}

		public Builder statusReason(ConnectionStatusReasonEnum statusReason) {
			this.statusReason = statusReason;
			return this;
		}

		/**
		 * Replaces every existing link rather than merging. A null collection throws a
		 * NullPointerException from checkNotNull. If two links share a rel, the later one wins;
		 * for example, A to u1 followed by A to u2 leaves only A to u2.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);

			this.links.clear();
			links.forEach(link -> this.links.put(link.getRel(), link.getHref()));

			return this;
		}

		/**
		 * Links and limits are copied into ImmutableMaps at this point, so later builder calls do
		 * not change the built object. ImmutableMap.copyOf throws on any null key or value.
		 */
		public ConfigVxConnection build() {
			return new ConfigVxConnection(
			    resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
			    embedded, ImmutableMap.copyOf(limits), trash, status, statusReason
			);
		}

	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Because instanceof is used, a subclass instance can compare equal to this class when the
		// superclass fields and both status fields match.
		if (!(other instanceof ConfigVxConnection)) {
			return false;
		}
		ConfigVxConnection that = (ConfigVxConnection) other;

		return super.equals(that)
		       && Objects.equal(this.status, that.status)
		       && Objects.equal(this.statusReason, that.statusReason);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, which keeps equal objects at equal hashes.
		return Objects.hashCode(super.hashCode(),
		                        status,
		                        statusReason);
	}

	@Override
	public String toString() {
		// omitNullValues drops the status and reason entries when they are unset.
		return MoreObjects.toStringHelper(ConfigVxConnection.class)
		                  .add("status", status)
		                  .add("statusReason", statusReason)
		                  .add("super", super.toString())
		                  .omitNullValues()
		                  .toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(ConfigVxConnection copy) {
		return new Builder(copy);
	}

	/**
	 * Returns a new mutable map on every call, containing only STATUS, so callers can change it
	 * without affecting others.
	 */
	public static Map<FieldEnum, Object> getDefaults() {
		Map<FieldEnum, Object> defaults = new HashMap<>();
		defaults.put(FieldEnum.STATUS, Defaults.STATUS);
		return defaults;
	}

	/**
	 * Narrows the superclass lookup to this resource's own relations.
	 */
	public Optional<URI> getLinkUri(Rel rel) {
		return getRelLink(rel);
	}

	/**
	 * Returns null when the relation has no embedded resource; hasEmbedded tells that case apart.
	 */
	public SerenityResource getEmbedded(Rel rel) {
		return embedded.get(rel);
	}

	public boolean hasEmbedded(Rel rel) {
		return embedded.containsKey(rel);
	}
}
