package com.meldavik.vms.serenity.client.jaxrs2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.Versions;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The serenity client against a small local HTTP server standing in for a VMS: the headers it
 * sends, the auth token it takes from the server's cookie, and a refused request.
 */
class SerenityClientTest {

    private HttpServer server;
    private Client jaxRsClient;
    private final List<Headers> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (path.equals("/system")) {
                exchange.getResponseHeaders().add("Set-Cookie", "auth_token=tok123; Max-Age=600; Path=/");
            } else if (path.equals("/system/versions")) {
                status = 403;
            }
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        jaxRsClient = ClientBuilder.newClient();
    }

    @AfterEach
    void stop() {
        jaxRsClient.close();
        server.stop(0);
    }

    private SerenityClient client() {
        URI endpoint = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
        return new ClientBuilderImpl(jaxRsClient)
                .target(endpoint)
                .credentials("admin", "s3cret", "LOCAL")
                .build();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void sendsCredentialsUntilTheServerHandsOutAnAuthToken() {
        SerenityClient client = client();
        try (SerenityResponse first = client.requestUri("/system").get()) {
            assertEquals(200, first.getResponseCode());
        }
        try (SerenityResponse second = client.requestUri("/devices?limit=5").get()) {
            assertEquals(200, second.getResponseCode());
        }

        Headers login = received.get(0);
        assertEquals(b64("admin"), login.getFirst("X-Serenity-User"));
        assertEquals(b64("s3cret"), login.getFirst("X-Serenity-Password"));
        assertEquals(b64("LOCAL"), login.getFirst("X-Serenity-Domain"));
        assertEquals("application/vnd.meldavik.resource+json; version=5.5", login.getFirst("Accept"));

        Headers next = received.get(1);
        assertTrue(next.getFirst("Cookie").contains("auth_token=tok123"), next.getFirst("Cookie"));
        assertNull(next.getFirst("X-Serenity-User"));
        assertEquals("tok123", client.getAuthToken());
    }

    @Test
    void versionAppliesToLaterTargetsAndRefusedGetThrows() {
        SerenityClient client = client();
        client.setVersion("5.9");
        SerenityClientException ex = assertThrows(SerenityClientException.class,
                () -> client.requestUri("/system/versions").get(Versions.class));
        assertEquals(403, ex.getResponseCode());
        assertEquals("application/vnd.meldavik.resource+json; version=5.9", received.get(0).getFirst("Accept"));
    }
}
