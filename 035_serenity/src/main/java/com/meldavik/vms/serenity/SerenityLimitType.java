package com.meldavik.vms.serenity;

import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.Arrays;
import java.util.Optional;

/**
 * The resource types that may stand under "_limits", each with the class it is read into.
 */
public enum SerenityLimitType {
    LIMIT_BOOLEAN(ResourceTypeEnum.LIMIT_BOOLEAN),
    LIMIT_FLOAT(ResourceTypeEnum.LIMIT_FLOAT),
    LIMIT_INTEGER(ResourceTypeEnum.LIMIT_INTEGER),
    LIMIT_LIST(ResourceTypeEnum.LIMIT_LIST),
    LIMIT_OBJECT(ResourceTypeEnum.LIMIT_OBJECT),
    LIMIT_STRING(ResourceTypeEnum.LIMIT_STRING);

    private final ResourceTypeEnum resourceType;

    SerenityLimitType(ResourceTypeEnum resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * The class a limit of this type is read into.
     *
     * @throws IllegalStateException if the class is not on the class path
     */
    public Class<? extends SerenityResource> getTypeClass() {
        return resourceType.getRelationClass()
                .orElseThrow(() -> new IllegalStateException("No class for limit type " + resourceType));
    }

    @Override
    public String toString() {
        return resourceType.toString();
    }

    /**
     * Matches a "_type" value the way ResourceTypeEnum does; types that are no limit give empty.
     */
    public static Optional<SerenityLimitType> fromString(String value) {
        ResourceTypeEnum type = ResourceTypeEnum.fromString(value);
        return Arrays.stream(values()).filter(t -> t.resourceType == type).findFirst();
    }
}
