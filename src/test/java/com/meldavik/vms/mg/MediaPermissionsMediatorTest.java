package com.meldavik.vms.mg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.cia.client.CoreGateway;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionEnumV1;
import com.meldavik.vms.mg.osgi.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media gateway's permission check on a data source, asking Core through the Core gateway: a
 * user may stream what Core grants, and a user Core does not know is refused.
 */
class MediaPermissionsMediatorTest {

    @TempDir
    Path dir;

    private HttpServer core;

    @BeforeEach
    void startCore() throws Exception {
        core = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        core.createContext("/internal/datasources/ds1/mediaPermissions/v1", exchange -> {
            boolean alice = exchange.getRequestURI().getRawQuery().contains("user_at_domain=alice%40site");
            byte[] body = (alice ? "{\"media_permissions\":[\"live\"]}" : "NoSuchUser").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", alice ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(alice ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        core.start();
    }

    @AfterEach
    void stopCore() {
        core.stop(0);
    }

    @Test
    void userMayStreamOnlyWhatCoreGrants() throws Exception {
        Path config = Files.write(dir.resolve("coreGateway.cfg"),
                "internalApiHost = 127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        CoreGateway gateway = new CoreGateway(config, "http", core.getAddress().getPort(), DeviceTypeEnum.UDI, 2000, 2000);
        MediaPermissionsMediator mediator = new MediaPermissionsMediator(gateway, new Configuration.Server());
        try {
            assertTrue(mediator.isUserPermitted("ds1", "alice@site", InternalMediaPermissionEnumV1.live));
            assertFalse(mediator.isUserPermitted("ds1", "alice@site", InternalMediaPermissionEnumV1.playback));
            assertFalse(mediator.isUserPermitted("ds1", "bob@site", InternalMediaPermissionEnumV1.live));
        } finally {
            mediator.shutdown();
        }
    }
}
