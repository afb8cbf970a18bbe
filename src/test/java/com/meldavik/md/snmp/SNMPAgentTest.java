package com.meldavik.md.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.md.snmp.metric.ComponentsMetric;
import com.meldavik.md.snmp.metric.ServiceStatusMetricEnum;
import com.meldavik.md.snmp.providers.RegistryProvider;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A v2c manager reads the components table from the running agent with the read community; a
 * wrong community gets no answer.
 */
class SNMPAgentTest {

    @TempDir
    Path state;

    @Test
    void managerReadsTheComponentsTable() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        SNMPAgent agent = new SNMPAgent("127.0.0.1/" + port, "monitor", state.toFile());
        ComponentsMetric metric = new ComponentsMetric(new NoRegistry(), service -> ServiceStatusMetricEnum.SERVICE_RUNNING);
        metric.register(agent);
        metric.update();
        agent.start();
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        try {
            manager.listen();
            OID proName = new OID(ComponentsMetric.VxComponentsMetricOID).append(2).append(0);
            assertEquals("ProServer", get(manager, port, "monitor", proName));
            assertEquals(null, get(manager, port, "public", proName));
        } finally {
            manager.close();
            agent.stop();
        }
    }

    private static String get(Snmp manager, int port, String community, OID oid) throws Exception {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(1500);
        target.setRetries(0);
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(oid));
        ResponseEvent<UdpAddress> event = manager.send(pdu, target);
        if (event.getResponse() == null) {
            return null;
        }
        return event.getResponse().get(0).getVariable().toString();
    }

    private static final class NoRegistry implements RegistryProvider {
        @Override
        public List<String> readStringSubKeys(int hkey, String key) {
            return Collections.emptyList();
        }

        @Override
        public boolean registryValueExists(int hkey, String key, String value) {
            return false;
        }

        @Override
        public String readString(int hkey, String key, String value) {
            return null;
        }
    }
}
