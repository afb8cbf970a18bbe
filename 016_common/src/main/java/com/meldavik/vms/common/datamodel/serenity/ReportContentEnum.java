/*
 * Report content kinds as an enum, each tied to its lowercase wire string; toString returns that
 * string and fromString reverses it, so the two round-trip for every constant.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public enum ReportContentEnum {
    CAMERA_CONFIG("camera_config"),
    EXPORTS_CREATED("exports_created"),
    ONLINE_OFFLINE("online_offline"),
    STORAGE_BY_NSM("storage_by_nsm"),
    SYSTEM_HEALTH("system_health"),
    USER_ACTIONS("user_actions");

    private final String value;

    ReportContentEnum(String value) {
        this.value = value;
    }

    /**
     * Scans all constants with null-safe equality, so null, differently cased or unknown strings
     * give absent instead of throwing.
     */
    public static Optional<ReportContentEnum> fromString(String otherValue) {
        for (ReportContentEnum rt : ReportContentEnum.values()) {
            if (Objects.equal(rt.value, otherValue)) {
                return Optional.of(rt);
            }
        }
        return Optional.absent();
    }

    @Override
    public String toString() {
        return this.value;
    }
}
