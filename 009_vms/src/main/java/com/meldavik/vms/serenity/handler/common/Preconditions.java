/*
 * Guard helpers for request handlers that turn a failed boolean test into a JAX-RS exception.
 * Every check funnels into checkCondition, which hands the message to a Thrower and throws
 * whatever that Thrower returns, so the Thrower alone picks the exception type and status.
 * Serenity-coded checks build a ClientErrorException whose response comes from ErrorResponse with
 * the code, the message and an optional field name. The predefined throwers map to plain HTTP
 * statuses such as 404, 400, 501 and 503.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.types.SerenityCode;

import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public final class Preconditions {

    private Preconditions() {}

    public static void check(boolean condition, SerenityCode code) {
        check(condition, code, null, null);
    }

    public static void check(boolean condition, SerenityCode code, String message) {
        check(condition, code, message, null);
    }

    /**
     * The two shorter overloads end here with the message, the field or both left null, so the
     * error response is built with those parts null.
     */
    public static void check(boolean condition, SerenityCode code, String message, String field) {
        checkCondition(condition, serenityErrorThrower(code, field), message);
    }

    public static Thrower serenityErrorThrower(SerenityCode code) {
        return serenityErrorThrower(code, null);
    }

    public static Thrower serenityErrorThrower(SerenityCode code, String field) {
        // The exception is created only when the lambda runs, so building a thrower costs little
        // and a passing check throws nothing.
        return (msg) -> {
            throw new ClientErrorException(ErrorResponse.buildErrorResponse(code, msg, field, null));
        };
    }

    /**
     * If the optional is empty the thrower fires with "Not present", so get() is reached only for
     * a present value.
     */
    public static <T> T checkIsPresent(Optional<T> opt, Thrower thrower) {
        checkCondition(opt.isPresent(), thrower, "Not present");
        return opt.get();
    }

    /**
     * An implementation may throw inside doThrow or return the exception; checkCondition throws
     * the returned value, so both styles end in a throw.
     */
    public static interface Thrower {
        RuntimeException doThrow(String msg);
    }

    public static final Thrower NotFound = new Thrower() {
        @Override
        public RuntimeException doThrow(String msg) {
            throw new NotFoundException(msg);
        }
    };

    public static final Thrower NotAllowed = (msg) -> {
        throw new ClientErrorException(msg, Response.Status.METHOD_NOT_ALLOWED.getStatusCode());
    };

    public static final Thrower BadRequest = new Thrower() {
        @Override
        public RuntimeException doThrow(String msg) {
            throw new BadRequestException(msg);
        }
    };

    public static final Thrower NotImplemented = new Thrower() {
        @Override
        public RuntimeException doThrow(String msg) {
            throw new ServerErrorException(msg, 501);
        }
    };

    public static final Thrower ServiceUnavailable = new Thrower() {
        @Override
        public RuntimeException doThrow(String msg) {
            throw new ServiceUnavailableException(msg);
        }
    };

    /**
     * This thrower returns its exception rather than throwing it, and it still ends in a throw
     * because checkCondition throws the returned value.
     */
    public static final Thrower MethodNotAllowed = (msg) -> new WebApplicationException(msg, 405);

    public static final Thrower LicenseRequired = serenityErrorThrower(SerenityCode.LICENSE_REQUIRED);

    public static void checkCondition(boolean condition, Thrower thrower, String reason) {
        if (!condition) {
            throw thrower.doThrow(reason);
        }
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

    /**
     * A null string passes. For example, field "name" with maxLength 32 and a 33-character value
     * fails with a 400 reading "name too long [max: 32]".
     */
    public static void checkLength(String string, int maxLength, String field) {
        checkCondition(string == null || string.length() <= maxLength, BadRequest,
            String.format("%s too long [max: %d]", field, maxLength));
    }

    public static void checkLicense(boolean licensed) {
        checkCondition(licensed, LicenseRequired, "License Required");
    }
}
