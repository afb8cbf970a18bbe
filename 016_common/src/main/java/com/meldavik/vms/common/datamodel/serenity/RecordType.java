/*
 * Recording triggers as an enum, each paired with the lowercase string used for it in external
 * data; toString returns that string and fromString maps it back.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public enum RecordType {
    ALARM("alarm"),
    ANALYTIC("analytic"),
    MANUAL("manual"),
    MOTION("motion"),
    TIMED("timed");

    private final String value;

    RecordType(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match, so null or unknown input gives absent.
     */
    public static Optional<RecordType> fromString(String otherValue) {
        for (RecordType rt : RecordType.values()) {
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
