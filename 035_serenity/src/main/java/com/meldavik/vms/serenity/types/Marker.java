/*
 * Holds one marker resource: an id and x/y coordinates that must be present, plus an optional
 * direction, name and resource reference, on top of the shared metadata kept by SerenityResource.
 * Jackson creates instances through the annotated constructor, which enforces the required fields,
 * and writes them back through the annotated getters, leaving out empty optional ones.
 * Marker.Builder assembles or copies instances in code and ends in that same constructor, so the
 * same checks apply. Patch carries a partial update of the writable fields and keeps a key set of
 * the fields it was given, so an explicit null differs from an omitted field.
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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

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

public class Marker extends SerenityResource {

	private final Double direction;
	private final String id;
	private final String name;
	private final ResourceRef resourceRef;
	private final Double x;
	private final Double y;

	/**
	 * JSON property names, shared by the constructor and getter annotations, the patch setters and
	 * FieldEnum, so a renamed property needs changing only here.
	 */
	public final static class Field {
		public static final String DIRECTION = "direction";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String RESOURCE_REF = "resource_ref";
		public static final String X = "x";
		public static final String Y = "y";
	}
	/**
	 * Describes each field for generic code: its JSON name, its declared type, a getter taking a
	 * Marker, and whether it is read-only (R) or writable (RW). ID is the only read-only entry,
	 * which matches Patch having no id.
	 */
	public enum FieldEnum implements SerenityField<Marker> {
		DIRECTION(Field.DIRECTION, Double.class, Marker::getDirection, SerenityField.ReadWriteEnum.RW),
		ID(Field.ID, String.class, Marker::getId, SerenityField.ReadWriteEnum.R),
		NAME(Field.NAME, String.class, Marker::getName, SerenityField.ReadWriteEnum.RW),
		RESOURCE_REF(Field.RESOURCE_REF, ResourceRef.class, Marker::getResourceRef, SerenityField.ReadWriteEnum.RW),
		X(Field.X, Double.class, Marker::getX, SerenityField.ReadWriteEnum.RW),
		Y(Field.Y, Double.class, Marker::getY, SerenityField.ReadWriteEnum.RW);
		;

		private String name;
		private Class<?> type;
		private Function<Marker, Object> accessor;
		private SerenityField.ReadWriteEnum rw;

		FieldEnum(String name,
			Class<?> type,
			Function<Marker, Object> accessor,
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
		public Function<Marker, Object> getAccessor() {
			return accessor;
		}

		@Override
		public SerenityField.ReadWriteEnum getReadWrite() {
			return rw;
		}
	};


	/**
	 * Partial update of the writable fields. Each setter stores its value and adds the field's
	 * name to the key set held by SerenityPatch, and each getter reports the value together with
	 * whether its key is present.
	 */
	public static class Patch extends SerenityPatch {
		private Double direction;

		private String name;

		private ResourceRef resourceRef;

		private Double x;

		private Double y;

		/**
		 * Used by Jackson: starts with an empty key set, and each JSON property then arrives
		 * through an annotated setter or through setUnknown, both of which record its key.
		 */
		@JsonCreator
		@SuppressWarnings("unused")
		protected Patch() {
			super(new HashSet<String>());
		}

		/**
		 * Takes the key set and the values as given without checking that they agree, so a value
		 * whose key is absent is stored but reported as not set.
		 */
		public Patch(Set<String> patchKeys, Double direction, String name, ResourceRef resourceRef, Double x, Double y) {
			super(patchKeys);

			this.direction = direction;
			this.name = name;
			this.resourceRef = resourceRef;
			this.x = x;
			this.y = y;
		}

		//region Setters
		@JsonProperty(Field.DIRECTION)
		public Patch setDirection(Double direction) {
			// The key is recorded even when direction is null, which is how a patch asks to clear
			// a field rather than leave it alone.
			addKey(Field.DIRECTION);
			this.direction = direction;
			return this;
		}

		@JsonProperty(Field.NAME)
		public Patch setName(String name) {
			addKey(Field.NAME);
			this.name = name;
			return this;
		}

		@JsonProperty(Field.RESOURCE_REF)
		public Patch setResourceRef(ResourceRef resourceRef) {
			addKey(Field.RESOURCE_REF);
			this.resourceRef = resourceRef;
			return this;
		}

		@JsonProperty(Field.X)
		public Patch setX(Double x) {
			addKey(Field.X);
			this.x = x;
			return this;
		}

		@JsonProperty(Field.Y)
		public Patch setY(Double y) {
			addKey(Field.Y);
			this.y = y;
			return this;
		}
		//endregion Setters

		//region isSet Getters
		public boolean isDirectionSet() {
			return isSet(Field.DIRECTION);
		}

		/**
		 * Pairs the stored value with its set flag; e.g. after setDirection(null) the flag is true
		 * and the value null, while on a fresh patch the flag is false.
		 */
		public OptionallySet<Double> getDirection() {
			return OptionallySet.of(direction, isSet(Field.DIRECTION));
		}

		public boolean isNameSet() {
			return isSet(Field.NAME);
		}

		public OptionallySet<String> getName() {
			return OptionallySet.of(name, isSet(Field.NAME));
		}

		public boolean isResourceRefSet() {
			return isSet(Field.RESOURCE_REF);
		}

		public OptionallySet<ResourceRef> getResourceRef() {
			return OptionallySet.of(resourceRef, isSet(Field.RESOURCE_REF));
		}

		public boolean isXSet() {
			return isSet(Field.X);
		}

		public OptionallySet<Double> getX() {
			return OptionallySet.of(x, isSet(Field.X));
		}

		public boolean isYSet() {
			return isSet(Field.Y);
		}

		public OptionallySet<Double> getY() {
			return OptionallySet.of(y, isSet(Field.Y));
		}

		//endregion isSet Getters

		// region Static Builder Class

		public static class Builder {
			/**
			 * Keys are held apart from the values so the methods below can edit them on their own;
			 * build passes both to the Patch constructor.
			 */
			private Set<String> patchKeys = new HashSet<>();
			private Double direction;
			private String name;
			private ResourceRef resourceRef;
			private Double x;
			private Double y;

			public Builder() {
			}

			/**
			 * Copies the original's key set first and then each value through orElse(null), so the
			 * copy reports the same fields as set.
			 */
			public Builder(Patch original) {
				addPatchKeys(original.getPatchKeys());
				this.direction = original.getDirection().orElse(null);
				this.name = original.getName().orElse(null);
				this.resourceRef = original.getResourceRef().orElse(null);
				this.x = original.getX().orElse(null);
				this.y = original.getY().orElse(null);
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
			 * Removes only the key; the stored value stays in the builder and reaches the built
			 * Patch, where it is then reported as not set.
			 */
			public Builder removePatchKeys(String patchKeys) {
				this.patchKeys.remove(patchKeys);
				return this;
			}

			public Builder clearPatchKeys() {
				this.patchKeys.clear();
				return this;
			}

			/**
			 * Like the Patch setters, each of these adds its field's key, so a null passed here
			 * still marks the field as set.
			 */
			public Builder direction(Double direction) {
				addPatchKeys(Field.DIRECTION);
				this.direction = direction;
				return this;
			}

			public Builder name(String name) {
				addPatchKeys(Field.NAME);
				this.name = name;
				return this;
			}

			public Builder resourceRef(ResourceRef resourceRef) {
				addPatchKeys(Field.RESOURCE_REF);
				this.resourceRef = resourceRef;
				return this;
			}

			public Builder x(Double x) {
				addPatchKeys(Field.X);
				this.x = x;
				return this;
			}

			public Builder y(Double y) {
				addPatchKeys(Field.Y);
				this.y = y;
				return this;
			}

			/**
			 * Nothing is checked here, so an empty builder yields a patch with no keys and all
			 * values null.
			 */
			public Patch build() {
				return new Patch(
					patchKeys, direction, name, resourceRef, x, y);
			}
		}
		//endregion Static Builder Class

		//region Equals/HashCode/ToString
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Patch)) {
				return false;
			}
			Patch that = (Patch) other;
			// Two patches are equal only if the superclass comparison succeeds and all five values
			// match, with two nulls counting as equal.
			return
				super.equals(that) &&
					Objects.equal(this.direction, that.direction) &&
					Objects.equal(this.name, that.name) &&
					Objects.equal(this.resourceRef, that.resourceRef) &&
					Objects.equal(this.x, that.x) &&
					Objects.equal(this.y, that.y);
		}

		@Override
		public int hashCode() {
			// Mixes the superclass hash with the same five values that equals compares, keeping
			// the two consistent.
			return Objects.hashCode(super.hashCode(), direction, name, resourceRef, x, y);
		}
		@Override
		public String toString() {
			// Null values are omitted; resource_ref is labelled resourceRef here, while the other
			// fields use their JSON names.
			return MoreObjects.toStringHelper(Patch.class)
				.add(Field.DIRECTION, direction)
				.add(Field.NAME, name)
				.add("resourceRef", resourceRef)
				.add(Field.X, x)
				.add(Field.Y, y)
				.add("super", super.toString())
				.omitNullValues()
				.toString();
		}
		//endregion Equals/HashCode/ToString

		public static Patch.Builder builder() {
			return new Patch.Builder();
		}

		public static Patch.Builder builder(Patch copy) {
			return new Patch.Builder(copy);
		}


		/**
		 * Hands each writable field's JSON name and current value to out, nulls included and
		 * whether or not its key is set.
		 */
		@Override
		protected void serializeHelper(BiConsumer<String, Object> out) {
			out.accept(Field.DIRECTION, direction);
			out.accept(Field.NAME, name);
			out.accept(Field.RESOURCE_REF, resourceRef);
			out.accept(Field.X, x);
			out.accept(Field.Y, y);
		}

		/**
		 * Catches JSON properties that have no matching setter: the key is recorded but the value
		 * is dropped, so the patch reports that name as set with nothing stored for it.
		 */
		@JsonAnySetter
		@SuppressWarnings("unused")
		protected void setUnknown(String key, Object value) {
			addKey(key);
		}
	}

	/**
	 * Jackson entry point: the underscore-prefixed properties are the shared metadata passed to
	 * SerenityResource, and the rest are this resource's own fields; Builder.build calls this same
	 * constructor.
	 */
	@JsonCreator
	public Marker(
		@JsonProperty("_type") ResourceTypeEnum resourceType,
		@JsonProperty("_last_modified") DateTime lastModified,
		@JsonProperty("_system_id") String systemId,
		@JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class)
		ImmutableMap<SerenityRelationEnum, URI> links,
		@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
		@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
		@JsonProperty("_trash") Boolean trash,
		@JsonProperty(Field.DIRECTION) Double direction,
		@JsonProperty(Field.ID) String id,
		@JsonProperty(Field.NAME) String name,
		@JsonProperty(Field.RESOURCE_REF) ResourceRef resourceRef,
		@JsonProperty(Field.X) Double x,
		@JsonProperty(Field.Y) Double y
	) {
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);

		this.direction = direction;

		// Required fields are checked in the order id, x, y, and the first null one throws
		// NullPointerException with its message; direction, name and resourceRef may be null.
		Preconditions.checkNotNull(id,
			"id (String) is a required field");
		this.id = id;

		this.name = name;
		this.resourceRef = resourceRef;

		Preconditions.checkNotNull(x,
			"x (Double) is a required field");
		this.x = x;

		Preconditions.checkNotNull(y,
			"y (Double) is a required field");
		this.y = y;
	}

	/**
	 * Wraps the nullable field so that callers and Jackson see an empty Optional when it is
	 * absent; NON_EMPTY then keeps the property out of the output.
	 */
	@JsonProperty(Field.DIRECTION)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<Double> getDirection() {

		return Optional.ofNullable(direction);
	}

	/**
	 * id, x and y are returned directly because the constructor has already rejected null for each
	 * of them.
	 */
	@JsonProperty(Field.ID)

	public String getId() {
		return id;
	}

	@JsonProperty(Field.NAME)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getName() {

		return Optional.ofNullable(name);
	}

	@JsonProperty(Field.RESOURCE_REF)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<ResourceRef> getResourceRef() {

		return Optional.ofNullable(resourceRef);
	}

	@JsonProperty(Field.X)

	public Double getX() {
		return x;
	}

	@JsonProperty(Field.Y)

	public Double getY() {
		return y;
	}

	//region Static Builder Class
	public static class Builder {
		/**
		 * Defaults to MARKER so callers need not set the type; the resourceType method is
		 * protected, so only subclasses or this package can change it.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.MARKER;
		private DateTime lastModified;
		private String systemId;
		/**
		 * Mutable working maps; build turns links and limits into immutable copies.
		 */
		private Map<SerenityRelationEnum, URI> links = new HashMap<>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private Double direction;
		private String id;
		private String name;
		private ResourceRef resourceRef;
		private Double x;
		private Double y;

		public Builder() {
		}

		/**
		 * Copies every field of an existing marker, unwrapping the optional ones to null, so build
		 * on an unchanged copy passes the same values to the constructor.
		 */
		public Builder(Marker original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.direction = original.getDirection().orElse(null);
			this.id = original.getId();
			this.name = original.getName().orElse(null);
			this.resourceRef = original.getResourceRef().orElse(null);
			this.x = original.getX();
			this.y = original.getY();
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
		 * Putting a relation that is already present replaces its URI.
		 */
		public Builder addLinks(SerenityRelationEnum k, URI v) {
			links.put(k, v);
			return this;
		}

		public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
			this.links.putAll(links);
			return this;
		}

		/**
		 * Removing a relation that isn't present leaves the map unchanged.
		 */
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
		public Builder direction(Double direction) {
			this.direction = direction;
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
		public Builder resourceRef(ResourceRef resourceRef) {
			this.resourceRef = resourceRef;
			return this;
		}
		public Builder x(Double x) {
			this.x = x;
			return this;
		}
		public Builder y(Double y) {
			this.y = y;
			return this;
		}

		/**
		 * Replaces all existing links with the given ones, keyed by relation; a null collection
		 * throws NullPointerException, and when two links share a relation the later one wins.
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
		 * Fails with NullPointerException from the constructor when id, x or y was never set;
		 * ImmutableMap.copyOf also throws on any null key or value in links or limits.
		 */
		public Marker build() {
			return new Marker(
				this.resourceType,
				this.lastModified,
				this.systemId,
				ImmutableMap.copyOf(this.links),
				this.embedded,
				ImmutableMap.copyOf(this.limits),
				this.trash,
				this.direction,
				this.id,
				this.name,
				this.resourceRef,
				this.x,
				this.y);
		}
	}
	//endregion Static Builder Class

	// region Equals/HashCode/ToString
	@Override
	public boolean equals(Object other) {
		// Equal only when the superclass comparison and all six marker fields match.
		if (this == other) {
			return true;
		}
		if (!(other instanceof Marker)) {
			return false;
		}
		Marker that = (Marker) other;
		return
			super.equals(that) &&
				Objects.equal(this.direction, that.direction) &&
				Objects.equal(this.id, that.id) &&
				Objects.equal(this.name, that.name) &&
				Objects.equal(this.resourceRef, that.resourceRef) &&
				Objects.equal(this.x, that.x) &&
				Objects.equal(this.y, that.y);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, plus the superclass hash.
		return Objects.hashCode(super.hashCode(), direction, id, name, resourceRef, x, y);
	}
	@Override
	public String toString() {
		// Null fields are omitted, so an absent direction, name or resourceRef doesn't appear.
		return MoreObjects.toStringHelper(Marker.class)
			.add(Field.DIRECTION, direction)
			.add(Field.ID, id)
			.add(Field.NAME, name)
			.add("resourceRef", resourceRef)
			.add(Field.X, x)
			.add(Field.Y, y)
			.add("super", super.toString())
			.omitNullValues()
			.toString();
	}
	//endregion Equals/HashCode/ToString

	public static Builder builder() {
		// Shortcut for a builder that starts with type MARKER and empty maps.
		return new Builder();
	}

	public static Builder builder(Marker copy) {
		// Starts from the given marker's values, for making a changed copy of it.
		return new Builder(copy);
	}
}
