package com.meldavik.vms.common.serenity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.SerenityLink;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The links the common data model hands out: templates filled by position and encoded, paging
 * queries, and the resource types each template map knows.
 */
class SerenityLinkBuilderTest {

    @Test
    void pageLinksCarryStartAndCountOnTheTypesCollection() {
        SerenityLink next = SerenityLinkBuilder.buildNextPageLink(ResourceTypeEnum.MARKER, 20, 10, ImmutableList.<Object>of("d1"));
        assertEquals(SerenityRelationEnum.NEXT, next.getRel());
        assertEquals(URI.create("/system/markers/drawings/d1?start=20&count=10"), next.getHref());
        assertEquals("prev", SerenityLinkBuilder.buildPreviousPageLink(ResourceTypeEnum.DEVICE, 0, 10, ImmutableList.of())
                .getRel().toString());

        assertThrows(IllegalArgumentException.class,
                () -> SerenityLinkBuilder.buildNextPageLink(ResourceTypeEnum.DEVICE, -1, 10, ImmutableList.of()));
        assertThrows(NullPointerException.class,
                () -> SerenityLinkBuilder.buildNextPageLink(ResourceTypeEnum.CLIP, 0, 10, ImmutableList.of()));
    }

    @Test
    void templateValuesAreEncodedAndTypedTemplatesKnowOnlyTheirTypes() {
        assertEquals(URI.create("/system/members/a%2Fb/datasources/x"),
                SerenityLinkBuilder.buildSelfLinkForMemberDataSource("a/b", "x").getHref());

        assertEquals(URI.create("/system/datasources/d1"), SerenityLinkBuilder.buildMarkerResourceHref("d1", ResourceTypeEnum.DATA_SOURCE));
        assertThrows(IllegalArgumentException.class, () -> SerenityLinkBuilder.buildMarkerResourceHref("d1", ResourceTypeEnum.DEVICE));
        URI notAmong = SerenityLinkBuilder.buildMarkersNaResourceHref(ImmutableList.of("a", "b"), ResourceTypeEnum.DATA_SOURCE);
        assertEquals("/system/datasources", notAmong.getPath());
        assertEquals("q=id ne a,b", URLDecoder.decode(notAmong.getRawQuery(), StandardCharsets.UTF_8));

        assertEquals(URI.create("/system/resourcelocks/r1/datasource"),
                SerenityLinkBuilder.buildResourceLockHref("r1", ResourceTypeEnum.DATA_SOURCE));
    }
}
