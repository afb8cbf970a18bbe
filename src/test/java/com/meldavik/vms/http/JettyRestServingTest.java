package com.meldavik.vms.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.serviceruntime.ServiceRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the runtime on the HTTP components and a test RestSingleton, configured the way the
 * programs are (load/*.json), and reads the resource over HTTP and HTTPS.
 */
class JettyRestServingTest {

    @TempDir
    static Path dir;
    static int httpPort;
    static int httpsPort;

    @BeforeAll
    static void startRuntime() throws Exception {
        httpPort = freePort();
        httpsPort = freePort();
        Path load = Files.createDirectories(dir.resolve("load"));
        Files.writeString(load.resolve("com.meldavik.vms.http.json"),
                "{\"httpPort\": " + httpPort + ", \"httpsPort\": " + httpsPort + ", \"enableHttps\": true}");
        Files.writeString(load.resolve("com.meldavik.vms.interface.json"), "{\"interfaceAddress\": \"127.0.0.1\"}");
        Files.writeString(load.resolve("com.meldavik.vms.http.JettyEmbedder.json"),
                "{\"keyStoreFile\": \"" + dir.resolve("keystore.jks") + "\"}");
        System.setProperty("config.static", load.toString());
        System.setProperty("config.rw", dir.resolve("config-rw").toString());
        System.setProperty("root.package", "com.meldavik.vms.http");
        ServiceRuntime.initRuntimeIfNeeded();

        // The /wait endpoint answers once the named handlers are served.
        HttpURLConnection wait = open("http://127.0.0.1:" + httpPort + "/wait");
        wait.setRequestMethod("POST");
        wait.setRequestProperty("Content-Type", "application/json");
        wait.setDoOutput(true);
        wait.getOutputStream().write("[\"HelloResource\"]".getBytes(StandardCharsets.UTF_8));
        assertEquals(204, wait.getResponseCode());
    }

    @Test
    void servesRestSingletonsOverHttpAndSelfSignedHttps() throws Exception {
        HttpURLConnection http = open("http://127.0.0.1:" + httpPort + "/hello");
        assertEquals(200, http.getResponseCode());
        assertEquals("{\n  \"greeting\" : \"hello\"\n}", read(http.getInputStream()));

        HttpsURLConnection https = (HttpsURLConnection) open("https://127.0.0.1:" + httpsPort + "/hello");
        https.setSSLSocketFactory(trustAll().getSocketFactory());
        https.setHostnameVerifier((host, session) -> true);
        assertEquals(200, https.getResponseCode());
        X509Certificate cert = (X509Certificate) https.getServerCertificates()[0];
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertTrue(Files.exists(dir.resolve("keystore.jks")));
    }

    @Test
    void compressesWhenAcceptedExceptNoCompressResources() throws Exception {
        HttpURLConnection gzip = open("http://127.0.0.1:" + httpPort + "/hello");
        gzip.setRequestProperty("Accept-Encoding", "deflate;q=0.5, gzip");
        assertEquals("gzip", gzip.getHeaderField("Content-Encoding"));
        assertTrue(read(new GZIPInputStream(gzip.getInputStream())).contains("\"greeting\" : \"hello\""));

        HttpURLConnection raw = open("http://127.0.0.1:" + httpPort + "/hello/raw");
        raw.setRequestProperty("Accept-Encoding", "gzip");
        assertNull(raw.getHeaderField("Content-Encoding"));
        assertEquals("hello", read(raw.getInputStream()));
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}
