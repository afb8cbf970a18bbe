package com.meldavik.vms.common.internalApi.datamodel;

/**
 * Base class for Internal Resource objects
 */
abstract class InternalResource {

    /**
     * Object properties can no longer be modified if frozen is true
     */
    protected boolean frozen = false;

    /**
     * Validates all of the required fields are set and prevents further modification of the object
     */
    abstract protected void freeze();
}
