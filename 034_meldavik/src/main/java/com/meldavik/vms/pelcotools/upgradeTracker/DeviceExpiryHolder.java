package com.meldavik.vms.pelcotools.upgradeTracker;

import java.util.concurrent.TimeUnit;

/**
 *  Holds a device id together with its expiry time.
 *  Each reschedule pushes the expiry further out using the next retry interval.
 */
public class DeviceExpiryHolder {


    /**
     * Entry 0 is consumed by the constructor, so the first expiry is 3 minutes after creation.
     * Later reschedules use 1, 2, 3, 5, 10, then 20 minutes and stay at 20 once the last entry is
     * reached.
     */
    private static final int[] RETRY_INTERVALS_IN_MINUTES = {3, 1,2,3,5,10,20};
    private int retryCounter;
    private long expiryTime;
    private String deviceId;

    public DeviceExpiryHolder(String deviceId) {
        this.expiryTime = System.currentTimeMillis();
        this.deviceId = deviceId;
        this.reSchedule();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Re Schedule the expiry time of device based on the retry count.
     */
    public void reSchedule() {
        // Clamping before the index keeps retryCounter in range however often this is called, so
        // the last interval repeats.
        retryCounter = Math.min(retryCounter, RETRY_INTERVALS_IN_MINUTES.length - 1);
        // Expiry advances from the previous expiry, not from now. For example, creation at 0 gives
        // expiries at 3, 4, 6, 9 and 14 minutes.
        this.expiryTime = this.expiryTime + TimeUnit.MINUTES.toMillis(RETRY_INTERVALS_IN_MINUTES[retryCounter++]);
    }
    /**
     * Check if Device is expired
     * @return true if device is expired
     */
    public boolean isExpired() {
        return this.expiryTime <= System.currentTimeMillis();
    }

}
