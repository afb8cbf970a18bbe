/*
 * Converts a stored device record into the gRPC Device message and wraps it in a Change for
 * streaming updates. toProto fills the required fields first, using placeholder text for absent
 * values, then adds optional and site-specific fields only when present. buildWebappURL derives a
 * web address from the stored URL, IP, type, model and port when none is stored.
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

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceToProto {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceToProto.class);

    private DeviceToProto() {
        LOG.debug("Used");
    }

    /**
     * The message id is the device id and the full device is embedded, so every change carries a
     * complete snapshot.
     */
    public static Change toChangeProto(DeviceDbObject device, Change.Type operationType) {
        return Change.newBuilder()
                .setMsgId(device.getId())
                .setDevice(toProto(device))
                .setType(operationType)
                .build();
    }

    /**
     * Absent text fields become placeholders: "-" for model, version and MAC, and an empty string
     * for IP, name, username and serial.
     */
    public static Device toProto(DeviceDbObject device) {
        // Authorized is true unless the status set contains UNAUTHENTICATED, so an empty status
        // set reads as authorized; IdInconsistent set here is overwritten below from the site
        // status when a site id exists.
        final Device.Builder deviceBuilder = Device.newBuilder()
                .setId(device.getId())
                .setIp(device.getIp().map(InetAddress::getHostAddress).orElse(""))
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
                .setAuthorized(BoolValue.newBuilder()
                                        .setValue(!device.getStatus().contains(Device.Status.UNAUTHENTICATED)).build())
                .addAllSource(device.getDataSources().stream().map(DataSourceToProto::toProto).collect(ImmutableListCollector.create()))
                .addAllAlarm(device.getAlarmInputs().stream().map(AlarmInputToProto::toProto).collect(ImmutableListCollector.create()))
                .addAllRelay(device.getRelayOutputs().stream().map(RelayOutputToProto::toProto).collect(ImmutableListCollector.create()))
                .addAllAccessPoint(device.getAccessPoints().stream().map(AccessPointToProto::toProto).collect(ImmutableListCollector.create()))
                .setIdInconsistent(BoolValue.newBuilder().setValue(device.getStatus().contains(Device.Status.ID_INCONSISTENT)))
                .addAllLicenses(device.getLicenses()
                                        .stream()
                                        .map(l -> {
                                            // Remaining hours and activation date are set only
                                            // when present; the date is formatted as
                                            // year-month-day by a new formatter per license, in
                                            // the default time zone.
                                            DeviceLicense.Builder dlBuilder = DeviceLicense.newBuilder()
                                                    .setLicensableFeature(l.getLicensablefeature())
                                                    .setLicensed(l.isLicensed())
                                                    .setLicenseType(l.getLicenseType());
                                            l.getRemainingHours().ifPresent(r -> dlBuilder.setRemainingHours(r));
                                            l.getActivationDate()
                                                    .ifPresent(a -> dlBuilder
                                                            .setActivationDate(new SimpleDateFormat("yyyy-MM-dd").format(a)));
                                            return dlBuilder.build();
                                        })
                                        .collect(ImmutableListCollector.create()));

        // Optional values are added only when present, leaving the proto fields at their defaults
        // otherwise.
        device.getSiteInitializationStatusReason().ifPresent(deviceBuilder::addInitializationStatusReason);
        device.getVendor().ifPresent(vendor -> deviceBuilder.setVendor(vendor));
        device.getDriverId().ifPresent(driver -> deviceBuilder.setDriverId(driver.toString()));
        device.getDriverData().ifPresent(deviceBuilder::setDriverData);
        device.getStatus().forEach(deviceBuilder::addStatus);
        // Site fields are filled only for devices with a site id; site statuses then replace the
        // local flags for authorized-at-site and IdInconsistent.
        device.getSiteId().ifPresent(siteID -> {
            deviceBuilder.setSiteId(String.valueOf(siteID))
                .setSiteDeviceId(device.getSiteDeviceId().orElse(""))
                .setSiteAuthorized(BoolValue.newBuilder().setValue(!device.getSiteStatus().contains(Device.Status.UNAUTHENTICATED)).build())
                .setSiteState(DeviceStateMapper.getGRPCDeviceState(device.getSiteState()))
                .setIdInconsistent(BoolValue.newBuilder().setValue(device.getSiteStatus().contains(Device.Status.ID_INCONSISTENT)))
                .setSiteAllowsDelete(BoolValue.newBuilder().setValue(device.isSiteAllowsDelete()));
            device.getSiteStatus().forEach(deviceBuilder::addSiteStatus);
        });
        // Port and hostname use wrapper messages, so an absent value stays distinguishable from
        // zero or an empty string.
        device.getPort().ifPresent(p -> deviceBuilder.setPort(Int32Value.newBuilder().setValue(p)));
        device.getHostname().ifPresent(hostname -> deviceBuilder.setHostname(StringValue.newBuilder().setValue(hostname.toString())));
        return deviceBuilder.build();
    }

    /**
     * A stored URL wins; without it, no IP or a UI, MONITOR or MG type gives an empty string.
     * Example: a RECORDER with no stored port gives https on port 443, while a camera with stored
     * port 8080 gives http on 8080.
     */
    static String buildWebappURL(DeviceDbObject device) {
        Optional<String> webappUrl = device.getWebappUrl();
        if (webappUrl.isPresent()) {
            return webappUrl.get();
        }

        if (device.getIp().isEmpty()) {
            return "";
        }
        String ip = NetworkUtil.getUriSafeHostAddress(device.getIp().get());

        switch (device.getType()) {
            case UI:
                return "";

            case MONITOR:
                return "";

            case MG:
                return "";

            case CORE:
            case ALL_IN_ONE:
            case RECORDER:
            case ACC:
                // This exact model string always gets plain http on port 80, ignoring any stored
                // port.
                if (device.getModel().orElse("").equals("NSM5200")) {
                    return String.format("http://%s:80", ip);
                } else {
                    return String.format("https://%s:%d", ip, device.getPort().orElse(443));
                }

            // Every other type, cameras included, uses http with the stored port or 80.
            default:
                return String.format("http://%s:%d", ip, device.getPort().orElse(80));
        }
    }

}
