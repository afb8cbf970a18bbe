/*
 * Marks an element with the Serenity API specification version it relates to.
 */
package com.meldavik.vms.common.datamodel.serenity;

public @interface SpecVersion {

    SpecVersionEnum value();
}
