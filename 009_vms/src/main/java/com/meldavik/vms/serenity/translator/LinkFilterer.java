/*
 * Exposes the inherited link filtering and link building to code outside the translator classes.
 * It works for any resource type given at construction, with an Authorization passed in directly
 * rather than injected. The filterLinks overloads differ only in how the parent id is given.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This translator is a stand alone class that exposes the underlying ability to
 * build/filter links.
 */
public class LinkFilterer extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(LinkFilterer.class);

    private Authorization auth;

    public LinkFilterer(ResourceTypeEnum type, Authorization auth) {
        super(type);
        LOG.debug("Building link filterer");
        this.auth = auth;
    }

    /**
     * For resources without a parent; passes an empty parent id.
     */
    public ImmutableMap<SerenityRelationEnum, URI> filterLinks(Object res, String id, Map<SerenityRelationEnum, URI> links) {
        return super.filterLinks(res, id, Optional.empty(), links);
    }

    /**
     * parentId must not be null, since Optional.of throws NullPointerException on null; use the
     * first overload when there is no parent.
     */
    public ImmutableMap<SerenityRelationEnum, URI> filterLinks(Object res, String id, String parentId, Map<SerenityRelationEnum, URI> links) {
        return super.filterLinks(res, id, Optional.of(parentId), links);
    }

    @Override
    public ImmutableMap<SerenityRelationEnum, URI> filterLinks(Object res, String id, Optional<String> parentId, Map<SerenityRelationEnum, URI> links) {
        return super.filterLinks(res, id, parentId, links);
    }

    /**
     * Returns a new LinkBuilder for the given resource, id and parent on each call.
     */
    public LinkBuilder newBuilder(Object res, String id, Optional<String> parentId) {
        return new LinkBuilder(res, id, parentId);
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }

}
