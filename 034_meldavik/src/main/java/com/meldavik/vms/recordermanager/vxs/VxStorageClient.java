package com.meldavik.vms.recordermanager.vxs;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.Bookmarks;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.Gaps;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.Situations;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.types.VolumeGroups;
import com.meldavik.vms.serenity.types.Volumes;
import com.meldavik.vms.serenity.util.SerenityMediaType;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxStorageClient {

    private static final Logger LOG = LoggerFactory.getLogger(VxStorageClient.class);

    /**
     * Filled once in the static block so that the first element is the newest SerenityVersion.
     * selectPreferredVersion depends on this order to return the highest version the site also
     * supports.
     */
    private static List<SerenityVersion> versionsInDescendingOrder = new ArrayList<>();
    static {
        for (SerenityVersion serenityVersion : SerenityVersion.values()) {
            // Adding each value at index 0 reverses the declaration order of the enum. With
            // constants declared oldest first, this puts the newest at the front of the list.
            VxStorageClient.versionsInDescendingOrder.add(0, serenityVersion);
        }
    }

    private final SerenityClient serenityClient;
    private final SystemRepresentation system;
    private SerenityVersion negotiatedSerenityVersion;



    private Map<SerenityRelationEnum, Map<SerenityRelationEnum, URI>> relCache = new HashMap<>();

    private Host vxsIp;

    private SerenityClientBuilder clientBuilder;

    private URI addEventUri;

    private Object cachingLock = new Object();

    /**
     * @param recorderDevice The VxStorage device information used to communicate with the remote site VxStorage.
     * @param jaxRsClient The JAX RS client that is allows us to communicate with HTTP\S
     * @param connectTimeoutMillis The amount of time in milliseconds to wait for a connection.
     * @param readTimeoutMillis he amount of time in milliseconds to wait for a data from the server.
     * @param isForceHttp Whether or not the controller is forced to use the http channel of the VxS
     */
    public VxStorageClient(DeviceInfo recorderDevice, Client jaxRsClient, int connectTimeoutMillis,
                           int readTimeoutMillis, boolean isForceHttp) {
        // Falls back to port 9443 when the device has no port. A stored password is decrypted
        // before use. With no password, an empty Optional is passed on and the builder later
        // substitutes its own default.
        this(recorderDevice.getHost(), recorderDevice.getPort()
                .orElse(9443), recorderDevice.getUsername(), recorderDevice
                .getPassword().map(CryptoUtil::decryptString), jaxRsClient, connectTimeoutMillis, readTimeoutMillis,
                isForceHttp);
    }

    /**
     * @param ip The IP of the remote site VxStorage
     * @param httpsPort The HTTPS port on the remote site VxStorage
     * @param username The username needed to communicate with the remote site VxStorage
     * @param decryptedPassword The password needed to communicate with the remote site VxStorage
     * @param jaxRsClient The JAX RS client that is allows us to communicate with HTTP\S
     * @param connectTimeoutMillis The amount of time in milliseconds to wait for a connection.
     * @param readTimeoutMillis he amount of time in milliseconds to wait for a data from the server.
     * @param isForceHttp Whether or not the controller is forced to use the http channel of the VxS
     */
    public VxStorageClient(Host ip, int httpsPort, Optional<String> username, Optional<String> decryptedPassword,
                           Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        // The stopwatch only times the connect sequence for the debug log at the end. A network or
        // version failure in any step escapes the constructor and leaves no object.
        Stopwatch sw = Stopwatch.createStarted();

        this.vxsIp = ip;

        this.clientBuilder = createSerenityClientBuilder(ip, httpsPort, username, decryptedPassword, jaxRsClient,
                connectTimeoutMillis, readTimeoutMillis, isForceHttp);
        serenityClient = clientBuilder.build();

        LOG.debug("Retrieving Serenity Version information from remote site [{}]", vxsIp);
        // Version negotiation has to finish before any versioned request is sent. The /system
        // request below uses the negotiated version in its media type.
        Versions versions = serenityClient.requestUri("/system/versions").get(
                Versions.class);
        this.negotiatedSerenityVersion = VxStorageClient.selectPreferredVersion(versions.getSupportedVersions());
        // Every later request made through this client carries the negotiated version.
        serenityClient.setVersion(negotiatedSerenityVersion.toString());

        LOG.debug("Retrieving System information from remote site [{}]", vxsIp);
        String versionedMediaType = SerenityMediaType.buildVersionedResource(negotiatedSerenityVersion);

        LOG.debug("Retrieving Serenity System from remote site [{}]", vxsIp);
        // The system representation is read only once, here. Every rel lookup off system
        // (getResourceOffSystemResource, getRelFromSystem) uses these links for the whole life of
        // the object.
        system = serenityClient.requestUri("/system").get(SystemRepresentation.class,
                MediaType.parse(versionedMediaType));

        LOG.debug("Successfully connected VxStorageClient to remote site [{}] in {}", vxsIp, sw);
    }

    /**
     * @param siteProvideVersions A list of VxStorage Versions, each version provides different API endpoints to communicate with
     * @return  The highest known Serenity version contained in the given list of versions
     */
    public static SerenityVersion selectPreferredVersion(ImmutableList<String> siteProvideVersions) {
        // The site list is copied into a set so each preferred version is checked in constant
        // time. Duplicate entries in the site list make no difference.
        Set<String> providedVersionSet = new HashSet<>();
        providedVersionSet.addAll(siteProvideVersions);

        // The first match while walking newest to oldest is the highest common version. Versions
        // the remote site offers that this enum does not know are ignored without notice.
        for (SerenityVersion prefVersion : versionsInDescendingOrder) {
            String prefVersionStr = prefVersion.toString();
            if (providedVersionSet.contains(prefVersionStr)) {
                LOG.trace("Selected a preferred version [{}]", prefVersion);
                return prefVersion;
            }
        }

        LOG.error("Could not select preferred version, given the remote site versions: {}", siteProvideVersions);
        // This point is reached when the site's list is empty or holds no version known locally.
        // Both the constructor and createSerenityClient fail with this exception.
        throw new RuntimeException("TODO");
    }

    /**
     * @param clientBuilder
     * @return a new serenity client given a builder
     */
    public static SerenityClient createSerenityClient(SerenityClientBuilder clientBuilder) {
        // Performs the same version negotiation as the constructor but never reads /system. Use it
        // when only a versioned raw client is needed.
        SerenityClient serenityClient = clientBuilder.build();

        Versions versions = serenityClient.requestUri("/system/versions").get(
                Versions.class);
        SerenityVersion negotiatedSerenityVersion = VxStorageClient.selectPreferredVersion(versions
                .getSupportedVersions());
        serenityClient.setVersion(negotiatedSerenityVersion.toString());
        return serenityClient;
    }

    /**
     * @param ip The IP of the remote site VxStorage
     * @param httpsPort The HTTPS port on the remote site VxStorage
     * @param username The username needed to communicate with the remote site VxStorage
     * @param decryptedPassword The password needed to communicate with the remote site VxStorage
     * @param jaxRsClient The JAX RS client that is allows us to communicate with HTTP\S
     * @param connectTimeoutMillis The amount of time in milliseconds to wait for a connection.
     * @param readTimeoutMillis he amount of time in milliseconds to wait for a data from the server.
     * @param isForceHttp Whether or not the controller is forced to use the http channel of the VxS
     * @return A new SerenityClient
     */
    public static SerenityClient createSerenityClient(Host ip, int httpsPort, Optional<String> username,
                                                      Optional<String> decryptedPassword, Client jaxRsClient,
                                                      int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        return createSerenityClient(createSerenityClientBuilder(ip, httpsPort, username, decryptedPassword, jaxRsClient,
                connectTimeoutMillis, readTimeoutMillis, isForceHttp));
    }

    /**
     * @param ip The IP of the remote site VxStorage
     * @param httpsPort The HTTPS port on the remote site VxStorage
     * @param username The username needed to communicate with the remote site VxStorage
     * @param decryptedPassword The password needed to communicate with the remote site VxStorage
     * @param jaxRsClient The JAX RS client that is allows us to communicate with HTTP\S
     * @param connectTimeoutMillis The amount of time in milliseconds to wait for a connection.
     * @param readTimeoutMillis he amount of time in milliseconds to wait for a data from the server.
     * @param isForceHttp Whether or not the controller is forced to use the http channel of the VxS
     * @return A new SerenityClient builder
     */
    public static SerenityClientBuilder createSerenityClientBuilder(Host ip, int httpsPort, Optional<String> username,
                                                                    Optional<String> decryptedPassword, Client jaxRsClient,
                                                                    int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp) {
        // Forcing http always uses port 9091 and ignores the given https port.
        int port = isForceHttp ? 9091 : httpsPort;
        SerenityClientBuilder clientBuilder = new ClientBuilderImpl(jaxRsClient)
                .credentials(username.orElse("admin"), decryptedPassword.orElse("admin"), "LOCAL")
                .target(ip.toString(), port, port != 9091)
                .timeout(connectTimeoutMillis, readTimeoutMillis, TimeUnit.MILLISECONDS);
        return clientBuilder;
    }

    /**
     * @param deviceId given a device id
     * @return an optional representation of a Serenity Device, empty optional if not found
     */
    public Optional<Device> getDevice(String deviceId) {
        Devices devices = getResourceOffSystemResource(Devices.class, SerenityRelationEnum.MELDAVIK_REL_DEVICES,
                ImmutableMap.of("id", deviceId));
        // The query filters by id, so at most one match is expected. findAny returns an empty
        // Optional when the device is unknown, and any extra matches are silently ignored.
        return devices.getDevices().stream().findAny();
    }

    /**
     * @param dataSourceId given a data source ID
     * @return the data source representation
     */
    public Optional<DataSource> getDataSource(String dataSourceId) {
        DataSources dataSources = getResourceOffSystemResource(DataSources.class,
                SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, ImmutableMap.of("id", dataSourceId));
        // Works the same way as getDevice: it is empty when there is no match, and one arbitrary
        // element is returned if several match.
        return dataSources.getDataSources().stream().findAny();
    }

    /**
     * @return the VxStorage VxS Configuration
     */
    public ConfigVxStorage getVxsConfig() {
        Config config = getResourceOffSystemResource(Config.class, SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION,
                Collections.emptyMap());

        // Throws IllegalStateException when the configuration has no VxS link.
        URI vxsConfigUri = config.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VXS).orElseThrow(IllegalStateException::new);
        return getResourceFromUri(ConfigVxStorage.class, vxsConfigUri, Collections.emptyMap());
    }

    /**
     * @param newLockedBookmark which contains the creation data required
     * @return the representation of the newly created resource
     * Post a new locked bookmark and return the representation of the newly created bookmark resource
     */
    public Bookmark createLockedBookmark(NewLockedBookmark newLockedBookmark) {
        // The count of 0 asks only for the collection header and links, with no bookmark items,
        // because all that is needed here is the add-locked-bookmark link.
        ImmutableMap<String, Object> queryParams = ImmutableMap.of("count", 0);
        Bookmarks bookmarks = getResourceOffSystemResource(Bookmarks.class, SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
                queryParams);

        // If the link is missing, null is passed to postResourceToUri. The failure then happens
        // inside the client call rather than here.
        URI addLockedBookmarkUri = bookmarks.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK).orElse(null);

        try (SerenityResponse serenityResponse = postResourceToUri(addLockedBookmarkUri, newLockedBookmark)) {
            // Only 201 Created counts as success. On success, the new resource is read back from
            // the Location header in a second request.
            if (serenityResponse.getResponseCode() != Response.Status.CREATED.getStatusCode()) {
                String message = String.format("Failed to read Bookmark collection from VxStorage [%s]", vxsIp);
                VxStorageClient.LOG.warn(message);
                throw new RuntimeException(message);
            }

            URI locationUri = URI.create(serenityResponse.getLocation());
            return getResourceFromUri(Bookmark.class, locationUri, ImmutableMap.of());
        }
    }

    /**
     * @param bookmarkId a bookmark resource ID
     * @return Return a  bookmark, given a bookmarks ID, EG: (locked Bookmarks, OC Bookmarks, DVR Markers, etc)
     */
    public Bookmark getBookmark(String bookmarkId) {
        ImmutableMap<String, Object> queryParams = ImmutableMap.of("id", bookmarkId);
        Bookmarks bookmarks = getResourceOffSystemResource(Bookmarks.class, SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
                queryParams);
        List<Bookmark> bookmarkList = bookmarks.getBookmarks();

        // A missing bookmark is reported as NotFoundException, and deleteBookmark relies on this
        // to treat it as already deleted. More than one match with the same id raises a plain
        // RuntimeException.
        if (bookmarkList.isEmpty()) {
            String message = String.format("Failed to read Bookmark ID [%s] from VxStorage [%s]", bookmarkId, vxsIp);
            VxStorageClient.LOG.warn(message);
            throw new NotFoundException(message);
        } else if (bookmarkList.size() > 1) {
            String message = String.format("Unexpectedly read multiple Bookmark ID [%s] from VxStorage [%s]",
                    bookmarkId, vxsIp);
            VxStorageClient.LOG.warn(message);
            throw new RuntimeException(message);
        }
        return bookmarkList.get(0);
    }

    /**
     * @param bookmarkId a bookmark resource ID
     * Delete a bookmark given a bookmark ID
     */
    public void deleteBookmark(String bookmarkId) {
        // Deletion is idempotent: a bookmark that is already gone is logged and treated as
        // success. Any other failure, including a status other than 204, is thrown to the caller.
        try {
            Bookmark bookmark = getBookmark(bookmarkId);

            URI deleteLinkUri = bookmark.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).orElse(null);
            Preconditions.checkNotNull(deleteLinkUri);

            try (SerenityResponse serenityResponse = deleteResourceWithUri(deleteLinkUri)) {
                if (serenityResponse.getResponseCode() != Response.Status.NO_CONTENT.getStatusCode()) {
                    String message = String.format("Failed to delete Bookmark ID [%s] from VxStorage [%s]", bookmarkId,
                            vxsIp);
                    VxStorageClient.LOG.warn(message);
                    throw new RuntimeException(message);
                }
            }
        } catch (NotFoundException ex) {
            VxStorageClient.LOG.info("The Bookmark ID [{}] is already deleted on VxStorage [{}]", bookmarkId, vxsIp);
        }
    }

    /**
     * Get a resource off of system
     * @param resourceClassToRead the resource type to deserialize from the resource
     * @param serenityRelationEnum the resource rel on system that represent the resource
     * @param queryParams the query params to add to the get request
     * @param <T> the resource type to get
     * @return the de-serialized rep of system;
     */
    public <T extends SerenityResource> T getResourceOffSystemResource(Class<T> resourceClassToRead,
                                                                       SerenityRelationEnum serenityRelationEnum, Map<String, Object> queryParams) {

        // Throws NullPointerException when the system representation has no such rel.
        URI resourcesLinkUri = getResourceLink(serenityRelationEnum, system);

        // Each map entry becomes one query parameter. An empty map requests the link as it stands.
        T resource = serenityClient.requestUri(withQueryParams(resourcesLinkUri, queryParams)).get(resourceClassToRead);
        // This overwrites the links cached for this rel with the links from this particular
        // response, so later getRelFromCollectionOffSystem calls see the most recent read. A read
        // with a filtering query can replace links that an earlier unfiltered read stored.
        cacheRels(serenityRelationEnum, resource);
        return resource;
    }

    /**
     * @param serenityRelationEnum the relation on system to include in the relative path
     * @param serenityResource the resource to POST
     * @return the SerenityReponse from the client
     */
    public SerenityResponse postResourceOffSystemResource(SerenityRelationEnum serenityRelationEnum,
                                                          SerenityResource serenityResource) {
        URI resourceLinkUri = getResourceLink(serenityRelationEnum, system);
        return serenityClient.requestUri(resourceLinkUri).post(serenityResource);
    }

    /**
     * @param serenityRelationEnum the relation link to extract
     * @param serenityResource  the resource to search for the link on
     * @param <T> the serenity resource type
     * @return  the resource link
     */
    private static <T extends SerenityResource> URI getResourceLink(SerenityRelationEnum serenityRelationEnum,
                                                                    T serenityResource) {
        // Converts a missing link into a NullPointerException from checkNotNull, so callers never
        // receive null.
        URI linkUri = serenityResource.getLinkUri(serenityRelationEnum).orElse(null);
        Preconditions.checkNotNull(linkUri);
        return linkUri;
    }

    /**
     * Get a resource with query params
     * @param resourceClassToRead the resource type to deserialize from the response
     * @param resourceUri The indirect URI from the VxStorage
     * @param queryParams the queryParams to apply to the URI
     * @param <T> The resource type to deserialize from the resource
     * @return the de-serialized rep of the resource requested with specified query params
     */
    public <T extends SerenityResource> T getResourceFromUri(Class<T> resourceClassToRead, URI resourceUri,
                                                             Map<String, Object> queryParams) {
        return serenityClient.requestUri(withQueryParams(resourceUri, queryParams)).get(resourceClassToRead);
    }

    /**
     * The URI with the query params added. Each value goes in through a template, so the braces
     * of an embed value are not read as one.
     */
    private static URI withQueryParams(URI uri, Map<String, Object> queryParams) {
        UriBuilder builder = UriBuilder.fromUri(uri);
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
            builder.queryParam(entry.getKey(), "{v" + values.size() + "}");
            values.add(entry.getValue());
        }
        return builder.build(values.toArray());
    }

    /**
     * Get a raw response from the VxStorage of the data requested. Its up to the caller to close the response after
     * it has been reading.
     *
     * @param mediaType the media type to request from VxS
     * @param resourceUri The indirect URI from the VxStorage
     * @param queryParams the queryParams to apply to the URI
     * @return the raw response for the resource requested with specified query params
     */
    public SerenityResponse getRawFromUri(MediaType mediaType, URI resourceUri, Map<String, Object> queryParams) {
        return serenityClient.requestUri(withQueryParams(resourceUri, queryParams)).get(mediaType);
    }

    /**
     * @param dataSourceId The data source to retrieve metadata from, directly on the VxS
     * @param time The timestamp to search for the metadata at
     * @return The metadata from the requested data source at the given timestamp. Data is in multipart format,
     * so the result pair's left is the metadata, the right is the timestamp
     */
    public Pair<String, DateTime> getMetadata(DeviceInfo recorderDevice, String dataSourceId, DateTime time) {
        DataSources dataSources = getResourceOffSystemResource(DataSources.class,
                SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, ImmutableMap.of("id", dataSourceId));
        // A data source that cannot be found, or one without a metadata snapshot link, produces
        // null here, not an exception.
        if (dataSources.getDataSources().isEmpty()) {
            LOG.warn("Data source {} not found on recorder {} when getting metadata", dataSourceId,
                    recorderDevice.getHost());
            return null;
        }
        DataSource vxsDataSource = dataSources.getDataSources().get(0);

        Optional<URI> metadataSnapshotLink = vxsDataSource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_METADATA_SNAPSHOT);
        if (!metadataSnapshotLink.isPresent()) {
            return null;
        }

        return retrieveMetadataFromRecorder(recorderDevice, time, metadataSnapshotLink);
    }

    /**
     * Returns null when the status is not 2xx or the multipart body cannot be read. Otherwise it
     * returns the metadata text paired with its timestamp, parsed in UTC.
     */
    private Pair<String, DateTime> retrieveMetadataFromRecorder(DeviceInfo recorderDevice, DateTime time,
            Optional<URI> metadataSnapshotLink) {
        Map<String, Object> queryParams = new HashMap<>();
        // The requested time is sent as an ISO 8601 GMT string, whatever the time zone of the
        // given DateTime.
        queryParams.put("time", DateTimeUtil.dateTimeAsISO8601GMTString(time));

        try (SerenityResponse response = getRawFromUri(MediaType.create("multipart", "mixed"),
                metadataSnapshotLink.get(), queryParams)) {
            // fromStatusCode returns null for status codes outside the standard Response.Status
            // set, and getFamily would then throw.
            if (Response.Status.fromStatusCode(response.getResponseCode()).getFamily()
                    != Response.Status.Family.SUCCESSFUL) {
                LOG.warn("Could not retrieve snapshots from VxS {} URI {} queryParams {}", recorderDevice.getHost(),
                        metadataSnapshotLink.get(), queryParams);
                response.close();
                return null;
            }

            // the first body part holds the metadata, the second its timestamp
            try (MultiPart multipart = response.getResponseEntity(MultiPart.class)) {
                String metadata = multipart.getBodyParts().get(0).getEntityAs(String.class);
                // A response with fewer than two body parts throws IndexOutOfBoundsException,
                // which is not caught by the IOException handler.
                String timeStamp = multipart.getBodyParts().get(1).getEntityAs(String.class);
                response.close();
                return Pair.of(metadata, new DateTime(timeStamp, DateTimeZone.UTC));
            }
            catch (IOException e) {
                LOG.warn("Caught exception:", e);
                response.close();
                return null;
            }
        }

    }

    /**
     * @param dataSourceId The data source to retrieve video evidence clips from, directly on the VxS
     * @param timeRange The time range to constrain the clip query to
     * @param recordType Optional filter down to a specific clip record type
     * @param limit Try to limit the response to this number of clips. Best-effort, response may be bigger.
     * @return The list of clips within the given time period, clip record type filter and total limit
     */
    public List<Clip> getClips(DeviceInfo recorderDevice, String dataSourceId, Range<DateTime> timeRange,
            Optional<RecordType> recordType, Optional<Integer> limit, boolean edgeClips) {
        return getClips(recorderDevice, dataSourceId, timeRange, recordType, limit, edgeClips, false);
    }

    /**
     * As above; isExport asks the VxS for the clips in the order an export takes them (the VxS clips
     * handler reads it from its "theHaxxAreInsane" query parameter).
     */
    public List<Clip> getClips(DeviceInfo recorderDevice, String dataSourceId, Range<DateTime> timeRange,
            Optional<RecordType> recordType, Optional<Integer> limit, boolean edgeClips, boolean isExport) {
        // An unknown data source or a missing clips link gives an empty list, not an error.
        // edgeClips chooses between the edge clip link and the recorder clip link.
        DataSources dataSources = getResourceOffSystemResource(DataSources.class,
                SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, ImmutableMap.of("id", dataSourceId));
        if (dataSources.getDataSources().isEmpty()) {
            LOG.warn("Data source {} not found on recorder {} when getting clips", dataSourceId,
                    recorderDevice.getHost());
            return Collections.emptyList();
        }
        DataSource vxsDataSource = dataSources.getDataSources().get(0);

        Optional<URI> clipsLink = vxsDataSource
                .getLinkUri(edgeClips ? SerenityRelationEnum.MELDAVIK_REL_EDGE_CLIPS : SerenityRelationEnum.MELDAVIK_REL_CLIPS);
        if (!clipsLink.isPresent()) {
            return Collections.emptyList();
        }

        Map<String, Object> queryParams = new HashMap<>();
        // An unbounded side of the range leaves out its search parameter, so the server applies no
        // limit on that side.
        if (timeRange.hasLowerBound()) {
            queryParams.put("search_start_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.lowerEndpoint()));
        }
        if (timeRange.hasUpperBound()) {
            queryParams.put("search_end_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.upperEndpoint()));
        }
        if (recordType.isPresent()) {
            queryParams.put("event", recordType.get().toString());
        }
        if (limit.isPresent()) {
            queryParams.put("count", limit.get());
        }
        if (isExport) {
            queryParams.put("theHaxxAreInsane", true);
        }

        List<Clip> clips = new ArrayList<>();
        URI requestUri = clipsLink.get();
        // Pages are followed through the NEXT link until none remains or the limit is reached. The
        // list can still go over the limit, because a whole page is added before the check.
        for (;;) {
            Clips vxsClips = getResourceFromUri(Clips.class, requestUri, queryParams);
            clips.addAll(vxsClips.getClips());
            if (limit.isPresent() && clips.size() >= limit.get()) {
                break;
            }

            URI nextLink = vxsClips.getCollectionHeader().map(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT).orElse(null))
                    .orElse(null);
            if (nextLink == null) {
                break;
            }

            requestUri = nextLink;
            // Later pages ask only for the remaining count. For example, with a limit of 50 and 30
            // clips already collected, the next request uses count=20. The original time and type
            // filters are not sent again; the NEXT link is expected to carry them.
            queryParams = limit.isPresent() ? ImmutableMap.of("count", limit.get() - clips.size())
                    : Collections.emptyMap();
        }
        return clips;
    }

    /**
     * @param dataSourceId The data source to retrieve gaps from, directly on the VxS
     * @param timeRange The time range to constrain the gaps query to
     * @return The list of gaps within the given time period
     */
    public List<Gap> getGaps(DeviceInfo recorderDevice, String dataSourceId, Range<DateTime> timeRange) {
        DataSources dataSources = getResourceOffSystemResource(DataSources.class,
                SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, ImmutableMap.of("id", dataSourceId));
        if (dataSources.getDataSources().isEmpty()) {
            LOG.warn("Data source {} not found on recorder {} when getting gaps", dataSourceId,
                    recorderDevice.getHost());
            return Collections.emptyList();
        }
        DataSource vxsDataSource = dataSources.getDataSources().get(0);

        Optional<URI> gapsLink = vxsDataSource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_GAPS);
        if (!gapsLink.isPresent()) {
            return Collections.emptyList();
        }

        Map<String, Object> queryParams = new HashMap<>();
        if (timeRange.hasLowerBound()) {
            queryParams.put("search_start_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.lowerEndpoint()));
        }
        if (timeRange.hasUpperBound()) {
            queryParams.put("search_end_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.upperEndpoint()));
        }

        // Every page is read; there is no count limit. Only the first request carries the time
        // range parameters.
        List<Gap> gaps = new ArrayList<>();
        URI nextLink = gapsLink.get();
        while (nextLink != null) {
            Gaps vxsGaps = getResourceFromUri(Gaps.class, nextLink, queryParams);
            gaps.addAll(vxsGaps.getGaps());
            // the next link already carries the query of the following page
            queryParams = Collections.emptyMap();
            nextLink = vxsGaps.getCollectionHeader().flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT))
                    .orElse(null);
        }
        return gaps;
    }

    /**
     * @param recorderDevice The VxS to get the data storage configuration from.
     * @return The builtInDataStorage from a VxS
     * Retrieve the builtInDataStorage from a VxS, throws if the device or its data storage link is not found
     */
    public DataStorage getBuiltInDataStorage(DeviceInfo recorderDevice) {
        VxStorageClient.LOG.debug("Reading DataStorage from VxStorage Device [{}]", recorderDevice);

        // Throws NullPointerException if the device or its data storage link is missing.
        Device vxsDevice = getDevice(recorderDevice.getId()).orElse(null);
        Preconditions.checkNotNull(vxsDevice);

        URI dataStorageUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE).orElse(null);
        Preconditions.checkNotNull(dataStorageUri);

        return getResourceFromUri(DataStorage.class, dataStorageUri, Collections.emptyMap());
    }

    /**
     * @param resourceUri The resource to POST to
     * @param serenityResource The new resource representation
     * @return the response from the post
     */
    public SerenityResponse postResourceToUri(URI resourceUri, SerenityResource serenityResource) {
        return serenityClient.requestUri(resourceUri).post(serenityResource);
    }

    /**
     * Post a new event to the remote site VxS
     *
     * @param event
     *      the event that represent the data for the event.
     * @return
     *      the response from the post
     */
    public SerenityResponse postNewEvent(NewEvent event) {
        // The add-event link is looked up once and then reused under the lock, so concurrent first
        // calls do only one lookup. The POST itself is made outside the lock.
        synchronized (cachingLock) {
            if (addEventUri == null) {
                Events events = getResourceOffSystemResource(Events.class, SerenityRelationEnum.MELDAVIK_REL_EVENTS,
                        ImmutableMap.of("count", "0", "qf", "null"));
                addEventUri = events.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT)
                        .orElseThrow(() -> new RuntimeException());
            }
        }

        return serenityClient.requestUri(addEventUri).post(event);
    }

    /**
     * Delete a resource based on its URI
     * @param resourceUri the URI to use for DELET
     * @return the SerenityRespons from the call.
     */
    public SerenityResponse deleteResourceWithUri(URI resourceUri) {
        return serenityClient.requestUri(resourceUri).delete();
    }

    public SerenityResponse patchResourceWithUri(URI resourceUri, SerenityPatch patch) {
        return serenityClient.requestUri(resourceUri).patch(patch);
    }

    /**
     * @return the negotiated Serenity Version that this vxStorageClient will use
     */
    public SerenityVersion getVersion() {
        return negotiatedSerenityVersion;
    }

    /** @return does this version supports time tables*/
    public boolean supportsTimeTables() {
        // Time tables need a negotiated version of 4.9 or later, and situations need 5.5 or later.
        // External event triggers use the same threshold as situations.
        return Comparables.greaterThanOrEqualTo(negotiatedSerenityVersion, SerenityVersion.V4_9);
    }

    /** @return does this versions supports situations */
    public boolean supportsSituations() {
        return Comparables.greaterThanOrEqualTo(negotiatedSerenityVersion, SerenityVersion.V5_5);
    }

    /** @return does this versions supports external events triggers */
    public boolean supportsExternalEventTriggers() {
        return supportsSituations();
    }

    /**
     * @param collectionRel the collection on system
     * @param relOnCollection the link containing the request rel
     * @return the link found or else throw an exception
     */
    public URI getRelFromCollectionOffSystem(SerenityRelationEnum collectionRel, SerenityRelationEnum relOnCollection) {
        // Only the first request for a collection rel reads the collection; after that the cache
        // is used. The cache can also be filled by getResourceOffSystemResource. relCache is a
        // plain HashMap used without locking.
        if (!relCache.containsKey(collectionRel)) {
            URI collectionLink = getResourceLink(collectionRel, system);
            SerenityResource resource = getResourceFromUri(SerenityResource.class, collectionLink,
                    ImmutableMap.of("count", 0, "qf", ""));
            cacheRels(collectionRel, resource);
        }
        Map<SerenityRelationEnum, URI> relsOnCollection = relCache.get(collectionRel);
        // The extra arguments have no matching %s in the template, so Guava appends them to the
        // message in brackets.
        Preconditions.checkState(relsOnCollection != null, "Did not find requested rel on System", collectionRel);
        URI rel = relsOnCollection.get(relOnCollection);
        Preconditions.checkState(rel != null, "Did not find the requested rell on collection", relOnCollection,
                collectionRel);
        return rel;
    }

    /**
     * Remember the links of a resource under the rel it was read from.
     */
    private void cacheRels(SerenityRelationEnum serenityRelationEnum, SerenityResource resource) {
        relCache.put(serenityRelationEnum, resource.getLinks());
    }

    public SerenityClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    /**
     * @param serenityRelationEnum the rel on system to get the URI from
     * @return the URI if the rel is present on system else throw an error
     */
    public URI getRelFromSystem(SerenityRelationEnum serenityRelationEnum) {
        return getResourceLink(serenityRelationEnum, system);
    }

    /**
     * @param resourceClassToRead the type of the collection member to return
     * @param collectionClassToRead the collection implementation to deserialize
     * @param itemsGetter a callback to extract the members part of the collection
     * @param headerGetter a callback that will extract the header a call will extract the header from the representation of the collection
     * @param uri the collection URI to start from
     * @param queryParams query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead + pagination artifacts if any.
     */
    private <T extends SerenityResource, C extends SerenityResource> List<T> getAllResources(Class<T> resourceClassToRead,
                                                                                             Class<C> collectionClassToRead, Function<C, List<T>> itemsGetter,
                                                                                             Function<C, Optional<CollectionHeader>> headerGetter, URI uri, Map<String, Object> queryParams) {
        C collection = getResourceFromUri(collectionClassToRead, uri, queryParams);
        Optional<CollectionHeader> collectionHeader = headerGetter.apply(collection);
        // The caller's query parameters are used only on the first request. NEXT links are
        // followed with no added parameters.
        URI nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);
        if (nextLink == null) {
            return itemsGetter.apply(collection);
        }
        List<T> result = new ArrayList<>();
        // The page read most recently is added first, and the loop ends after adding the page that
        // has no NEXT link. This way the last page is included.
        for (;;) {
            result.addAll(itemsGetter.apply(collection));
            if (nextLink == null) {
                break;
            }
            collection = getResourceFromUri(collectionClassToRead, nextLink, Collections.emptyMap());
            collectionHeader = headerGetter.apply(collection);
            nextLink = collectionHeader.map(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT).orElse(null)).orElse(null);
        }
        return result;
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<DataSource> getDataSources(URI uri, Map<String, Object> queryParams) {
        return getAllResources(DataSource.class, DataSources.class, DataSources::getDataSources,
                DataSources::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<Device> getDevices(URI uri, Map<String, Object> queryParams) {
        return getAllResources(Device.class, Devices.class, Devices::getDevices, Devices::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<TimeTable> getTimeTables(URI uri, Map<String, Object> queryParams) {
        return getAllResources(TimeTable.class, TimeTables.class, TimeTables::getTimetables,
                TimeTables::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<DeviceAssignment> getDeviceAssignments(URI uri, Map<String, Object> queryParams) {
        return getAllResources(DeviceAssignment.class, DeviceAssignments.class, DeviceAssignments::getAssignments,
                DeviceAssignments::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<SerenityResource> getResources(URI uri, Map<String, Object> queryParams) {
        return getAllResources(SerenityResource.class, Resources.class, Resources::getResources,
                Resources::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<Schedule> getSchedules(URI uri, Map<String, Object> queryParams) {
        return getAllResources(Schedule.class, Schedules.class, Schedules::getSchedules,
                Schedules::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<Situation> getSituations(URI uri, Map<String, Object> queryParams) {
        return getAllResources(Situation.class, Situations.class, Situations::getSituations,
                Situations::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<VolumeGroup> getVolumeGroups(URI uri, Map<String, Object> queryParams) {
        return getAllResources(VolumeGroup.class, VolumeGroups.class, VolumeGroups::getVolumeGroups,
                VolumeGroups::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param uri
     *            the collection URI to start from
     * @param queryParams
     *            query params to use for the collection called.
     * @return the list of items identified by the collectionClassToRead +
     *         pagination artifacts if any
     */
    public List<Volume> getVolumes(URI uri, Map<String, Object> queryParams) {
        return getAllResources(Volume.class, Volumes.class, Volumes::getVolumes,
                Volumes::getCollectionHeader, uri, queryParams);
    }

    /**
     * @param collection the already read first page of the collection
     * @param resourceClassToRead the items type to return
     * @param collectionClassToRead the collection implementation from which to extract members
     * @param itemsGetter a callback that will extract the items from the collection
     * @param headerGetter a callback that will extract the header from the collection
     * @return the items identified by resourceClassToRead and extracted via the collectionClassToRead + any pagination if present
     */
    private <T extends SerenityResource, C extends SerenityResource> List<T> getAllResourcesFromEmbedded(C collection,
                                                                                                         Class<T> resourceClassToRead,
                                                                                                         Class<C> collectionClassToRead, Function<C, List<T>> itemsGetter,
                                                                                                         Function<C, Optional<CollectionHeader>> headerGetter) {
        // This works like getAllResources, except that the first page has already been read by the
        // caller, so one fewer request is made.
        Optional<CollectionHeader> collectionHeader = headerGetter.apply(collection);
        URI nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);
        if (nextLink == null) {
            return itemsGetter.apply(collection);
        }
        List<T> result = new ArrayList<>();
        for (;;) {
            result.addAll(itemsGetter.apply(collection));
            if (nextLink == null) {
                break;
            }
            collection = getResourceFromUri(collectionClassToRead, nextLink, Collections.emptyMap());
            collectionHeader = headerGetter.apply(collection);
            nextLink = collectionHeader.map(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT).orElse((URI) null))
                    .orElse(null);
        }
        return result;
    }

    /**
     * @param dataSources the collection from which to extract pagination and data items
     * @return the list of data sources embedded in collections
     */
    public List<DataSource> getDataSourcesFromEmbedded(DataSources dataSources) {
        return getAllResourcesFromEmbedded(dataSources, DataSource.class, DataSources.class, DataSources::getDataSources,
                DataSources::getCollectionHeader);
    }

    /**
     * @param assignments the collection from which to extract pagination and data items
     * @return the list of assignments embedded in collections
     */
    public List<DeviceAssignment> getAssignmentsFromEmbedded(DeviceAssignments assignments) {
        return getAllResourcesFromEmbedded(assignments, DeviceAssignment.class, DeviceAssignments.class,
                DeviceAssignments::getAssignments, DeviceAssignments::getCollectionHeader);
    }

    /**
     * @param resources the collection from which to extract pagination and data items
     * @return the list of resources embedded in collections
     */
    public List<SerenityResource> getResourcesFromEmbedded(Resources resources) {
        return getAllResourcesFromEmbedded(resources, SerenityResource.class, Resources.class, Resources::getResources,
                Resources::getCollectionHeader);
    }

    /**
     * @return the Diagnostic report available at the device level at VxStorage.
     */
    public Diagnostic getDiagnostic() {
        // Throws IllegalStateException when the local device has no diagnostic link.
        Device localDevice = getResourceOffSystemResource(Device.class, SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                Collections.emptyMap());
        URI diagUri = localDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC)
                .orElseThrow(IllegalStateException::new);
        return getResourceFromUri(Diagnostic.class, diagUri, Collections.emptyMap());
    }
}
