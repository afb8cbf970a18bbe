package com.meldavik.vms.serenity;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * One link of a resource: a relation and the URI it leads to. Resource builders take a collection
 * of these to replace their links.
 */
public final class SerenityLink {

    private final SerenityRelationEnum rel;
    private final URI href;

    private SerenityLink(SerenityRelationEnum rel, URI href) {
        this.rel = Preconditions.checkNotNull(rel, "rel");
        this.href = Preconditions.checkNotNull(href, "href");
    }

    public SerenityRelationEnum getRel() {
        return rel;
    }

    public URI getHref() {
        return href;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SerenityRelationEnum rel;
        private URI href;

        public Builder rel(SerenityRelationEnum rel) {
            this.rel = rel;
            return this;
        }

        public Builder href(URI href) {
            this.href = href;
            return this;
        }

        /**
         * Both rel and href are required.
         */
        public SerenityLink build() {
            return new SerenityLink(rel, href);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityLink)) {
            return false;
        }
        SerenityLink that = (SerenityLink) other;
        return rel == that.rel && Objects.equal(href, that.href);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rel, href);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SerenityLink.class)
                .add("rel", rel)
                .add("href", href)
                .toString();
    }
}
