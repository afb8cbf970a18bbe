package com.meldavik.vms.business.api;

/**
 * A server port could not be changed: out of range, already in use, or not stored.
 */
public class PortConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Code {
        OUT_OF_RANGE,
        IN_USE,
        FAILED_TO_PERSIST
    }

    /**
     * The configurable ports, by the property name they are stored under.
     */
    public enum PortType {
        HTTP("http_port"),
        HTTPS("https_port"),
        RTSP("rtsp_port");

        private final String property;

        PortType(String property) {
            this.property = property;
        }

        /**
         * The port type stored under the given property name (e.g. "http_port").
         */
        public static PortType fromString(String property) {
            for (PortType type : values()) {
                if (type.property.equals(property)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No port type for " + property);
        }

        @Override
        public String toString() {
            return property;
        }
    }

    private final Code code;
    private final PortType portType;

    public PortConfigurationException(Code code, PortType portType, String message) {
        super(message);
        this.code = code;
        this.portType = portType;
    }

    public static PortConfigurationException outOfRange(PortType portType) {
        return new PortConfigurationException(Code.OUT_OF_RANGE, portType, portType + " is out of range (1-65535)");
    }

    public static PortConfigurationException inUse(PortType portType) {
        return new PortConfigurationException(Code.IN_USE, portType, portType + " is already in use");
    }

    public static PortConfigurationException persistFailed(PortType portType) {
        return new PortConfigurationException(Code.FAILED_TO_PERSIST, portType, portType + " could not be stored");
    }

    public Code getCode() {
        return code;
    }

    public PortType getPortType() {
        return portType;
    }
}
