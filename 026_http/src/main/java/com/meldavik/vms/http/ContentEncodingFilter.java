package com.meldavik.vms.http;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.spi.ContentEncoder;

/**
 * Chooses the Content-Encoding of a response from the request's Accept-Encoding, among the
 * encodings of the ContentEncoders registered beside it (gzip, deflate); the encoder then
 * compresses the entity as it is written. Responses without an entity, with a Content-Encoding of
 * their own, or marked by NoCompressFilter are left as they are.
 */
@Priority(Priorities.HEADER_DECORATOR)
public class ContentEncodingFilter implements ContainerResponseFilter {

    private static final String IDENTITY = "identity";

    @Inject
    private InjectionManager injectionManager;

    private volatile Set<String> supportedEncodings;

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        if (!response.hasEntity() || request.getProperty(NoCompressFilter.NO_COMPRESS) != null) {
            return;
        }
        response.getHeaders().add(HttpHeaders.VARY, HttpHeaders.ACCEPT_ENCODING);
        if (response.getHeaders().containsKey(HttpHeaders.CONTENT_ENCODING)) {
            return;
        }

        Set<String> supported = getSupportedEncodings();
        String chosen = IDENTITY;
        double chosenQuality = 0;
        for (String header : request.getHeaders().getOrDefault(HttpHeaders.ACCEPT_ENCODING, List.of())) {
            for (String token : header.split(",")) {
                String[] parts = token.trim().split(";");
                String coding = parts[0].trim().toLowerCase(Locale.ROOT);
                double quality = quality(parts);
                // "*" stands for any encoding: the first supported one in name order.
                String candidate = coding.equals("*") ? supported.stream().findFirst().orElse(IDENTITY) : coding;
                if (quality > chosenQuality && supported.contains(candidate)) {
                    chosen = candidate;
                    chosenQuality = quality;
                }
            }
        }
        if (!chosen.equals(IDENTITY)) {
            response.getHeaders().putSingle(HttpHeaders.CONTENT_ENCODING, chosen);
        }
    }

    /**
     * The q parameter of an Accept-Encoding entry, 1 when absent or unreadable.
     */
    private static double quality(String[] parts) {
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            if (param.startsWith("q=")) {
                try {
                    return Double.parseDouble(param.substring(2));
                } catch (NumberFormatException ex) {
                    return 1;
                }
            }
        }
        return 1;
    }

    /**
     * The encodings of the registered encoders, in name order.
     */
    private Set<String> getSupportedEncodings() {
        if (supportedEncodings == null) {
            Set<String> encodings = new TreeSet<>();
            for (Object encoder : injectionManager.getAllInstances(ContentEncoder.class)) {
                encodings.addAll(((ContentEncoder) encoder).getSupportedEncodings());
            }
            supportedEncodings = encodings;
        }
        return supportedEncodings;
    }
}
