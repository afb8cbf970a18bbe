/*
 * Carries one change event (which resource type changed, which create/read/update/delete
 * operation, and the affected id) as an immutable value that Jackson can read and write under the
 * property names held in Field. The Jackson creator constructor and the Builder both end in the
 * same null checks, so every instance has all three fields set. equals, hashCode and toString all
 * use the three fields, so two notifications with equal type, operation and id can stand in for
 * each other in sets and maps.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

/**
 * A notification indicating that an update has occurred to rules or to one of
 * the objects they reference.
 */
public class RulesUpdateNotification {

    public static final class Field {

        public final static String TYPE = "type";

        public final static String OPERATION = "operation";

        public final static String ID = "id";
    }

    /**
     * a type of resource affected by the update
     **/
    private final ResourceTypeEnum type;

    /**
     * the resource update operation
     **/
    private final CrudOperationEnum operation;

    /**
     * an ID of the affected object
     **/
    private final String id;

    /**
     * Jackson calls this constructor on deserialization, so a JSON property that is absent arrives
     * as null and fails the checks below.
     */
    @JsonCreator
    public RulesUpdateNotification(@JsonProperty("type") ResourceTypeEnum type,
        @JsonProperty("operation") CrudOperationEnum operation,
        @JsonProperty("id") String id) {
        // Preconditions.checkNotNull throws NullPointerException with this message, so
        // construction stops before any field is assigned.
        Preconditions.checkNotNull(type,
            "type (ResourceTypeEnum) is a required field");
        this.type = type;
        Preconditions.checkNotNull(operation,
            "operation (CrudOperationEnum) is a required field");
        this.operation = operation;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
    }

    @JsonProperty("type")
    public ResourceTypeEnum getType() {
        return type;
    }

    @JsonProperty("operation")
    public CrudOperationEnum getOperation() {
        return operation;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * Mutable staging area whose fields may stay null until build, where the constructor checks
     * apply.
     */
    public static class Builder {

        private ResourceTypeEnum type;

        /**
         * The only preset value: builder().type(t).id("a").build() yields operation UPDATE, while
         * a missing type or id makes build throw.
         */
        private CrudOperationEnum operation = CrudOperationEnum.UPDATE;

        private String id;

        public Builder() {
        }

        /**
         * Copies all three values so a caller can change one of them and build a new notification
         * from the rest.
         */
        public Builder(RulesUpdateNotification original) {
            this.type = original.getType();
            this.operation = original.getOperation();
            this.id = original.getId();
        }

        public Builder type(ResourceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder operation(CrudOperationEnum operation) {
            this.operation = operation;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public RulesUpdateNotification build() {
            return new RulesUpdateNotification(type, operation, id);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to an instance of this class.
        if (!(other instanceof RulesUpdateNotification)) {
            return false;
        }
        RulesUpdateNotification that = (RulesUpdateNotification) other;
        return Objects.equal(this.type, that.type)
            && Objects.equal(this.operation, that.operation)
            && Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, operation, id);
    }

    @Override
    public String toString() {
        // omitNullValues never drops anything here, because the constructor rejects null fields.
        return MoreObjects.toStringHelper(RulesUpdateNotification.class)
            .add("type", type)
            .add("operation", operation)
            .add("id", id)
            .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RulesUpdateNotification copy) {
        return new Builder(copy);
    }

}
