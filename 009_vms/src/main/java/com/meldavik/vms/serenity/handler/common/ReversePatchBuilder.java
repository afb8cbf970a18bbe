/*
 * Builds a map that puts the fields touched by a patch back to the values a resource holds when
 * the map is built. Each builder pairs the field enum of one resource type with a translator from
 * the stored object to that resource. The factories adapt three translator shapes into one
 * Function returning Optional. buildReversePatch translates the object, fails as unauthorized when
 * no resource comes back, then reads each patched field through its enum constant; FakeUri
 * supplies fixed URI information to translators that take a UriInfo.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construct a patch that will undo the given patch.
 *
 * @param <DbType> The core object being patched
 */
public class ReversePatchBuilder<DbType, R extends SerenityResource> {

    private static final Logger LOG = LoggerFactory.getLogger(ReversePatchBuilder.class);
    private static final UriInfo FAKE_URI = new FakeUri();
    private Function<DbType, Optional<R>> translator;
    private Class<? extends SerenityField<R>> fieldEnum;

    private ReversePatchBuilder(Class<? extends SerenityField<R>> fieldEnum,
                                Function<DbType, Optional<R>> translator) {
        this.fieldEnum = fieldEnum;
        this.translator = translator;
    }

    public Map<String, Object> buildReversePatch(DbType dbt, SerenityPatch patch) {
        // An empty translation becomes null and fails the authorization check, so no reverse patch
        // is built for a resource the translator does not yield.
        R res = translator.apply(dbt).orElse(null);
        Preconditions.checkAuthorization(res != null);
        // fieldEnum must be an enum class, because getEnumConstants returns null otherwise; two
        // constants with the same name would make toMap throw IllegalStateException.
        Map<String, SerenityField<R>> fields = Arrays.stream(fieldEnum.getEnumConstants())
                .collect(Collectors.toMap(e -> e.getName(), Function.identity()));
        LOG.trace("Res {}", res);
        Map<String, Object> unpatch = new HashMap<>();
        // Patch keys with no matching field are dropped, so keys "name" and "x" against an enum
        // that has only "name" yield a one-entry map. Values come from the resource as it is now,
        // so building the map before the patch is applied captures the values to restore.
        patch.getPatchKeys().stream()
            .filter(fields::containsKey)
            .forEach(k -> unpatch.put(k, OptionalUtil.unwrap(fields.get(k).access(res))));
        LOG.trace("Unpatch {}", unpatch);
        LOG.trace("Patch {}", patch);
        return unpatch;
    }

    /**
     * The translator always yields a resource, so the reverse-patch is built from the
     * serenity resource without an actual authorization check.
     */
    public static <A, B extends SerenityResource> ReversePatchBuilder<A, B> createWithNoAuthCheck(
            Class<? extends SerenityField<B>> fieldEnum, Function<A, B> translator) {
        // Optional.of throws NullPointerException if the translator returns null, so this
        // translator must always produce a resource.
        Function<A, Optional<B>> bf = dbt -> Optional.of(translator.apply(dbt));
        return new ReversePatchBuilder<>(fieldEnum, bf);
    }

    public static <A, B extends SerenityResource> ReversePatchBuilder<A, B> create(
            Class<? extends SerenityField<B>> fieldEnum, Function<A, Optional<B>> translator) {
        return new ReversePatchBuilder<>(fieldEnum, translator);

    }

    public static <A, B extends SerenityResource> ReversePatchBuilder<A, B> create(
            Class<? extends SerenityField<B>> fieldEnum, BiFunction<UriInfo, A, Optional<B>> translator) {
        // Every translation receives the same FAKE_URI, so any links the translator builds from it
        // point at the fixed URI and not at a current request.
        Function<A, Optional<B>> bf = dbt -> translator.apply(FAKE_URI, dbt);
        return new ReversePatchBuilder<>(fieldEnum, bf);
    }

    private static class FakeUri implements UriInfo {

        /**
         * The absolute, base and request URIs all return this one URI, and getPath gives its path
         * "/fake".
         */
        private URI fakeUri = URI.create("http://203.0.113.78:1234/fake");

        @Override
        public URI getAbsolutePath() {
            return fakeUri;
        }

        @Override
        public UriBuilder getAbsolutePathBuilder() {
            return UriBuilder.fromUri(fakeUri);
        }

        @Override
        public URI getBaseUri() {
            return getAbsolutePath();
        }

        @Override
        public UriBuilder getBaseUriBuilder() {
            return getAbsolutePathBuilder();
        }

        @Override
        public List<Object> getMatchedResources() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getMatchedURIs() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getMatchedURIs(boolean b) {
            return getMatchedURIs();
        }

        @Override
        public String getPath() {
            return fakeUri.getPath();
        }

        @Override
        public String getPath(boolean b) {
            return getPath();
        }

        /**
         * Parameter maps are new and empty on each call, and the boolean overloads ignore their
         * flag, so a caller can change a returned map without affecting later calls.
         */
        @Override
        public MultivaluedMap<String, String> getPathParameters() {
            return new MultivaluedHashMap<>();
        }

        @Override
        public MultivaluedMap<String, String> getPathParameters(boolean b) {
            return new MultivaluedHashMap<>();
        }

        @Override
        public List<PathSegment> getPathSegments() {
            return Collections.emptyList();
        }

        @Override
        public List<PathSegment> getPathSegments(boolean b) {
            return Collections.emptyList();
        }

        @Override
        public MultivaluedMap<String, String> getQueryParameters() {
            return new MultivaluedHashMap<>();
        }

        @Override
        public MultivaluedMap<String, String> getQueryParameters(boolean b) {
            return new MultivaluedHashMap<>();
        }

        @Override
        public URI getRequestUri() {
            return fakeUri;
        }

        @Override
        public UriBuilder getRequestUriBuilder() {
            return getAbsolutePathBuilder();
        }

        @Override
        public URI relativize(URI uri) {
            // relativize and resolve work against the fixed URI, as java.net.URI defines them.
            return fakeUri.relativize(uri);
        }

        @Override
        public URI resolve(URI uri) {
            return fakeUri.resolve(uri);
        }
    }

}
