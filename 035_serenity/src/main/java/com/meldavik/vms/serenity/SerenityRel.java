package com.meldavik.vms.serenity;

import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.Optional;

/**
 * A link relation of the serenity API. toString() gives the relation as written on the wire (the
 * key under "_links" and "_embedded"); the resource type tells what following the link returns or
 * takes, and the operation what following it does.
 *
 * SerenityRelationEnum holds the relations shared by all resources; a resource type may declare its
 * own relations as a nested Rel enum.
 */
public interface SerenityRel {

    ResourceTypeEnum getRelationResourceType();

    CrudOperationEnum getCrudOperationEnum();

    /**
     * The class of the resource this relation leads to, when it leads to a typed resource.
     */
    default Optional<Class<? extends SerenityResource>> getRelationClass() {
        return getRelationResourceType().getRelationClass();
    }
}
