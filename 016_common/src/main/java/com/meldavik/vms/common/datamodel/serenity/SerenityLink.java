package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * One hypermedia link: a relation and the URI it points to. Resources keep their links as a
 * relation-to-URI map; this pairs one entry of it.
 */
public class SerenityLink {

    private final SerenityRelationEnum rel;
    private final URI href;

    private SerenityLink(final SerenityRelationEnum rel, final URI href) {
        // Both parts are required; a link lacking either fails at build().
        this.rel = Preconditions.checkNotNull(rel);
        this.href = Preconditions.checkNotNull(href);
    }

    @JsonProperty("rel")
    public SerenityRelationEnum getRel() {
        return rel;
    }

    @JsonProperty("href")
    public URI getHref() {
        return href;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityLink)) {
            return false;
        }
        final SerenityLink that = (SerenityLink) other;
        return Objects.equal(rel, that.rel) && Objects.equal(href, that.href);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rel, href);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rel", rel)
                .add("href", href)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SerenityRelationEnum rel;
        private URI href;

        private Builder() {
        }

        public Builder rel(final SerenityRelationEnum rel) {
            this.rel = rel;
            return this;
        }

        public Builder href(final URI href) {
            this.href = href;
            return this;
        }

        public SerenityLink build() {
            return new SerenityLink(rel, href);
        }
    }
}
