package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.serenity.types.SerenityCode;

/**
 * Whether a new password passed the checks and, when not, the error code and message to return.
 */
public class PasswordValidationResult {

    private static final PasswordValidationResult SUCCESS = new PasswordValidationResult(null, null);

    private final SerenityCode code;
    private final String message;

    private PasswordValidationResult(SerenityCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PasswordValidationResult success() {
        return SUCCESS;
    }

    public static PasswordValidationResult failure(SerenityCode code, String message) {
        return new PasswordValidationResult(code, message);
    }

    public boolean isSuccess() {
        return code == null;
    }

    /**
     * @return the error code; null on success
     */
    public SerenityCode getCode() {
        return code;
    }

    /**
     * @return the error message; null on success
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("code", code).add("message", message).omitNullValues().toString();
    }
}
