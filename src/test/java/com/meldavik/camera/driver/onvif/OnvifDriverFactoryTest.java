package com.meldavik.camera.driver.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriverFactory.DeviceSupportEnum;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.vms.util.network.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ONVIF factory's handshake against a local device-service peer that, like many cameras,
 * refuses plain requests with a NotAuthorized fault and accepts a WS-Security UsernameToken
 * (PasswordDigest): the factory switches to WS-Security and reports the device supported; a wrong
 * password is reported as unauthenticated, not as "no ONVIF device", and leaves no service of an
 * earlier probe on the thread for the next driver.
 */
class OnvifDriverFactoryTest {
    private static final String PASSWORD = "secret";

    private HttpServer server;
    private OnvifDriverFactory factory;
    private final AtomicInteger faults = new AtomicInteger();

    @BeforeEach
    void start() throws Exception {
        OnvifHandshakeHelper.clearCaches();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/onvif/device_service", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = validToken(request);
            if (!ok) {
                faults.incrementAndGet();
            }
            byte[] bytes = (ok ? dateAndTime() : notAuthorized()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(ok ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        factory = new OnvifDriverFactory();
        factory.start();
    }

    @AfterEach
    void stop() {
        factory.stop();
        server.stop(0);
    }

    @Test
    void wsSecurityHandshakeMakesTheDeviceSupported() {
        assertEquals(DeviceSupportEnum.SUPPORTED, factory.supportsDevice(init(PASSWORD)));
        assertTrue(faults.get() >= 1, "the plain request was refused first");
    }

    @Test
    void wrongPasswordIsUnauthenticated() {
        assertEquals(DeviceSupportEnum.UNAUTHENTICATED, factory.supportsDevice(init("wrong")));
    }

    @Test
    void wrongPasswordAfterAProbeMakesNoDriver() {
        assertEquals(DeviceSupportEnum.SUPPORTED, factory.supportsDevice(init(PASSWORD)));
        DriverInitializationData wrong = init("wrong");
        assertEquals(DeviceSupportEnum.UNAUTHENTICATED, factory.supportsDevice(wrong));
        assertThrows(DeviceNotSupportedException.class,
                () -> factory.getDriver(wrong.getHost(), wrong, DriverContext.fromInitData(wrong)));
    }

    private DriverInitializationData init(String password) {
        return new DriverInitializationData.Builder().host(new Host("127.0.0.1")).port(server.getAddress().getPort())
                .credentials(new Credentials("admin", password)).build();
    }

    private static String text(String xml, String localName) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + localName + "[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static boolean validToken(String request) {
        String nonce = text(request, "Nonce");
        String created = text(request, "Created");
        String digest = text(request, "Password");
        if (nonce == null || created == null || digest == null) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonce));
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(PASSWORD.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest);
        } catch (Exception e) {
            return false;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
                + " xmlns:ter=\"http://www.onvif.org/ver10/error\"><env:Body>" + body + "</env:Body></env:Envelope>";
    }

    private static String notAuthorized() {
        return envelope("<env:Fault><env:Code><env:Value>env:Sender</env:Value><env:Subcode><env:Value>ter:NotAuthorized"
                + "</env:Value></env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">Sender not Authorized</env:Text>"
                + "</env:Reason></env:Fault>");
    }

    private static String dateAndTime() {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        return envelope("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>"
                + "<tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime><tt:Time><tt:Hour>" + now.getHourOfDay()
                + "</tt:Hour><tt:Minute>" + now.getMinuteOfHour() + "</tt:Minute><tt:Second>" + now.getSecondOfMinute()
                + "</tt:Second></tt:Time><tt:Date><tt:Year>" + now.getYear() + "</tt:Year><tt:Month>" + now.getMonthOfYear()
                + "</tt:Month><tt:Day>" + now.getDayOfMonth() + "</tt:Day></tt:Date></tt:UTCDateTime>"
                + "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>");
    }
}
