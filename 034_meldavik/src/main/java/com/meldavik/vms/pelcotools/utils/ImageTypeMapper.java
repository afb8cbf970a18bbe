/*
 * Maps an image type name to the snapshot response's type enum by exact, case-sensitive match, so
 * "jpeg" maps to UNKNOWN.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;

public class ImageTypeMapper {

    private ImageTypeMapper() {

    }

    public static GetSnapshotResponse.Type getGRPCImageType(String imageType) {
        // A switch on a null String throws NullPointerException, so null is turned into UNKNOWN
        // first.
        if (imageType == null) {
            return GetSnapshotResponse.Type.UNKNOWN;
        }

        switch (imageType) {
            case "JPEG":
                return GetSnapshotResponse.Type.JPEG;
            case "PNG":
                return GetSnapshotResponse.Type.PNG;
            case "BMP":
                return GetSnapshotResponse.Type.BMP;
            default:
                return GetSnapshotResponse.Type.UNKNOWN;
        }

    }
}
