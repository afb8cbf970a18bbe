package com.meldavik.vms.common.serenity;

import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.LimitFloat;
import com.meldavik.vms.common.datamodel.serenity.LimitInteger;
import com.meldavik.vms.common.datamodel.serenity.LimitList;
import com.meldavik.vms.common.datamodel.serenity.LimitString;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;

/**
 * The kinds of limit found under "_limits", each known by the "_type" of its resource type and
 * read as that limit's class.
 */
public enum SerenityLimitType {
    FLOAT(ResourceTypeEnum.LIMIT_FLOAT, LimitFloat.class),
    INTEGER(ResourceTypeEnum.LIMIT_INTEGER, LimitInteger.class),
    LIST(ResourceTypeEnum.LIMIT_LIST, LimitList.class),
    STRING(ResourceTypeEnum.LIMIT_STRING, LimitString.class);

    private final ResourceTypeEnum resourceType;
    private final Class<? extends SerenityResource> typeClass;

    SerenityLimitType(final ResourceTypeEnum resourceType, final Class<? extends SerenityResource> typeClass) {
        this.resourceType = resourceType;
        this.typeClass = typeClass;
    }

    public Class<? extends SerenityResource> getTypeClass() {
        return typeClass;
    }

    /**
     * Reads the "_type" text as ResourceTypeEnum does; a type that is no limit gives absent.
     */
    public static Optional<SerenityLimitType> fromString(final String type) {
        final ResourceTypeEnum resourceType = ResourceTypeEnum.fromString(type);
        for (SerenityLimitType value : values()) {
            if (value.resourceType == resourceType) {
                return Optional.of(value);
            }
        }
        return Optional.absent();
    }
}
