package com.meldavik.vms.assignment.api;

import com.google.common.base.MoreObjects;

/**
 * The answer to an assignment request: a code and a message, which holds the assignment id when
 * the code is {@link AssignmentResponseCode#OK} and a reason otherwise.
 */
public class AssignmentResponse {

    private final AssignmentResponseCode code;
    private final String message;

    public AssignmentResponse(AssignmentResponseCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public AssignmentResponseCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("code", code).add("message", message).toString();
    }

    public static class Builder {
        private AssignmentResponseCode code;
        private String message;

        public Builder code(AssignmentResponseCode code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AssignmentResponse build() {
            return new AssignmentResponse(code, message);
        }
    }
}
