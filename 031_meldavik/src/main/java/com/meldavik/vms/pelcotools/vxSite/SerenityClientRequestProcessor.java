/*
 * Wraps a client to a remote system. Construction connects, picks an API version and fetches the
 * system resource, whose links locate devices, data sources, alarm inputs, relay outputs, access
 * points, members and the event socket. Every later query starts from one of those links, adds
 * query parameters and reads a typed collection. Single-item lookups return the first element of
 * the result, log an `IllegalStateException` and return empty, and let other exceptions propagate.
 * The device listing follows NEXT links page by page and hands each page to a caller-supplied
 * consumer, while event registration turns a POST response into a WebSocket client.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AccessPoints;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Member;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.Members;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to handle the interaction with Serenity client
 * Mainly it will perform GET API from the Serenity client and formats the data as per the request.
 */

public class SerenityClientRequestProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityClientRequestProcessor.class);
     
    /**
     * Its API version is set during `initialize`, and every request made by this class goes
     * through it.
     */
    private SerenityClient serenityClient;
    /**
     * Holds the links that every query method starts from; it is assigned only when `initialize`
     * succeeds.
     */
    private SystemRepresentation systemResource;
    private boolean isInitialized = false;

    /**
     * Holds the situation string of every `SituationTypeEnum` constant; `registerNotification`
     * subscribes to all of them.
     */
    private static final List<String> SITUATIONS_TO_SUBSCRIBE_TO = Arrays.stream(SituationTypeEnum.values()).map(
            SituationTypeEnum::getSituation).collect(ImmutableList.toImmutableList());

    public SerenityClientRequestProcessor(SerenityClient client) {
        this.serenityClient = client;
        // Connection happens inside the constructor, so building this object performs network
        // calls and can throw.
        initialize();
    }

    public SerenityClientRequestProcessor(SerenityClientBuilder clientBuilder, SiteDbObject siteDbobject) {
        // The client targets the site's stored host and port and logs in with the stored user name
        // and a password decrypted by `CryptoService`.
        this(clientBuilder.target(
                    siteDbobject.getHost().toString(),
                    siteDbobject.getPort(),
                    true)
                .credentials(
                    siteDbobject.getUserName(),
                    CryptoService.INSTANCE.getDecryptedPassword(siteDbobject.getPassword()),
                    "LOCAL")
                .build());
    }

    /**
     * Tries up to three times with no delay between attempts. Failures before the last are
     * discarded, and the last failure is logged and rethrown. `isInitialized` becomes true only
     * after both the version and system requests succeed.
     */
    private void initialize() {
        int maxAttempts = 3;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                Versions versions = serenityClient.requestUri("/system/versions").get(Versions.class);
                // Version 5.11 is preferred whenever the system lists it. For example, supported
                // versions [5.10, 5.11] give 5.11, while supported [6.0] with current version 6.0
                // gives 6.0.
                String versionToRequest = versions.getSupportedVersions().contains("5.11")
                        ? "5.11"
                        : versions.getCurrentVersion();
                serenityClient.setVersion(versionToRequest);
                systemResource = serenityClient.requestUri("/system").get(SystemRepresentation.class);
                isInitialized = true;
                break;
            } catch (Exception e) {
                if (i == maxAttempts) {
                    LOG.warn("Exception occurred while connecting Vx System", e);
                    throw e;
                }
            }
        }
    }

    public String getAuthToken() {
        return this.serenityClient.getAuthToken();
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void getSerenityDevices(Consumer<List<Device>> pageHandler) {

        Optional<URI> devicesLink = systemResource.getLinkUri(SystemRepresentation.Rel.DEVICES);

        // A system resource without a devices link makes this throw `IllegalStateException`; the
        // handler reports that as a cancellation.
        Preconditions.checkState(devicesLink.isPresent(), "User not authorized to read Devices");

        Optional<CollectionHeader> collectionHeader = null;

        while (devicesLink.isPresent()) {

            // `replaceQueryParam` overwrites any embed parameter already carried by the link,
            // including NEXT links. Each page therefore asks for the same four embedded child
            // collections without repeating the parameter.
            URI devicesURI =
                    UriBuilder.fromUri(devicesLink.get())
                            .replaceQueryParam(
                                    "embed", new EmbedParamBuilder()
                                            .embed(Device.Rel.DATA_SOURCES)
                                            .embed(Device.Rel.ALARM_INPUTS)
                                            .embed(Device.Rel.RELAY_OUTPUTS)
                                            .embed(Device.Rel.ACCESS_POINTS)
                                            .build())
                            .build();

            Devices devices = serenityClient.requestUri(devicesURI).get(Devices.class);

            // The consumer runs synchronously for each page, so an exception from it stops paging
            // and propagates to the caller.
            pageHandler.accept(devices.getDevices());

            collectionHeader = devices.getCollectionHeader();

            // Paging ends when a response has no collection header or the header has no NEXT link.
            devicesLink = collectionHeader
                    .flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
        }
    }

    /**
     * Filters the devices collection by id with the same four embedded collections as the listing,
     * and takes the first result through `firstFrom`. A missing link only logs a warning and
     * returns empty.
     */
    public Optional<Device> getSerenityDevice(String coreDeviceID) {
        Optional<Device> serenityDevice = Optional.empty();
        Optional<URI> devicesLink = systemResource.getLinkUri(SystemRepresentation.Rel.DEVICES);

        if (devicesLink.isPresent()) {

            URI deviceURI =
                    UriBuilder.fromUri(devicesLink.get())
                            .queryParam("id", coreDeviceID)
                            .queryParam(
                                    "embed", new EmbedParamBuilder()
                                            .embed(Device.Rel.DATA_SOURCES)
                                            .embed(Device.Rel.ALARM_INPUTS)
                                            .embed(Device.Rel.RELAY_OUTPUTS)
                                            .embed(Device.Rel.ACCESS_POINTS)
                                            .build())
                            .build();
            try {
                serenityDevice =
                        CollectionUtils.firstFrom(serenityClient.requestUri(deviceURI).get(Devices.class).getDevices());

            } catch (IllegalStateException e) {
                LOG.warn("Exception occurred while getting Serenity device {}", e);
            }

        } else {
            LOG.warn("Unable to retrieve the devicesLink from the system resource");
        }

        return serenityDevice;
    }

    /**
     * Follows the same lookup pattern as `getSerenityDevice` against the data sources link,
     * without any embed parameter.
     */
    public Optional<DataSource> getSerenityDataSource(String dataSourceId) {
        Optional<DataSource> serenityDataSource = Optional.empty();
        Optional<URI> dataSourcesLink = systemResource.getLinkUri(SystemRepresentation.Rel.DATA_SOURCES);

        if (dataSourcesLink.isPresent()) {

            URI dataSourceURI = UriBuilder.fromUri(dataSourcesLink.get()).queryParam("id", dataSourceId).build();
            try {
                serenityDataSource = CollectionUtils.firstFrom(serenityClient.requestUri(dataSourceURI).get(DataSources
                        .class).getDataSources());

            } catch (IllegalStateException e) {
                LOG.warn("Exception occurred while getting Serenity device {}", e);
            }

        } else {
            LOG.warn("Unable to retrieve the dataSourcesLink from the system resource");
        }

        return serenityDataSource;
    }

    /**
     * Follows the same id-filtered lookup as the data source getter, against the alarm inputs
     * link.
     */
    public Optional<AlarmInput> getSerenityAlarmInput(String alarmInputId) {
        Optional<AlarmInput> serenityAlarmInput = Optional.empty();
        Optional<URI> alarmInputsLink = systemResource.getLinkUri(SystemRepresentation.Rel.ALARM_INPUTS);

        if (alarmInputsLink.isPresent()) {

            URI alarmInputURI = UriBuilder.fromUri(alarmInputsLink.get()).queryParam("id", alarmInputId).build();

            try {
                serenityAlarmInput = CollectionUtils.firstFrom(serenityClient.requestUri(alarmInputURI).get(AlarmInputs
                        .class).getAlarmInputs());

            } catch (IllegalStateException e) {
                LOG.warn("Exception occurred while getting Serenity device {}", e);
            }

        } else {
            LOG.warn("Unable to retrieve the alarmInputsLink from the system resource");
        }

        return serenityAlarmInput;
    }

    /**
     * Follows the same id-filtered lookup as the data source getter, against the relay outputs
     * link.
     */
    public Optional<RelayOutput> getSerenityRelayOutput(String relayOutputId) {
        Optional<RelayOutput> serenityRelayOutput = Optional.empty();
        Optional<URI> relayOutputsLink = systemResource.getLinkUri(SystemRepresentation.Rel.RELAY_OUTPUTS);

        if (relayOutputsLink.isPresent()) {

            URI relayOutputURI = UriBuilder.fromUri(relayOutputsLink.get()).queryParam("id", relayOutputId).build();

            try {
                serenityRelayOutput = CollectionUtils.firstFrom(serenityClient.requestUri(relayOutputURI).get
                        (RelayOutputs.class).getRelayOutputs());

            } catch (IllegalStateException e) {
                LOG.warn("Exception occurred while getting Serenity device {}", e);
            }

        } else {
            LOG.warn("Unable to retrieve the relayOutputsLink from the system resource");
        }

        return serenityRelayOutput;
    }

    /**
     * Register for event notification from serenity
     *
     * @param listener event listener
     * @return event socket instance.
     */
    public SerenityWebSocketClient registerNotification(SerenityWebSocketClient.EventsListener listener) {
        // Throws `IllegalStateException` through the precondition below when the system resource
        // has no event WebSocket link.
        URI notificationLink = systemResource.getLinkUri(SystemRepresentation.Rel.EVENT_WSS)
                .orElse(null);
        Preconditions.checkState(notificationLink != null, "No wss subscription link off of system",
                systemResource);

        // The request asks for every situation type with user notifications turned off. The socket
        // address comes from the response's Location header, and try-with-resources closes the
        // response after the WebSocket client has been built from a copy of the client's builder.
        try (SerenityResponse resp = serenityClient.requestUri(notificationLink).post(NotificationRequest.builder()
                .addSituationTypes(SITUATIONS_TO_SUBSCRIBE_TO).userNotification(false).build())) {
            URI wss = URI.create(resp.getLocation());
            return serenityClient.copyBuilder().buildWebSocketClient(wss, listener);
        }

    }
    
    /**
     * Finds the data source by id and then PATCHes its EDIT link. The result is empty if the link,
     * the match or the EDIT link is missing, and unlike the getters, request exceptions are not
     * caught here.
     */
    public Optional<SerenityResponse> updateSerenityDataSource(String dataSourceId, SerenityPatch patch) {
        Optional<SerenityResponse> serenityResponse = Optional.empty();
        Optional<URI> dataSourcesLink = systemResource.getLinkUri(SystemRepresentation.Rel.DATA_SOURCES);

        if (dataSourcesLink.isPresent()) {
            URI reqUri = UriBuilder.fromUri(dataSourcesLink.get()).queryParam("id", dataSourceId).build();
            List<DataSource> dataSources = serenityClient.requestUri(reqUri).get(DataSources
                    .class).getDataSources();

            if (!dataSources.isEmpty()) {
                // Only the first returned data source is used when several match the id.
                reqUri = dataSources.get(0).getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
                if (reqUri != null) {
                    serenityResponse = Optional.ofNullable(serenityClient.requestUri(reqUri).patch(patch));
                }
            }
        }
        return serenityResponse;
    }

    /**
     * Returns null when the processor is not initialized; the handler treats a null or empty
     * result as "no system id" and skips the duplicate-site cleanup.
     */
    public String getSystemId() {
        if (isInitialized()) {
            return systemResource.getId();
        }

        return null;
    }

    /**
     * Follows the same id-filtered lookup as the data source getter, against the access points
     * link.
     */
    public Optional<AccessPoint> getSerenityAccessPoint(String accessPointId) {
        Optional<AccessPoint> serenityAccessPoint = Optional.empty();
        Optional<URI> accessPointsLink = systemResource.getLinkUri(SystemRepresentation.Rel.ACCESS_POINTS);

        if (accessPointsLink.isPresent()) {

            URI accessPointURI = UriBuilder.fromUri(accessPointsLink.get()).queryParam("id", accessPointId).build();

            try {
                serenityAccessPoint = CollectionUtils.firstFrom(serenityClient.requestUri(accessPointURI).get(AccessPoints
                        .class).getAccessPoints());

            } catch (IllegalStateException e) {
                LOG.warn("Exception occurred while getting Serenity device {}", e);
            }

        } else {
            LOG.warn("Unable to retrieve the access points link from the system resource");
        }

        return serenityAccessPoint;
    }

    /**
     * Without a members link this returns an empty set rather than throwing. Otherwise it collects
     * the ids of members in the REMOVING state, which the handler compares with each device's
     * system id to skip those devices.
     */
    public Set<String> getDeletePendingSystemIds() {
        List<Member> members = systemResource.getLinkUri(SystemRepresentation.Rel.MEMBERS)
                .map(uri -> serenityClient.requestUri(uri).get(Members.class)
                        .getMembers())
                .orElseGet(ImmutableList::of);

        return members.stream()
                .filter(mem -> mem.getState() == MemberStateEnum.REMOVING)
                .map(Member::getId)
                .collect(Collectors.toSet());
    }
}
