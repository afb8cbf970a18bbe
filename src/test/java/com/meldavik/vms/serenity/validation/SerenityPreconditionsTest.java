package com.meldavik.vms.serenity.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;

import java.util.Optional;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.Test;

/**
 * The checks the REST handlers and the resources' validate() run: a failed check ends the request
 * with the status, or the error resource, the caller chose.
 */
class SerenityPreconditionsTest {

    private static WebApplicationException failure(Runnable check) {
        return assertThrows(WebApplicationException.class, check::run);
    }

    private static SerenityError error(WebApplicationException ex) {
        return (SerenityError) ex.getResponse().getEntity();
    }

    @Test
    void failedChecksAnswerWithTheChosenStatusOrError() {
        assertEquals(404, failure(() -> SerenityPreconditions.checkIsPresent(Optional.empty(),
                SerenityPreconditions.NotFound)).getResponse().getStatus());
        assertEquals(400, failure(() -> SerenityPreconditions.checkNotNull(null,
                SerenityPreconditions.BadRequest, "Must provide a patch")).getResponse().getStatus());
        // Used as a statement: doThrow itself must throw.
        assertEquals(504, failure(() -> SerenityPreconditions.GatewayTimeout.doThrow("all recorders failed"))
                .getResponse().getStatus());
        assertEquals("x", SerenityPreconditions.checkIsPresent(Optional.of("x"), SerenityPreconditions.NotFound));

        WebApplicationException invalid = failure(() -> SerenityPreconditions.checkCondition(false,
                SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "retention_limit"),
                "Retention limit must not be negative"));
        assertEquals(403, invalid.getResponse().getStatus());
        assertEquals(SerenityCode.INVALID_VALUE, error(invalid).getCode());
        assertEquals(Optional.of("retention_limit"), error(invalid).getField());
        assertEquals(Optional.of("Retention limit must not be negative"), error(invalid).getMessage());

        assertEquals(SerenityCode.UNAUTHORIZED,
                error(failure(() -> SerenityPreconditions.checkAuthorization(false))).getCode());
        assertEquals(SerenityCode.LICENSE_REQUIRED,
                error(failure(() -> SerenityPreconditions.checkLicense(false))).getCode());
        assertEquals(Optional.of("format"),
                error(failure(() -> SerenityPreconditions.checkValid(false, "format", "Unsupported format"))).getField());
    }

    @Test
    void lengthsAndRangesPassWhenAbsentAndFailOutsideTheirBounds() {
        SerenityPreconditions.checkLength((String) null, 1, 64, "name", SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(null, 1L, 10L, "severity", SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength("abcd", 4, "name", SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(65535, 1L, 65535L, "reserved_port", SerenityPreconditions.BadRequest);

        assertEquals(400, failure(() -> SerenityPreconditions.checkLength("abcdef", 5, "name")).getResponse().getStatus());
        failure(() -> SerenityPreconditions.checkLength("", 1, 64, "name", SerenityPreconditions.BadRequest));
        failure(() -> SerenityPreconditions.checkLength(new SASLString("secret"), 7, "password",
                SerenityPreconditions.BadRequest));
        failure(() -> SerenityPreconditions.checkLength(ImmutableList.of(1, 2, 3), 0, 2, "phone_numbers",
                SerenityPreconditions.BadRequest));
        failure(() -> SerenityPreconditions.checkValueInRange(0, 1L, 65535L, "reserved_port",
                SerenityPreconditions.BadRequest));
        failure(() -> SerenityPreconditions.checkValueInRange(-1, 0, "auto_unlock", SerenityPreconditions.BadRequest));
    }
}
