/*
 * Immutable resource model that adds one optional list of user info to the base resource fields
 * handled by SerenityResource. Jackson builds instances through the annotated constructor, reading
 * base keys such as "_type" and "_links" plus "user_info", and writes the list back through
 * getUserInfo, which is marked to be left out when empty. FieldEnum exposes that one field by JSON
 * name, declared type and accessor for code that reads fields generically. Builder gathers values
 * in mutable maps and turns them into an instance in build. Builder(Multiview) seeds a builder
 * from an existing instance so a modified copy can be made.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Multiview extends SerenityResource {

   
public static final class Field {
		public static final String USER_INFO = "user_info";
   		}

public enum FieldEnum implements SerenityField<Multiview> {
	/**
	 * The accessor returns the Optional produced by getUserInfo rather than the bare list, so
	 * generic callers must unwrap it; the field is marked read-only.
	 */
	USER_INFO(Field.USER_INFO,ImmutableList.class,Multiview::getUserInfo,ReadWriteEnum.R);
	private String name;
        private Class<?> type;
        private Function<Multiview,Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type, Function<Multiview,Object> accessor, ReadWriteEnum rw){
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
        public Function<Multiview,Object> getAccessor() {
            return this.accessor;
        }
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Null when the JSON had no "user_info" key or the builder never set it; getUserInfo turns
     * that null into an empty Optional.
     */
    private final ImmutableList<UserInfo> userInfo;

    @JsonCreator
    public Multiview(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("user_info") ImmutableList<UserInfo> userInfo) {
        // Base fields go to SerenityResource unchanged; userInfo is stored without a null check
        // because it is optional.
        super(resourceType,lastModified,systemId,links,embedded,limits,trash);
        this.userInfo = userInfo;
    }

    /**
    * @return Optional&lt;ImmutableList&lt;UserInfo&gt;&gt;
    */
    @JsonProperty("user_info")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<UserInfo>> getUserInfo() {
        return Optional.ofNullable(userInfo);
    }

    @SuppressWarnings({"WeakerAccess","unused"})
    public static class Builder {
        // Defaults to MULTIVIEW so builder() yields the right resource type without a call to
        // resourceType; the copy constructor overwrites it with the original's type.
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MULTIVIEW;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();
        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
        private Map<String,SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private ImmutableList<UserInfo> userInfo;

        public Builder() { }
        // Unwraps each Optional to null so an absent value stays absent in the copy, and merges
        // the original's maps into this builder's own HashMaps, so later add, remove or clear
        // calls change only the builder.
        public Builder(Multiview original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.userInfo = original.getUserInfo().orElse(null);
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
        // Removing a relation that is not present leaves the map unchanged.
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

        public Builder userInfo(ImmutableList<UserInfo> userInfo) {
            this.userInfo = userInfo;
            return this;
        }
        // Replaces every link, not just adds: the map is cleared first, and when two links share a
        // rel the later one's href wins. A null collection fails at once with a
        // NullPointerException.
        @SuppressWarnings("UnusedReturnValue")
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link) -> {
                URI uri = this.links.put(link.getRel(),link.getHref());
            });
            return this;
        }
        // Links and limits are copied into ImmutableMaps here, which rejects null keys or values
        // with a NullPointerException; embedded is handed over as the builder's own HashMap
        // without a copy at this point.
        public Multiview build() {
            return new Multiview(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.userInfo
            );
        }
    }

    /**
     * Equal only when the base fields and userInfo both match; a null userInfo equals only another
     * null userInfo.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Multiview)) return false;
        Multiview that = (Multiview) other;
        return super.equals(that)
            && Objects.equal(this.userInfo,that.userInfo);
    }
    /**
     * Combines the same fields that equals compares, so equal instances hash alike.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),this.userInfo);
    }

    /**
     * omitNullValues drops userInfo from the text when it is null, leaving just the base
     * resource's text.
     */
    public String toString() {
        return MoreObjects.toStringHelper(Multiview.class)
            .add("userInfo",this.userInfo)
            .add("super",super.toString())
            .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    public static Builder builder(Multiview copy) {
        return new Builder(copy);
    }
}
