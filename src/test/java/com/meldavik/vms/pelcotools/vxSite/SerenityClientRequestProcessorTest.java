package com.meldavik.vms.pelcotools.vxSite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

/**
 * A site's devices are read through the serenity client with their data sources, alarm
 * inputs, relay outputs and access points embedded, the embed value reaching the site as JSON.
 */
class SerenityClientRequestProcessorTest {

    @Test
    void siteDevicesAreAskedForWithTheirEmbeddedResources() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        Map<String, String> answers = Map.of(
                "/system/versions", "{\"_type\":\"versions\",\"current_version\":\"5.5\",\"supported_versions\":[\"5.5\"]}",
                "/system", "{\"_type\":\"system\",\"id\":\"sys-1\",\"name\":\"Site\",\"_links\":{\"/meldavik/rel/devices\":\"/system/5.5/devices\"}}",
                "/system/5.5/devices", "{\"_type\":\"devices\",\"devices\":[]}");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = answers.getOrDefault(exchange.getRequestURI().getPath(), "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.meldavik.resource+json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Client jaxRsClient = new HttpClientBuilder().build();
        try {
            SerenityClientRequestProcessor processor = new SerenityClientRequestProcessor(new ClientBuilderImpl(jaxRsClient)
                    .target(URI.create("http://127.0.0.1:" + server.getAddress().getPort()))
                    .credentials("admin", "s3cret", "LOCAL").build());
            List<Integer> pages = new CopyOnWriteArrayList<>();
            processor.getSerenityDevices(devices -> pages.add(devices.size()));

            assertEquals(List.of(0), pages);
            String embed = URLDecoder.decode(queries.get(queries.size() - 1).replaceFirst("^embed=", ""), StandardCharsets.UTF_8);
            assertEquals("{\"/meldavik/rel/data_sources\":{},\"/meldavik/rel/alarm_inputs\":{},"
                    + "\"/meldavik/rel/relay_outputs\":{},\"/meldavik/rel/access_points\":{}}", embed);
        } finally {
            jaxRsClient.close();
            server.stop(0);
        }
    }
}
