/*
 * Holds the permission logic shared by the translators. A subclass passes its resource type to the
 * constructor and supplies the Authorization through getAuth. filterItem and rejectItem decide
 * whether a whole item is visible by checking READ, while filterLink and the inner LinkBuilder
 * decide link by link. The operation checked for a relation comes from getOp, which prefers an
 * entry registered with override over the relation's own default. LinkBuilder is an inner class,
 * so it shares the enclosing translator's resource type, override map and Authorization.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(TranslatorBase.class);

    private ResourceTypeEnum resourceType;

    /**
     * Empty unless override is called. It is per instance, so overrides affect only this
     * translator.
     */
    private Map<SerenityRelationEnum, CrudOperationEnum> opOverrideMap = new EnumMap<>(SerenityRelationEnum.class);

    public TranslatorBase(ResourceTypeEnum resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Each relation may be overridden at most once. A second call for the same relation fails
     * checkState with IllegalStateException and keeps the first value. An override affects only
     * getOp calls made after it.
     */
    public void override(SerenityRelationEnum rel, CrudOperationEnum op) {
        Preconditions.checkState(!opOverrideMap.containsKey(rel), "It looks like override is being used incorrectly");
        opOverrideMap.put(rel, op);
    }

    /**
     * Copies, in the map's iteration order, only the entries whose relation passes filterLink. The
     * input is a Map, so no relation repeats and the immutable builder cannot meet a duplicate
     * key.
     */
    protected ImmutableMap<SerenityRelationEnum, URI> filterLinks(Object res, String id, Optional<String> parentId,
            Map<SerenityRelationEnum, URI> links) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = ImmutableMap.builder();

        links.entrySet()
                .stream()
                .filter(e -> filterLink(res, id, parentId, e.getKey()))
                .forEach(builder::put);
        return builder.build();
    }

    protected boolean filterItem(Object res, String id, Optional<String> parentId) {
        return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.READ);
    }

    protected boolean rejectItem(Object res, String id, Optional<String> parentId) {
        return !filterItem(res, id, parentId);
    }

    /**
     * EDIT and DELETE are checked against the item itself as UPDATE and DELETE, which bypasses
     * getOp and any override. A relation with a relation class is checked only at type level, for
     * the type derived from that class, under getOp. Any other relation is always kept.
     */
    protected boolean filterLink(Object res, String id, Optional<String> parentId, SerenityRelationEnum rel) {
        if (rel == SerenityRelationEnum.EDIT) {
            return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.UPDATE);
        } else if (rel == SerenityRelationEnum.MELDAVIK_REL_DELETE) {
            return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.DELETE);
        } else if (rel.getRelationClass().isPresent()) {
            final boolean ret = getAuth().isPermissible(
                    ResourceTypeEnum.fromRelClass(rel.getRelationClass().get()),
                    getOp(rel)
            );
            LOG.trace("Filtering out {}? {}", rel, !ret);
            return ret;
        }
        return true;
    }

    protected CrudOperationEnum getOp(SerenityRelationEnum rel) {
        return opOverrideMap.getOrDefault(rel, rel.getCrudOperationEnum());
    }

    protected abstract Authorization getAuth();

    /**
     * Collects links for one item, keeping each link only when its URI is non-null and the check
     * passes. Adding the same relation twice makes build throw IllegalArgumentException, because
     * Guava's ImmutableMap.Builder rejects duplicate keys.
     */
    public class LinkBuilder {
        ImmutableMap.Builder<SerenityRelationEnum, URI> links = ImmutableMap.builder();
        private Optional<String> parentId;
        private Object obj;
        private String id;

        public LinkBuilder(Object obj, String id, Optional<String> parentId) {
            this.obj = obj;
            this.id = id;
            this.parentId = parentId;
        }

        public LinkBuilder addOwnLink(SerenityRelationEnum rel, URI uri) {
            if (uri != null
                    && getAuth().isPermissible(resourceType, obj, id, parentId, getOp(rel))) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * Like addOwnLink, but checks the item under altType instead of the translator's own
         * resource type.
         */
        public LinkBuilder addOwnLink(ResourceTypeEnum altType, SerenityRelationEnum rel, URI uri) {
            if (uri != null
                    && getAuth().isPermissible(altType, obj, id, parentId, getOp(rel))) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * Accepts only relations whose default operation is READ and throws
         * IllegalArgumentException otherwise. The check is a type-level READ, not tied to this
         * item.
         */
        public LinkBuilder addCollectionLink(ResourceTypeEnum type, SerenityRelationEnum rel, URI uri) {
            Preconditions.checkArgument(rel.getCrudOperationEnum() == CrudOperationEnum.READ);
            if (uri != null
                    && getAuth().isPermissible(type, CrudOperationEnum.READ)) {
                links.put(rel, uri);
            }
            return this;
        }

        public LinkBuilder addOtherLink(ResourceTypeEnum type, Object res, String id, Optional<String> parentId,
                SerenityRelationEnum rel, URI uri) {
            if (uri != null
                    && getAuth().isPermissible(type, res, id, parentId, getOp(rel))) {
                links.put(rel, uri);
            }
            return this;
        }

        public LinkBuilder addOtherLink(ResourceTypeEnum type, SerenityRelationEnum rel, URI uri) {
            if (uri != null
                    && getAuth().isPermissible(type, getOp(rel))) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * Checks the child type with no object or id and this item's id as parent id. The question
         * asked is whether the caller may act on this item's children.
         */
        public LinkBuilder addChildLink(ResourceTypeEnum type, SerenityRelationEnum rel, URI uri) {
            if (uri != null
                    && getAuth().isPermissible(type, Optional.empty(), Optional.empty(),
                                               Optional.of(id), getOp(rel))) {
                links.put(rel, uri);
            }
            return this;
        }

        public Map<SerenityRelationEnum, URI> build() {
            return links.build();
        }
    }
}
