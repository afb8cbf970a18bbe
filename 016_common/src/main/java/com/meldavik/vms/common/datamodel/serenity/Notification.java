/*
 * Describes a notification as an id, a list of role ids and a map of relation links. Jackson
 * builds it from id, role_ids and _links, and the Builder builds it from a list of SerenityLink
 * turned into a map by SerenityResource.toMap. Both paths reach the protected constructor, which
 * passes the links through the base class's checkLinks and stores them with the NOTIFICATION type
 * and NULL_ETAG. Equality and hash combine the base result with id and role ids.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Notification resource
 */
public class Notification extends SerenityResource {

    public static final class Field {

        public static final String ID = "id";
        public static final String ROLE_IDS = "role_ids";

        //Patch filter
        public static final String Q_FILTER = "q";

    }

    @JsonProperty(Field.ID)
    private final String id;

    @JsonProperty(Field.ROLE_IDS)
    private final ImmutableList<String> roleIds;

    @JsonCreator
    protected Notification(@JsonProperty(Field.ID) String id,
                           @JsonProperty(Field.ROLE_IDS) ImmutableList<String> roleIds,
                           @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Links from Jackson and from the Builder alike go through checkLinks before reaching the
        // base constructor.
        super(ResourceTypeEnum.NOTIFICATION, NULL_ETAG, checkLinks(links));
        // Neither id nor roleIds is checked, so either may be null.
        this.id = id;
        this.roleIds = roleIds;
    }

    public String getId() {
        return id;
    }

    public ImmutableList<String> getRoleIds() {
        return roleIds;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Notification)) {
            return false;
        }
        Notification that = (Notification) other;
        return super.equals(other)

                && Objects.equal(this.id, that.id)
                && Objects.equal(this.roleIds, that.roleIds);
    }

    @Override
    public int hashCode() {
        // Base hash plus one combined hash of id and role ids, matching the parts compared in
        // equals.
        return super.hashCode()

                + Objects.hashCode(this.id, this.roleIds);
    }

    @Override
    public String toString() {
        return super.toStringHelper()

                .add(Field.ID, id).add(Field.ROLE_IDS, roleIds).toString();
    }

    /**
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds instances of {@link Notification}
     */
    public static final class Builder {

        private String id;

        private ImmutableList<String> roleIds;

        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * @return notification
         */
        public Notification build() {
            return new Notification(id, roleIds, links);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Add role ids
         *
         * @param roleIds list of role ids
         * @return builder
         */
        public Builder roleIds(ImmutableList<String> roleIds) {
            this.roleIds = roleIds;
            return this;
        }

        /**
         * Copy notification
         * @param copy notification to copy id and role ids from
         * @return builder
         */
        public Builder copy(Notification copy) {

            // Reads the other instance's fields directly and leaves links untouched, so links must
            // be set separately with links().
            this.id = copy.id;

            this.roleIds = copy.roleIds;

            return this;

        }

        public Builder links(ImmutableList<SerenityLink> links) {

            // A later call replaces the whole map rather than adding to it.
            this.links = SerenityResource.toMap(links);

            return this;

        }

    }

}
