package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfService;
import com.meldavik.vms.util.network.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The relay array of the own-brand driver against a local RelayArrayConfiguration SOAP peer: relay states become
 * outputs, a fault on GetRelayStates falls back to GetArraySize, and a trigger reads the relay's configuration and
 * sends it back with the new mode.
 */
class MeldavikRelayArrayTest {
    private static final String NS = "urn:schemas-meldavik-com:service:RelayArrayConfiguration:1";
    private static final String ENV = "http://schemas.miberel.org/soap/envelope/";

    private HttpServer server;
    private Client client;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean statesFault;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/control/RelayArrayConfiguration-1", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " " + body);
            String answer;
            int status = 200;
            if (body.contains("GetRelayStates")) {
                if (statesFault) {
                    status = 500;
                    answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>Invalid Action</faultstring></s:Fault>";
                } else {
                    answer = "<u:GetRelayStatesResponse xmlns:u=\"" + NS + "\"><RelayStates>0,1</RelayStates>"
                            + "</u:GetRelayStatesResponse>";
                }
            } else if (body.contains("GetArraySize")) {
                answer = "<u:GetArraySizeResponse xmlns:u=\"" + NS + "\"><Size>3</Size></u:GetArraySizeResponse>";
            } else if (body.contains("GetConfiguration")) {
                answer = "<u:GetConfigurationResponse xmlns:u=\"" + NS + "\"><RelayConfig><Mode>3</Mode>"
                        + "</RelayConfig></u:GetConfigurationResponse>";
            } else {
                answer = "<u:TriggerRelayResponse xmlns:u=\"" + NS + "\"/>";
            }
            byte[] bytes = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + answer
                    + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        client = ClientBuilder.newClient();
    }

    @AfterEach
    void stop() {
        client.close();
        server.stop(0);
    }

    private MeldavikRelayArray relayArray() {
        DdfDevice device = DdfDevice.builder()
                .udn("uuid:relays")
                .deviceType(MeldavikRelayArray.RELAY_ARRAY_TYPE)
                .serviceList(ImmutableList.of(DdfService.builder()
                        .serviceType(MeldavikRelayArray.RELAY_ARRAY_CONFIG_SERVICE_TYPE)
                        .serviceId("urn:meldavik-com:serviceId:RelayArrayConfiguration-1")
                        .controlUrl("/control/RelayArrayConfiguration-1")
                        .build()))
                .build();
        MeldavikCapabilities capabilities = new MeldavikCapabilities(false, new Host("127.0.0.1"),
                server.getAddress().getPort(), client, Optional.empty());
        return new MeldavikRelayArray(null, capabilities.forDevice(device), device);
    }

    @Test
    void relayStatesBecomeOutputs() {
        ImmutableList<RelayOutput> outputs = relayArray().getOutputs();

        assertEquals(2, outputs.size());
        assertEquals("uuid:relays:0", outputs.get(0).getId());
        assertEquals(IOState.INACTIVE, outputs.get(0).getState());
        assertEquals(IOState.ACTIVE, outputs.get(1).getState());
        assertTrue(requests.get(0).startsWith("\"" + NS + "#GetRelayStates\""), requests.get(0));
    }

    @Test
    void faultOnRelayStatesFallsBackToArraySize() {
        statesFault = true;

        ImmutableList<RelayOutput> outputs = relayArray().getOutputs();

        assertEquals(3, outputs.size());
        assertEquals("uuid:relays:2", outputs.get(2).getId());
        assertEquals(IOState.UNKNOWN, outputs.get(2).getState());
    }

    @Test
    void triggerSendsTheRelayConfigurationWithTheNewModeTwice() {
        relayArray().triggerRelay("1", IOState.ACTIVE);

        assertEquals(3, requests.size());
        assertTrue(requests.get(0).matches("(?s)\"" + NS + "#GetConfiguration\" .*<(\\w+:)?GetConfiguration xmlns(:\\w+)?=\""
                + NS + "\"><RelayID>1</RelayID></(\\w+:)?GetConfiguration>.*"), requests.get(0));
        String trigger = requests.get(1);
        assertTrue(trigger.startsWith("\"" + NS + "#TriggerRelay\""), trigger);
        assertTrue(trigger.contains("<RelayID>1</RelayID><Mode>1</Mode><RelayConfig><Mode>1</Mode></RelayConfig>"), trigger);
        assertEquals(trigger, requests.get(2));
    }
}
