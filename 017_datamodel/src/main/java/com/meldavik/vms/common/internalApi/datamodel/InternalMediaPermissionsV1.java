/*
 * Holds a set of media permissions, editable before freeze and readable after it, through the
 * inherited frozen flag.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

public class InternalMediaPermissionsV1 extends InternalResource {

    /**
     * A TreeSet orders enum members by declaration, so live comes before playback, and repeated
     * values collapse to one.
     */
    @JsonProperty("media_permissions")
    private Set<InternalMediaPermissionEnumV1> mediaPermissions = new TreeSet<>();

    public InternalMediaPermissionsV1() {
    }

    @JsonCreator
    InternalMediaPermissionsV1(@JsonProperty("media_permissions") Set<InternalMediaPermissionEnumV1> mediaPermissions) {
        // A null set from JSON keeps the empty default; otherwise the given set is used as it is,
        // without copying.
        if (mediaPermissions != null) {
            this.mediaPermissions = mediaPermissions;
        }
        frozen = true;
    }

    @Override
    public void freeze() {
        Preconditions.checkNotNull(mediaPermissions);
        frozen = true;
    }

    public void setMediaPermissions(Set<InternalMediaPermissionEnumV1> mediaPermissions) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(mediaPermissions);
        // Replaces the contents in place. A null element in the argument makes the TreeSet throw
        // NullPointerException.
        this.mediaPermissions.clear();
        this.mediaPermissions.addAll(mediaPermissions);
    }

    public Set<InternalMediaPermissionEnumV1> getMediaPermissions() {
        Preconditions.checkState(frozen);
        return mediaPermissions;
    }
}
