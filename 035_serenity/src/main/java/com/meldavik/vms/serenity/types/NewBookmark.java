/*
 * Immutable resource model for a bookmark to be created, holding a required data source id and
 * time plus an optional description, group id and name, on top of the base fields in
 * SerenityResource. Both construction paths, Jackson through the annotated constructor and Builder
 * through build, run the same null checks on the two required fields. Length limits are a separate
 * step: validate must be called explicitly, since nothing in the constructor or build calls it.
 * FieldEnum lists every field by JSON name, type and accessor for generic access.
 * Builder(NewBookmark) seeds a builder from an existing instance so a modified copy can be made.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewBookmark extends SerenityResource {

   
public static final class Field {
		public static final String DATA_SOURCE_ID = "data_source_id";
	public static final String DESCRIPTION = "description";
	public static final String GROUP_ID = "group_id";
	public static final String NAME = "name";
	public static final String TIME = "time";
   		}

public enum FieldEnum implements SerenityField<NewBookmark> {
	/**
	 * DATA_SOURCE_ID and TIME accessors return the raw value, while the DESCRIPTION, GROUP_ID and
	 * NAME accessors return Optionals that callers must unwrap; every field is marked read-only.
	 */
	DATA_SOURCE_ID(Field.DATA_SOURCE_ID,String.class,NewBookmark::getDataSourceId,ReadWriteEnum.R),
	DESCRIPTION(Field.DESCRIPTION,String.class,NewBookmark::getDescription,ReadWriteEnum.R),
	GROUP_ID(Field.GROUP_ID,String.class,NewBookmark::getGroupId,ReadWriteEnum.R),
	NAME(Field.NAME,String.class,NewBookmark::getName,ReadWriteEnum.R),
	TIME(Field.TIME,DateTime.class,NewBookmark::getTime,ReadWriteEnum.R);
	private String name;
        private Class<?> type;
        private Function<NewBookmark,Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type, Function<NewBookmark,Object> accessor, ReadWriteEnum rw){
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }
        public String getName() {
            return this.name;
        }
        public Class<?> getType() {
            return this.type;
        }
        public Function<NewBookmark,Object> getAccessor() {
            return this.accessor;
        }
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Never null once constructed, because the constructor rejects a null value.
     */
    private final String dataSourceId;
    /**
     * The description, group id and name may each be null; their getters wrap them in Optionals.
     */
    private final String description;
    private final String groupId;
    private final String name;
    /**
     * Never null once constructed, for the same reason as dataSourceId.
     */
    private final DateTime time;

    /**
     * Upper bounds checked by validate, counted in characters of the string.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 255;
    private static final int MAX_NAME_LENGTH = 64;

    @JsonCreator
    public NewBookmark(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("data_source_id") String dataSourceId,
            @JsonProperty("description") String description,
            @JsonProperty("group_id") String groupId,
            @JsonProperty("name") String name,
            @JsonProperty("time") DateTime time) {
        // The base constructor runs first, so its own checks happen before the required fields
        // below are examined.
        super(resourceType,lastModified,systemId,links,embedded,limits,trash);
        // A missing data source id fails with a NullPointerException carrying this message; since
        // it is checked before time, a bookmark missing both reports the data source id.
        Preconditions.checkNotNull(dataSourceId,"dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        this.description = description;
        this.groupId = groupId;
        this.name = name;
        Preconditions.checkNotNull(time,"time (DateTime) is a required field");
        this.time = time;
    }

    /**
    * @return String
    */
    @JsonProperty("data_source_id")
    public String getDataSourceId() {
        // Returned without an Optional because the constructor guarantees a value.
        return dataSourceId;
    }

    /**
    * @return Optional&lt;String&gt;
    */
    @JsonProperty("description")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
    * @return Optional&lt;String&gt;
    */
    @JsonProperty("group_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getGroupId() {
        return Optional.ofNullable(groupId);
    }

    /**
    * @return Optional&lt;String&gt;
    */
    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
    * @return DateTime
    */
    @JsonProperty("time")
    public DateTime getTime() {
        // Returned without an Optional because the constructor guarantees a value.
        return time;
    }

    /**
     * Refuses, with 400 Bad Request, a description longer than 255 characters or a name longer
     * than 64.
     */
    public void validate() {
        // Description is checked before name, so when both are too long, for example a
        // 300-character description with a 70-character name, the description is the one reported.
        SerenityPreconditions.checkLength(description, MAX_DESCRIPTION_LENGTH, Field.DESCRIPTION);
        SerenityPreconditions.checkLength(name, MAX_NAME_LENGTH, Field.NAME);
    }

    @SuppressWarnings({"WeakerAccess","unused"})
    public static class Builder {
        // Defaults to NEW_BOOKMARK so builder() yields the right resource type; the copy
        // constructor replaces it with the original's type.
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_BOOKMARK;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();
        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
        private Map<String,SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private String description;
        private String groupId;
        private String name;
        private DateTime time;

        public Builder() { }
        // dataSourceId and time are copied directly because they are never null, while the
        // optional fields are unwrapped to null; the original's maps are merged into this
        // builder's own HashMaps, so later changes stay in the builder.
        public Builder(NewBookmark original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId();
            this.description = original.getDescription().orElse(null);
            this.groupId = original.getGroupId().orElse(null);
            this.name = original.getName().orElse(null);
            this.time = original.getTime();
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
            this.links.put(k,v);
            return this;
        }
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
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
            this.embedded.put(k,v);
            return this;
        }
        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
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
            this.limits.put(k,v);
            return this;
        }
        public Builder addLimits(Map<String,SerenityResource> limits) {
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

        // Required: build throws if this is still null when it is called.
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        // Required: build throws if this is still null when it is called.
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }
        // Replaces every link: the map is cleared first, and when two links share a rel only the
        // later href remains. A null collection fails with a NullPointerException.
        @SuppressWarnings("UnusedReturnValue")
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link) -> {
                URI uri = this.links.put(link.getRel(),link.getHref());
            });
            return this;
        }
        // Required-field checks happen here through the constructor, but length limits do not, so
        // a 70-character name builds without error until validate is called; links and limits are
        // copied into ImmutableMaps, which reject null keys or values, while embedded is passed as
        // the builder's own HashMap.
        public NewBookmark build() {
            return new NewBookmark(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.dataSourceId,
                this.description,
                this.groupId,
                this.name,
                this.time
            );
        }
    }

    /**
     * Equal only when the base fields and all five bookmark fields match, with null optional
     * fields equal only to null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NewBookmark)) return false;
        NewBookmark that = (NewBookmark) other;
        return super.equals(that)
            && Objects.equal(this.dataSourceId,that.dataSourceId)
            && Objects.equal(this.description,that.description)
            && Objects.equal(this.groupId,that.groupId)
            && Objects.equal(this.name,that.name)
            && Objects.equal(this.time,that.time);
    }
    /**
     * Hashes the same fields that equals compares, so equal bookmarks hash alike.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),this.dataSourceId,this.description,this.groupId,this.name,this.time);
    }

    /**
     * omitNullValues leaves any unset optional field out of the text.
     */
    public String toString() {
        return MoreObjects.toStringHelper(NewBookmark.class)
            .add("dataSourceId",this.dataSourceId)
            .add("description",this.description)
            .add("groupId",this.groupId)
            .add("name",this.name)
            .add("time",this.time)
            .add("super",super.toString())
            .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    public static Builder builder(NewBookmark copy) {
        return new Builder(copy);
    }
}
