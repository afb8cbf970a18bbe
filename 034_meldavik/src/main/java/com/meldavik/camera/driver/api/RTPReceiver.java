package com.meldavik.camera.driver.api;

public interface RTPReceiver {

    /**
     * Called once for each RTP packet delivered to this receiver.
     */
    void newRTPPacket(RTPPacket packet);

    /**
     * RTP clock rate (Hz) of the packets' timestamps, told by the source once it knows it.
     */
    void setClockRate(int clockRate);
}
