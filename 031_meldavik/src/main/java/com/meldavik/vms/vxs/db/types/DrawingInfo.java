/*
 * Maps one row of the drawing table to a JPA entity and describes each of its properties through
 * the Field enum, whose name, type, optional and join flags, accessor, setter and join target let
 * generic code read and write a DrawingInfo without calling its getters by name. New instances
 * come from the Builder, which fills defaults and passes everything to the public constructor,
 * where id, provider, markers, lastModified and tags must be non-null. Every setter, and every
 * add, remove or clear on the markers and tags lists, calls modified before it changes the field.
 * equals, hashCode, toString, shadow and merge look only at the scalar columns and leave the
 * relations alone.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DrawingProviderEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@SuppressWarnings("serial")
@Entity
@Table(name = "drawing")
@BatchSize(size = 555)
public class DrawingInfo extends EntityWithId {

	/**
	 * One constant per persisted property, where the third and fourth constructor arguments are
	 * the optional and join flags. Optional is true for exactly the properties whose getter
	 * returns Optional. It is false for id, provider, markers, lastModified and tags, which the
	 * entity constructor rejects as null.
	 */
	public enum Field implements DbField<DrawingInfo> {
		DRAWING_ID("drawingId", Long.class, true, false, DrawingInfo::getDrawingId, DrawingInfo::setDrawingId),
		ID("id", String.class, false, false, DrawingInfo::getId, DrawingInfo::setId),
		NAME("name", String.class, true, false, DrawingInfo::getName, DrawingInfo::setName),
		IMAGE_TYPE("imageType", String.class, true, false, DrawingInfo::getImageType, DrawingInfo::setImageType),
		PROVIDER("provider", DrawingProviderEnum.class, false, false, DrawingInfo::getProvider, DrawingInfo::setProvider),
		/**
		 * MARKERS and TAGS pass null as the setter, so getSetter returns null for them, and their
		 * contents change only through add, remove, clear or setMarkers and setTags. The last two
		 * arguments name the related entity and its field that points back here, matching the
		 * mappedBy names on the markers and tags fields.
		 */
		MARKERS("markers", List.class, false, true, DrawingInfo::getMarkers, null,
				MarkerInfo.class, MarkerInfo.Field.DRAWING),
		IMAGE("image", BinaryResourceInfo.class, true, true, DrawingInfo::getImage, DrawingInfo::setImage),
		BINARY_DATA("binaryData", BinaryResourceInfo.class, true, true, DrawingInfo::getBinaryData, DrawingInfo::setBinaryData),
		OWNER_NAME("ownerName", String.class, true, false, DrawingInfo::getOwnerName, DrawingInfo::setOwnerName),
		OWNER("owner", UserInfo.class, true, true, DrawingInfo::getOwner, DrawingInfo::setOwner),
		LAST_MODIFIED("lastModified", DateTime.class, false, false, DrawingInfo::getLastModified, DrawingInfo::setLastModified),
		TAGS("tags", List.class, false, true, DrawingInfo::getTags, null,
				TagInfo.class, TagInfo.Field.DRAWINGS);


		private final String name;
		private final Class<?> type;
		private final Function<DrawingInfo, Object> accessor;
		private final BiConsumer<DrawingInfo, Object> setter;
		private final boolean optional;
		private final boolean isJoin;

		/**
		 * The six-argument constructor leaves these null, so getJoinType and getBackRef return
		 * empty for every constant except MARKERS and TAGS.
		 */
		private Class<EntityBase> joinType;
		private DbField<EntityBase> backRef;

		<V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin,
				final Function<DrawingInfo, Object> accessor, final BiConsumer<DrawingInfo, V> setter,
				final Class<? extends EntityBase> joinType, final DbField<? extends EntityBase> backRef) {
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;
			this.accessor = accessor;
			// Unchecked cast: the setter is stored as taking Object, so a value of the wrong type
			// fails with ClassCastException only when the setter runs.
			this.setter = (BiConsumer<DrawingInfo, Object>) setter;
			this.joinType = (Class<EntityBase>) joinType;
			this.backRef = (DbField<EntityBase>) backRef;
		}

		<V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin,
				final Function<DrawingInfo, Object> accessor, final BiConsumer<DrawingInfo, V> setter) {
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;
			this.accessor = accessor;
			this.setter = (BiConsumer<DrawingInfo, Object>) setter;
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
		public boolean isOptional() {
			return optional;
		}

		@Override
		public boolean isJoin() {
			return isJoin;
		}

		@Override
		public Class<DrawingInfo> getEntityClass() {
			return DrawingInfo.class;
		}

		public Function<DrawingInfo, Object> getAccessor() {
			return accessor;
		}

		@Override
		public BiConsumer<DrawingInfo, Object> getSetter() {
			return setter;
		}

		@Override
		public Optional<Class<EntityBase>> getJoinType() {
			return Optional.ofNullable(joinType);
		}

		@Override
		public Optional<DbField<EntityBase>> getBackRef() {
			return Optional.ofNullable(backRef);
		}
	}

	/**
	 * Each insert takes the next value of drawing_drawing_id_seq, and allocationSize 1 means one
	 * sequence call per new row. A new entity may carry null here, and getDrawingId wraps it in
	 * Optional.
	 */
	@Id
	@SequenceGenerator(name = "drawing_drawing_id_seq", sequenceName = "drawing_drawing_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "drawing_drawing_id_seq")
	@Column(name = "drawing_id")
	private Long drawingId;

	/**
	 * A separate String key, apart from the numeric primary key; the constructor requires it and
	 * the overriding getId returns it.
	 */
	private String id;

	private String name;

	@Column(name = "image_type")
	private String imageType;

	/**
	 * Stored as the constant's name, so renaming a DrawingProviderEnum constant makes existing
	 * rows unreadable as that value.
	 */
	@Enumerated(EnumType.STRING)
	private DrawingProviderEnum provider;

	/**
	 * Inverse side: MarkerInfo's drawing field holds the foreign key, so JPA writes the link from
	 * that side, and adding to this list alone stores nothing for the marker. BatchSize lets
	 * Hibernate load the marker lists of up to 555 drawings in one query.
	 */
	@BatchSize(size = 555)
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "drawing")
	private List<MarkerInfo> markers;

	/**
	 * CascadeType.REMOVE deletes the image row along with the drawing. orphanRemoval also deletes
	 * the previous resource when setImage replaces it or sets it to null.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "image_id")
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, optional = true)
	private BinaryResourceInfo image;

	/**
	 * Same removal rules as image, applied through the binary_data_id column.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "binary_data_id")
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, optional = true)
	private BinaryResourceInfo binaryData;

	@Column(name = "owner_name")
	private String ownerName;

	/**
	 * Eager, so the owning user loads together with the drawing. ownerName is a separate column,
	 * and setOwner does not update it.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "user_id")
	@ManyToOne(fetch = FetchType.EAGER)
	private UserInfo owner;

	/**
	 * DateTimeConverter maps the Joda DateTime to and from the column.
	 */
	@Column(name = "last_modified")
	@Convert(converter = DateTimeConverter.class)
	private DateTime lastModified;

	/**
	 * Inverse side of the many-to-many that TagInfo's drawings field owns, so the join rows follow
	 * that side, not this list.
	 */
	@BatchSize(size = 555)
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "drawings")
	private List<TagInfo> tags;

	/**
	 * Used by JPA and by shadow. It skips the null checks of the public constructor, so every
	 * field starts null.
	 */
	protected DrawingInfo() {
	}

	/**
	 * The lists are stored as given, not copied, so later add, remove or clear calls change the
	 * caller's list object too. A null drawingId is accepted for rows not yet inserted.
	 * Preconditions.checkNotNull throws NullPointerException with the quoted message.
	 */
	public DrawingInfo(final Long drawingId, final String id, final String name, final String imageType, final DrawingProviderEnum provider,
					   final List<MarkerInfo> markers, final BinaryResourceInfo image, final BinaryResourceInfo binaryData, final String ownerName,
					   final UserInfo owner, final DateTime lastModified, final List<TagInfo> tags) {
		this.drawingId = drawingId;
		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;
		this.name = name;
		this.imageType = imageType;
		Preconditions.checkNotNull(provider, "provider (DrawingProviderEnum) is a required field");
		this.provider = provider;
		Preconditions.checkNotNull(markers, "markers (List<MarkerInfo>) is a required field");
		this.markers = markers;
		this.image = image;
		this.binaryData = binaryData;
		this.ownerName = ownerName;
		this.owner = owner;
		Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
		this.lastModified = lastModified;
		Preconditions.checkNotNull(tags, "tags (List<TagInfo>) is a required field");
		this.tags = tags;
	}

	public Optional<Long> getDrawingId() {
		return Optional.ofNullable(drawingId);
	}

	@Override
	public String getId() {
		return id;
	}

	public Optional<String> getName() {
		return Optional.ofNullable(name);
	}

	public Optional<String> getImageType() {
		return Optional.ofNullable(imageType);
	}

	public DrawingProviderEnum getProvider() {
		return provider;
	}

	/**
	 * Read-only view over the live list: it reflects later adds and removes, but add on it throws
	 * UnsupportedOperationException. Changes must therefore go through addMarkers and the related
	 * methods, which report MARKERS to modified.
	 */
	public List<MarkerInfo> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public Optional<BinaryResourceInfo> getImage() {
		return Optional.ofNullable(image);
	}

	public Optional<BinaryResourceInfo> getBinaryData() {
		return Optional.ofNullable(binaryData);
	}

	public Optional<String> getOwnerName() {
		return Optional.ofNullable(ownerName);
	}

	public Optional<UserInfo> getOwner() {
		return Optional.ofNullable(owner);
	}

	public DateTime getLastModified() {
		return lastModified;
	}

	public List<TagInfo> getTags() {
		return Collections.unmodifiableList(tags);
	}


	/**
	 * modified receives the old value, the new value and the field, so it must run before the
	 * assignment, or this.drawingId would already hold the new value. Returns this for chaining,
	 * as every setter here does.
	 */
	public DrawingInfo setDrawingId(final Long drawingId) {
		modified(this.drawingId, drawingId, Field.DRAWING_ID);
		this.drawingId = drawingId;
		return this;
	}

	@Override
	public DrawingInfo setId(final String id) {
		modified(this.id, id, Field.ID);
		this.id = id;
		return this;
	}

	public DrawingInfo setName(final String name) {
		modified(this.name, name, Field.NAME);
		this.name = name;
		return this;
	}

	public DrawingInfo setImageType(final String imageType) {
		modified(this.imageType, imageType, Field.IMAGE_TYPE);
		this.imageType = imageType;
		return this;
	}

	public DrawingInfo setProvider(final DrawingProviderEnum provider) {
		modified(this.provider, provider, Field.PROVIDER);
		this.provider = provider;
		return this;
	}

	/**
	 * Only the field is reported, with no old or new value.
	 */
	public DrawingInfo addMarkers(final MarkerInfo markers) {
		modified(Field.MARKERS);
		this.markers.add(markers);
		return this;
	}

	public DrawingInfo addMarkers(final Collection<MarkerInfo> markers) {
		modified(Field.MARKERS);
		this.markers.addAll(markers);
		return this;
	}

	/**
	 * modified(MARKERS) runs even when the marker is absent and remove changes nothing.
	 */
	public DrawingInfo removeMarkers(final MarkerInfo markers) {
		modified(Field.MARKERS);
		this.markers.remove(markers);
		return this;
	}

	public DrawingInfo clearMarkers() {
		modified(Field.MARKERS);
		markers.clear();
		return this;
	}

	/**
	 * Replaces the list object itself and keeps the new list as given. Null is accepted, but
	 * getMarkers would then throw NullPointerException from unmodifiableList.
	 */
	public DrawingInfo setMarkers(final List<MarkerInfo> markers) {
		modified(this.markers, markers, Field.MARKERS);
		this.markers = markers;
		return this;
	}

	public DrawingInfo setImage(final BinaryResourceInfo image) {
		modified(this.image, image, Field.IMAGE);
		this.image = image;
		return this;
	}

	public DrawingInfo setBinaryData(final BinaryResourceInfo binaryData) {
		modified(this.binaryData, binaryData, Field.BINARY_DATA);
		this.binaryData = binaryData;
		return this;
	}

	public DrawingInfo setOwnerName(final String ownerName) {
		modified(this.ownerName, ownerName, Field.OWNER_NAME);
		this.ownerName = ownerName;
		return this;
	}

	public DrawingInfo setOwner(final UserInfo owner) {
		modified(this.owner, owner, Field.OWNER);
		this.owner = owner;
		return this;
	}

	@Override
	public DrawingInfo setLastModified(final DateTime lastModified) {
		modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
		this.lastModified = lastModified;
		return this;
	}

	public DrawingInfo addTags(final TagInfo tags) {
		modified(Field.TAGS);
		this.tags.add(tags);
		return this;
	}

	public DrawingInfo addTags(final Collection<TagInfo> tags) {
		modified(Field.TAGS);
		this.tags.addAll(tags);
		return this;
	}

	public DrawingInfo removeTags(final TagInfo tags) {
		modified(Field.TAGS);
		this.tags.remove(tags);
		return this;
	}

	public DrawingInfo clearTags() {
		modified(Field.TAGS);
		tags.clear();
		return this;
	}

	/**
	 * Same as setMarkers: the list is kept as given, and a null list makes getTags throw.
	 */
	public DrawingInfo setTags(final List<TagInfo> tags) {
		modified(this.tags, tags, Field.TAGS);
		this.tags = tags;
		return this;
	}

	/**
	 * Mutable staging for a new DrawingInfo. markers and tags start as fresh empty lists, and
	 * lastModified starts as the time the Builder was created. build therefore fails only when id
	 * or provider is missing, or when lastModified is nulled by hand.
	 */
	public static class Builder {
		private Long drawingId;
		private String id;
		private String name;
		private String imageType;
		private DrawingProviderEnum provider;
		private List<MarkerInfo> markers = new ArrayList<>();
		private BinaryResourceInfo image;
		private BinaryResourceInfo binaryData;
		private String ownerName;
		private UserInfo owner;
		private DateTime lastModified = DateTime.now();
		private List<TagInfo> tags = new ArrayList<>();

		public Builder() {
		}

		/**
		 * Unwraps empty Optionals back to null. Markers and tags are added into the builder's own
		 * new lists, so editing the builder leaves the original's lists untouched.
		 */
		public Builder(final DrawingInfo original) {
			this.drawingId = original.getDrawingId().orElse(null);
			this.id = original.getId();
			this.name = original.getName().orElse(null);
			this.imageType = original.getImageType().orElse(null);
			this.provider = original.getProvider();
			this.addMarkers(original.getMarkers());
			this.image = original.getImage().orElse(null);
			this.binaryData = original.getBinaryData().orElse(null);
			this.ownerName = original.getOwnerName().orElse(null);
			this.owner = original.getOwner().orElse(null);
			this.lastModified = original.getLastModified();
			this.addTags(original.getTags());
		}

		public Builder drawingId(final Long drawingId) {
			this.drawingId = drawingId;
			return this;
		}

		public Builder id(final String id) {
			this.id = id;
			return this;
		}

		public Builder name(final String name) {
			this.name = name;
			return this;
		}

		public Builder imageType(final String imageType) {
			this.imageType = imageType;
			return this;
		}

		public Builder provider(final DrawingProviderEnum provider) {
			this.provider = provider;
			return this;
		}

		public Builder addMarkers(final MarkerInfo markers) {
			this.markers.add(markers);
			return this;
		}

		public Builder addMarkers(final Collection<MarkerInfo> markers) {
			this.markers.addAll(markers);
			return this;
		}

		public Builder removeMarkers(final MarkerInfo markers) {
			this.markers.remove(markers);
			return this;
		}

		public Builder clearMarkers() {
			markers.clear();
			return this;
		}

		public Builder image(final BinaryResourceInfo image) {
			this.image = image;
			return this;
		}

		public Builder binaryData(final BinaryResourceInfo binaryData) {
			this.binaryData = binaryData;
			return this;
		}

		public Builder ownerName(final String ownerName) {
			this.ownerName = ownerName;
			return this;
		}

		public Builder owner(final UserInfo owner) {
			this.owner = owner;
			return this;
		}

		public Builder lastModified(final DateTime lastModified) {
			this.lastModified = lastModified;
			return this;
		}

		public Builder addTags(final TagInfo tags) {
			this.tags.add(tags);
			return this;
		}

		public Builder addTags(final Collection<TagInfo> tags) {
			this.tags.addAll(tags);
			return this;
		}

		public Builder removeTags(final TagInfo tags) {
			this.tags.remove(tags);
			return this;
		}

		public Builder clearTags() {
			tags.clear();
			return this;
		}

		/**
		 * The builder's lists are passed on without copying. Calling addMarkers or addTags on the
		 * same builder after build also changes the built entity, and a second build shares those
		 * same lists.
		 */
		public DrawingInfo build() {
			return new DrawingInfo(drawingId, id, name, imageType, provider, markers, image, binaryData, ownerName, owner, lastModified, tags);
		}
	}

	/**
	 * Compares only drawingId and the scalar columns, ignoring markers, image, binaryData, owner
	 * and tags. For example, two drawings with the same id and name but different tags are equal.
	 * An unsaved copy with a null drawingId differs from the stored row whose drawingId is 7.
	 */
	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof DrawingInfo)) {
			return false;
		}
		final DrawingInfo that = (DrawingInfo) other;
		return Objects.equal(drawingId, that.drawingId) &&
			Objects.equal(this.id, that.id) &&
			Objects.equal(this.name, that.name) &&
			Objects.equal(this.imageType, that.imageType) &&
			Objects.equal(this.provider, that.provider) &&
			Objects.equal(this.ownerName, that.ownerName) &&
			Objects.equal(this.lastModified, that.lastModified);
	}

	/**
	 * Uses the same seven fields as equals, so equal drawings hash alike. Setting any of these
	 * fields changes the hash, including for a drawing already held in a HashSet.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(drawingId, id, name, imageType, provider, ownerName, lastModified);
	}

	/**
	 * Lists only the scalar fields, drops any that are null, and reads no relation field.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(DrawingInfo.class)
			.add("drawingId", drawingId)
			.add("id", id)
			.add("name", name)
			.add("imageType", imageType)
			.add("provider", provider)
			.add("ownerName", ownerName)
			.add("lastModified", lastModified)
			.omitNullValues()
			.toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(final DrawingInfo copy) {
		return new Builder(copy);
	}

	/**
	 * Builds a filter that matches rows by drawingId through the DRAWING_ID field. The raw cast to
	 * Operation fits the result to Operation<DrawingInfo>.
	 */
	@Override
	public Operation<DrawingInfo> identity() {
		return (Operation) Field.DRAWING_ID.isEqualTo(drawingId);
	}

	/**
	 * Copies the scalar columns and sets drawingId and every relation to null. Fields are assigned
	 * directly, so modified is never called. getMarkers or getTags on the shadow throws
	 * NullPointerException, because unmodifiableList rejects null.
	 */
	@Override
	public DrawingInfo shadow() {
		final DrawingInfo shadow = new DrawingInfo();
		shadow.drawingId = null;
		shadow.id = this.id;
		shadow.name = this.name;
		shadow.imageType = this.imageType;
		shadow.provider = this.provider;
		shadow.markers = null;
		shadow.image = null;
		shadow.binaryData = null;
		shadow.ownerName = this.ownerName;
		shadow.owner = null;
		shadow.lastModified = this.lastModified;
		shadow.tags = null;
		return shadow;
	}

	/**
	 * checkArgument throws IllegalArgumentException for any other entity type, and also for null,
	 * since instanceof is false for null.
	 */
	@Override
	public DrawingInfo merge(final EntityBase that) {
		Preconditions.checkArgument(that instanceof DrawingInfo);
		return merge((DrawingInfo) that);
	}

	/**
	 * Merges with every Field enabled.
	 */
	public DrawingInfo merge(final DrawingInfo that) {
		return merge(that, EnumSet.allOf(Field.class));
	}

	/**
	 * Copies only id, name, imageType, provider, ownerName and lastModified from that, through the
	 * setters, so each copy reaches modified. DRAWING_ID and the relation fields are ignored even
	 * when they are in the set, so {NAME, TAGS} copies just the name. Null values in that are
	 * copied too and overwrite present ones.
	 */
	public DrawingInfo merge(final DrawingInfo that, final Set<Field> fieldsToMerge) {
		if (fieldsToMerge.contains(Field.ID)) {
			this.setId(that.id);
		}
		if (fieldsToMerge.contains(Field.NAME)) {
			this.setName(that.name);
		}
		if (fieldsToMerge.contains(Field.IMAGE_TYPE)) {
			this.setImageType(that.imageType);
		}
		if (fieldsToMerge.contains(Field.PROVIDER)) {
			this.setProvider(that.provider);
		}
		if (fieldsToMerge.contains(Field.OWNER_NAME)) {
			this.setOwnerName(that.ownerName);
		}
		if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
			this.setLastModified(that.lastModified);
		}
		return this;
	}
}
