/*
 * Serializes a stored DeviceDbObject into the gRPC Device message, together with its data sources,
 * alarm inputs, relay outputs, access points and licenses. It can also wrap that message in a
 * Change for change notifications. Absent text fields are filled with placeholders, optional
 * fields are set only when present, and site fields are added only for devices that belong to a
 * site. When the device has no stored webapp URL, buildWebappURL derives one from its type, model,
 * address and port.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DeviceLicense;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.network.NetworkUtil;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a DeviceDbObject instance to protobuf form
 */
public class DeviceToProto {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceToProto.class);

    private DeviceToProto() {
        LOG.debug("Used");

    }

    /**
     * The change's message ID is the device ID, and the payload is the full device conversion, not
     * a diff.
     */
    public static Change toChangeProto(DeviceDbObject device, Change.Type operationType) {
        return Change.newBuilder()
                .setMsgId(device.getId())
                .setDevice(toProto(device))
                .setType(operationType)
                .build();
    }

    /**
     * Missing model, version and MAC become "-", while missing name, username and serial become
     * empty strings. Authorized is true unless the device status holds UNAUTHENTICATED, so an
     * empty status list counts as authorized. Child objects are converted by their own ToProto
     * helpers.
     */
    public static Device toProto(DeviceDbObject device) {
            Device.Builder deviceBuilder = com.meldavik.vms.pelcotools.grpc.Device.newBuilder()
                .setId(device.getId())
                .setIp(device.getIp().getHostAddress())
                .setModel(device.getModel().orElse("-"))
                .setName(device.getName().orElse(""))
                .setUsername(device.getUsername().orElse(""))
                .setCommissioned(BoolValue.newBuilder().setValue(device.isCommissioned()).build())
                .setSerial(device.getSerial().orElse(""))
                .setState(DeviceStateMapper.getGRPCDeviceState(device.getState()))
                .setType(device.getType())
                .setVersion(device.getVersion().orElse("-"))
                .setMac(device.getMacAddress().orElse("-"))
                .setWebappUrl(buildWebappURL(device))
                .setDateAdded(device.getDateAdded().toString())
                .setLocallyDiscovered(device.isLocal())
                .setAuthorized(BoolValue.newBuilder().setValue(!device.getStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.UNAUTHENTICATED)).build())
                .addAllSource(device.getDataSources().stream()
                    .map(DataSourceToProto::toProto)
                    .collect(ImmutableListCollector.create()))
                .addAllAlarm(device.getAlarmInputs().stream()
                    .map(AlarmInputToProto::toProto)
                    .collect(ImmutableListCollector.create()))
                .addAllRelay(device.getRelayOutputs().stream()
                    .map(RelayOutputToProto::toProto)
                    .collect(ImmutableListCollector.create()))
                .addAllAccessPoint(device.getAccessPoints().stream()
                    .map(AccessPointToProto::toProto)
                    .collect(ImmutableListCollector.create()))
                .setIdInconsistent(BoolValue.newBuilder().setValue(device.getStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.ID_INCONSISTENT)).build())
                .addAllLicenses(device.getLicenses().stream()
                            .map(l -> DeviceLicense.newBuilder()
                            .setLicensableFeature(l.getLicensablefeature())
                            .setLicensed(l.isLicensed())
                            .build()
                        ).collect(ImmutableListCollector.create())
                );

        // Vendor, driver ID and driver data are set only when present, because generated protobuf
        // setters reject null.
        Optional<String> vendor = device.getVendor();
        vendor.ifPresent(v -> deviceBuilder.setVendor(v));

        Optional<UUID> driverId = device.getDriverId();
        driverId.ifPresent(d -> deviceBuilder.setDriverId(d.toString()));

        Optional<String> driverData = device.getDriverData();
        driverData.ifPresent(deviceBuilder::setDriverData);

        // Indicates the the device is in a site. For auth purposes if there is any siteStatus except UNAUTHENTICATED,
        // then then site device is authed.
        device.getStatus().forEach(deviceBuilder::addStatus);
        // For site devices the ID-inconsistent flag is set again from the site status, replacing
        // the value taken from the device status above. Site authorization follows the same
        // UNAUTHENTICATED rule as the device-level flag.
        device.getSiteId().ifPresent(siteID -> {
            deviceBuilder.setSiteId(String.valueOf(siteID))
                    .setSiteDeviceId(device.getSiteDeviceId().orElse(""))
                    .setSiteAuthorized(BoolValue.newBuilder().setValue(!device.getSiteStatus().contains(Device.Status.UNAUTHENTICATED)).build())
                    .setSiteState(DeviceStateMapper.getGRPCDeviceState(device.getSiteState()))
                    .setIdInconsistent(BoolValue.newBuilder().setValue(device.getSiteStatus().contains(Device.Status.ID_INCONSISTENT)).build())
                    .setSiteAllowsDelete(BoolValue.newBuilder().setValue(device.isSiteAllowsDelete()).build());
            device.getSiteStatus().forEach(deviceBuilder::addSiteStatus);
        });
        // Port and hostname use wrapper messages, so a reader can tell an unset value from 0 or an
        // empty string.
        device.getPort().ifPresent(p -> deviceBuilder.setPort(Int32Value.newBuilder().setValue(p)));
        device.getHostname().ifPresent(hostname -> {
            deviceBuilder.setHostname(StringValue.newBuilder().setValue(hostname.toString()));
        });
        return deviceBuilder.build();
    }

    /**
     * Returns the device's webapp URL, or builds a default one from its type, address and port.
     */
    static String buildWebappURL(DeviceDbObject device) {
        // A stored URL is returned as is, whatever the device type.
        Optional<String> webappUrl = device.getWebappUrl();
        if (webappUrl.isPresent()) {
            return webappUrl.get();
        }

        String ip = NetworkUtil.getUriSafeHostAddress(device.getIp());
        switch (device.getType()) {
            case ACC:
            case ALL_IN_ONE:
            case CORE:
            case RECORDER:
                if (device.getModel().orElse("").equals("NSM5200")) {
                    return String.format("http://%s:80", ip);
                } else {
                    return String.format("https://%s:%d", ip, device.getPort().orElse(443));
                }
            case MG: // Intentional fall through
            case MONITOR:
            case UI:
                return "";
            default:
                return String.format("http://%s:%d", ip, device.getPort().orElse(80));
        }
    }
}
