package com.meldavik.cia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Core gateway against a Core internal API on 127.0.0.1: a request goes past a Core host that
 * does not answer to the next one, which then leads the host list in the config file.
 */
class CoreGatewayTest {

    @TempDir
    Path dir;

    private HttpServer core;

    @BeforeEach
    void startCore() throws Exception {
        core = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        core.createContext("/internal/devices/dev1/v1", exchange -> {
            byte[] body = ("{\"id\":\"dev1\",\"ip\":\"127.0.0.1\",\"type\":\"recorder\",\"commissioned\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The device update: 204 only for a PATCH that carries the new version.
        core.createContext("/internal/devices/dev3/v1", exchange -> {
            String patch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", "");
            boolean ok = exchange.getRequestMethod().equals("PATCH") && patch.contains("\"version\":\"2.0\"");
            exchange.sendResponseHeaders(ok ? 204 : 400, -1);
            exchange.close();
        });
        core.start();
    }

    @AfterEach
    void stopCore() {
        core.stop(0);
    }

    @Test
    void requestFailsOverToTheCoreHostThatAnswersAndPromotesIt() throws Exception {
        // 127.0.0.2 is a loopback address nothing listens on at the Core's port.
        Path config = Files.write(dir.resolve("coreGateway.cfg"),
                "internalApiHost = 127.0.0.2,127.0.0.1\nother = kept\n".getBytes(StandardCharsets.UTF_8));
        CoreGateway gateway = new CoreGateway(config, "http", core.getAddress().getPort(), DeviceTypeEnum.RECORDER, 2000, 2000);

        Optional<InternalDeviceV1> device = gateway.getDevicesDelegate().getDevice("dev1");

        assertTrue(device.isPresent());
        assertEquals("dev1", device.get().getId());
        assertEquals(Optional.of(true), device.get().getCommissioned());
        List<String> lines = Files.readAllLines(config, StandardCharsets.UTF_8);
        assertEquals("internalApiHost = 127.0.0.1,127.0.0.2", lines.get(0));
        assertEquals("other = kept", lines.get(1));
        // A device Core does not know is absent.
        assertFalse(gateway.getDevicesDelegate().getDevice("dev2").isPresent());
    }

    @Test
    void deviceInformationIsPatchedOnCore() throws Exception {
        Path config = Files.write(dir.resolve("coreGateway.cfg"),
                "internalApiHost = 127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        CoreGateway gateway = new CoreGateway(config, "http", core.getAddress().getPort(), DeviceTypeEnum.MG_SERVER, 2000, 2000);

        assertTrue(gateway.getDevicesDelegate().updateDeviceInformation("dev3", "2.0", false));
        assertFalse(gateway.getDevicesDelegate().updateDeviceInformation("dev3", "1.0", false));
    }

    @Test
    void requestWithNoCoreHostAnsweringFails() throws Exception {
        Path config = Files.write(dir.resolve("coreGateway.cfg"),
                "internalApiHost = 127.0.0.2\n".getBytes(StandardCharsets.UTF_8));
        CoreGateway gateway = new CoreGateway(config, "http", core.getAddress().getPort(), DeviceTypeEnum.RECORDER, 2000, 2000);

        assertThrows(CiaClientException.class, () -> gateway.getDevicesDelegate().getDevice("dev1"));
    }
}
