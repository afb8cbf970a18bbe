package com.meldavik.vms.serenity.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.serenity.types.PtzPatterns;

import org.junit.jupiter.api.Test;

/**
 * The "qf" parameter: no qf wants every field, a list only those named, "none" or "" only links.
 */
class FieldFilterHelperTest {

    @Test
    void qfSelectsTheFieldsAHandlerFills() {
        assertTrue(new FieldFilterHelper(null).includes("available_report_templates"));
        assertTrue(new FieldFilterHelper(null).includes(PtzPatterns.FieldEnum.PTZ_PATTERNS));

        FieldFilterHelper some = new FieldFilterHelper("x, vx");
        assertTrue(some.includesAny("x", "y", "z"));
        assertTrue(some.includes("vx"));
        assertFalse(some.includes("vy"));

        assertFalse(new FieldFilterHelper("none").includesAny("x", "y", "z"));
        assertFalse(new FieldFilterHelper("").includes(PtzPatterns.FieldEnum.PTZ_PATTERNS));
    }
}
