/*
 * Builds a gRPC AccessPoint from a stored AccessPointDbObject, using an empty name and
 * UNKNOWN_STATE when those optional values are absent.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.grpc.AccessPoint;

public class AccessPointToProto {

    private AccessPointToProto() { }

    public static AccessPoint toProto(AccessPointDbObject dbObject) {
        final AccessPoint.Builder accessPointBuilder = AccessPoint.newBuilder()
                .setId(dbObject.getId())
                .setName(dbObject.getName().orElse(""))
                .setType(dbObject.getType())
                .setState(dbObject.getState().orElse(AccessPoint.State.UNKNOWN_STATE));

        // Statuses are appended one by one in the object's iteration order, so an empty collection
        // leaves the repeated status field empty.
        dbObject.getStatus().forEach(accessPointBuilder::addStatus);

        return accessPointBuilder.build();
    }

}
