package com.meldavik.stargate.media.rtsp.server;

import java.util.Objects;

/**
 * Where the RTSP server listens: the port (554 unless set) and the local address to bind to (all
 * interfaces when none is set).
 */
public class Configuration {
    public static final int DEFAULT_RTSP_PORT = 554;

    protected int port = DEFAULT_RTSP_PORT;
    protected String interfaceAddress;

    public int port() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The local address to bind to, or null for every interface.
     */
    public String interfaceAddress() {
        return interfaceAddress;
    }

    public void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    public Configuration copy() {
        Configuration copy = new Configuration();
        copy.port = port;
        copy.interfaceAddress = interfaceAddress;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Configuration other = (Configuration) obj;
        return port == other.port && Objects.equals(interfaceAddress, other.interfaceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(port, interfaceAddress);
    }

    @Override
    public String toString() {
        return String.format("RTSP server on %s:%d", interfaceAddress == null ? "*" : interfaceAddress, port);
    }
}
