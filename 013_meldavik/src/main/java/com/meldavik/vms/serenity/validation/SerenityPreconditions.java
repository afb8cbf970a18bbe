package com.meldavik.vms.serenity.validation;

import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.SerenityCode;

import java.util.Collection;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Checks used by the REST handlers and by the resources' validate() methods. A failed check ends
 * the request with the error its Thrower makes: a plain HTTP status (BadRequest, NotFound ...) or,
 * through serenityErrorThrower, an error resource carrying a SerenityCode and the field at fault.
 */
public final class SerenityPreconditions {

    private SerenityPreconditions() {}

    /**
     * Makes the exception for a failed check. Implementations may either throw or return the
     * exception; checkCondition throws whatever comes back.
     */
    public interface Thrower {
        RuntimeException doThrow(String msg);
    }

    public static final Thrower NotFound = (msg) -> {
        throw new NotFoundException(msg);
    };

    public static final Thrower NotAllowed = (msg) -> {
        throw new ClientErrorException(msg, Response.Status.METHOD_NOT_ALLOWED.getStatusCode());
    };

    public static final Thrower BadRequest = (msg) -> {
        throw new BadRequestException(msg);
    };

    public static final Thrower NotImplemented = (msg) -> {
        throw new ServerErrorException(msg, 501);
    };

    public static final Thrower ServiceUnavailable = (msg) -> {
        throw new ServiceUnavailableException(msg);
    };

    public static final Thrower GatewayTimeout = (msg) -> {
        throw new ServerErrorException(msg, Response.Status.GATEWAY_TIMEOUT);
    };

    public static final Thrower MethodNotAllowed = (msg) -> {
        throw new WebApplicationException(msg, Response.Status.METHOD_NOT_ALLOWED);
    };

    public static final Thrower LicenseRequired = serenityErrorThrower(SerenityCode.LICENSE_REQUIRED);

    public static Thrower serenityErrorThrower(SerenityCode code) {
        return serenityErrorThrower(code, null);
    }

    /**
     * The field, which may be null, is passed into the error response so the client can tell which
     * input was rejected.
     */
    public static Thrower serenityErrorThrower(SerenityCode code, String field) {
        return (msg) -> {
            throw new ClientErrorException(ErrorResponse.buildErrorResponse(code, msg, field, null));
        };
    }

    /**
     * Raises an error built from the given code, with no message and no field, when the condition
     * is false.
     */
    public static void check(boolean condition, SerenityCode code) {
        check(condition, code, null, null);
    }

    public static void check(boolean condition, SerenityCode code, String message) {
        check(condition, code, message, null);
    }

    public static void check(boolean condition, SerenityCode code, String message, String field) {
        checkCondition(condition, serenityErrorThrower(code, field), message);
    }

    /**
     * A false condition always ends in an exception.
     */
    public static void checkCondition(boolean condition, Thrower thrower, String reason) {
        if (!condition) {
            throw thrower.doThrow(reason);
        }
    }

    /**
     * The get() below is reached only when a value is present, because checkCondition throws first
     * otherwise.
     */
    public static <T> T checkIsPresent(Optional<T> opt, Thrower thrower) {
        checkCondition(opt.isPresent(), thrower, "Not present");
        return opt.get();
    }

    public static <T> T checkNotNull(T t, Thrower thrower, String reason) {
        checkCondition(t != null, thrower, reason);
        return t;
    }

    public static void checkAuthorization(boolean isAuthorized) {
        checkCondition(isAuthorized, serenityErrorThrower(SerenityCode.UNAUTHORIZED), "Unauthorized");
    }

    public static void checkValid(boolean valid, String field) {
        checkValid(valid, field, "Invalid value for " + field);
    }

    public static void checkValid(boolean valid, String field, String message) {
        checkCondition(valid, serenityErrorThrower(SerenityCode.INVALID_VALUE, field), message);
    }

    public static void checkLicense(boolean licensed) {
        checkCondition(licensed, LicenseRequired, "License Required");
    }

    /**
     * Null strings pass. With field "name" and max 64, a longer string fails as a bad request with
     * "name too long [max: 64]".
     */
    public static void checkLength(String string, int maxLength, String field) {
        checkLength(string, 0, maxLength, field, BadRequest);
    }

    /**
     * Only a lower bound; null passes.
     */
    public static void checkLength(String string, int minLength, String field, Thrower thrower) {
        checkLength(string, minLength, Integer.MAX_VALUE, field, thrower);
    }

    public static void checkLength(SASLString string, int minLength, String field, Thrower thrower) {
        checkLength(string != null ? string.toString() : null, minLength, field, thrower);
    }

    /**
     * The length must lie in minLength..maxLength inclusive; null passes (a required value is
     * checked with checkNotNull).
     */
    public static void checkLength(String string, int minLength, int maxLength, String field, Thrower thrower) {
        if (string != null) {
            checkSize(string.length(), minLength, maxLength, field, thrower);
        }
    }

    public static void checkLength(SASLString string, int minLength, int maxLength, String field, Thrower thrower) {
        checkLength(string != null ? string.toString() : null, minLength, maxLength, field, thrower);
    }

    /**
     * A list is measured by its number of entries.
     */
    public static void checkLength(Collection<?> values, int minLength, int maxLength, String field, Thrower thrower) {
        if (values != null) {
            checkSize(values.size(), minLength, maxLength, field, thrower);
        }
    }

    private static void checkSize(int size, int minLength, int maxLength, String field, Thrower thrower) {
        checkCondition(size >= minLength, thrower, String.format("%s too short [min: %d]", field, minLength));
        checkCondition(size <= maxLength, thrower, String.format("%s too long [max: %d]", field, maxLength));
    }

    /**
     * Only a lower bound; null passes.
     */
    public static void checkValueInRange(Number value, long min, String field, Thrower thrower) {
        checkValueInRange(value, min, Long.MAX_VALUE, field, thrower);
    }

    /**
     * The value must lie in min..max inclusive; null passes (a required value is checked with
     * checkNotNull).
     */
    public static void checkValueInRange(Number value, long min, long max, String field, Thrower thrower) {
        if (value != null) {
            checkCondition(value.longValue() >= min && value.longValue() <= max, thrower,
                    max == Long.MAX_VALUE
                            ? String.format("%s out of range [min: %d]", field, min)
                            : String.format("%s out of range [min: %d, max: %d]", field, min, max));
        }
    }
}
