package com.meldavik.vms.rulesMatcher.drools;

/**
 * Implemented by something that knows the tag information we want to use while rule matching.
 */
public interface TagOracle {

    /**
     * Arguments follow the ordering that they are used in DRL rules
     */
    boolean isThisResourceInThisTag(String entry, Object pojo, String tagId);

}
