package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;

/**
 * The error resource returned with a failed request: a code, and optionally the field at fault
 * and a message.
 */
public class SerenityError extends SerenityResource {

    public static final class Field {
        public static final String CODE = "code";
        public static final String FIELD = "field";
        public static final String MESSAGE = "message";
    }

    private final SerenityCode code;
    private final Optional<String> field;
    private final Optional<String> message;

    @JsonCreator
    private SerenityError(@JsonProperty(Field.CODE) final SerenityCode code,
                          @JsonProperty(Field.FIELD) final String field,
                          @JsonProperty(Field.MESSAGE) final String message) {
        super(ResourceTypeEnum.ERROR, NULL_ETAG);
        this.code = Preconditions.checkNotNull(code);
        this.field = Optional.fromNullable(field);
        this.message = Optional.fromNullable(message);
    }

    @JsonProperty(Field.CODE)
    public SerenityCode getCode() {
        return code;
    }

    @JsonProperty(Field.FIELD)
    public Optional<String> getField() {
        return field;
    }

    @JsonProperty(Field.MESSAGE)
    public Optional<String> getMessage() {
        return message;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityError)) {
            return false;
        }
        final SerenityError that = (SerenityError) other;
        return super.equals(other)
                && Objects.equal(code, that.code)
                && Objects.equal(field, that.field)
                && Objects.equal(message, that.message);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(code, field, message);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.CODE, code)
                .add(Field.FIELD, field)
                .add(Field.MESSAGE, message)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SerenityCode code;
        private String field;
        private String message;

        private Builder() {
        }

        public Builder code(final SerenityCode code) {
            this.code = code;
            return this;
        }

        public Builder field(final String field) {
            this.field = field;
            return this;
        }

        public Builder message(final String message) {
            this.message = message;
            return this;
        }

        /**
         * The code is required; building without one throws NullPointerException.
         */
        public SerenityError build() {
            return new SerenityError(code, field, message);
        }
    }
}
