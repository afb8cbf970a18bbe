/*
 * Models a single privilege resource: an id, the PermissionIdEnum it grants, an optional priority,
 * a restricted flag and relation links. Jackson builds it through the private constructor from
 * JSON that includes an "_links" map. Other code builds it through the Builder, which can set
 * fields one by one or first copy them from an existing Privilege and then override some. Links
 * pass through checkLinks before reaching the superclass, and the etag is always NULL_ETAG.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class Privilege extends SerenityResource {

    public static final class Field {

        public static final String ID = "id";
        public static final String PERMISSION = "permission";
        public static final String PRIORITY = "priority";
        public static final String RESTRICTED = "restricted";

    }

    @JsonProperty(Field.ID)
    private final String id;

    /**
     * PermissionIdEnum's JsonValue is its slash path, so USR_ASSIGNROLES is written as
     * "/usr/assignroles".
     */
    @JsonProperty(Field.PERMISSION)
    private final PermissionIdEnum permission;

    /**
     * Wrapped in Optional so a missing priority is absent, whereas restricted stays a plain
     * Boolean and may be null.
     */
    @JsonProperty(Field.PRIORITY)
    private final Optional<Integer> priority;

    @JsonProperty(Field.RESTRICTED)
    private final Boolean restricted;




    @JsonCreator
    private Privilege(@JsonProperty(Field.ID) String id,
                              @JsonProperty(Field.PERMISSION)PermissionIdEnum permission,
                              @JsonProperty(Field.PRIORITY)Integer priority,
                              @JsonProperty(Field.RESTRICTED)Boolean restricted,
                              @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Privileges carry no etag of their own; only the result of checkLinks, not the raw map,
        // is handed to the superclass.
        super(ResourceTypeEnum.PRIVILEGE, NULL_ETAG, checkLinks(links));
        this.id= id;
        this.permission = permission;
        this.priority = Optional.fromNullable(priority);
        this.restricted = restricted;


    }


    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.PERMISSION)
    public PermissionIdEnum getPermission() {
        return permission;
    }

    @JsonProperty(Field.PRIORITY)
    public Optional<Integer> getPriority() {
        return priority;
    }

    @JsonProperty(Field.RESTRICTED)
    public Boolean getRestricted() {
        return restricted;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Privilege)) {
            return false;
        }
        Privilege that = (Privilege) other;
        // Equal only when the superclass state and all four fields match; priority is compared as
        // an Optional, so two absent priorities are equal.
        return super.equals(other)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.permission, that.permission)
                && Objects.equal(this.priority, that.priority)
                && Objects.equal(this.restricted, that.restricted);
    }

    @Override
    public int hashCode() {
        // Superclass hash plus the hash of the same four fields that equals compares, so equal
        // privileges hash alike.
        return super.hashCode() + Objects.hashCode(id, permission, priority, restricted);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.ID, id)
                .add(Field.PERMISSION, permission)
                .add(Field.PRIORITY, priority)
                .add(Field.RESTRICTED, restricted)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private String id;
        private PermissionIdEnum permission;
        private Integer priority;
        private Boolean restricted;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
            //Nothing to init
        }


        public Privilege build() {
            return new Privilege(this.id, this.permission, this.priority, this.restricted, this.links);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder permission(PermissionIdEnum permission) {
            this.permission = permission;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder restricted(Boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        public Builder copy(Privilege copy) {
            this.id = copy.id;
            this.permission = copy.permission;
            // The Optionals are unwrapped back to nullable values because build() passes raw
            // values to the constructor, which wraps priority again; links come from the source's
            // inherited field.
            this.priority = copy.priority.orNull();
            this.restricted = copy.restricted;
            this.links = copy.links.orNull();
            return this;
        }

        /**
         * Takes links as a list of SerenityLink and stores the map that toMap builds from it, the
         * form the constructor expects.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(links);
            return this;
        }
    }
}
