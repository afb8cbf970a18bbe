package com.meldavik.vms.serenity.handler.aggregation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.uri.UriComponent;
import org.junit.jupiter.api.Test;

/**
 * The rules the aggregation handlers rest on: member links handed to clients come back only with
 * a valid validator, only the allowed query parameters reach the member, and the member's answer
 * is passed on unchanged.
 */
class ProxyUtilsTest {

    private static final String REMOTE =
            "https://member.example:8443/system/5.3/datasources/ds%201/thumbnails?width=64&x=a%26b";

    @Test
    void proxiedLinkComesBackOnlyWithItsValidator() {
        URI proxied = ProxyUtils.proxyUriBuilder("/system/{version}/remote_datasources/{id}", "ds1",
                URI.create(REMOTE)).path("/thumbnails").build("5.3", "ds1");

        // What a handler's @QueryParam gets after Jersey decodes the query.
        MultivaluedMap<String, String> qp = UriComponent.decodeQuery(proxied, true);
        String link = ProxyUtils.decodeIfNeeded(qp.getFirst(ProxyUtils.LINK_PARAM));
        String validator = qp.getFirst(ProxyUtils.LINK_VALIDATOR_PARAM);

        assertEquals("/system/5.3/remote_datasources/ds1/thumbnails", proxied.getPath());
        assertEquals(REMOTE, link);
        assertTrue(ProxyUtils.checkHash(link, "ds1", validator));
        assertFalse(ProxyUtils.checkHash(link, "ds2", validator));
        assertFalse(ProxyUtils.checkHash("https://attacker.example/", "ds1", validator));
        assertFalse(ProxyUtils.checkHash(link, "ds1", null));
    }

    @Test
    void decodesOnlyStillEncodedLinks() {
        String encoded = UriComponent.encode(REMOTE, UriComponent.Type.QUERY_PARAM_SPACE_ENCODED);
        assertEquals(REMOTE, ProxyUtils.decodeIfNeeded(encoded));
        assertEquals(REMOTE, ProxyUtils.decodeIfNeeded(REMOTE));
        assertNull(ProxyUtils.decodeIfNeeded(null));
    }

    @Test
    void forwardsOnlyAllowedQueryParameters() {
        URI request = URI.create("http://local/system/5.3/remote_ptz/ds1/patterns?count=5&sort=name&_link=x&secret=1");
        URI withQp = ProxyUtils.addQueryParametersToLink("https://member.example/ptz/patterns?count=100&y=2",
                uriInfoOf(request), ProxyUtils.OnlyGenericParameters.class);

        MultivaluedMap<String, String> qp = UriComponent.decodeQuery(withQp, true);
        assertEquals("5", qp.getFirst("count"));
        assertEquals(1, qp.get("count").size());
        assertEquals("name", qp.getFirst("sort"));
        assertEquals("2", qp.getFirst("y"));
        assertFalse(qp.containsKey("_link"));
        assertFalse(qp.containsKey("secret"));
    }

    @Test
    void memberLinksAreReadByRelation() {
        AggregatedInfo remote = aggregated(ImmutableMap.of(
                SerenityRelationEnum.MELDAVIK_REL_GAPS.toString(), "https://member.example/gaps"));

        assertEquals("https://member.example/gaps",
                ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_GAPS, remote));
        assertTrue(ProxyUtils.resourceHasLinkRel(remote, SerenityRelationEnum.MELDAVIK_REL_GAPS));
        assertFalse(ProxyUtils.resourceHasLinkRel(remote, SerenityRelationEnum.MELDAVIK_REL_CLIPS));
        WebApplicationException missing = assertThrows(WebApplicationException.class,
                () -> ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_CLIPS, remote));
        assertEquals(404, missing.getResponse().getStatus());
    }

    @Test
    void passesTheMemberAnswerOn() {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 0, (byte) 0xff, (byte) 0xd9};
        Response image = ProxyUtils.translateResponse(new FakeResponse(200, "image/jpeg", jpeg));
        assertEquals(200, image.getStatus());
        assertEquals("image/jpeg", image.getMediaType().toString());
        assertArrayEquals(jpeg, (byte[]) image.getEntity());

        Response refused = ProxyUtils.translateResponse(new FakeResponse(403, "application/json",
                "{\"code\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(403, refused.getStatus());
        assertFalse(ProxyUtils.isSuccessful(new FakeResponse(403, null, null)));

        Response none = ProxyUtils.translateResponse(new FakeResponse(204, null, null));
        assertEquals(204, none.getStatus());
        assertFalse(none.hasEntity());
        assertTrue(ProxyUtils.isSuccessful(new FakeResponse(204, null, null)));
    }

    private static javax.ws.rs.core.UriInfo uriInfoOf(URI request) {
        return (javax.ws.rs.core.UriInfo) java.lang.reflect.Proxy.newProxyInstance(
                ProxyUtilsTest.class.getClassLoader(), new Class<?>[] {javax.ws.rs.core.UriInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueryParameters":
                            return UriComponent.decodeQuery(request, true);
                        case "getRequestUri":
                            return request;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static AggregatedInfo aggregated(Map<String, String> links) {
        return new AggregatedInfo() {
            @Override
            public String getId() {
                return "remote-1";
            }

            @Override
            public Optional<SystemInfo> getSystem() {
                return Optional.empty();
            }

            @Override
            public Optional<Map<String, String>> getLinks() {
                return Optional.of(links);
            }
        };
    }

    private static class FakeResponse implements SerenityResponse {
        private final int code;
        private final String contentType;
        private final byte[] body;

        FakeResponse(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public int getResponseCode() {
            return code;
        }

        @Override
        public String getResponseData() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public <T extends SerenityResource> T getResource(Class<T> returnType) {
            throw new UnsupportedOperationException();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getResponseEntity(Class<T> returnType) {
            assertEquals(byte[].class, returnType);
            return (T) body;
        }

        @Override
        public ImmutableMap<String, String> getResponseHeaders() {
            return contentType == null ? ImmutableMap.of() : ImmutableMap.of("Content-Type", contentType);
        }

        @Override
        public String getResponseHeader(String header) {
            return getResponseHeaders().get(header);
        }

        @Override
        public void bufferEntity() {
        }

        @Override
        public void close() {
        }
    }
}
