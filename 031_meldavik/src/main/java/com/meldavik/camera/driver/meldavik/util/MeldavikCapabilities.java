package com.meldavik.camera.driver.meldavik.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     This holds Meldavik Camera capabilities: the control URLs of the services offered by the device.
 * </p>
 * <p>
 *     It also hold the camera address and credentials to access the device.
 *     It can be used to create {@link SoapService} instances to perform SOAP requests.
 * </p>
 *
 */
public class MeldavikCapabilities {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikCapabilities.class);

    public enum Service {
        ALARM_CONFIG("urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1"),
        AUDIO("urn:schemas-meldavik-com:service:AudioOutput:1"),
        CAMERA_CONFIG("urn:schemas-meldavik-com:service:CameraConfiguration:1"),
        LENS("urn:schemas-meldavik-com:service:LensControl:1"),
        PTZ("urn:schemas-meldavik-com:service:PositioningControl:1"),
        RELAY_CONFIG("urn:schemas-meldavik-com:service:RelayArrayConfiguration:1"),
        SCRIPTS("urn:schemas-meldavik-com:service:ScriptControl:1"),
        STREAM_CONFIG("urn:schemas-meldavik-com:service:StreamConfiguration:1"),
        STREAM_CONTROL("urn:schemas-meldavik-com:service:StreamControl:1"),
        STREAM_DISCOVERY("urn:schemas-meldavik-com:service:StreamDiscovery:1"),
        VIDEO("urn:schemas-meldavik-com:service:VideoOutput:1");

        private String urn;

        Service(String urn) {
            this.urn = urn;
        }

        public String getUrn() {
            return urn;
        }
    }

    private Client jaxRsClient;
    private Host host;
    private int port;
    private boolean ssl;
    private Optional<Credentials> credentials;

    private Map<String, String> controls;

    public MeldavikCapabilities(boolean ssl, Host host, int port, Client jaxRsClient, Optional<Credentials> credentials) {
        this.ssl = ssl;
        this.host = host;
        this.port = port;
        this.jaxRsClient = jaxRsClient;
        this.credentials = credentials;
        controls = Collections.emptyMap();
        LOG.debug("New capabilities for {} : {}", host, port);
    }

    /**
     * Update capabilities for a new device
     *
     * @param device Updated description of the camera device
     *
     * @return Updated Capabilities instance to use.
     */
    public MeldavikCapabilities forDevice(DdfDevice device) {
        // Starts from the current connection settings and replaces only the control map; this
        // instance is left unchanged.
        MeldavikCapabilities capabilities = new MeldavikCapabilities(ssl, host, port, jaxRsClient, credentials);
        // Keys are service type URNs and values are control URLs. Collectors.toMap throws
        // IllegalStateException if the device lists the same service type twice, and
        // NullPointerException if a control URL is null.
        capabilities.controls = device.getServiceList().stream().collect(Collectors.toMap(
                service -> service.getServiceType(),
                service -> service.getControlURL()
        ));
        return capabilities;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeldavikCapabilities)) {
            return false;
        }
        MeldavikCapabilities that = (MeldavikCapabilities) obj;
        // Equality covers the controls, port and SSL flag only; host, client and credentials are
        // ignored. No matching hashCode is defined here.
        return Objects.equals(this.controls, that.controls) &&
                Objects.equals(this.port, that.port) &&
                Objects.equals(this.ssl, that.ssl);
    }

    public Map<String, String> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    /**
     * @return Control URI
     */
    public URI getControlUri(Service service) {
        return uriFromControl(getControlUrl(service));
    }

    /**
     * @return Control URL
     */
    public String getControlUrl(Service service) {
        // Returns null when the device did not list the service.
        return controls.get(service.urn);
    }

    /**
     * <p>
     * Return a fall back URL for StreamDiscovery, reusing the service suffix of the first control URL that has one,
     * or service 1 if none has.
     * </p>
     * <p>
     * This is used for Universal Driver Interface (UDI) cameras.
     *
     * @return fall back URL for StreamDiscovery
     */
    public String getFallbackUdiStreamDiscoveryControlUrl() {
        // Map iteration order is unspecified, so when control URLs carry different suffixes the
        // chosen one can vary. For "/control/LensControl-2" the result is
        // "/control/StreamDiscovery-2".
        for (String controlUrl : controls.values()) {
            int pos = controlUrl.indexOf("-");
            if (pos >= 0) {
                return "/control/StreamDiscovery" + controlUrl.substring(pos);
            }
        }
        LOG.warn("Couldn't determine a fallback StreamDiscovery URL for UDI camera, defaulting to /control/StreamDiscovery-1");
        return "/control/StreamDiscovery-1";
    }

    public SoapService getService(Service service) {
        // A service the device does not list gives a null URL, which fails the precondition in
        // getService(String).
        return getService(getControlUrl(service));
    }

    public SoapService getService(String controlURL) {
        Preconditions.checkArgument(controlURL != null, "Must provide control URL");
        return new SoapService(jaxRsClient, uriFromControl(controlURL), credentials);
    }

    public Optional<SoapService> getServiceIfAvailable(Service service) {
        // Gives an empty Optional instead of throwing when the service is not listed.
        return Optional.ofNullable(getControlUrl(service)).map(this::getService);
    }

    public MeldavikCapabilities refreshed(DdfDevice cameraDevice, int port) {
        // The port is replaced before the new device description is applied; SSL, host, client and
        // credentials are kept.
        return new MeldavikCapabilities(this.ssl, this.host, port, jaxRsClient, credentials).forDevice(cameraDevice);
    }

    public boolean supports(Service service) {
        // A listed service whose control URL is empty counts as unsupported.
        return !Strings.isNullOrEmpty(controls.get(service.urn));
    }

    /**
     * Returns the URL for a given control node. Uses the SSL flag to know if it needs to use http or https and adds the
     * hostname and port to the URI.
     *
     * @param control The name of the control. Example: "/control/AlarmArrayConfiguration-2"
     *
     * @return The full URI
     */
    public URI uriFromControl(String control) {
        return control == null ? null : UriBuilder.fromUri(control)
                                   .scheme(ssl ? "https" : "http")
                                   .host(NetworkUtil.getUriSafeHost(host))
                                   .port(port)
                                   .build();
    }
}
