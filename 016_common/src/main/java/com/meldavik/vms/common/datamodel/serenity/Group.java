/*
 * Models a named group with a non-empty id and a list of child groups, as a GROUP resource that
 * also carries an etag, links and embedded resources. Jackson builds it through the private
 * constructor, and Builder.build calls that same constructor after wrapping its embedded map in an
 * EmbeddedContainer, so both paths share the same checks. Children are themselves Group objects,
 * so equals, hashCode and toString recurse through the whole tree.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class Group extends SerenityResource {
    
    /**
     * Never null but may be empty; a leaf group holds ImmutableList.of().
     */
    private final ImmutableList<Group> children;
    private final String name;
    private final String id;
    
    public static final class Field {
        public static final String CHILDREN = "children";
        public static final String NAME = "name";
        public static final String ID = "id";
    }
    
    @JsonCreator
    private Group(
            @JsonProperty("etag") final String etag,
            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty(Field.CHILDREN) final ImmutableList<Group> children,
            @JsonProperty(Field.NAME) final String name,
            @JsonProperty(Field.ID) final String id,
            @JsonProperty("_embedded") final EmbeddedContainer embedded) {
        super(ResourceTypeEnum.GROUP, etag, checkLinks(links), embedded);
        
        // name and id must each be non-null and non-empty, otherwise NullPointerException or
        // IllegalArgumentException is thrown; children must be non-null, so a JSON group without a
        // children property is rejected.
        Preconditions.checkArgument(!Preconditions.checkNotNull(name).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        this.children = Preconditions.checkNotNull(children);
        this.name = name;
        this.id = id;
    } 

    @JsonProperty(Field.CHILDREN)
    public ImmutableList<Group> getChildren() {
        return children;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }
    
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Group)) {
            return false;
        }
        final Group that = (Group) other;
        return super.equals(other)
                && Objects.equal(this.children, that.children)
                && Objects.equal(this.name, that.name) 
                && Objects.equal(this.id, that.id);
    }
    
    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(children, name, id);
    }
    
    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.CHILDREN, children)
                .add(Field.NAME, name)
                .add(Field.ID, id)
                .toString();
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Fields start null, so build fails unless name, id and children are set, either by setters or
     * by copy; call children() for a group with no children. The builder exposes no etag setter,
     * so an etag comes only from copy.
     */
    public static final class Builder {
        
        private String etag;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private ImmutableList<Group> children;
        private String name;
        private String id;
        private ImmutableMap<SerenityRelationEnum, SerenityResource> embedded;
        
        private Builder() { }
        
        /**
         * Copies every field, including the etag, and unwraps the links and embedded Optionals to
         * possibly null maps; the children list is the same immutable instance, not a copy.
         */
        public Builder copy(final Group copyFrom) {
            this.etag = copyFrom.etag;
            this.links = copyFrom.links.orNull();
            this.children = copyFrom.children;
            this.name = copyFrom.name;
            this.id = copyFrom.id;
            this.embedded = copyFrom.embedded.orNull();
            return this;
        }
        
        public Group build() {
            // The embedded map is wrapped in a new EmbeddedContainer on every build, even when no
            // map was set.
            return new Group(etag, links, children, name, id, new EmbeddedContainer(embedded));
        }
        
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }
        
        public Builder children(final ImmutableList<Group> children) {
            this.children = children;
            return this;
        }
        
        public Builder children() {
            this.children = ImmutableList.of();
            return this;
        }
        
        public Builder name(final String name) {
            this.name = name;
            return this;
        }
        
        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder embedded(final ImmutableMap<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded = embedded;
            return this;
        }
    }
}
