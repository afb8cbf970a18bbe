package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.SerenityCollection;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.serenity.util.SerenityMediaType;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a clean interface to a remote Serenity Site.
 * The SerenityClient interface is a thin wrapper over the RESTish calls to Serenity. RichSerenityClient contains the higher order abstractions for working with Serenity.
 *
 * Sites created with RichSerenityClient MUST support /system.
 *
 */
public class RichSerenityClient {

    private static final Logger LOG = LoggerFactory.getLogger(RichSerenityClient.class);

    private static final int MAX_LINK_CACHE_ENTRIES = 250;
    private static final int CACHE_DURATION = 5;
    private static final TimeUnit CACHE_DURATION_UNIT = TimeUnit.MINUTES;

    /**
     * Memoized /system representation that expires after the cache duration; it is created only
     * after version negotiation, because the request uses the negotiated media type.
     */
    private final Supplier<SystemRepresentation> systemSupplier;

    protected final Host host;

    protected SerenityClient serenityClient;
    protected SerenityVersion negotiatedSerenityVersion;

    /**
     * Maps a parent rel to the links of the resource it pointed to; limited to 250 entries and
     * expired five minutes after each write.
     */
    private final Cache<SerenityRel, Map<SerenityRel, URI>> relCache;
    private final ClientBuilderImpl clientBuilder;

    /**
     * Opens a new SerenityClient to a remote site.
     * @param host The remote site host
     * @param httpsPort The remote site port
     * @param username Username
     * @param decryptedPassword Password
     * @param jaxRsClient Configured JAX-RS client
     * @param connectTimeoutMillis Socket connect timeout
     * @param readTimeoutMillis Socket read timeout
     * @param isForceHttp Will establish connections with the remote site using http if true
     */
    public RichSerenityClient(Host host, int httpsPort, Optional<String> username, Optional<String> decryptedPassword, Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        this(host, httpsPort, username, decryptedPassword, Optional.empty(), jaxRsClient, connectTimeoutMillis, readTimeoutMillis, isForceHttp);
    }

    /**
     * Opens a new SerenityClient to a remote site.
     * @param host The remote site host
     * @param httpsPort The remote site port
     * @param serenityToken Token from remote node
     * @param jaxRsClient Configured JAX-RS client
     * @param connectTimeoutMillis Socket connect timeout
     * @param readTimeoutMillis Socket read timeout
     * @param isForceHttp Will establish connections with the remote site using http if true
     */
    public RichSerenityClient(Host host, int httpsPort, Optional<String> serenityToken, Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        this(host, httpsPort, Optional.empty(), Optional.empty(), serenityToken, jaxRsClient, connectTimeoutMillis, readTimeoutMillis, isForceHttp);
    }

    /**
     * The order matters: the client must be built and the version negotiated before the system
     * supplier can issue any /system request. Construction makes a network call and throws if
     * /system/versions is unreachable.
     */
    private RichSerenityClient(Host host, int httpsPort, Optional<String> username, Optional<String> decryptedPassword, Optional<String> serenityToken, Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        Stopwatch sw = Stopwatch.createStarted();
        this.host = host;

        this.relCache = CacheBuilder.newBuilder()
                .maximumSize(MAX_LINK_CACHE_ENTRIES)
                .expireAfterWrite(CACHE_DURATION, CACHE_DURATION_UNIT)
                .build();

        clientBuilder = createSerenityClientBuilder(host, httpsPort, username, decryptedPassword, serenityToken, jaxRsClient, connectTimeoutMillis, readTimeoutMillis, isForceHttp);
        this.serenityClient = clientBuilder.build();
        negotiateVersion();
        this.systemSupplier = Suppliers.memoizeWithExpiration(this::getSystemDirect, CACHE_DURATION, CACHE_DURATION_UNIT);
        LOG.debug("Successfully connected to remote site [{}] in {}", host, sw);
    }

    private SystemRepresentation getSystemDirect() {
        String versionedMediaType = SerenityMediaType.buildVersionedResource(negotiatedSerenityVersion);
        LOG.debug("Retrieving Serenity System from remote site [{}]", host);
        return serenityClient.requestUri("/system").get(SystemRepresentation.class, MediaType.parse(versionedMediaType));
    }

    private void negotiateVersion() {
        LOG.debug("Retrieving Serenity Version information from remote site [{}]", host);
        negotiatedSerenityVersion = selectPreferredVersion(serenityClient);
        serenityClient.setVersion(negotiatedSerenityVersion.toString());
    }

    /**
     * Prefers 5.9 whenever the server lists it; otherwise falls back to the server's current
     * version, logging a warning when it is below 4.0 or above 5.9 but still using it.
     */
    private static SerenityVersion selectPreferredVersion(SerenityClient serenityClient) {
        Versions versions = serenityClient.requestUri("/system/versions").get(Versions.class);
        String versionToRequest = "5.9";
        if (!versions.getSupportedVersions().contains(versionToRequest)) {
            String currentVersion = versions.getCurrentVersion();
            LOG.info("Could not select preferred version, using current server version {}", currentVersion);

            boolean tooLow = Comparables.lessThan(currentVersion, "4.0");
            boolean tooHigh = Comparables.greaterThan(currentVersion, versionToRequest);

            if (tooHigh || tooLow) {
                LOG.warn("Attempting to communicate with Serenity implementation at a {} version {}", tooHigh ? "higher" : "lower", currentVersion);
            }

            versionToRequest = currentVersion;
        }
        // Throws when the chosen version string cannot be parsed.
        return SerenityVersion.fromString(versionToRequest).orElseThrow(RuntimeException::new);
    }

    /**
     * Creates an authenticated SerenityClient using the provided client builder.
     * @param clientBuilder Provides remote host connection information
     * @return A fully instantiated SerenityClient
     */
    public static SerenityClient createSerenityClient(SerenityClientBuilder clientBuilder) {
        SerenityClient serenityClient = clientBuilder.build();
        SerenityVersion negotiatedSerenityVersion = selectPreferredVersion(serenityClient);
        serenityClient.setVersion(negotiatedSerenityVersion.toString());
        return serenityClient;
    }

    /**
     * Create a new SerenityClientBuilder using the provided connection parameters.
     * @param host Serenity server host
     * @param httpsPort HTTPS port
     * @param username Username. Can be omitted.
     * @param decryptedPassword Password. Can be omitted.
     * @param serenityToken Serenity token. Overrides username/password
     * @param jaxRsClient A configured RS client
     * @param connectTimeoutMillis Socket connect timeout
     * @param readTimeoutMillis Socket read timeout
     * @param isForceHttp Will use HTTP if set, otherwise HTTPS
     * @return An un-instantiated SerenityClientBuilder
     */
    public static ClientBuilderImpl createSerenityClientBuilder(Host host, int httpsPort, Optional<String> username, Optional<String> decryptedPassword, Optional<String> serenityToken, Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        // Forcing HTTP ignores the given port and uses 9091; HTTPS is chosen exactly when the port
        // is not 9091, so an httpsPort of 9091 also results in plain HTTP.
        int port = isForceHttp ? 9091 : httpsPort;
        SerenityClientBuilder builder = new ClientBuilderImpl(jaxRsClient)
                .target(host.toString(), port, port != 9091)
                .timeout(connectTimeoutMillis, readTimeoutMillis, TimeUnit.MILLISECONDS);
        // A serenity token takes precedence over credentials. If only one of username or password
        // is present, the missing one defaults to "admin". With neither present, no credentials
        // are set.
        if (serenityToken.isPresent()) {
            builder = builder.serenityToken(serenityToken.get());
        } else if (username.isPresent() || decryptedPassword.isPresent()) {
            builder = builder.credentials(
                    username.orElse("admin"),
                    decryptedPassword.orElse("admin"),
                    "LOCAL");
        }
        // The cast holds because every builder method used here returns a new ClientBuilderImpl.
        return (ClientBuilderImpl)builder;
    }

    /**
     * Gets a Rel hosted by /system.
     * Caches the links of the retrieved resource under the Rel. Cache entries expire after a fixed duration.
     *
     * @param resourceClassToRead Target resource
     * @param serenityRelationEnum The rel associated with resource
     * @param queryParams Any query params needed
     * @param <T> Target resource type
     * @return A deserialized resource
     */
    public <T extends SerenityResource> T getResourceOffSystemResource(Class<T> resourceClassToRead, SerenityRel serenityRelationEnum, Map<String, Object> queryParams) {
        URI resourcesLinkUri = getResourceLink(serenityRelationEnum, systemSupplier.get());
        UriBuilder requestUriBuilder = UriBuilder.fromUri(resourcesLinkUri);

        for (Map.Entry<String, Object> entry: queryParams.entrySet()) {
            requestUriBuilder.queryParam(entry.getKey(), entry.getValue());
        }

        T resource = serenityClient.requestUri(requestUriBuilder.build()).get(resourceClassToRead);

        // Caches the links of the fetched resource under the rel used to reach it, replacing any
        // earlier entry for that rel.
        cacheRels(serenityRelationEnum, resource);
        return resource;
    }

    /**
     * Gets a rel on a collection off /system, checking the cache by collection rel first.
     * @param collectionRel Collection rel
     * @param relOnCollection Rel on the collection
     * @return The requested rel
     */
    public URI getRelFromCollectionOffSystem(SerenityRel collectionRel, SerenityRel relOnCollection) {
        Map<SerenityRel, URI> relsOnCollection = relCache.getIfPresent(collectionRel);
        if (relsOnCollection == null) {
            //Let's get the collection & cache its rels
            URI collectionLink = getResourceLink(collectionRel, systemSupplier.get());
            // A count of 0 and an empty qf are sent so that the request returns the collection
            // links without fetching the items.
            SerenityResource resource = getResourceFromUri(SerenityResource.class, collectionLink, ImmutableMap.of("count", 0, "qf", ""));
            relsOnCollection = cacheRels(collectionRel, resource);
        }
        // cacheRels never returns null here, so it is the check on the next line that fails when
        // the rel is absent.
        Preconditions.checkState(relsOnCollection != null, "Did not find requested rel on System", collectionRel);
        URI rel = relsOnCollection.get(relOnCollection);
        Preconditions.checkState(rel != null, "Did not find the requested rel on collection", relOnCollection, collectionRel);
        return rel;
    }

    /**
     * Retrieves a resource given the resource URI and query parameters.
     * @param resourceClassToRead Target resource type
     * @param resourceUri Source uri
     * @param queryParams Any query params to pass in
     * @param <T> Target resource type
     * @return A deserialized resource
     */
    public <T extends SerenityResource> T getResourceFromUri(Class<T> resourceClassToRead, URI resourceUri, Map<String, Object> queryParams) {
        UriBuilder requestUriBuilder = UriBuilder.fromUri(resourceUri);

        for (Map.Entry<String, Object> entry: queryParams.entrySet()) {
            requestUriBuilder.queryParam(entry.getKey(), entry.getValue());
        }

        return serenityClient.requestUri(requestUriBuilder.build()).get(resourceClassToRead);
    }

    /**
     * Gets all resources from a collection.
     * @param resourceClassToRead Target resource type
     * @param uri Source collection resource
     * @param queryParams Any query params
     * @param <T> Target resource type
     * @return A flat list of only the provided resource
     */
    public <T extends SerenityResource> List<T> getAllResources(Class<T> resourceClassToRead, URI uri, Map<String, Object> queryParams) {
        // Throws ClassCastException if the URI does not return a collection.
        SerenityCollection collection = (SerenityCollection) getResourceFromUri(SerenityResource.class, uri, queryParams);
        return getAllResourcesFromCollection(collection, resourceClassToRead);
    }

    /**
     * Gets all resources from a collection, following the next links of each page.
     * @param collection Source collection
     * @param resourceClassToRead Target resource type
     * @param <T> Target resource type
     * @return A flat list of only the provided resource
     */
    public <T extends SerenityResource> List<T> getAllResourcesFromCollection(SerenityCollection collection, Class<T> resourceClassToRead) {
        // A single-page collection returns its own item list directly; those items are not
        // filtered down to the requested type.
        URI nextLink = collection.getCollectionHeader().flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);
        if (nextLink == null) {
            return (List<T>) collection.getItems();
        }
        List<T> result = new ArrayList<>();
        while (true) {
            // Each page's items are added before following its next link, so the last page, which
            // has no next link, is included. Paging stops only when a page has no next link.
            result.addAll((List<T>) collection.getItems());
            if (nextLink == null) {
                return result;
            }
            collection = (SerenityCollection) getResourceFromUri(SerenityResource.class, nextLink, Collections.emptyMap());
            nextLink = collection.getCollectionHeader().map(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT).orElse(null)).orElse(null);
        }
    }

    /**
     * Posts a resource off a rel hosted by /system.
     * Will not cache the response of the post.
     *
     * @param serenityRelationEnum Target rel
     * @param serenityResource Resource to post
     * @return Server response
     */
    public SerenityResponse postResourceOffSystemResource(SerenityRel serenityRelationEnum, SerenityResource serenityResource) {
        URI resourceLinkUri = getResourceLink(serenityRelationEnum, systemSupplier.get());
        return serenityClient.requestUri(resourceLinkUri).post(serenityResource);
    }

    /**
     * A helper method that digs a rel off the cached system instance.
     * @param serenityRelationEnum The requested rel
     * @return The requested URI
     */
    public URI getRelFromSystem(SerenityRel serenityRelationEnum) {
        return getResourceLink(serenityRelationEnum, systemSupplier.get());
    }

    public SystemRepresentation getSystemRepresentation() {
        return getSystemRepresentation(true);
    }

    /**
     * Passing false always issues a fresh request, and its result does not refresh the memoized
     * value.
     */
    public SystemRepresentation getSystemRepresentation(boolean useCache) {
        return useCache ? systemSupplier.get() : getSystemDirect();
    }
    /**
     * Deletes a resource using the provided URI.
     * @param resourceUri The URI of the resource to delete
     * @return Server response
     */
    public SerenityResponse deleteResourceWithUri(URI resourceUri) {
        return serenityClient.requestUri(resourceUri).delete();
    }

    /**
     * Digs a rel out of the provided resource.
     * @param serenityRelationEnum The rel
     * @param serenityResource The resource to dig through
     * @param <T> The resource class
     * @return The rel from the resource
     */
    protected static <T extends SerenityResource> URI getResourceLink(SerenityRel serenityRelationEnum, T serenityResource) {
        // Throws NullPointerException when the resource has no link for the rel.
        URI linkUri = serenityResource.getLinkUnchecked(serenityRelationEnum).orElse(null);
        Preconditions.checkNotNull(linkUri);
        return linkUri;
    }

    /**
     * Helper method to cache the links of a resource into the parent rel.
     * @param serenityRelationEnum The parent rel
     * @param resource The paged resource
     * @return All the links on the paged resource
     */
    private Map<SerenityRel, URI> cacheRels(SerenityRel serenityRelationEnum, SerenityResource resource) {
        relCache.put(serenityRelationEnum, resource.getLinks());
        return resource.getLinks();
    }

    public SerenityClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    public SerenityVersion getVersion() {
        return negotiatedSerenityVersion;
    }
}
