package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

import com.google.common.io.BaseEncoding;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Helpers of the aggregation handlers, which answer requests for member systems' resources by
 * making the request on the member.
 * <p>
 * A member link handed to a client is wrapped in a local URI that carries the remote link in the
 * "_link" query parameter and a keyed hash of it in "_link_validator"; the hash ties the link to
 * the resource id and is checked when the link comes back, so clients can't make this system
 * request addresses of their own choosing.
 */
public final class ProxyUtils {

    public static final String LINK_PARAM = "_link";
    public static final String LINK_VALIDATOR_PARAM = "_link_validator";

    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Hashes hold only while this process runs; links handed out before a restart are refused
     * after it and are fetched again with their resource.
     */
    private static final byte[] HASH_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(HASH_KEY);
    }

    /**
     * For listings that forward no query parameter of their own, only the ones every collection
     * takes.
     */
    public enum OnlyGenericParameters {
        COUNT,
        SORT,
        Q,
        MODIFIED_SINCE,
        ;
    }

    private ProxyUtils() {
    }

    /**
     * The member's link of the resource for rel; NotFound when the member gave none.
     */
    public static String getLink(SerenityRelationEnum rel, AggregatedInfo resource) {
        return checkIsPresent(findLink(rel, resource), NotFound);
    }

    public static boolean resourceHasLinkRel(AggregatedInfo resource, SerenityRelationEnum rel) {
        return findLink(rel, resource).isPresent();
    }

    private static Optional<String> findLink(SerenityRelationEnum rel, AggregatedInfo resource) {
        return resource.getLinks().map(links -> links.get(rel.toString()));
    }

    /**
     * The member link with the query parameters of the request that the enum allows: a QueryEnum
     * by its names, any other enum by its constants in lower case. Parameters already on the link
     * are replaced.
     */
    public static URI addQueryParametersToLink(String link, UriInfo uriInfo,
            Class<? extends Enum<?>> allowedParameters) {
        Set<String> allowed = Arrays.stream(allowedParameters.getEnumConstants())
                .map(constant -> constant instanceof QueryEnum
                        ? ((QueryEnum) constant).getName()
                        : constant.name().toLowerCase(Locale.US))
                .collect(Collectors.toSet());
        UriBuilder builder = UriBuilder.fromUri(link);
        for (Map.Entry<String, List<String>> param : uriInfo.getQueryParameters().entrySet()) {
            if (allowed.contains(param.getKey())) {
                builder.replaceQueryParam(param.getKey(), param.getValue().toArray());
            }
        }
        return builder.build();
    }

    /**
     * A local URI under path that wraps the member link for the resource id; the caller adds the
     * rest of the path and builds it.
     */
    public static UriBuilder proxyUriBuilder(String path, String id, URI remoteLink) {
        String link = remoteLink.toString();
        return UriBuilder.fromPath(path)
                .queryParam(LINK_PARAM, "{link}")
                .queryParam(LINK_VALIDATOR_PARAM, hash(link, id))
                .resolveTemplate("link", link);
    }

    /**
     * A link that reaches a handler still percent-encoded (its scheme separator encoded) is
     * decoded; a plain link is returned as it is.
     */
    public static String decodeIfNeeded(String link) {
        if (link == null || link.contains("://")) {
            return link;
        }
        return URLDecoder.decode(link, StandardCharsets.UTF_8);
    }

    /**
     * The keyed hash of value for id, in URL-safe base64.
     */
    public static String hash(String value, String id) {
        try {
            Mac mac = Mac.getInstance(HASH_ALGORITHM);
            mac.init(new SecretKeySpec(HASH_KEY, HASH_ALGORITHM));
            mac.update(id.getBytes(StandardCharsets.UTF_8));
            mac.update((byte) 0);
            return BaseEncoding.base64Url().omitPadding()
                    .encode(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(HASH_ALGORITHM + " unavailable", e);
        }
    }

    /**
     * Whether hash is the hash of value for id; false when either is missing.
     */
    public static boolean checkHash(String value, String id, String hash) {
        if (value == null || id == null || hash == null) {
            return false;
        }
        return java.security.MessageDigest.isEqual(
                hash(value, id).getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isSuccessful(SerenityResponse resp) {
        return Response.Status.Family.familyOf(resp.getResponseCode()) == Response.Status.Family.SUCCESSFUL;
    }

    /**
     * The member's answer passed on as it came: status, content type and body.
     */
    public static Response translateResponse(SerenityResponse resp) {
        int status = resp.getResponseCode();
        Response.ResponseBuilder builder = Response.status(status);
        String contentType = resp.getResponseHeader(HttpHeaders.CONTENT_TYPE);
        if (status != Response.Status.NO_CONTENT.getStatusCode()
                && status != Response.Status.NOT_MODIFIED.getStatusCode()) {
            byte[] body = resp.getResponseEntity(byte[].class);
            if (body != null && body.length > 0) {
                builder.entity(body);
                if (contentType != null) {
                    builder.type(contentType);
                }
            }
        }
        return builder.build();
    }

    /**
     * Like translateResponse, but a successful body is streamed to the client instead of being
     * read into memory (export data). The response is closed when the stream ends.
     */
    public static Response translateLargeResponse(SerenityResponse resp) {
        if (!isSuccessful(resp)) {
            try (SerenityResponse r = resp) {
                return translateResponse(r);
            }
        }
        StreamingOutput body = out -> {
            try (SerenityResponse r = resp; InputStream in = r.getResponseEntity(InputStream.class)) {
                in.transferTo(out);
            }
        };
        Response.ResponseBuilder builder = Response.status(resp.getResponseCode()).entity(body);
        String contentType = resp.getResponseHeader(HttpHeaders.CONTENT_TYPE);
        if (contentType != null) {
            builder.type(contentType);
        }
        return builder.build();
    }
}
