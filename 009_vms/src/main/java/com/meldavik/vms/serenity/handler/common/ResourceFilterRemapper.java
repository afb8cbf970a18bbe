/*
 * Acts as a key remapper that strips a leading "resource_" and logs the change, so "resource_name"
 * becomes "name"; other keys return unchanged, and a null key throws NullPointerException.
 */
package com.meldavik.vms.serenity.handler.common;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterRemapper implements Function<String, String> {

    private static final String RESOURCE_PREFIX = "resource_";
    private static final Logger LOG = LoggerFactory.getLogger(ResourceFilterRemapper.class);


    @Override
    public String apply(String t) {
        if (t.startsWith(RESOURCE_PREFIX)) {
            String realField = t.substring(RESOURCE_PREFIX.length());
            LOG.info("Remapping {} to {}", t, realField);
            return realField;
        }
        return t;
    }

}
