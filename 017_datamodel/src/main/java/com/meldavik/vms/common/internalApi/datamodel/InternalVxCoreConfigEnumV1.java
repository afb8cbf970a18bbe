/*
 * Declares three constants and no fields or methods.
 */
package com.meldavik.vms.common.internalApi.datamodel;

public enum InternalVxCoreConfigEnumV1 {
    datastorePort,
    datastorePassword,
    hazelcastGroupName;
}
