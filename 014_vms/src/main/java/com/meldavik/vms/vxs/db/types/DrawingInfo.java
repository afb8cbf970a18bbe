/*
 * Maps a row of the drawing table to a JPA entity that carries a string id, an optional name and
 * owner, a modification time, an owned image, shared binary data, and lists of markers and tags.
 * The Field enum describes each property for the DbField query API. For the two list properties it
 * also names the element entity and the field on that entity that points back to the drawing. New
 * instances come from the constructor, which rejects null for id, markers, lastModified and tags,
 * and are usually made through Builder, whose defaults supply empty lists and the current time.
 * The getters return read-only views, so the lists change only through the add, remove and clear
 * methods.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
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

import org.joda.time.DateTime;

/**
 * Persistent entity for a drawing.
 */
@Entity
@Table(name = "drawing")
public class DrawingInfo extends EntityWithId {

    /**
     * The optional flags match the constructor's checks: id, markers, lastModified and tags are
     * required, and everything else may be null. MARKERS and TAGS use the six-argument constructor
     * to record their element class and back-reference field.
     */
    public enum Field implements DbField<DrawingInfo> {
        DRAWING_ID("drawingId", Long.class, true, DrawingInfo::getDrawingId),
        ID("id", String.class, false, DrawingInfo::getId),
        NAME("name", String.class, true, DrawingInfo::getName),
        MARKERS("markers", List.class, false, DrawingInfo::getMarkers, MarkerInfo.class, MarkerInfo.Field.DRAWING),
        IMAGE("image", BinaryResourceInfo.class, true, DrawingInfo::getImage),
        BINARYDATA("binaryData", BinaryResourceInfo.class, true, DrawingInfo::getBinaryData),
        OWNER_NAME("ownerName", String.class, true, DrawingInfo::getOwnerName),
        OWNER("owner", UserInfo.class, true, DrawingInfo::getOwner),
        LAST_MODIFIED("lastModified", DateTime.class, false, DrawingInfo::getLastModified),
        TAGS("tags", List.class, false, DrawingInfo::getTags, TagInfo.class, TagInfo.Field.DRAWINGS);

        private final String name;
        private final Class<?> type;
        private final Function<DrawingInfo, Object> accessor;
        private final boolean optional;
        /**
         * Widened through an unchecked cast so one field can hold any entity class; only the
         * six-argument constructor sets it.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        Field(String name, Class<?> type, boolean optional, Function<DrawingInfo, Object> accessor,
              Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        Field(String name, Class<?> type, boolean optional, Function<DrawingInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<DrawingInfo> getEntityClass() {
            return DrawingInfo.class;
        }

        public Function<DrawingInfo, Object> getAccessor() {
            return accessor;
        }

        /**
         * Empty for every constant except MARKERS and TAGS, because the four-argument constructor
         * leaves joinType and backRef null.
         */
        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /*
     * No-argument constructor for the JPA API.
     */
    protected DrawingInfo() {
    }

    /**
     * Stores the given lists themselves rather than copies, so the list passed in, such as a
     * Builder's, becomes the entity's own list and later changes to it show in the entity.
     */
    public DrawingInfo(
        Long drawingId,
        String id,
        String name,
        List<MarkerInfo> markers,
        BinaryResourceInfo image,
        BinaryResourceInfo binaryData,
        String ownerName,
        UserInfo owner,
        DateTime lastModified,
        List<TagInfo> tags) {

        this.drawingId = drawingId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.markers = Preconditions.checkNotNull(markers, "markers (List<MarkerInfo>) is a required field");
        this.image = image;
        this.binaryData = binaryData;
        this.ownerName = ownerName;
        this.owner = owner;
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.tags = Preconditions.checkNotNull(tags, "tags (List<TagInfo>) is a required field");
    }

    /**
     * allocationSize 1 makes the provider draw one sequence value per inserted row.
     */
    @Id
    @SequenceGenerator(
        name = "drawing_drawing_id_seq",
        sequenceName = "drawing_drawing_id_seq",
        allocationSize = 1
    )
    @GeneratedValue(
        strategy = GenerationType.SEQUENCE,
        generator = "drawing_drawing_id_seq"
    )
    @Column(name = "drawing_id")
    private Long drawingId;

    /**
     * The string identifier returned by getId(), which overrides the parent type's method; it is
     * separate from the numeric drawingId key.
     */
    private String id;

    private String name;

    /**
     * A unidirectional one-to-many mapping: the drawing_id foreign key sits in the marker table
     * and is maintained from this side, and the list loads on first access.
     */
    @JoinColumn(name = "drawing_id")
    @OneToMany(fetch = FetchType.LAZY)
    private List<MarkerInfo> markers;

    /**
     * The image belongs to this drawing alone. All entity operations cascade to it, and because of
     * orphanRemoval, replacing or clearing it through setImage deletes the old BinaryResourceInfo
     * row.
     */
    @JoinColumn(name = "image_id")
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, optional = true)
    private BinaryResourceInfo image;

    /**
     * Many drawings may point to the same resource, so nothing cascades to it, and replacing it
     * never deletes the old row.
     */
    @JoinColumn(name = "binary_data_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private BinaryResourceInfo binaryData;

    @Column(name = "owner_name")
    private String ownerName;

    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo owner;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * This is the inverse side of TagInfo's drawings mapping. JPA writes the join rows from the
     * tag side, so addTags here changes only the in-memory list unless the tag's drawings list is
     * changed as well.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "drawings")
    private List<TagInfo> tags;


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

    /**
     * A read-only view over the live list: it reflects later addMarkers or removeMarkers calls,
     * but any change made through it throws UnsupportedOperationException.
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


    public DrawingInfo setDrawingId(Long drawingId) {
        this.drawingId = drawingId;
        return this;
    }

    public DrawingInfo setId(String id) {
        this.id = id;
        return this;
    }

    public DrawingInfo setName(String name) {
        this.name = name;
        return this;
    }

    public DrawingInfo addMarkers(MarkerInfo markers) {
        this.markers.add(markers);
        return this;
    }

    public DrawingInfo addMarkers(Collection<MarkerInfo> markers) {
        this.markers.addAll(markers);
        return this;
    }

    /**
     * Removes the first element equal to the argument, and leaves the list unchanged if no element
     * matches.
     */
    public DrawingInfo removeMarkers(MarkerInfo markers) {
        this.markers.remove(markers);
        return this;
    }

    public DrawingInfo clearMarkers() {
        this.markers.clear();
        return this;
    }

    public DrawingInfo setImage(BinaryResourceInfo image) {
        this.image = image;
        return this;
    }

    public DrawingInfo setBinaryData(BinaryResourceInfo binaryData) {
        this.binaryData = binaryData;
        return this;
    }

    public DrawingInfo setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public DrawingInfo setOwner(UserInfo owner) {
        this.owner = owner;
        return this;
    }

    public DrawingInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Changes only the list held in this entity; see the tags mapping for what gets saved.
     */
    public DrawingInfo addTags(TagInfo tags) {
        this.tags.add(tags);
        return this;
    }

    public DrawingInfo addTags(Collection<TagInfo> tags) {
        this.tags.addAll(tags);
        return this;
    }

    public DrawingInfo removeTags(TagInfo tags) {
        this.tags.remove(tags);
        return this;
    }

    public DrawingInfo clearTags() {
        this.tags.clear();
        return this;
    }


    /**
     * Starts with empty mutable lists and lastModified set to the moment the Builder is created,
     * not the moment build() runs. As a result, the required list and time fields are filled
     * unless they are set to null explicitly.
     */
    public static class Builder {
        private Long drawingId;
        private String id;
        private String name;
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
         * Copies the original's markers and tags into this builder's fresh lists through
         * addMarkers and addTags, so editing the copy's lists leaves the original untouched. The
         * DateTime.now() default is replaced by the original's lastModified.
         */
        public Builder(DrawingInfo original) {

            this.drawingId = original.getDrawingId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            addMarkers(original.getMarkers());
            this.image = original.getImage().orElse(null);
            this.binaryData = original.getBinaryData().orElse(null);
            this.ownerName = original.getOwnerName().orElse(null);
            this.owner = original.getOwner().orElse(null);
            this.lastModified = original.getLastModified();
            addTags(original.getTags());
        }


        public Builder drawingId(Long drawingId) {
            this.drawingId = drawingId;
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

        public Builder addMarkers(MarkerInfo markers) {
            this.markers.add(markers);
            return this;
        }

        public Builder addMarkers(Collection<MarkerInfo> markers) {
            this.markers.addAll(markers);
            return this;
        }

        public Builder removeMarkers(MarkerInfo markers) {
            this.markers.remove(markers);
            return this;
        }

        public Builder clearMarkers() {
            this.markers.clear();
            return this;
        }

        public Builder image(BinaryResourceInfo image) {
            this.image = image;
            return this;
        }

        public Builder binaryData(BinaryResourceInfo binaryData) {
            this.binaryData = binaryData;
            return this;
        }

        public Builder ownerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        public Builder owner(UserInfo owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Passing null here makes build() fail, because lastModified is required.
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder addTags(TagInfo tags) {
            this.tags.add(tags);
            return this;
        }

        public Builder addTags(Collection<TagInfo> tags) {
            this.tags.addAll(tags);
            return this;
        }

        public Builder removeTags(TagInfo tags) {
            this.tags.remove(tags);
            return this;
        }

        public Builder clearTags() {
            this.tags.clear();
            return this;
        }


        /**
         * Hands the builder's own list objects to the entity, so calling build() twice gives two
         * drawings that share the same marker and tag lists.
         */
        public DrawingInfo build() {
            return new DrawingInfo(
                    drawingId,
                    id,
                    name,
                    markers,
                    image,
                    binaryData,
                    ownerName,
                    owner,
                    lastModified,
                    tags);
        }
    }

    /**
     * Compares only drawingId, id, name, ownerName and lastModified, so comparing never reads the
     * lazily loaded lists. Two drawings that differ only in their tags or image are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DrawingInfo)) {
            return false;
        }

        DrawingInfo that = (DrawingInfo) other;
        return Objects.equal(this.drawingId, that.drawingId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.ownerName, that.ownerName) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Uses the same five fields as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            drawingId,
            id,
            name,
            ownerName,
            lastModified);
    }

    /**
     * Leaves out relations and lists, and omitNullValues skips a null drawingId, name or
     * ownerName.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DrawingInfo.class)
            .add("drawingId", drawingId)
            .add("id", id)
            .add("name", name)
            .add("ownerName", ownerName)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DrawingInfo copy) {
        return new Builder(copy);
    }

    /**
     * Matches by the numeric drawingId, not the string id; while drawingId is still null, the
     * expression compares against null.
     */
    @Override
    public Operation<DrawingInfo> identity() {
        return (Operation) Field.DRAWING_ID.isEqualTo(drawingId);
    }
}
