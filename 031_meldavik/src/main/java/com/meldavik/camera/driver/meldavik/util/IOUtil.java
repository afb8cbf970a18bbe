package com.meldavik.camera.driver.meldavik.util;

import com.meldavik.camera.driver.api.IOState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the state lists the AlarmArrayConfiguration and RelayArrayConfiguration services report: one state code per
 * channel, comma separated, in channel order (0 inactive, 1 active, 2 fault, 3 short).
 */
public final class IOUtil {
    private static final int INACTIVE = 0;
    private static final int ACTIVE = 1;

    /**
     * The state of one channel.
     */
    public static final class ChannelState {
        public final int index;
        public final IOState state;

        ChannelState(int index, IOState state) {
            this.index = index;
            this.state = state;
        }
    }

    private IOUtil() {
    }

    public static List<ChannelState> processAlarmStates(String alarmStates) {
        return process(alarmStates);
    }

    public static List<ChannelState> processRelayStates(String relayStates) {
        return process(relayStates);
    }

    private static List<ChannelState> process(String states) {
        List<ChannelState> result = new ArrayList<>();
        if (states == null || states.trim().isEmpty()) {
            return result;
        }
        String[] codes = states.trim().split("\\s*,\\s*");
        for (int i = 0; i < codes.length; i++) {
            result.add(new ChannelState(i, toIOState(Integer.parseInt(codes[i].trim()))));
        }
        return result;
    }

    private static IOState toIOState(int code) {
        switch (code) {
            case INACTIVE:
                return IOState.INACTIVE;
            case ACTIVE:
                return IOState.ACTIVE;
            default:
                return IOState.UNKNOWN;
        }
    }
}
