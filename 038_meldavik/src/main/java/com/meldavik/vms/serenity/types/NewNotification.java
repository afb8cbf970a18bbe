package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A new notification to create
 */
public class NewNotification extends SerenityResource {

	public static final class Field {

		public static final String ROLE_IDS = "role_ids";
		public static final String USER_IDS = "user_ids";

	}

	/**
	 * Both fields are registered under the raw ImmutableList class. The accessors return Optionals
	 * that wrap those lists.
	 */
	public enum FieldEnum implements com.meldavik.vms.serenity.SerenityField<NewNotification> {

		ROLE_IDS(Field.ROLE_IDS, ImmutableList.class, NewNotification::getRoleIds, ReadWriteEnum.R),

		USER_IDS(Field.USER_IDS, ImmutableList.class, NewNotification::getUserIds, ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private java.util.function.Function<NewNotification, Object> accessor;
		private com.meldavik.vms.serenity.SerenityField.ReadWriteEnum rw;

		FieldEnum(String name, Class<?> type, java.util.function.Function<NewNotification, Object> accessor,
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
		public java.util.function.Function<NewNotification, Object> getAccessor() {
			return accessor;
		}

		@Override
		public com.meldavik.vms.serenity.SerenityField.ReadWriteEnum getReadWrite() {
			return rw;
		}

	};

	/**
	 * List of role ids to send the notification to
	 */
	private final ImmutableList<String> roleIds;

	/**
	 * List of user ids to send the notification to
	 */
	private final ImmutableList<String> userIds;

	/**
	 * List of role ids to send the notification to
	 */
	@JsonProperty(Field.ROLE_IDS)
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public Optional<ImmutableList<String>> getRoleIds() {
		// A null list gives an empty Optional. NON_EMPTY leaves out both a missing list and an
		// empty one, so an empty list and no list produce the same JSON.
		return Optional.ofNullable(roleIds);
	}

	/**
	 * List of user ids to send the notification to
	 */
	@JsonProperty(Field.USER_IDS)
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public Optional<ImmutableList<String>> getUserIds() {
		return Optional.ofNullable(userIds);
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
	 * Jackson fills role_ids and user_ids as ImmutableLists; either one may be absent and left
	 * null. The constructor never checks that at least one recipient is present.
	 */
	@JsonCreator
	public NewNotification(@JsonProperty(value = "_type") ResourceTypeEnum resourceType,
			@JsonProperty(value = "_last_modified") DateTime lastModified,
			@JsonProperty(value = "_system_id") String systemId,
			@JsonProperty(value = "_tenant_id") String tenantId,
			@JsonProperty(value = "_links")
			@JsonDeserialize(using = RelDeserializer.class) ImmutableMap<SerenityRel, URI> links,
			@JsonProperty(value = "_embedded") 
			@JsonDeserialize(using = EmbedRelDeserializer.class) Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty(value = "_trash") Boolean trash,
			@JsonProperty(value = Field.ROLE_IDS) ImmutableList<String> roleIds,
			@JsonProperty(value = Field.USER_IDS) ImmutableList<String> userIds) {
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		// The lists are stored as given. Being ImmutableLists, they cannot be changed later
		// through the caller's reference.
		this.roleIds = roleIds;
		this.userIds = userIds;
	}

	/**
	 * Builder to create a NewNotification object
	 * 
	 * 
	 */
	public static class Builder {

		/**
		 * Defaults to the new notification type; only subclasses can change it, through the
		 * protected setter.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_NOTIFICATION;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		private Map<SerenityRel, URI> links = new HashMap<>();
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private ImmutableList<String> roleIds;
		private ImmutableList<String> userIds;

		public Builder() {
			super();
		}

		/**
		 * Copies every field of the original. The lists are shared rather than copied, which is
		 * fine because they are immutable, and empty Optionals become nulls again.
		 */
		public Builder(NewNotification original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			// The maps are merged into this builder's own HashMaps, so the original object keeps
			// its own maps.
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.roleIds = original.getRoleIds().orElse(null);
			this.userIds = original.getUserIds().orElse(null);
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
		 * List of role ids to send the notification to
		 * 
		 * @param roleIds the value to set
		 * @return this builder
		 */
		public Builder roleIds(ImmutableList<String> roleIds) {
			this.roleIds = roleIds;
			return this;
		}

		/**
		 * List of user ids to send the notification to
		 * 
		 * @param userIds the value to set
		 * @return this builder
		 */
		public Builder userIds(ImmutableList<String> userIds) {
			this.userIds = userIds;
			return this;
		}

		/**
		 * Sets links of this builder from SerenityLink
		 * 
		 * @param links the values to set
		 * @return this builder
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);
			this.links.clear();
			// The existing links are replaced. When several links share a rel, the last one in
			// iteration order is kept.
			links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
			return this;
		}

		/**
		 * Links and limits are frozen into ImmutableMaps here. The embedded HashMap is passed as
		 * is, so changing the builder afterward can show through in objects already built.
		 */
		public NewNotification build() {
			return new NewNotification(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
					embedded, ImmutableMap.copyOf(limits), trash, roleIds, userIds);
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NewNotification))
			return false;
		NewNotification that = (NewNotification) obj;
		// Two notifications are equal only when the base fields and both id lists match, with list
		// order counting. A null list and an empty list are not equal.
		return super.equals(that) && Objects.equal(this.roleIds, that.roleIds)
				&& Objects.equal(this.userIds, that.userIds);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), roleIds, userIds);
	}

	@Override
	public String toString() {
		// A null list is left out of the output, while an empty list is shown as [].
		return MoreObjects.toStringHelper(NewNotification.class).add("roleIds", roleIds).add("userIds", userIds)
				.add("super", super.toString()).omitNullValues().toString();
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
	public static Builder builder(NewNotification original) {
		return new Builder(original);
	}

}
