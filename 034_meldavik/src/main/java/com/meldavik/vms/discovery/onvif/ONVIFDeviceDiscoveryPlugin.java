package com.meldavik.vms.discovery.onvif;

import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.common.BaseDeviceDiscoveryPlugin;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.network.Host;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds ONVIF devices with WS-Discovery: a SOAP 1.2 Probe for NetworkVideoTransmitter devices is
 * sent over UDP (port 3702, to the multicast group or to one address) and every ProbeMatch that
 * answers this probe becomes an {@link ONVIFDiscoveredDeviceInfo} with the device's XAddrs and
 * scopes.
 */
@Component
public class ONVIFDeviceDiscoveryPlugin extends BaseDeviceDiscoveryPlugin implements DeviceDiscoveryPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(ONVIFDeviceDiscoveryPlugin.class);
    private static final int WS_DISCOVERY_PORT = 3702;
    private static final String WSD_NS = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    /** The probe's MessageID; answers must carry it in RelatesTo. */
    private static final class ProbeContext implements DiscoveryContext {
        private final String messageId;

        ProbeContext(String messageId) {
            this.messageId = messageId;
        }
    }

    @Inject
    public ONVIFDeviceDiscoveryPlugin(InterfaceConfig interfaceConfig) {
        super(() -> InetAddresses.forString(interfaceConfig.getConfiguredOrDefaultAddress()));
    }

    public ONVIFDeviceDiscoveryPlugin(final InetAddress localAddress) {
        super(() -> localAddress);
    }

    @Override
    public String getName() {
        return "ONVIF Device Discovery Plugin";
    }

    @Override
    protected boolean initialize() {
        LOG.info("Initialized {}", getName());
        return true;
    }

    @Override
    protected String createMulticastRequestMessage(InetAddress targetAddress, long timeoutMillis,
            AtomicReference<DiscoveryContext> contextReference) {
        return createProbe(contextReference);
    }

    @Override
    protected String createUnicastRequestMessage(InetAddress ip, AtomicReference<DiscoveryContext> contextReference) {
        return createProbe(contextReference);
    }

    private String createProbe(AtomicReference<DiscoveryContext> contextReference) {
        String messageId = "uuid:" + UUID.randomUUID();
        contextReference.set(new ProbeContext(messageId));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"" + WSA_NS + "\" xmlns:d=\"" + WSD_NS + "\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">" + WSD_NS + "/Probe</a:Action>"
                + "<a:MessageID>" + messageId + "</a:MessageID>"
                + "<a:ReplyTo><a:Address>" + WSA_NS + "/role/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
                + "</s:Header>"
                + "<s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body>"
                + "</s:Envelope>";
    }

    @Override
    protected InetSocketAddress getMulticastTargetAddress(boolean preferIpv4) {
        return new InetSocketAddress(preferIpv4 ? DISCOVERY_V4_MULTICAST_ADDRESS : DISCOVERY_V6_MULTICAST_ADDRESS,
                WS_DISCOVERY_PORT);
    }

    @Override
    protected int getUnicastTargetPort() {
        return WS_DISCOVERY_PORT;
    }

    /**
     * Answers to another probe (RelatesTo differs from this probe's MessageID) and messages that
     * are no ProbeMatches give null.
     */
    @Override
    protected List<DiscoveredDevice> processResponse(InetAddress senderIp, byte[] responseBytes, int offset, int length,
            DiscoveryContext context) {
        Document doc = parse(responseBytes, offset, length);
        if (doc == null) {
            return null;
        }
        if (context instanceof ProbeContext) {
            String relatesTo = firstText(doc.getDocumentElement(), WSA_NS, "RelatesTo");
            if (relatesTo != null && !relatesTo.equals(((ProbeContext) context).messageId)) {
                return null;
            }
        }
        NodeList matches = doc.getElementsByTagNameNS(WSD_NS, "ProbeMatch");
        if (matches.getLength() == 0) {
            return null;
        }
        List<DiscoveredDevice> devices = new ArrayList<>();
        for (int i = 0; i < matches.getLength(); i++) {
            Element match = (Element) matches.item(i);
            ONVIFDiscoveredDeviceInfo.Builder builder = ONVIFDiscoveredDeviceInfo.builder().withHost(new Host(senderIp));
            for (String xAddr : split(firstText(match, WSD_NS, "XAddrs"))) {
                toUri(xAddr).ifPresent(builder::addXAddr);
            }
            for (String scope : split(firstText(match, WSD_NS, "Scopes"))) {
                toUri(scope).ifPresent(builder::addScope);
            }
            devices.add(builder.build());
        }
        return ImmutableList.copyOf(devices);
    }

    private static Document parse(byte[] bytes, int offset, int length) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(bytes, offset, length));
        } catch (Exception e) {
            LOG.debug("Ignoring a WS-Discovery answer that is no XML: {}", e.getMessage());
            return null;
        }
    }

    private static String firstText(Element parent, String ns, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(ns, localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        Node node = nodes.item(0);
        return node.getTextContent() == null ? null : node.getTextContent().trim();
    }

    private static String[] split(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.trim().split("\\s+");
    }

    private static java.util.Optional<URI> toUri(String value) {
        try {
            return java.util.Optional.of(URI.create(value));
        } catch (IllegalArgumentException e) {
            LOG.debug("Ignoring malformed URI '{}' in a WS-Discovery answer", value);
            return java.util.Optional.empty();
        }
    }
}
