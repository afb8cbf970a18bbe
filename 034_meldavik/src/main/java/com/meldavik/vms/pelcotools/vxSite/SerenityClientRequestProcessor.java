/*
 * Wraps one client connection to a remote Vx system and reads its devices and related items
 * through links on the system resource. Each constructor runs initialize, which picks an API
 * version and fetches the system resource. From that resource's links, id lookups for devices,
 * data sources, alarm inputs, relay outputs and access points query the collection and return the
 * first item or empty, while getSerenityDevices follows NEXT links page by page into a callback.
 * The same links serve patching a data source, opening a notification websocket and listing
 * members being removed.
 */
package com.meldavik.vms.pelcotools.vxSite;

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

public class SerenityClientRequestProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(SerenityClientRequestProcessor.class);
	/**
	 * Built once from every SituationTypeEnum value and sent with each notification registration.
	 */
	private static final List<String> SITUATIONS_TO_SUBSCRIBE_TO = Arrays.stream(SituationTypeEnum.values()).map(SituationTypeEnum::getSituation)
			.collect(ImmutableList.toImmutableList());

	private SerenityClient serenityClient;
	private SystemRepresentation systemResource;
	/**
	 * initialize either sets this to true or throws, so a constructed instance reports true.
	 */
	private boolean isInitialized = false;

	public SerenityClientRequestProcessor(SerenityClient client) {
		this.serenityClient = client;
		initialize();
	}

	public SerenityClientRequestProcessor(SerenityClientBuilder clientBuilder, SiteDbObject siteDbobject) {
		// The client targets the stored site's host and port and logs in with its user name, the
		// decrypted stored password and the "LOCAL" realm.
		this(clientBuilder.target(siteDbobject.getHost().toString(), siteDbobject.getPort().intValue(), true)
				.credentials(siteDbobject.getUserName(),
						CryptoService.INSTANCE.getDecryptedPassword(siteDbobject.getPassword()), "LOCAL")
				.build());
	}

	/**
	 * Tries up to three times with no delay; earlier failures are discarded silently, and only the
	 * third is logged and rethrown. For example, fail, fail, succeed leaves the instance
	 * initialized with nothing logged.
	 */
	private void initialize() {
		int maxAttempts = 3;
		for(int i = 1;i <= maxAttempts; i++) {
			try {
				Versions versions = serenityClient.requestUri("/system/versions")
				            .get(Versions.class);

				// Use 5.5 when it is listed as supported, otherwise the current version
				String versionToRequest = versions.getSupportedVersions().contains("5.5") ? "5.5" : versions.getCurrentVersion();

				// The version is set before fetching /system so that request and every later one
				// use the chosen version.
				serenityClient.setVersion(versionToRequest);

				systemResource = serenityClient.requestUri("/system")
				            .get(SystemRepresentation.class);
				isInitialized = true;
				break;
			}catch (Exception e) {
				if(i == maxAttempts) {
					LOG.warn("Exception occurred while connecting Vx System", e);
					throw e;
				}
			}
		}
	}

	public String getAuthToken() {
		return serenityClient.getAuthToken();
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Throws IllegalStateException if the system resource has no devices link. Stops once a page
	 * has no collection header or no NEXT link, and each request embeds four child relations so a
	 * device's children come in the same response.
	 */
	public void getSerenityDevices(Consumer<List<Device>> pageHandler) {

		Optional<URI> devicesLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES);
		com.google.common.base.Preconditions.checkState(devicesLink.isPresent(),"User not authorized to read Devices");
		while(devicesLink.isPresent()) {
			// replaceQueryParam rather than queryParam, because NEXT links may already carry an
			// embed parameter and it must not appear twice. The JSON value goes in through a
			// template, so its braces are encoded rather than read as a template.
			URI devicesURI = UriBuilder.fromUri(devicesLink.get()).replaceQueryParam("embed", "{embed}")
					.build(new EmbedParamBuilder()
					.embed(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
					.embed(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)
					.embed(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS)
					.embed(SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS)
					.build()
					);
			Devices devices = serenityClient.requestUri(devicesURI)
					.get(Devices.class);

			// The handler runs synchronously before the next page is requested; an exception from
			// it ends paging and propagates.
			pageHandler.accept(devices.getDevices());

			devicesLink = devices.getCollectionHeader()
					.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
		}
	}

	/**
	 * Filters the devices collection by id and returns the first match; an IllegalStateException
	 * from the request is logged and gives empty, while other exceptions propagate.
	 */
	public Optional<Device> getSerenityDevice(String coreDeviceID) {
		Optional<Device> serenityDevice = Optional.empty();
		Optional<URI> devicesLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES);
		if(devicesLink.isPresent()) {

			URI deviceURI = UriBuilder.fromUri(devicesLink.get())
					.queryParam("id", coreDeviceID)
					.queryParam("embed", "{embed}")
					.build(new EmbedParamBuilder()
							.embed(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
							.embed(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)
							.embed(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS)
							.embed(SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS)
							.build()
							);

			try {
				Devices devices = serenityClient.requestUri(deviceURI)
						.get(Devices.class);
				serenityDevice = CollectionUtils.firstFrom(devices.getDevices());

			} catch (IllegalStateException e) {
				LOG.warn("Exception occurred while getting Serenity device {}", e);
			}
		} else {
			LOG.warn("Unable to retrieve the devicesLink from the system resource");
		}

		return serenityDevice;
	}

	/**
	 * Same lookup pattern as getSerenityDevice against the data sources link, without embedded
	 * relations.
	 */
	public Optional<DataSource> getSerenityDataSource(String dataSourceId) {
		Optional<DataSource> serenityDataSource = Optional.empty();
		Optional<URI> dataSourcesLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
		if(dataSourcesLink.isPresent()) {

			URI dataSourceURI = UriBuilder.fromUri(dataSourcesLink.get())
					.queryParam("id", dataSourceId)
					.build();

			try {
				DataSources dataSources = serenityClient.requestUri(dataSourceURI)
						.get(DataSources.class);
				serenityDataSource = CollectionUtils.firstFrom(dataSources.getDataSources());

			} catch (IllegalStateException e) {
				LOG.warn("Exception occurred while getting Serenity device {}", e);
			}
		} else {
			LOG.warn("Unable to retrieve the dataSourcesLink from the system resource");
		}

		return serenityDataSource;

	}

	/**
	 * Same id lookup against the alarm inputs link; empty when the link is absent or the request
	 * throws IllegalStateException.
	 */
	public Optional<AlarmInput> getSerenityAlarmInput(String alarmInputId) {
		Optional<AlarmInput> serenityAlarmInput = Optional.empty();
		Optional<URI> alarmInputsLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS);
		if(alarmInputsLink.isPresent()) {

			URI alarmInputURI = UriBuilder.fromUri(alarmInputsLink.get())
					.queryParam("id", alarmInputId)
					.build();

			try {
				AlarmInputs alarmInputs = serenityClient.requestUri(alarmInputURI)
						.get(AlarmInputs.class);
				serenityAlarmInput = CollectionUtils.firstFrom(alarmInputs.getAlarmInputs());

			} catch (IllegalStateException e) {
				LOG.warn("Exception occurred while getting Serenity device {}", e);
			}
		} else {
			LOG.warn("Unable to retrieve the alarmInputsLink from the system resource");
		}

		return serenityAlarmInput;
	}

	/**
	 * Same id lookup against the relay outputs link.
	 */
	public Optional<RelayOutput> getSerenityRelayOutput(String relayOutputId) {
		Optional<RelayOutput> serenityRelayOutput = Optional.empty();

		Optional<URI> relayOutputsLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS);
		if(relayOutputsLink.isPresent()) {

			URI relayOutputURI = UriBuilder.fromUri(relayOutputsLink.get())
					.queryParam("id", relayOutputId)
					.build();

			try {
				RelayOutputs relayOutputs = serenityClient.requestUri(relayOutputURI)
						.get(RelayOutputs.class);
				serenityRelayOutput = CollectionUtils.firstFrom(relayOutputs.getRelayOutputs());

			} catch (IllegalStateException e) {
				LOG.warn("Exception occurred while getting Serenity device {}", e);
			}
		}else {
			LOG.warn("Unable to retrieve the relayOutputsLink from the system resource");
		}

		return serenityRelayOutput;
	}

	/**
	 * Posts a notification request for all situation types with user notification off, then builds
	 * a websocket client for the Location returned; the response is closed once the location is
	 * read.
	 */
	public SerenityWebSocketClient registerNotification(SerenityWebSocketClient.MessageListener listener) {
		URI notificationLink = this.systemResource
				.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS)
				.orElse(null);

		// Guava's checkState appends the extra system-resource argument in brackets, as the
		// message has no placeholder for it.
		com.google.common.base.Preconditions.checkState(notificationLink != null, "No wss subscription link off of system", this.systemResource);

		try (SerenityResponse resp = serenityClient.requestUri(notificationLink)
				.post(
						NotificationRequest
						.builder()
						.addSituationTypes(SITUATIONS_TO_SUBSCRIBE_TO)
						.userNotification(false)
						.build()
						)
				){
			URI wss = URI.create(resp.getLocation());
			return serenityClient.copyBuilder().buildWebSocketClient(wss, listener);
		}
	}

	/**
	 * Makes two requests: fetches the data source by id to find its EDIT link, then sends the
	 * patch there. Returns empty when the link, the data source or its EDIT link is missing;
	 * unlike the getters, request exceptions are not caught.
	 */
	public Optional<SerenityResponse> updateSerenityDataSource(String dataSourceId, SerenityPatch patch) {
		Optional<SerenityResponse> serenityResponse = Optional.empty();
		Optional<URI> dataSourcesLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
		if(dataSourcesLink.isPresent()) {

			URI reqUri = UriBuilder.fromUri(dataSourcesLink.get())
					.queryParam("id", dataSourceId)
					.build();
			List<DataSource> dataSources = serenityClient.requestUri(reqUri)
					.get(DataSources.class).getDataSources();
			if(!dataSources.isEmpty()) {
				reqUri = dataSources.get(0).getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
				if(reqUri != null) {
					// ofNullable turns a null patch response into empty.
					serenityResponse = Optional.ofNullable(serenityClient.requestUri(reqUri).patch(patch));
				}
			}

		}
		return serenityResponse;
	}

	/**
	 * Gives null when not initialized; the monitor handler skips duplicate-site cleanup for null
	 * or empty ids.
	 */
	public String getSystemId() {
		if(isInitialized()) {
			return this.systemResource.getId();

		}
		return null;
	}

	public Optional<AccessPoint> getSerenityAccessPoint(String accessPointId) {
		Optional<AccessPoint> serenityAccessPoint = Optional.empty();
		Optional<URI> accessPointsLink = this.systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS);
		if(accessPointsLink.isPresent()) {

			URI accessPointURI = UriBuilder.fromUri(accessPointsLink.get())
					.queryParam("id", accessPointId)
					.build();

			try {
				AccessPoints accessPoints = serenityClient.requestUri(accessPointURI)
						.get(AccessPoints.class);
				serenityAccessPoint = CollectionUtils.firstFrom(accessPoints.getAccessPoints());

			} catch (IllegalStateException e) {
				LOG.warn("Exception occurred while getting Serenity device {}", e);
			}
		}else {
			LOG.warn("Unable to retrieve the access points link from the system resource");
		}

		return serenityAccessPoint;
	}


	/**
	 * Without a members link this returns an empty set; otherwise it returns the ids of members in
	 * the REMOVING state, which the monitor handler uses to skip those systems' devices.
	 */
	public Set<String> getDeletePendingSystemIds() {
		List<Member> members = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_MEMBERS)
				.map(uri -> serenityClient.requestUri(uri).get(Members.class).getMembers())
				.orElseGet(ImmutableList::of);

		return members.stream().filter(mem -> mem.getState() == MemberStateEnum.REMOVING)
				.map(Member::getId).collect( Collectors.toSet() );
	}
}
