package com.meldavik.vms.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.Test;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;

/**
 * A SOAP 1.2 request as the ONVIF driver sends it, against a stand-in device that accepts only a
 * correct WS-Security password digest and answers anything else with a NotAuthorized fault.
 */
class Soap12RequestTest {

    private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"><s:Body>%s</s:Body></s:Envelope>";
    private static final Pattern TOKEN = Pattern.compile(
            "<wsse:Username>admin</wsse:Username><wsse:Password Type=\"[^\"]+#PasswordDigest\">([^<]+)</wsse:Password>"
                    + "<wsse:Nonce [^>]+>([^<]+)</wsse:Nonce><wsu:Created>([^<]+)</wsu:Created>");

    @Test
    void sendsWsSecurityDigestAndThrowsFaults() throws Exception {
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] contentType = new String[1];
        device.createContext("/onvif/device_service", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            contentType[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = isAuthorized(request) && request.contains(":GetSystemDateAndTime ")
                    ? "<tds:GetSystemDateAndTimeResponse/>"
                    : "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                            + "<s:Reason><s:Text xml:lang=\"en\">Sender not Authorized</s:Text></s:Reason></s:Fault>";
            byte[] reply = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(body.contains("Fault") ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        device.start();
        Client client = ClientBuilder.newClient();
        URI uri = URI.create("http://127.0.0.1:" + device.getAddress().getPort() + "/onvif/device_service");
        try {
            Soap12Request plain = Soap12Request.createRequest(new GetSystemDateAndTime())
                    .setSOAPAction("http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime")
                    .setCredentials("admin", "secret");
            Soap12FaultException fault = assertThrows(Soap12FaultException.class,
                    () -> plain.execute(GetSystemDateAndTimeResponse.class, client, uri));
            assertEquals("Sender not Authorized", fault.getMessage());
            assertTrue(contentType[0].contains("action=\"http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime\""));

            // The device's clock is ahead by an hour (the handshake measures our clock minus the
            // device's, -3600): Created is written in its time.
            assertNotNull(plain.setWSAuthentication(-3600).execute(GetSystemDateAndTimeResponse.class, client, uri));
        } finally {
            client.close();
            device.stop(0);
        }
    }

    private static boolean isAuthorized(String request) {
        Matcher token = TOKEN.matcher(request);
        if (!token.find()) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(token.group(2)));
            sha1.update(token.group(3).getBytes(StandardCharsets.UTF_8));
            sha1.update("secret".getBytes(StandardCharsets.UTF_8));
            long skew = Instant.parse(token.group(3)).getEpochSecond() - Instant.now().getEpochSecond();
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(token.group(1)) && Math.abs(skew - 3600) < 60;
        } catch (Exception ex) {
            return false;
        }
    }
}
