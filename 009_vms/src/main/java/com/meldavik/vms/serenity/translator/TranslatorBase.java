/*
 * Holds shared permission logic for resource translators. A subclass fixes the resource type in
 * its constructor and supplies an Authorization through getAuth, and every check here asks that
 * Authorization about the fixed type. filterItem decides whether a whole item may be read,
 * filterLink and filterLinks prune an existing link map, and the inner LinkBuilder checks each
 * link as it is added. getAuth is called on every check, so it must return a bound Authorization
 * before any of these run.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(TranslatorBase.class);
    private ResourceTypeEnum resourceType;

    public TranslatorBase(ResourceTypeEnum type) {
        this.resourceType = type;
    }

    /**
     * Copies links, keeping each entry whose relation filterLink accepts. The source is a Map, so
     * no key repeats and the builder cannot fail on duplicates; entry order follows the source
     * map's iteration order.
     */
    protected ImmutableMap<SerenityRelationEnum, URI> filterLinks(Object res, String id, Optional<String> parentId, Map<SerenityRelationEnum, URI> links) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = ImmutableMap.builder();
        links.entrySet().stream()
            .filter(e -> filterLink(res, id, parentId, e.getKey()))
            .forEach(builder::put);
        return builder.build();
    }

    /**
     * Returns true when the context may READ this item; parentId is passed through unchanged.
     */
    protected boolean filterItem(Object res, String id, Optional<String> parentId) {
        return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.READ);
    }

    protected boolean rejectItem(Object res, String id, Optional<String> parentId) {
        return !filterItem(res, id, parentId);
    }

    /**
     * EDIT and MELDAVIK_REL_DELETE are checked against this item with UPDATE and DELETE. Other
     * relations that have a relation class are checked at type level only, using the type mapped
     * from that class and the relation's own operation, with no item. Relations without a class
     * always pass.
     */
    protected boolean filterLink(Object res, String id, Optional<String> parentId, SerenityRelationEnum rel) {

        if (rel == SerenityRelationEnum.EDIT)
            return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.UPDATE);
        else if (rel == SerenityRelationEnum.MELDAVIK_REL_DELETE)
            return getAuth().isPermissible(resourceType, res, id, parentId, CrudOperationEnum.DELETE);

        else if (rel.getRelationClass().isPresent()) {
            boolean ret =  getAuth().isPermissible(ResourceTypeEnum.fromRelClass(rel.getRelationClass().get()), rel.getCrudOperationEnum());
            LOG.trace("Filtering out {}? {}", rel, !ret);
            return ret;
        }
        return true;
    }

    protected abstract Authorization getAuth();

    /**
     * This class is inner, not static, so each builder uses the enclosing translator's
     * resourceType and getAuth. Each add method makes one permission check, puts the link only if
     * it passes, and returns this for chaining.
     */
    public class LinkBuilder {
        /**
         * Guava's builder throws on build if one relation is put twice, even when the two puts
         * come from different add methods.
         */
        ImmutableMap.Builder<SerenityRelationEnum,URI> links = ImmutableMap.builder();
        private Optional<String> parentId;
        private Object obj;
        private String id;

        public LinkBuilder(Object obj, String id, Optional<String> parentId) {
            this.obj = obj;
            this.id = id;
            this.parentId = parentId;
        }

        public LinkBuilder addOwnLink(SerenityRelationEnum rel, URI uri) {
            if( getAuth().isPermissible(resourceType, obj, id, parentId, rel.getCrudOperationEnum()) ) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * Add Link for a different type
         * @param altType type
         * @param rel SerenityRelationEnum
         * @param uri URI
         * @return LinkBuilder (this)
         */
        public LinkBuilder addOwnLink(ResourceTypeEnum altType, SerenityRelationEnum rel, URI uri) {
            if( getAuth().isPermissible(altType, obj, id, parentId, rel.getCrudOperationEnum()) ) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * add collection link. The type must have ReadOperation
         * @param type ResourceTypeEnum to check read permission on
         * @param rel Relation used. Must be READ operation
         * @param uri URI of collection/list
         * @return LinkBuilder (this)
         */
        public LinkBuilder addCollectionLink(ResourceTypeEnum type, SerenityRelationEnum rel, URI uri) {
            // Guava's checkArgument throws IllegalArgumentException for a relation that is not
            // READ, before any permission check is made.
            Preconditions.checkArgument(rel.getCrudOperationEnum() == CrudOperationEnum.READ);
            if( getAuth().isPermissible(type, CrudOperationEnum.READ)) {
                links.put(rel, uri);
            }
            return this;
        }

        public LinkBuilder addOtherLink(ResourceTypeEnum type, Object res, String id, Optional<String> parentId, SerenityRelationEnum rel, URI uri) {
            if( getAuth().isPermissible(type, res, id, parentId, rel.getCrudOperationEnum())) {
                links.put(rel, uri);
            }
            return this;
        }

        /**
         * Add items that is a child to object and only check for permission on that type
         * @param type ResourceTypeEnum
         * @param rel SerenityRelationEnum
         * @param uri URI of resource
         * @return LinkBuilder (this)
         */
        public LinkBuilder addChildLink(ResourceTypeEnum type, SerenityRelationEnum rel, URI uri) {
            // No object or id is given for the child. This builder's id is passed as the parent
            // id, so the check is for that type under this object.
            if (getAuth().isPermissible(type, Optional.empty(), Optional.empty(), Optional.of(id), rel.getCrudOperationEnum())) {
                links.put(rel, uri);
            }
            return this;
        }

        public Map<SerenityRelationEnum,URI> build() {
            return links.build();
        }
    }
}
