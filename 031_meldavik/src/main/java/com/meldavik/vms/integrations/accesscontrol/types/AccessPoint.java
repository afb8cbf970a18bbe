package com.meldavik.vms.integrations.accesscontrol.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An access point (a door or gate) of an access-control system, as the system reports it and as
 * a command to change it is sent. Its type and status are the protocol's numbers:
 * {@link com.meldavik.vms.serenity.types.AccessPointTypeEnum}'s value and
 * {@link ACSAccessPointStatusEnum}'s value.
 */
public class AccessPoint {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("Name")
    private String name;

    @JsonProperty("AccessPointDeviceType")
    private int accessPointDeviceType;

    @JsonProperty("Status")
    private int status;

    /**
     * How long the system keeps a commanded status before it restores the previous one.
     */
    @JsonProperty("RestoreStateTime")
    private int restoreStateTime;

    /**
     * The ids of the cameras (data sources) that watch the access point.
     */
    @JsonProperty("AssociatedCameras")
    private List<String> associatedCameras = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAccessPointDeviceType() {
        return accessPointDeviceType;
    }

    public int getStatus() {
        return status;
    }

    public int getRestoreStateTime() {
        return restoreStateTime;
    }

    public List<String> getAssociatedCameras() {
        return associatedCameras;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name)
                .add("accessPointDeviceType", accessPointDeviceType).add("status", status)
                .add("restoreStateTime", restoreStateTime).add("associatedCameras", associatedCameras).toString();
    }

    public static class Builder {
        private final AccessPoint accessPoint = new AccessPoint();

        public Builder id(String id) {
            accessPoint.id = id;
            return this;
        }

        public Builder name(String name) {
            accessPoint.name = name;
            return this;
        }

        public Builder accessPointDeviceType(int accessPointDeviceType) {
            accessPoint.accessPointDeviceType = accessPointDeviceType;
            return this;
        }

        public Builder status(int status) {
            accessPoint.status = status;
            return this;
        }

        public Builder restoreStateTime(int restoreStateTime) {
            accessPoint.restoreStateTime = restoreStateTime;
            return this;
        }

        public Builder addAssociatedCameras(Collection<String> cameraIds) {
            accessPoint.associatedCameras.addAll(cameraIds);
            return this;
        }

        public AccessPoint build() {
            return accessPoint;
        }
    }
}
