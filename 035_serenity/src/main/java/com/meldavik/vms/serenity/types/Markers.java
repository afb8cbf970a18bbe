/*
 * Holds a collection resource: a required, immutable list of Marker objects and an optional
 * collection header, on top of the metadata kept by SerenityResource. Jackson creates it through
 * the annotated constructor and reads it through the annotated getters. In code, Markers.Builder
 * collects markers in a mutable list, and its build makes an immutable copy and creates a header
 * from the list size when none was given. Both fields are read-only in FieldEnum, and this type
 * has no patch class.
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

public class Markers extends SerenityResource {

	/**
	 * May be null when deserialized without a header; Builder.build always supplies one.
	 */
	private final CollectionHeader collectionHeader;
	/**
	 * Required; the constructor rejects null, but an empty list is accepted.
	 */
	private final ImmutableList<Marker> markers;

	public final static class Field {
		public static final String COLLECTION_HEADER = "collection_header";
		public static final String MARKERS = "markers";
	}
	/**
	 * Field metadata for generic code; both entries are read-only. MARKERS is typed as the raw
	 * ImmutableList class, so the element type is not recorded here.
	 */
	public enum FieldEnum implements SerenityField<Markers> {
		COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Markers::getCollectionHeader, SerenityField.ReadWriteEnum.R),
		MARKERS(Field.MARKERS, ImmutableList.class, Markers::getMarkers, SerenityField.ReadWriteEnum.R);
		;

		private String name;
		private Class<?> type;
		private Function<Markers, Object> accessor;
		private SerenityField.ReadWriteEnum rw;

		FieldEnum(String name,
			Class<?> type,
			Function<Markers, Object> accessor,
			SerenityField.ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName() {
			return name;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public Function<Markers, Object> getAccessor() {
			return accessor;
		}

		@Override
		public SerenityField.ReadWriteEnum getReadWrite() {
			return rw;
		}
	};

	/**
	 * Jackson entry point, also used by Builder.build; the underscore-prefixed properties go to
	 * SerenityResource.
	 */
	@JsonCreator
	public Markers(
		@JsonProperty("_type") ResourceTypeEnum resourceType,
		@JsonProperty("_last_modified") DateTime lastModified,
		@JsonProperty("_system_id") String systemId,
		@JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class)
		ImmutableMap<SerenityRelationEnum, URI> links,
		@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
		@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
		@JsonProperty("_trash") Boolean trash,
		@JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
		@JsonProperty(Field.MARKERS) ImmutableList<Marker> markers
	) {
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);

		this.collectionHeader = collectionHeader;

		// Only markers is checked; a missing collectionHeader is stored as null.
		Preconditions.checkNotNull(markers,
			"markers (ImmutableList<Marker>) is a required field");
		this.markers = markers;
	}

	/**
	 * Returns an empty Optional when there is no header, and NON_EMPTY then keeps the property out
	 * of the output.
	 */
	@JsonProperty(Field.COLLECTION_HEADER)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<CollectionHeader> getCollectionHeader() {

		return Optional.ofNullable(collectionHeader);
	}

	@JsonProperty(Field.MARKERS)

	public ImmutableList<Marker> getMarkers() {
		return markers;
	}

	//region Static Builder Class
	public static class Builder {
		/**
		 * Defaults to MARKERS; it can be changed only through the protected resourceType method.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.MARKERS;
		private DateTime lastModified;
		private String systemId;
		private Map<SerenityRelationEnum, URI> links = new HashMap<>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private CollectionHeader collectionHeader;
		/**
		 * Mutable working list, copied into an ImmutableList by build.
		 */
		private List<Marker> markers = new ArrayList<>();

		public Builder() {
		}

		/**
		 * Copies the original's metadata, header and markers. Because the header is copied too,
		 * build keeps it instead of making a new one, even after markers are added or removed.
		 */
		public Builder(Markers original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.collectionHeader = original.getCollectionHeader().orElse(null);
			addMarkers(original.getMarkers());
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
		public Builder collectionHeader(CollectionHeader collectionHeader) {
			this.collectionHeader = collectionHeader;
			return this;
		}
		/**
		 * Appends to the list; the same marker may be added more than once.
		 */
		public Builder addMarkers(Marker markers) {
			this.markers.add(markers);
			return this;
		}

		public Builder addMarkers(Collection<Marker> markers) {
			this.markers.addAll(markers);
			return this;
		}

		/**
		 * Removes only the first element equal to the given marker, as judged by Marker.equals.
		 */
		public Builder removeMarkers(Marker markers) {
			this.markers.remove(markers);
			return this;
		}

		public Builder clearMarkers() {
			this.markers.clear();
			return this;
		}

		/**
		 * Replaces all links; a null collection throws NullPointerException, and a later link
		 * overrides an earlier one with the same relation.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);
			this.links.clear();

			links.forEach(link -> {
				URI uri = this.links.put(link.getRel(), link.getHref());
			});

			return this;
		}

		/**
		 * When no header was given, one is built from the current list, e.g. 3 markers gives
		 * totalItems 3 and startIndex 0.
		 */
		public Markers build() {
			// Uses a local so the builder's own field stays null, and a later build recomputes the
			// header from the list as it is at that time.
			CollectionHeader collectionHeader = this.collectionHeader;
			if (collectionHeader == null) {
				collectionHeader = CollectionHeader.builder()
					.totalItems(markers.size())
					.startIndex(0)
					.build();
			}

			// ImmutableList.copyOf throws NullPointerException if any added marker is null, and
			// the copy keeps later builder changes out of the built object.
			return new Markers(
				this.resourceType,
				this.lastModified,
				this.systemId,
				ImmutableMap.copyOf(this.links),
				this.embedded,
				ImmutableMap.copyOf(this.limits),
				this.trash,
				collectionHeader,
				ImmutableList.copyOf(this.markers));
		}
	}
	//endregion Static Builder Class

	// region Equals/HashCode/ToString
	@Override
	public boolean equals(Object other) {
		// Equal only when the superclass comparison, the header and the marker list all match;
		// list equality follows element order.
		if (this == other) {
			return true;
		}
		if (!(other instanceof Markers)) {
			return false;
		}
		Markers that = (Markers) other;
		return
			super.equals(that) &&
				Objects.equal(this.collectionHeader, that.collectionHeader) &&
				Objects.equal(this.markers, that.markers);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, plus the superclass hash.
		return Objects.hashCode(super.hashCode(), collectionHeader, markers);
	}
	@Override
	public String toString() {
		// The header is omitted from the text when it is null.
		return MoreObjects.toStringHelper(Markers.class)
			.add("collectionHeader", collectionHeader)
			.add(Field.MARKERS, markers)
			.add("super", super.toString())
			.omitNullValues()
			.toString();
	}
	//endregion Equals/HashCode/ToString

	public static Builder builder() {
		// Shortcut for an empty builder with type MARKERS.
		return new Builder();
	}

	public static Builder builder(Markers copy) {
		return new Builder(copy);
	}
}
