/*
 * Two permission constants; when sorted, declaration order puts live before playback.
 */
package com.meldavik.vms.common.internalApi.datamodel;

public enum InternalMediaPermissionEnumV1 {
    live,
    playback;
}
