package com.meldavik.vms.serenity.types;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.SerenityRel;

import java.net.URI;

/**
 * Starting point for the link maps handlers put on the resources they return.
 */
public final class SerenityLinks {

    private SerenityLinks() {
    }

    /**
     * A builder for a resource's "_links", keyed by the relation type of that resource (R is taken
     * from the assignment, or given as SerenityLinks.&lt;SerenityRelationEnum, URI&gt;builder() where
     * the builder is chained). Like any ImmutableMap builder it refuses null URIs and, on build, a
     * relation given twice.
     */
    public static <R extends SerenityRel, U extends URI> ImmutableMap.Builder<R, U> builder() {
        return ImmutableMap.builder();
    }
}
