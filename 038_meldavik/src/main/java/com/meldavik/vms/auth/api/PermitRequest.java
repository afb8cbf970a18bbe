package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Optional;

/**
 * One question put to the permissions: may the current user perform the operation on a resource of
 * the type, given the resource itself, its id and its parent's id where known. Immutable.
 */
public class PermitRequest {

    private final ResourceTypeEnum resourceType;
    private final Object resource;
    private final String id;
    private final String parentId;
    private final CrudOperationEnum operation;
    private final boolean permissiveSituationRequest;

    private PermitRequest(Builder builder) {
        this.resourceType = Preconditions.checkNotNull(builder.resourceType);
        this.resource = builder.resource;
        this.id = builder.id;
        this.parentId = builder.parentId;
        this.operation = builder.operation;
        this.permissiveSituationRequest = builder.permissiveSituationRequest;
    }

    public ResourceTypeEnum getResourceType() {
        return resourceType;
    }

    public Optional<Object> getResource() {
        return Optional.ofNullable(resource);
    }

    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public Optional<String> getParentId() {
        return Optional.ofNullable(parentId);
    }

    public CrudOperationEnum getOperation() {
        return operation;
    }

    /**
     * True when the request asks on behalf of an event of a permissive situation, which is readable
     * when the resource it came from is.
     */
    public boolean isPermissiveSituationRequest() {
        return permissiveSituationRequest;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("resourceType", resourceType)
                .add("id", id)
                .add("parentId", parentId)
                .add("operation", operation)
                .add("permissiveSituationRequest", permissiveSituationRequest)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The operation defaults to READ; everything else but the resource type may be left out.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;
        private Object resource;
        private String id;
        private String parentId;
        private CrudOperationEnum operation = CrudOperationEnum.READ;
        private boolean permissiveSituationRequest;

        public Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder resource(Object resource) {
            this.resource = resource;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder parentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder operation(CrudOperationEnum operation) {
            this.operation = operation;
            return this;
        }

        public Builder permissiveSituationRequest(boolean permissiveSituationRequest) {
            this.permissiveSituationRequest = permissiveSituationRequest;
            return this;
        }

        public PermitRequest build() {
            return new PermitRequest(this);
        }
    }
}
