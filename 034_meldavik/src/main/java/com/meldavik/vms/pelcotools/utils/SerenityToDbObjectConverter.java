/*
 * Turns a site's device description, with its embedded data sources, alarm inputs, relay outputs
 * and access points, into database objects, and merges a fresh snapshot into a stored device.
 * createNewDevice builds the whole object tree from the site data. mergeDevices builds such a tree
 * and copies selected fields onto the stored device. Which fields it copies depends on whether the
 * stored device is local and on whether doesSiteHaveGoodInfo accepts the snapshot. The per-entity
 * translate methods are shared by the create and merge paths, so a field mapping changed in one
 * place applies to both.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessPoints;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class SerenityToDbObjectConverter {

	/**
	 * Used only by mergeRelatedEntities to reconcile child collections; the static methods do not
	 * need it.
	 */
	private DataStoreManager dataStoreMgr;

	@Inject
	public SerenityToDbObjectConverter(DataStoreManager dataStore) {
		this.dataStoreMgr = dataStore;
	}

	/**
	 * Both id and siteDeviceId take the site id, and state and siteState both take the site state;
	 * local is false, so a device built here counts as site-owned.
	 */
	public static DeviceDbObject createNewDevice(Device siteDevice) {
		DeviceDbObject device;
		// The date added is stamped at conversion time, so each call gives a different value;
		// mergeDevices leaves DATE_ADDED out in both branches, which keeps the stored one.
		Timestamp dateAdded = com.meldavik.vms.pelcotools.utils.DeviceStateMapper.getCurrentLocalDateTimeStamp();
		device = DeviceDbObject.builder().id(siteDevice.getId()).siteDeviceId(siteDevice.getId())
				.systemId(siteDevice.getSystemId().orElse(null)).commissioned(siteDevice.isCommissioned())
				.ip(siteDevice.getIp().toAddress()).hostname(siteDevice.getHostname().orElse(null))
				.port(siteDevice.getPort().orElse(null)).model(siteDevice.getModel().orElse(null))
				.name(siteDevice.getName().orElse(null))
				.type(DeviceSerenityMapper.getGRPCDeviceType(siteDevice.getType()))
				.state(DeviceSerenityMapper.getGRPCDeviceState(siteDevice.getState()))
				.serial(siteDevice.getSerial().orElse(null)).vendor(siteDevice.getVendor().orElse(null))
				.version(siteDevice.getVersion().orElse(null)).dateAdded(dateAdded)
				.driverId(siteDevice.getDriverType().map(UUID::fromString).orElse(null))
				.driverData(siteDevice.getDriverData().orElse(null)).local(false)
				.siteState(DeviceSerenityMapper.getGRPCDeviceState(siteDevice.getState()))
				.addSiteStatus(DeviceSerenityMapper.getGRPCDeviceStatuses(siteDevice.getStatus().orElse(null)))
				.siteAllowsDelete(siteDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).isPresent())
				.ddid(siteDevice.getDdid().orElse(null)).build();

		// Children are built after the device so each can point back to it; a null relation
		// collection gives an empty set rather than failing.
		device.addDataSources(
				createDataSources(device, (DataSources) siteDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)))
				.addAlarmInputs(
						createAlarmInputs(device, (AlarmInputs) siteDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)))
				.addRelayOutputs(
						createRelayOutputs(device, (RelayOutputs) siteDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS)))
				.addAccessPoints(
						createAccessPoints(device, (AccessPoints) siteDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS)));
		return device;
	}

	/**
	 * Mutates and returns the stored object: a local device takes only site-owned fields, while a
	 * site device takes everything except identity, credentials, MAC address and locally kept
	 * state/status.
	 */
	public DeviceDbObject mergeDevices(DeviceDbObject deviceDbObject, Device device) {
		DeviceDbObject newDevice = createNewDevice(device);
		// Decided once from the fresh snapshot and used both to widen the local field set and to
		// gate child and licence updates.
		boolean siteHasGoodInfo = doesSiteHaveGoodInfo(newDevice);

		Set<DeviceDbObject.Field> fieldsToMerge;
		if (deviceDbObject.isLocal()) {
			// EnumSet.of returns a mutable set, which the addAll and add calls below rely on.
			fieldsToMerge = EnumSet.of(DeviceDbObject.Field.SYSTEM_ID, DeviceDbObject.Field.SITE_STATE,
					DeviceDbObject.Field.SITE_STATUS, DeviceDbObject.Field.SITE_ALLOWS_DELETE,
					DeviceDbObject.Field.COMMISSIONED, DeviceDbObject.Field.HOSTNAME);
			
		    if (siteHasGoodInfo) {
		    	fieldsToMerge.addAll(EnumSet.of(DeviceDbObject.Field.NAME, DeviceDbObject.Field.TYPE,
		    			DeviceDbObject.Field.VERSION));
		    }
			
			// IP is never copied for local devices; a mismatch is flagged as IP_INCONSISTENT
			// instead, and the flag is cleared once the addresses agree again.
			if (!newDevice.getIp().equals(deviceDbObject.getIp())) {
				deviceDbObject.addStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT);
			} else if (deviceDbObject.getStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT)) {
				deviceDbObject.removeStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT);
			}
			
			// Added only when the site reports a driver type, so an absent one does not overwrite
			// the local driver id with null.
			if (newDevice.getDriverId().isPresent()) { 
				fieldsToMerge.add(DeviceDbObject.Field.DRIVER_ID);
			}
		} else {
			// The excluded fields stay as stored; every other field comes from the site snapshot.
			fieldsToMerge = CollectionUtils.enumSetExcluding(DeviceDbObject.Field.ID, DeviceDbObject.Field.USERNAME,
					DeviceDbObject.Field.PASSWORD, DeviceDbObject.Field.DATE_ADDED, DeviceDbObject.Field.MAC_ADDRESS,
					DeviceDbObject.Field.STATUS, DeviceDbObject.Field.STATE);
		}

		if (siteHasGoodInfo) {
			mergeRelatedEntities(deviceDbObject, device, newDevice);
			updateDeviceLicenses(deviceDbObject, device);
		}

		// A stored device with no site id adopts this one; a different non-empty id throws
		// IllegalArgumentException and the field merge below does not run.
		if (deviceDbObject.getSiteDeviceId().isEmpty()) {
			deviceDbObject.setSiteDeviceId(device.getId());
		} else if (!device.getId().equals(deviceDbObject.getSiteDeviceId().get())) {
			throw new IllegalArgumentException("Not the same device");
		}

		return deviceDbObject.merge(newDevice, fieldsToMerge);
	}

	/**
	 * Sets each stored licence's flag by whether its feature is in the site's list; when the site
	 * sends no list, the flags are left as they are.
	 */
	private void updateDeviceLicenses(DeviceDbObject deviceDbObject, Device device) {
		if (device.getLicensedFeatures().isPresent()) {
			deviceDbObject.getLicenses().forEach(license -> {
				if (device.getLicensedFeatures().get().contains(license.getLicensablefeature())) {
					license.setLicensed(true);
				} else {
					license.setLicensed(false);
				}
			});
		}
	}

	/**
	 * Handles only the relations present in the embedded map, so stored children of a relation the
	 * site omitted are not touched here. Each new child is first re-pointed at the stored device
	 * so that merged entries reference it, then matched by its id field.
	 */
	private void mergeRelatedEntities(DeviceDbObject deviceDbObject, Device device, DeviceDbObject newDevice) {
		if (device.getEmbedded().containsKey(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)) {
			newDevice.getDataSources().forEach(ds -> ds.setDevice(deviceDbObject));
			dataStoreMgr.merge(deviceDbObject.getDataSources(), newDevice.getDataSources(), DataSourceDbObject.Field.DATA_SOURCE_ID,
					DataSourceDbObject::merge);
		}
		if (device.getEmbedded().containsKey(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)) {
			newDevice.getAlarmInputs().forEach(al -> al.setDevice(deviceDbObject));
			dataStoreMgr.merge(deviceDbObject.getAlarmInputs(), newDevice.getAlarmInputs(),
					AlarmInputDbObject.Field.ALARM_INPUT_ID, AlarmInputDbObject::merge);
		}
		if (device.getEmbedded().containsKey(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS)) {
			newDevice.getRelayOutputs().forEach(ro -> ro.setDevice(deviceDbObject));
			dataStoreMgr.merge(deviceDbObject.getRelayOutputs(), newDevice.getRelayOutputs(),
					RelayOutputDbObject.Field.RELAY_OUTPUT_ID, RelayOutputDbObject::merge);
		}
		if (device.getEmbedded().containsKey(SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS)) {
			newDevice.getAccessPoints().forEach(ai -> ai.setDevice(deviceDbObject));
			dataStoreMgr.merge(deviceDbObject.getAccessPoints(), newDevice.getAccessPoints(),
					AccessPointDbObject.Field.ACCESS_POINT_ID, AccessPointDbObject::merge);
		}
	}

	/**
	 * Example: a site status holding UNAUTHENTICATED with zero data sources gives false, with
	 * three data sources gives true; INITIALIZING gives false whatever else the status holds.
	 */
	public static boolean doesSiteHaveGoodInfo(DeviceDbObject newDevice) {
		if (newDevice.getSiteStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.INITIALIZING)) {
			return false;
		} else if (newDevice.getSiteStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.UNAUTHENTICATED)) {
			return !newDevice.getDataSources().isEmpty();
		} else {
			return true;
		}
	}

	/**
	 * Collecting to a set drops children that the DbObject's equality treats as duplicates.
	 */
	public static Set<DataSourceDbObject> createDataSources(DeviceDbObject device, DataSources dataSources) {
		if (dataSources == null) {
			return Collections.emptySet();
		}
		return dataSources.getDataSources().stream().map(dataSource -> translateDataSourceToDbObject(device, dataSource))
				.collect(Collectors.toSet());
	}

	/**
	 * ptz is false when capabilities are absent, since an empty list is used. panoramic is true if
	 * any data interface has a render type other than STD, and an absent render type counts as
	 * STD.
	 */
	private static DataSourceDbObject translateDataSourceToDbObject(DeviceDbObject device, DataSource dataSource) {
		return DataSourceDbObject.builder().id(dataSource.getId()).device(device).ip(dataSource.getIp().toAddress())
				.name(dataSource.getName().orElse(null)).number(dataSource.getNumber().orElse(null))
				.live(dataSource.isLive()).capturing(dataSource.isCapturing().orElse(null))
				.recording(dataSource.isRecording().orElse(null)).recorded(dataSource.isRecorded())
				.enabled(dataSource.isEnabled().orElse(null))
				.ptz(dataSource.getCapabilities().orElseGet(ImmutableList::of)
				.contains(DataSourceCapabilityEnum.PAN_TILT))
				.type(DataSourceSerentiyMapper.getGRPCDataSourceType(dataSource.getType()))
				.panoramic(dataSource.getDataInterfaces().stream()
						.anyMatch(di -> di.getRenderType().orElse(RenderTypeEnum.STD) != RenderTypeEnum.STD))
				.deviceEndpoint(dataSource.getEndpoint().map(URI::toString).orElse(null)).build();
	}

	/**
	 * Unlike the other merge helpers, this uses the single-argument merge with no field set and
	 * keeps the stored device reference.
	 */
	public static DataSourceDbObject mergeDataSource(DataSourceDbObject dataSourceDbObject, DataSource dataSource) {
		dataSourceDbObject.merge(translateDataSourceToDbObject(dataSourceDbObject.getDevice(), dataSource));
		return dataSourceDbObject;
	}

	public static Set<AlarmInputDbObject> createAlarmInputs(DeviceDbObject device, AlarmInputs alarmInputs) {
		if (alarmInputs == null) {
			return Collections.emptySet();
		}
		return alarmInputs.getAlarmInputs().stream().map(alarmInput -> translateAlarmInputToDbObject(device, alarmInput))
				.collect(Collectors.toSet());
	}

	/**
	 * An absent state or type is mapped from UNKNOWN rather than left null.
	 */
	private static AlarmInputDbObject translateAlarmInputToDbObject(DeviceDbObject device, AlarmInput alarmInput) {
		return AlarmInputDbObject.builder().id(alarmInput.getId()).device(device)
				.name(alarmInput.getName().orElse(null)).description(alarmInput.getDescription().orElse(null))
				.state(AlarmInputSerenityMapper
						.getGRPCAlarmInputState(alarmInput.getState().orElse(AlarmStateEnum.UNKNOWN)))
				.type(AlarmInputSerenityMapper.getGRPCAlarmInputType(alarmInput.getType().orElse(AlarmInputTypeEnum.UNKNOWN)))
				.build();
	}

	/**
	 * Only name, description, state and type are copied; the id and device reference stay as
	 * stored.
	 */
	public static void mergeAlarmInput(AlarmInputDbObject alarmInputDbObject, AlarmInput alarmInput) {
		alarmInputDbObject.merge(translateAlarmInputToDbObject(alarmInputDbObject.getDevice(), alarmInput),
				EnumSet.of(AlarmInputDbObject.Field.NAME, AlarmInputDbObject.Field.DESCRIPTION,
						AlarmInputDbObject.Field.STATE, AlarmInputDbObject.Field.TYPE));
	}

	public static Set<RelayOutputDbObject> createRelayOutputs(DeviceDbObject device, RelayOutputs relayOutputs) {
		if (relayOutputs == null) {
			return Collections.emptySet();
		}
		return relayOutputs.getRelayOutputs().stream().map(relayOutput -> translateRelayOutputToDbObject(device, relayOutput))
				.collect(Collectors.toSet());
	}

	/**
	 * An absent enabled flag becomes FALSE, and an absent state is mapped from UNKNOWN.
	 */
	private static RelayOutputDbObject translateRelayOutputToDbObject(DeviceDbObject device, RelayOutput relayOutput) {
		return RelayOutputDbObject.builder().id(relayOutput.getId()).device(device)
				.name(relayOutput.getName().orElse(null)).description(relayOutput.getDescription().orElse(null))
				.state(RelayOutputSerenityMapper.getGRPCRelayOutputState(relayOutput.getState().orElse(RelayStateEnum.UNKNOWN)))
				.enabled(relayOutput.isEnabled().orElse(Boolean.FALSE)).build();
	}

	/**
	 * Copies name, description, enabled and state only.
	 */
	public static void mergeRelayOutput(RelayOutputDbObject relayOutputDbObject, RelayOutput relayOutput) {
		relayOutputDbObject.merge(translateRelayOutputToDbObject(relayOutputDbObject.getDevice(), relayOutput),
				EnumSet.of(RelayOutputDbObject.Field.NAME, RelayOutputDbObject.Field.DESCRIPTION,
						RelayOutputDbObject.Field.ENABLED, RelayOutputDbObject.Field.STATE));
	}

	public static Set<AccessPointDbObject> createAccessPoints(DeviceDbObject device, AccessPoints accessPoints) {
		if (accessPoints == null) {
			return Collections.emptySet();
		}
		return accessPoints.getAccessPoints().stream().map(accessPoint -> translateAccessPointToDbObject(device, accessPoint))
				.collect(Collectors.toSet());
	}

	/**
	 * An absent state is mapped from DeviceStateEnum.__INVALID, an absent status from an empty
	 * list, and an absent type from UNKNOWN.
	 */
	private static AccessPointDbObject translateAccessPointToDbObject(DeviceDbObject device, AccessPoint accessPoint) {
		return AccessPointDbObject.builder().device(device).id(accessPoint.getId())
				.name(accessPoint.getName().orElse(null))
				.state(AccessPointSerenityMapper.getGRPCAccessPointState(accessPoint.getState()
						.orElse(DeviceStateEnum.__INVALID)))
				.addStatus(AccessPointSerenityMapper.getGRPCAccessPointStatus(accessPoint.getStatus().orElse(ImmutableList.of())))
				.type(AccessPointSerenityMapper.getGRPCAccessPointType(accessPoint.getType().orElse(AccessPointTypeEnum.UNKNOWN)))
				.build();
	}

	/**
	 * Copies name, type, state and status only.
	 */
	public static void mergeAccessPoint(AccessPointDbObject accessPointDbObject, AccessPoint accessPoint) {
		accessPointDbObject.merge(translateAccessPointToDbObject(accessPointDbObject.getDevice(), accessPoint),
				EnumSet.of(AccessPointDbObject.Field.NAME, AccessPointDbObject.Field.TYPE,
						AccessPointDbObject.Field.STATE, AccessPointDbObject.Field.STATUS));
	}

}
