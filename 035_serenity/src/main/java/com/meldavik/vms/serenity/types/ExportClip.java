/*
 * Models an export clip resource as an immutable value with a data source id, an id, a start time
 * and an end time, on top of the shared resource metadata held by SerenityResource. Jackson builds
 * instances from JSON through the annotated constructor. The nested Builder calls the same
 * constructor, so both paths reject a missing required field in the same way. FieldEnum exposes
 * each JSON field with its Java type and getter for generic access. equals, hashCode and toString
 * fold in the superclass state.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

public class ExportClip extends SerenityResource {


	public static final class Field {
		public static final String DATA_SOURCE_ID="data_source_id";
		public static final String END_TIME="end_time";
		public static final String ID="id";
		public static final String START_TIME="start_time";
	}

	/**
	 * Describes each own field for generic callers: the JSON name, the value class, a getter
	 * reference applied to an ExportClip, and an access flag, which is ReadWriteEnum.R for all
	 * four entries.
	 */
	public enum FieldEnum implements SerenityField<ExportClip> {
		DATA_SOURCE_ID("data_source_id", String.class, ExportClip::getDataSourceId, ReadWriteEnum.R),
		END_TIME("end_time", DateTime.class, ExportClip::getEndTime, ReadWriteEnum.R),
		ID("id", String.class, ExportClip::getId, ReadWriteEnum.R),
		START_TIME("start_time", DateTime.class, ExportClip::getStartTime, ReadWriteEnum.R),
		;
		private String name;
		private Class<?> type;
		private Function<ExportClip, Object> accessor;
		private ReadWriteEnum rw;
		FieldEnum(String name, Class<?> type, Function<ExportClip, Object> accessor,
				ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName() { return this.name; }
		public Class<?> getType() { return this.type; }
		public Function<ExportClip, Object> getAccessor() { return this.accessor; }
		public ReadWriteEnum getReadWrite() { return this.rw; }
	};

	/**
	 * Own fields are final and assigned only in the constructor after their null checks pass, so a
	 * constructed clip holds non-null values for them.
	 */
	private final String dataSourceId;

	private final DateTime endTime;

	private final String id;

	private final DateTime startTime;

	/**
	 * Called by Jackson, which maps each JSON property to the parameter of the same name, and by
	 * Builder.build. The underscore-prefixed metadata goes to the superclass unchecked here, while
	 * the four own fields are required.
	 */
	@JsonCreator
	public ExportClip(@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
			@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("data_source_id") String dataSourceId,
			@JsonProperty("end_time") DateTime endTime,
			@JsonProperty("id") String id,
			@JsonProperty("start_time") DateTime startTime
			) {
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);
		// The checks run in declaration order, so when several values are missing the
		// NullPointerException names only the first; a clip with no dataSourceId and no id reports
		// dataSourceId.
		Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
		this.dataSourceId = dataSourceId;
		Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
		this.endTime = endTime;
		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;
		Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
		this.startTime = startTime;
	}

	@JsonProperty("data_source_id")
	public String getDataSourceId() {
		return this.dataSourceId;
	}

	@JsonProperty("end_time")
	public DateTime getEndTime() {
		return this.endTime;
	}

	@JsonProperty("id")
	public String getId() {
		return this.id;
	}

	@JsonProperty("start_time")
	public DateTime getStartTime() {
		return this.startTime;
	}

	/**
	 * Mutable holder for every constructor argument; nothing is validated until build, so a
	 * builder may hold null required fields in the meantime.
	 */
	public static class Builder {
		/**
		 * Defaults to EXPORT_CLIP, so a builder made with no arguments produces a clip of the
		 * matching resource type.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT_CLIP;
		private DateTime lastModified;
		private String systemId;
		private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
		private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
		private Boolean trash;
		private String dataSourceId;
		private DateTime endTime;
		private String id;
		private DateTime startTime;

		public Builder() { }
		/**
		 * Copies every value of an existing clip so callers can change a few fields and build a
		 * new instance; metadata the original reports as absent becomes null here.
		 */
		public Builder(ExportClip original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			// The three maps start empty, so adding the original's entries yields copies of its
			// links, embedded resources and limits.
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.dataSourceId = original.getDataSourceId();
			this.endTime = original.getEndTime();
			this.id = original.getId();
			this.startTime = original.getStartTime();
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

		/**
		 * A second call with the same relation replaces the earlier URI, because the backing map
		 * is a HashMap.
		 */
		public Builder addLinks(SerenityRelationEnum k, URI v) {
			links.put(k, v);
			return this;
		}

		public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
			this.links.putAll(links);
			return this;
		}

		public Builder removeLinks(SerenityRelationEnum links) {
			this.links.remove(links);
			return this;
		}

		public Builder clearLinks() {
			this.links.clear();
			return this;
		}

		public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
			embedded.put(k, v);
			return this;
		}

		public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
			this.embedded.putAll(embedded);
			return this;
		}

		public Builder removeEmbedded(SerenityRelationEnum embedded) {
			this.embedded.remove(embedded);
			return this;
		}

		public Builder clearEmbedded() {
			this.embedded.clear();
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
			this.limits.clear();
			return this;
		}

		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

		public Builder dataSourceId(String dataSourceId) {
			this.dataSourceId = dataSourceId;
			return this;
		}

		public Builder endTime(DateTime endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder startTime(DateTime startTime) {
			this.startTime = startTime;
			return this;
		}

		/**
		 * Replaces all current links with those in the collection, keyed by each link's relation;
		 * if two links share a relation, the later one in iteration order wins. A null collection
		 * fails at once with NullPointerException.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link-> {
				this.links.put(link.getRel(), link.getHref());
			});
			return this;
		}

		/**
		 * Links and limits are copied into ImmutableMap, which rejects null keys or values with
		 * NullPointerException; the embedded map is passed as the builder's own map. Any missing
		 * required field makes the constructor throw.
		 */
		public ExportClip build() {
			return new ExportClip(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, dataSourceId, endTime, id, startTime);
		}
	}

	/**
	 * Compares the superclass state first, then each own field; the instanceof test also accepts
	 * subclass instances.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExportClip)) {
			return false;
		}
		final ExportClip that = (ExportClip) obj;
		return super.equals(that) && Objects.equal(this.dataSourceId, that.dataSourceId) && Objects.equal(this.endTime, that.endTime) && Objects.equal(this.id, that.id) && Objects.equal(this.startTime, that.startTime);
	}

	@Override
	public int hashCode() {
		// Mixes the superclass hash with the own fields, so clips that are equal under equals
		// produce the same hash.
		return Objects.hashCode(super.hashCode(), dataSourceId, endTime, id, startTime);
	}

	@Override
	public String toString() {
		// Lists own fields before the superclass description; omitNullValues drops null entries,
		// which cannot occur for the own fields once construction succeeds.
		return MoreObjects.toStringHelper(ExportClip.class)
			.add("dataSourceId", dataSourceId)
			.add("endTime", endTime)
			.add("id", id)
			.add("startTime", startTime)
			.add("super", super.toString())
			.omitNullValues()
			.toString();
	}

	public static Builder builder() {
		return new Builder();
	}
	public static Builder builder(ExportClip copy) {
		return new Builder(copy);
	}
}
