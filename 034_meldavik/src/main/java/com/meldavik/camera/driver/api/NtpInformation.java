package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * NTP settings of a device: whether it takes its NTP servers from DHCP, and the servers set by
 * hand.
 */
public class NtpInformation {

    private final boolean fromDHCP;
    private final ImmutableList<String> ntpServerList;

    public NtpInformation(boolean fromDHCP, List<String> ntpServerList) {
        this.fromDHCP = fromDHCP;
        this.ntpServerList = ImmutableList.copyOf(ntpServerList);
    }

    public boolean isFromDHCP() {
        return fromDHCP;
    }

    public ImmutableList<String> getNtpServerList() {
        return ntpServerList;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NtpInformation)) {
            return false;
        }
        NtpInformation that = (NtpInformation) other;
        return fromDHCP == that.fromDHCP && ntpServerList.equals(that.ntpServerList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromDHCP, ntpServerList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NtpInformation.class).add("fromDHCP", fromDHCP)
                .add("ntpServerList", ntpServerList).toString();
    }
}
