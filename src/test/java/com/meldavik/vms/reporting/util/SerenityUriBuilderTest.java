package com.meldavik.vms.reporting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * The request URIs the report fillers build: an embed is sent as its JSON value, encoded.
 */
class SerenityUriBuilderTest {

    @Test
    void embedIsSentAsEncodedJson() {
        URI uri = new SerenityUriBuilder(URI.create("/system/5.5/roles")).limit(555)
                .embed(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES).build();

        assertEquals("count=555&embed={\"/meldavik/rel/privileges\":{}}", uri.getQuery());
        assertFalse(uri.getRawQuery().contains("{"));
    }
}
