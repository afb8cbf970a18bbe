/*
 * Immutable, read-only record of one licensed feature: activation id, count, expiration, id,
 * installation time, name, pending flag, used count and version, plus the shared resource metadata
 * handed to SerenityResource. Jackson creates instances through the @JsonCreator constructor, and
 * Builder.build() calls that same constructor, so both paths get the same non-null checks on id,
 * installation, pending and used. Getters for the nullable fields return Optional and are marked
 * NON_EMPTY, so an absent value is left out when writing JSON. FieldEnum lets generic code read
 * any field through its wire name, type and getter. equals, hashCode and toString extend the
 * superclass versions with these fields.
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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Feature extends SerenityResource
{

	/**
	 * activationId, count, expiration, name and version may be null. The other four fields are
	 * rejected by the constructor when null, so their getters return them unwrapped.
	 */
	private final String activationId;
	private final Integer count;
	private final DateTime expiration;
	private final String id;
	private final DateTime installation;
	private final String name;
	private final Boolean pending;
	private final Integer used;
	private final String version;

	public static final class Field
	{
		public static final String ACTIVATION_ID = "activation_id";
		public static final String COUNT = "count";
		public static final String EXPIRATION = "expiration";
		public static final String ID = "id";
		public static final String INSTALLATION = "installation";
		public static final String NAME = "name";
		public static final String PENDING = "pending";
		public static final String USED = "used";
		public static final String VERSION = "version";
	}

	/**
	 * Every constant here is ReadWriteEnum.R. For nullable fields the accessor returns the
	 * getter's Optional, not the raw value. For example, COUNT.getAccessor().apply(f) yields an
	 * Optional<Integer>, even though getType() reports Integer.class.
	 */
	public enum FieldEnum implements SerenityField<Feature>
	{
		ACTIVATION_ID("activation_id", String.class, Feature::getActivationId, ReadWriteEnum.R),
		COUNT("count", Integer.class, Feature::getCount, ReadWriteEnum.R),
		EXPIRATION("expiration", DateTime.class, Feature::getExpiration, ReadWriteEnum.R),
		ID("id", String.class, Feature::getId, ReadWriteEnum.R),
		INSTALLATION("installation", DateTime.class, Feature::getInstallation, ReadWriteEnum.R),
		NAME("name", String.class, Feature::getName, ReadWriteEnum.R),
		PENDING("pending", Boolean.class, Feature::isPending, ReadWriteEnum.R),
		USED("used", Integer.class, Feature::getUsed, ReadWriteEnum.R),
		VERSION("version", String.class, Feature::getVersion, ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private Function<Feature, Object> accessor;
		private ReadWriteEnum rw;

		private FieldEnum(String name, Class<?> type, Function<Feature, Object> accessor, ReadWriteEnum rw)
		{
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName()
		{
			return name;
		}

		public Class<?> getType()
		{
			return type;
		}

		@Override
		public Function<Feature, Object> getAccessor()
		{
			return accessor;
		}

		@Override
		public ReadWriteEnum getReadWrite()
		{
			return rw;
		}
	}

	/**
	 * The superclass is set up first, and then the four required fields are checked in order: id,
	 * installation, pending, used. The first null among them throws a NullPointerException
	 * carrying its message. A JSON body without "id" therefore fails to deserialize with the id
	 * message.
	 */
	@JsonCreator
	public Feature(
			@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
			@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("activation_id") String activationId,
			@JsonProperty("count") Integer count,
			@JsonProperty("expiration") DateTime expiration,
			@JsonProperty("id") String id,
			@JsonProperty("installation") DateTime installation,
			@JsonProperty("name") String name,
			@JsonProperty("pending") Boolean pending,
			@JsonProperty("used") Integer used,
			@JsonProperty("version") String version)
	{
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);
		this.activationId = activationId;
		this.count = count;
		this.expiration = expiration;
		this.id = Preconditions
				.checkNotNull(id, "id (String) is a required field");
		this.installation = Preconditions
				.checkNotNull(installation, "installation (DateTime) is a required field");
		this.name = name;
		this.pending = Preconditions
				.checkNotNull(pending, "pending (Boolean) is a required field");
		this.used = Preconditions
				.checkNotNull(used, "used (Integer) is a required field");
		this.version = version;
	}

	/**
	 * Optional.ofNullable turns a stored null into Optional.empty(), and with NON_EMPTY the key is
	 * then skipped in output.
	 */
	@JsonProperty(Field.ACTIVATION_ID)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getActivationId()
	{
		return Optional.ofNullable(activationId);
	}

	@JsonProperty(Field.COUNT)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<Integer> getCount()
	{
		return Optional.ofNullable(count);
	}

	@JsonProperty(Field.EXPIRATION)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<DateTime> getExpiration()
	{
		return Optional.ofNullable(expiration);
	}

	@JsonProperty(Field.ID)
	public String getId()
	{
		return id;
	}

	@JsonProperty(Field.INSTALLATION)
	public DateTime getInstallation()
	{
		return installation;
	}

	@JsonProperty(Field.NAME)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getName()
	{
		return Optional.ofNullable(name);
	}

	/**
	 * The Boolean wrapper is never null here because the constructor rejects a null pending.
	 */
	@JsonProperty(Field.PENDING)
	public Boolean isPending()
	{
		return pending;
	}

	@JsonProperty(Field.USED)
	public Integer getUsed()
	{
		return used;
	}

	@JsonProperty(Field.VERSION)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getVersion()
	{
		return Optional.ofNullable(version);
	}

	/**
	 * Mutable staging area for a Feature. resourceType defaults to FEATURE, and the three metadata
	 * maps start empty. The required fields start as null, so build() throws unless id,
	 * installation, pending and used have all been set.
	 */
	public static class Builder
	{
		private ResourceTypeEnum resourceType = ResourceTypeEnum.FEATURE;
		private DateTime lastModified;
		private String systemId;
		private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
		private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
		private Boolean trash;
		private String activationId;
		private Integer count;
		private DateTime expiration;
		private String id;
		private DateTime installation;
		private String name;
		private Boolean pending;
		private Integer used;
		private String version;

		public Builder()
		{
		}

		/**
		 * Unwraps each Optional back to null so the builder holds the same state as the original.
		 * The links, embedded and limits entries are put into the builder's own maps, so later add
		 * or remove calls change only the builder. Calling build() immediately yields an object
		 * equal to the original.
		 */
		public Builder(Feature original)
		{
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.activationId = original.getActivationId().orElse(null);
			this.count = original.getCount().orElse(null);
			this.expiration = original.getExpiration().orElse(null);
			this.id = original.getId();
			this.installation = original.getInstallation();
			this.name = original.getName().orElse(null);
			this.pending = original.isPending();
			this.used = original.getUsed();
			this.version = original.getVersion().orElse(null);
		}

		/**
		 * Protected, so only this package and subclasses can override the FEATURE default.
		 */
		protected Builder resourceType(ResourceTypeEnum resourceType)
		{
			this.resourceType = resourceType;
			return this;
		}

		public Builder lastModified(DateTime lastModified)
		{
			this.lastModified = lastModified;
			return this;
		}

		public Builder systemId(String systemId)
		{
			this.systemId = systemId;
			return this;
		}

		/**
		 * HashMap.put replaces any URI already stored for the same relation.
		 */
		public Builder addLinks(SerenityRelationEnum k, URI v)
		{
			this.links.put(k, v);
			return this;
		}

		/**
		 * Merges the given entries, so a key already present takes the incoming value.
		 */
		public Builder addLinks(Map<SerenityRelationEnum, URI> links)
		{
			this.links.putAll(links);
			return this;
		}

		public Builder removeLinks(SerenityRelationEnum links)
		{
			this.links.remove(links);
			return this;
		}

		public Builder clearLinks()
		{
			this.links.clear();
			return this;
		}

		public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
		{
			this.embedded.put(k, v);
			return this;
		}

		public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
		{
			this.embedded.putAll(embedded);
			return this;
		}

		public Builder removeEmbedded(SerenityRelationEnum embedded)
		{
			this.embedded.remove(embedded);
			return this;
		}

		public Builder clearEmbedded()
		{
			this.embedded.clear();
			return this;
		}

		public Builder addLimits(String k, SerenityResource v)
		{
			this.limits.put(k, v);
			return this;
		}

		public Builder addLimits(Map<String, SerenityResource> limits)
		{
			this.limits.putAll(limits);
			return this;
		}

		public Builder removeLimits(String limits)
		{
			this.limits.remove(limits);
			return this;
		}

		public Builder clearLimits()
		{
			this.limits.clear();
			return this;
		}

		public Builder trash(Boolean trash)
		{
			this.trash = trash;
			return this;
		}

		public Builder activationId(String activationId)
		{
			this.activationId = activationId;
			return this;
		}

		public Builder count(Integer count)
		{
			this.count = count;
			return this;
		}

		public Builder expiration(DateTime expiration)
		{
			this.expiration = expiration;
			return this;
		}

		public Builder id(String id)
		{
			this.id = id;
			return this;
		}

		public Builder installation(DateTime installation)
		{
			this.installation = installation;
			return this;
		}

		public Builder name(String name)
		{
			this.name = name;
			return this;
		}

		public Builder pending(Boolean pending)
		{
			this.pending = pending;
			return this;
		}

		public Builder used(Integer used)
		{
			this.used = used;
			return this;
		}

		public Builder version(String version)
		{
			this.version = version;
			return this;
		}

		/**
		 * Replaces the current links with the set of links provided.
		 * @param links list of links
		 * @return this builder
		 */
		public Builder links(Collection<SerenityLink> links)
		{
			// The null check runs before clear(), so a null argument throws while the existing
			// links stay intact.
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link -> {
				// If two links share a rel, the later one's href overwrites the earlier one.
				URI uri = this.links.put(link.getRel(), link.getHref());
			});
			return this;
		}

		/**
		 * ImmutableMap.copyOf snapshots links and limits and rejects null keys or values. For
		 * example, addLinks(rel, null) followed by build() throws a NullPointerException. The
		 * required-field checks then run in the constructor.
		 */
		public Feature build()
		{
			return new Feature(
					resourceType,
					lastModified,
					systemId,
					ImmutableMap.copyOf(links),
					embedded,
					ImmutableMap.copyOf(limits),
					trash,
					activationId,
					count,
					expiration,
					id,
					installation,
					name,
					pending,
					used,
					version);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		// instanceof admits subclasses. Beyond identity, equality requires the superclass metadata
		// plus all nine fields to match, with nulls treated as equal to each other.
		if (!(other instanceof Feature))
		{
			return false;
		}
		Feature that = (Feature) other;
		return super.equals(that)
				&& Objects.equal(this.activationId, that.activationId)
				&& Objects.equal(this.count, that.count)
				&& Objects.equal(this.expiration, that.expiration)
				&& Objects.equal(this.id, that.id)
				&& Objects.equal(this.installation, that.installation)
				&& Objects.equal(this.name, that.name)
				&& Objects.equal(this.pending, that.pending)
				&& Objects.equal(this.used, that.used)
				&& Objects.equal(this.version, that.version);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares, starting with the superclass hash, so equal
		// objects hash alike.
		return Objects.hashCode(
				super.hashCode(),
				activationId,
				count,
				expiration,
				id,
				installation,
				name,
				pending,
				used,
				version);
	}

	@Override
	public String toString()
	{
		// omitNullValues drops null fields from the text, and the superclass's own string is
		// nested under "super".
		return MoreObjects.toStringHelper(Feature.class)
				.add("activationId", activationId)
				.add("count", count)
				.add("expiration", expiration)
				.add("id", id)
				.add("installation", installation)
				.add("name", name)
				.add("pending", pending)
				.add("used", used)
				.add("version", version)
				.add("super", super.toString())
				.omitNullValues()
				.toString();
	}

	/**
	 * Same as new Builder(); builder(copy) starts from an existing Feature, so one field can be
	 * changed and rebuilt.
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	public static Builder builder(Feature copy)
	{
		return new Builder(copy);
	}
}
