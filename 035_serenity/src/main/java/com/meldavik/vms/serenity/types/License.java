/*
 * Immutable, read-only license record: an optional company name, a required list of Feature
 * entries, a required system type, and the shared SerenityResource metadata. The @JsonCreator
 * constructor serves both Jackson and Builder.build(), so both enforce the non-null features and
 * systemType. Builder collects values in mutable maps and a list, then snapshots the list and two
 * of the maps into Guava immutable collections at build time. Feature objects nest inside, so
 * equality and hashing of a License depend on Feature.equals and Feature.hashCode.
 */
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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class License extends SerenityResource
{

	/**
	 * Only companyName may be null. features and systemType are checked non-null in the
	 * constructor.
	 */
	private final String companyName;
	private final ImmutableList<Feature> features;
	private final SystemTypeEnum systemType;

	public static final class Field
	{
		public static final String COMPANY_NAME = "company_name";
		public static final String FEATURES = "features";
		public static final String SYSTEM_TYPE = "system_type";
	}

	/**
	 * FEATURES reports the raw ImmutableList.class, so generic callers see no element type.
	 * COMPANY_NAME's accessor returns an Optional<String> rather than a plain String.
	 */
	public enum FieldEnum implements SerenityField<License>
	{
		COMPANY_NAME("company_name", String.class, License::getCompanyName, ReadWriteEnum.R),
		FEATURES("features", ImmutableList.class, License::getFeatures, ReadWriteEnum.R),
		SYSTEM_TYPE("system_type", SystemTypeEnum.class, License::getSystemType, ReadWriteEnum.R);

		private String name;
		private Class<?> type;
		private Function<License, Object> accessor;
		private ReadWriteEnum rw;

		private FieldEnum(String name, Class<?> type, Function<License, Object> accessor, ReadWriteEnum rw)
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
		public Function<License, Object> getAccessor()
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
	 * An empty features list passes the null check. Only a missing list, or a missing systemType,
	 * throws a NullPointerException with the message shown.
	 */
	@JsonCreator
	public License(
			@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
			@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("company_name") String companyName,
			@JsonProperty("features") ImmutableList<Feature> features,
			@JsonProperty("system_type") SystemTypeEnum systemType)
	{
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);
		this.companyName = companyName;
		this.features = Preconditions
				.checkNotNull(features, "features (ImmutableList<Feature>) is a required field");
		this.systemType = Preconditions
				.checkNotNull(systemType, "systemType (SystemTypeEnum) is a required field");
	}

	@JsonProperty(Field.COMPANY_NAME)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getCompanyName()
	{
		return Optional.ofNullable(companyName);
	}

	@JsonProperty(Field.FEATURES)
	public ImmutableList<Feature> getFeatures()
	{
		return features;
	}

	@JsonProperty(Field.SYSTEM_TYPE)
	public SystemTypeEnum getSystemType()
	{
		return systemType;
	}

	public static class Builder
	{
		/**
		 * features starts as an empty ArrayList, so build() never fails on features alone.
		 * systemType starts null and must be set before build().
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.LICENSE;
		private DateTime lastModified;
		private String systemId;
		private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
		private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
		private Boolean trash;
		private String companyName;
		private List<Feature> features = new ArrayList<Feature>();
		private SystemTypeEnum systemType;

		public Builder()
		{
		}

		/**
		 * The features of the original are appended to the builder's own list in their original
		 * order. The Feature objects themselves are shared, which holds up because Feature is
		 * immutable.
		 */
		public Builder(License original)
		{
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.companyName = original.getCompanyName().orElse(null);
			addFeatures(original.getFeatures());
			this.systemType = original.getSystemType();
		}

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

		public Builder addLinks(SerenityRelationEnum k, URI v)
		{
			this.links.put(k, v);
			return this;
		}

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

		public Builder companyName(String companyName)
		{
			this.companyName = companyName;
			return this;
		}

		/**
		 * Appends to a list, so adding the same Feature twice keeps both copies.
		 */
		public Builder addFeatures(Feature features)
		{
			this.features.add(features);
			return this;
		}

		public Builder addFeatures(Collection<Feature> features)
		{
			this.features.addAll(features);
			return this;
		}

		/**
		 * List.remove drops only the first element that is equal according to Feature.equals.
		 */
		public Builder removeFeatures(Feature features)
		{
			this.features.remove(features);
			return this;
		}

		public Builder clearFeatures()
		{
			this.features.clear();
			return this;
		}

		public Builder systemType(SystemTypeEnum systemType)
		{
			this.systemType = systemType;
			return this;
		}

		/**
		 * Replaces the current links with the set of links provided.
		 * @param links list of links
		 * @return this builder
		 */
		public Builder links(Collection<SerenityLink> links)
		{
			// The null check runs before clearing, so a null argument leaves the current links
			// unchanged.
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link -> {
				// The later of two links with the same rel wins.
				URI uri = this.links.put(link.getRel(), link.getHref());
			});
			return this;
		}

		/**
		 * ImmutableList.copyOf and ImmutableMap.copyOf reject null elements. For example,
		 * addFeatures((Feature) null) followed by build() throws a NullPointerException before the
		 * constructor runs.
		 */
		public License build()
		{
			return new License(
					resourceType,
					lastModified,
					systemId,
					ImmutableMap.copyOf(links),
					embedded,
					ImmutableMap.copyOf(limits),
					trash,
					companyName,
					ImmutableList.copyOf(features),
					systemType);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof License))
		{
			return false;
		}
		License that = (License) other;
		// features is compared as an ordered list, so the same features in a different order are
		// not equal.
		return super.equals(that)
				&& Objects.equal(this.companyName, that.companyName)
				&& Objects.equal(this.features, that.features)
				&& Objects.equal(this.systemType, that.systemType);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, plus the superclass hash.
		return Objects.hashCode(
				super.hashCode(),
				companyName,
				features,
				systemType);
	}

	@Override
	public String toString()
	{
		// Null fields are omitted. features prints each Feature through its own toString.
		return MoreObjects.toStringHelper(License.class)
				.add("companyName", companyName)
				.add("features", features)
				.add("systemType", systemType)
				.add("super", super.toString())
				.omitNullValues()
				.toString();
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static Builder builder(License copy)
	{
		return new Builder(copy);
	}
}
