// Stand-in for a camera's ONVIF device management, device I/O and imaging services (part of the
// camera stand-in, see CameraStandIn): identity, services, clock, users, NTP, relays and digital
// inputs, focus and iris, all kept in memory; a system backup of its settings (users, NTP, clock,
// iris) as a plain properties file sent by MTOM, and a restore that takes such a file by HTTP POST
// at the URI StartSystemRestore hands out, then goes offline for its expected down time.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Empty;
import com.meldavik.stubs.camera.SoapStandIn.Extra;
import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.Mtom;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.onvif.ver10.device.wsdl.CreateUsers;
import org.onvif.ver10.device.wsdl.DeleteUsers;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetDeviceInformation;
import org.onvif.ver10.device.wsdl.GetDeviceInformationResponse;
import org.onvif.ver10.device.wsdl.GetNTP;
import org.onvif.ver10.device.wsdl.GetNTPResponse;
import org.onvif.ver10.device.wsdl.GetNetworkInterfaces;
import org.onvif.ver10.device.wsdl.GetNetworkInterfacesResponse;
import org.onvif.ver10.device.wsdl.GetServices;
import org.onvif.ver10.device.wsdl.GetServicesResponse;
import org.onvif.ver10.device.wsdl.GetSystemBackup;
import org.onvif.ver10.device.wsdl.GetSystemBackupResponse;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.onvif.ver10.device.wsdl.ObjectFactory;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.device.wsdl.SetNTP;
import org.onvif.ver10.device.wsdl.SetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.SetUser;
import org.onvif.ver10.device.wsdl.StartSystemRestore;
import org.onvif.ver10.device.wsdl.StartSystemRestoreResponse;
import org.onvif.ver10.device.wsdl.SystemReboot;
import org.onvif.ver10.device.wsdl.SystemRebootResponse;
import org.onvif.ver10.schema.AttachmentData;
import org.onvif.ver10.schema.BackupFile;
import org.onvif.ver10.schema.Capabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.DeviceCapabilities;
import org.onvif.ver10.schema.DeviceIOCapabilities;
import org.onvif.ver10.schema.DigitalIdleState;
import org.onvif.ver10.schema.DigitalInput;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.Exposure20;
import org.onvif.ver10.schema.ExposureMode;
import org.onvif.ver10.schema.ExposureOptions20;
import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.FocusMove;
import org.onvif.ver10.schema.ImagingCapabilities;
import org.onvif.ver10.schema.ImagingSettings20;
import org.onvif.ver10.schema.MediaCapabilities;
import org.onvif.ver10.schema.NTPInformation;
import org.onvif.ver10.schema.NetworkHost;
import org.onvif.ver10.schema.NetworkHostType;
import org.onvif.ver10.schema.NetworkInterface;
import org.onvif.ver10.schema.NetworkInterfaceInfo;
import org.onvif.ver10.schema.PTZCapabilities;
import org.onvif.ver10.schema.RealTimeStreamingCapabilities;
import org.onvif.ver10.schema.RelayIdleState;
import org.onvif.ver10.schema.RelayLogicalState;
import org.onvif.ver10.schema.RelayMode;
import org.onvif.ver10.schema.RelayOutput;
import org.onvif.ver10.schema.RelayOutputSettings;
import org.onvif.ver10.schema.ReplayCapabilities;
import org.onvif.ver10.schema.SearchCapabilities;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.SystemCapabilities;
import org.onvif.ver10.schema.SystemDateTime;
import org.onvif.ver10.schema.Time;
import org.onvif.ver10.schema.TimeZone;
import org.onvif.ver10.schema.User;
import org.onvif.ver10.schema.UserLevel;
import org.onvif.ver20.imaging.wsdl.GetImagingSettings;
import org.onvif.ver20.imaging.wsdl.GetImagingSettingsResponse;
import org.onvif.ver20.imaging.wsdl.GetMoveOptions;
import org.onvif.ver20.imaging.wsdl.GetMoveOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetOptions;
import org.onvif.ver20.imaging.wsdl.GetOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetStatusResponse;
import org.onvif.ver20.imaging.wsdl.Move;
import org.onvif.ver20.imaging.wsdl.SetImagingSettings;

final class OnvifDevice {
    static final String DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl";
    private static final Pattern POSIX_OFFSET = Pattern.compile("^[A-Za-z]{3,}([+-]?\\d{1,2})(?::(\\d{2}))?");
    /** The first key of its backups, which tells them from any other file. */
    private static final String BACKUP_KIND = "StandIn SC-100 settings";
    /** How long a restore keeps it offline, as StartSystemRestore tells. */
    static final Duration DOWN_TIME = Duration.ofSeconds(5);

    private final CameraStandIn camera;
    /** Users: name to password and level. */
    final Map<String, String[]> users = new LinkedHashMap<>();
    final Map<String, Boolean> inputs = new LinkedHashMap<>();
    final Map<String, Boolean> relays = new LinkedHashMap<>();
    private SetDateTimeType dateTimeType = SetDateTimeType.NTP;
    private boolean daylightSavings;
    private String timeZone = "UTC0";
    private boolean ntpFromDhcp = true;
    private final List<NetworkHost> ntpServers = new ArrayList<>();
    private float focus = 0.5f;
    private float focusSpeed;
    private long focusSince = System.nanoTime();
    private float iris = 0.5f;
    /** The path part of the upload URI StartSystemRestore handed out last, or null. */
    private String restoreToken;

    OnvifDevice(CameraStandIn camera, String user, String password) {
        this.camera = camera;
        users.put(user, new String[] {password, UserLevel.ADMINISTRATOR.value()});
        inputs.put("DigitalInput_1", false);
        inputs.put("DigitalInput_2", false);
        relays.put("RelayOutput_1", false);
        relays.put("RelayOutput_2", false);
    }

    synchronized String password(String user) {
        String[] u = users.get(user);
        return u == null ? null : u[0];
    }

    void register(SoapStandIn soap) {
        soap.on(GetSystemDateAndTime.class, r -> dateAndTime());
        soap.on(SetSystemDateAndTime.class, this::setDateAndTime);
        soap.on(GetDeviceInformation.class, r -> Jx.make(GetDeviceInformationResponse.class, "manufacturer",
                camera.manufacturer(), "model", "SC-100", "firmwareVersion", "1.0.0", "serialNumber", camera.serial(),
                "hardwareId", "stand-in"));
        soap.on(GetNetworkInterfaces.class, r -> {
            GetNetworkInterfacesResponse resp = new GetNetworkInterfacesResponse();
            Jx.list(resp, "networkInterfaces").add(Jx.make(NetworkInterface.class, "enabled", true, "info",
                    Jx.make(NetworkInterfaceInfo.class, "hwAddress", camera.mac())));
            return resp;
        });
        soap.on(GetServices.class, this::services);
        soap.on(GetCapabilities.class, r -> capabilities());
        soap.on(GetUsers.class, r -> users());
        soap.on(CreateUsers.class, r -> changeUsers(r.getUser(), true));
        soap.on(SetUser.class, r -> changeUsers(Jx.list(r, "user"), false));
        soap.on(DeleteUsers.class, r -> deleteUsers(Jx.list(r, "username")));
        soap.on(GetNTP.class, r -> ntp());
        soap.on(SetNTP.class, this::setNtp);
        soap.on(SystemReboot.class, r -> Jx.make(SystemRebootResponse.class, "message", "Rebooting in 1 second"));
        soap.on(GetSystemBackup.class, r -> backup());
        soap.on(StartSystemRestore.class, r -> startRestore());
        soap.on(org.onvif.ver10.device.wsdl.GetRelayOutputs.class, r -> {
            org.onvif.ver10.device.wsdl.GetRelayOutputsResponse resp = new org.onvif.ver10.device.wsdl.GetRelayOutputsResponse();
            Jx.list(resp, "relayOutputs").addAll(relayOutputs());
            return resp;
        });
        soap.on(org.onvif.ver10.device.wsdl.SetRelayOutputState.class, r -> setRelay(
                Jx.str(r, "relayOutputToken"), (RelayLogicalState) Jx.get(r, "logicalState"), "SetRelayOutputStateResponse"));
        soap.on(org.onvif.ver10.deviceio.wsdl.GetRelayOutputs.class, r -> {
            org.onvif.ver10.deviceio.wsdl.GetRelayOutputsResponse resp = new org.onvif.ver10.deviceio.wsdl.GetRelayOutputsResponse();
            Jx.list(resp, "relayOutputs").addAll(relayOutputs());
            return resp;
        });
        soap.on(org.onvif.ver10.deviceio.wsdl.SetRelayOutputState.class, r -> setRelay(
                Jx.str(r, "relayOutputToken"), (RelayLogicalState) Jx.get(r, "logicalState"), "SetRelayOutputStateResponse"));
        soap.on(org.onvif.ver10.deviceio.wsdl.GetDigitalInputs.class, r -> {
            org.onvif.ver10.deviceio.wsdl.GetDigitalInputsResponse resp = new org.onvif.ver10.deviceio.wsdl.GetDigitalInputsResponse();
            inputs.keySet().forEach(t -> Jx.list(resp, "digitalInputs")
                    .add(Jx.make(DigitalInput.class, "token", t, "idleState", DigitalIdleState.OPEN)));
            return resp;
        });
        soap.on(GetMoveOptions.class, r -> Jx.make(GetMoveOptionsResponse.class, "moveOptions",
                Jx.make(org.onvif.ver10.schema.MoveOptions20.class,
                        "absolute", Jx.make(org.onvif.ver10.schema.AbsoluteFocusOptions.class, "position", range(0, 1)),
                        "continuous", Jx.make(org.onvif.ver10.schema.ContinuousFocusOptions.class, "speed", range(-1, 1)))));
        soap.on(GetOptions.class, r -> Jx.make(GetOptionsResponse.class, "imagingOptions",
                Jx.make(org.onvif.ver10.schema.ImagingOptions20.class, "exposure",
                        Jx.make(ExposureOptions20.class, "iris", range(0, 1), "minIris", range(0, 1), "maxIris", range(0, 1)))));
        soap.on(Move.class, this::focusMove);
        soap.on(org.onvif.ver20.imaging.wsdl.Stop.class, r -> {
            synchronized (this) {
                focus = focusNow();
                focusSpeed = 0;
            }
            return new Empty("StopResponse");
        });
        soap.on(org.onvif.ver20.imaging.wsdl.GetStatus.class, r -> Jx.make(GetStatusResponse.class, "status",
                Jx.make(org.onvif.ver10.schema.ImagingStatus20.class, "focusStatus20",
                        Jx.make(org.onvif.ver10.schema.FocusStatus20.class, "position", focusNow(), "moveStatus",
                                focusSpeed == 0 ? "IDLE" : "MOVING"))));
        soap.on(GetImagingSettings.class, r -> Jx.make(GetImagingSettingsResponse.class, "imagingSettings",
                Jx.make(ImagingSettings20.class, "exposure", Jx.make(Exposure20.class, "mode", ExposureMode.MANUAL,
                        "iris", iris))));
        soap.on(SetImagingSettings.class, r -> {
            Exposure20 exposure = (Exposure20) Jx.get(Jx.get(r, "imagingSettings"), "exposure");
            Float value = exposure == null ? null : (Float) Jx.get(exposure, "iris");
            if (value != null) {
                if (value < 0 || value > 1) {
                    throw SoapFault.invalidArg("SettingsInvalid", "Iris out of range");
                }
                iris = value;
            }
            return new Empty("SetImagingSettingsResponse");
        });
    }

    private static FloatRange range(float min, float max) {
        return Jx.make(FloatRange.class, "min", min, "max", max);
    }

    private synchronized float focusNow() {
        float f = focus + focusSpeed * (System.nanoTime() - focusSince) / 1e9f * 0.2f;
        return Math.max(0, Math.min(1, f));
    }

    private synchronized Object focusMove(Move r) {
        FocusMove move = (FocusMove) Jx.get(r, "focus");
        focus = focusNow();
        focusSince = System.nanoTime();
        Object absolute = Jx.get(move, "absolute");
        Object continuous = Jx.get(move, "continuous");
        if (absolute != null) {
            focus = Math.max(0, Math.min(1, (Float) Jx.get(absolute, "position")));
            focusSpeed = 0;
        } else if (continuous != null) {
            focusSpeed = (Float) Jx.get(continuous, "speed");
        }
        return new Empty("MoveResponse");
    }

    private GetSystemDateAndTimeResponse dateAndTime() {
        Instant now = camera.now();
        LocalDateTime utc = LocalDateTime.ofInstant(now, ZoneOffset.UTC);
        LocalDateTime local = utc.plusSeconds(zoneOffsetSeconds());
        SystemDateTime sdt = Jx.make(SystemDateTime.class, "dateTimeType", dateTimeType, "daylightSavings",
                daylightSavings, "timeZone", Jx.make(TimeZone.class, "tz", timeZone), "utcDateTime", onvif(utc),
                "localDateTime", onvif(local));
        return Jx.make(GetSystemDateAndTimeResponse.class, "systemDateAndTime", sdt);
    }

    private int zoneOffsetSeconds() {
        Matcher m = POSIX_OFFSET.matcher(timeZone);
        if (!m.find()) {
            return 0;
        }
        int hours = Integer.parseInt(m.group(1));
        int minutes = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        // POSIX offsets count west of Greenwich as positive
        return -(hours * 3600 + Integer.signum(hours) * minutes * 60);
    }

    private static DateTime onvif(LocalDateTime t) {
        DateTime dt = new DateTime();
        Date d = new Date();
        d.setYear(t.getYear());
        d.setMonth(t.getMonthValue());
        d.setDay(t.getDayOfMonth());
        Time time = new Time();
        time.setHour(t.getHour());
        time.setMinute(t.getMinute());
        time.setSecond(t.getSecond());
        dt.setDate(d);
        dt.setTime(time);
        return dt;
    }

    private synchronized Object setDateAndTime(SetSystemDateAndTime r) {
        SetDateTimeType type = (SetDateTimeType) Jx.get(r, "dateTimeType");
        TimeZone zone = (TimeZone) Jx.get(r, "timeZone");
        DateTime utc = (DateTime) Jx.get(r, "utcDateTime");
        if (zone != null && zone.getTz() != null) {
            if (!zone.getTz().matches("[A-Za-z<].*")) {
                throw SoapFault.invalidArg("InvalidTimeZone", "Not a POSIX time zone: " + zone.getTz());
            }
            timeZone = zone.getTz();
        }
        if (type == SetDateTimeType.MANUAL && utc != null) {
            Date d = utc.getDate();
            Time t = utc.getTime();
            try {
                Instant set = LocalDateTime.of(d.getYear(), d.getMonth(), d.getDay(), t.getHour(), t.getMinute(),
                        t.getSecond()).toInstant(ZoneOffset.UTC);
                camera.setClockOffset(set.toEpochMilli() - System.currentTimeMillis());
            } catch (java.time.DateTimeException e) {
                throw SoapFault.invalidArg("InvalidDateTime", e.getMessage());
            }
        } else if (type == SetDateTimeType.NTP) {
            camera.setClockOffset(0);
        }
        dateTimeType = type == null ? dateTimeType : type;
        daylightSavings = (Boolean) Jx.get(r, "daylightSavings");
        return new Empty("SetSystemDateAndTimeResponse");
    }

    private synchronized GetUsersResponse users() {
        GetUsersResponse resp = new GetUsersResponse();
        users.forEach((name, u) -> {
            User user = new User();
            user.setUsername(name);
            user.setUserLevel(java.util.Arrays.stream(UserLevel.values()).filter(l -> l.value().equals(u[1]))
                    .findFirst().orElse(UserLevel.USER));
            Jx.list(resp, "user").add(user);
        });
        return resp;
    }

    private synchronized Object changeUsers(List<User> list, boolean create) {
        for (User u : list) {
            if (u.getUsername() == null || u.getUsername().isBlank()) {
                throw SoapFault.invalidArg("InvalidArgs", "A user needs a name");
            }
            if (create && users.containsKey(u.getUsername())) {
                throw new SoapFault("Sender", "User exists: " + u.getUsername(), "OperationProhibited", "UsernameClash");
            }
            if (!create && !users.containsKey(u.getUsername())) {
                throw SoapFault.invalidArg("UsernameMissing", "No such user: " + u.getUsername());
            }
        }
        for (User u : list) {
            String password = u.getPassword() != null ? u.getPassword() : create ? "" : users.get(u.getUsername())[0];
            String level = u.getUserLevel() == null ? UserLevel.USER.value() : u.getUserLevel().value();
            users.put(u.getUsername(), new String[] {password, level});
        }
        return new Empty(create ? "CreateUsersResponse" : "SetUserResponse");
    }

    private synchronized Object deleteUsers(List<String> names) {
        for (String name : names) {
            if (!users.containsKey(name)) {
                throw SoapFault.invalidArg("UsernameMissing", "No such user: " + name);
            }
        }
        if (users.size() - names.size() < 1) {
            throw new SoapFault("Sender", "The last user can't be deleted", "OperationProhibited", "FixedUser");
        }
        names.forEach(users::remove);
        return new Empty("DeleteUsersResponse");
    }

    private synchronized GetNTPResponse ntp() {
        NTPInformation info = new NTPInformation();
        Jx.set(info, "fromDHCP", ntpFromDhcp);
        Jx.list(info, ntpFromDhcp ? "ntpFromDHCP" : "ntpManual").addAll(ntpServers);
        return Jx.make(GetNTPResponse.class, "ntpInformation", info);
    }

    private synchronized Object setNtp(SetNTP r) {
        ntpFromDhcp = (Boolean) Jx.get(r, "fromDHCP");
        ntpServers.clear();
        List<NetworkHost> manual = Jx.list(r, "ntpManual");
        ntpServers.addAll(manual);
        return new Empty("SetNTPResponse");
    }

    private synchronized List<RelayOutput> relayOutputs() {
        List<RelayOutput> list = new ArrayList<>();
        relays.keySet().forEach(t -> list.add(Jx.make(RelayOutput.class, "token", t, "properties",
                Jx.make(RelayOutputSettings.class, "mode", RelayMode.BISTABLE, "idleState", RelayIdleState.CLOSED))));
        return list;
    }

    private Object setRelay(String token, RelayLogicalState state, String response) {
        synchronized (this) {
            if (!relays.containsKey(token)) {
                throw SoapFault.invalidArg("RelayToken", "No such relay: " + token);
            }
            if (state == null) {
                throw SoapFault.invalidArg("InvalidArgs", "No logical state");
            }
            relays.put(token, state == RelayLogicalState.ACTIVE);
        }
        camera.events().raise("Device/Trigger/Relay", "RelayToken", token, "LogicalState", state.value(), false);
        return new Empty(response);
    }

    /** Sets a relay, as a driver of another brand asks for it. */
    void setRelay(String token, boolean active) {
        setRelay(token, active ? RelayLogicalState.ACTIVE : RelayLogicalState.INACTIVE, "");
    }

    /** A digital input changes, as when the wire on it opens or closes. */
    void setInput(String token, boolean active) {
        synchronized (this) {
            if (!inputs.containsKey(token)) {
                throw new IllegalArgumentException("No such input: " + token);
            }
            inputs.put(token, active);
        }
        camera.events().raise("Device/Trigger/DigitalInput", "InputToken", token, "LogicalState",
                String.valueOf(active), false);
    }

    private Object services(GetServices r) {
        boolean caps = Boolean.TRUE.equals(Jx.get(r, "includeCapability"));
        GetServicesResponse resp = new GetServicesResponse();
        List<Service> list = Jx.list(resp, "service");
        list.add(service(DEVICE_NS, "device_service", caps ? new ObjectFactory().createCapabilities(
                Jx.make(DeviceServiceCapabilities.class, "system",
                        Jx.make(org.onvif.ver10.device.wsdl.SystemCapabilities.class, "httpFirmwareUpgrade", false,
                                "httpSystemBackup", true))) : null));
        list.add(service("http://www.onvif.org/ver10/media/wsdl", "media_service", caps
                ? new org.onvif.ver10.media.wsdl.ObjectFactory().createCapabilities(Jx.make(
                        org.onvif.ver10.media.wsdl.Capabilities.class, "snapshotUri", true, "streamingCapabilities",
                        Jx.make(org.onvif.ver10.media.wsdl.StreamingCapabilities.class, "rtpMulticast", false)))
                : null));
        list.add(service("http://www.onvif.org/ver20/media/wsdl", "media2_service", caps
                ? new org.onvif.ver20.media.wsdl.ObjectFactory().createCapabilities(Jx.make(
                        org.onvif.ver20.media.wsdl.Capabilities2.class, "snapshotUri", true, "streamingCapabilities",
                        Jx.make(org.onvif.ver20.media.wsdl.StreamingCapabilities.class, "rtpMulticast", false)))
                : null));
        list.add(service("http://www.onvif.org/ver10/events/wsdl", "events_service", caps
                ? new org.onvif.ver10.events.wsdl.ObjectFactory().createCapabilities(Jx.make(
                        org.onvif.ver10.events.wsdl.Capabilities.class, "wsPullPointSupport", true,
                        "wsSubscriptionPolicySupport", false))
                : null));
        list.add(service("http://www.onvif.org/ver20/ptz/wsdl", "ptz_service", null));
        list.add(service("http://www.onvif.org/ver20/imaging/wsdl", "imaging_service", null));
        list.add(service("http://www.onvif.org/ver10/deviceIO/wsdl", "deviceio_service", null));
        list.add(service("http://www.onvif.org/ver10/search/wsdl", "search_service", null));
        list.add(service("http://www.onvif.org/ver10/replay/wsdl", "replay_service", null));
        if (camera.analytics()) {
            list.add(service(OnvifAnalytics.NAMESPACE, "analytics_service", null));
        }
        return new Extra(resp, DeviceServiceCapabilities.class, org.onvif.ver10.media.wsdl.Capabilities.class,
                org.onvif.ver20.media.wsdl.Capabilities2.class, org.onvif.ver10.events.wsdl.Capabilities.class);
    }

    private Service service(String ns, String path, Object capabilities) {
        Service s = Jx.make(Service.class, "namespace", ns, "xAddr", camera.httpUri("/onvif/" + path));
        if (capabilities != null) {
            Jx.set(s, "capabilities", Jx.make(Service.Capabilities.class, "any", capabilities));
        }
        return s;
    }

    private GetCapabilitiesResponse capabilities() {
        Capabilities c = Jx.make(Capabilities.class,
                "device", Jx.make(DeviceCapabilities.class, "xAddr", camera.httpUri("/onvif/device_service"), "system",
                        Jx.make(SystemCapabilities.class, "systemBackup", true, "firmwareUpgrade", false)),
                "media", Jx.make(MediaCapabilities.class, "xAddr", camera.httpUri("/onvif/media_service"),
                        "streamingCapabilities", Jx.make(RealTimeStreamingCapabilities.class, "rtpMulticast", false)),
                "events", Jx.make(EventCapabilities.class, "xAddr", camera.httpUri("/onvif/events_service"),
                        "wsPullPointSupport", true, "wsSubscriptionPolicySupport", false),
                "ptz", Jx.make(PTZCapabilities.class, "xAddr", camera.httpUri("/onvif/ptz_service")),
                "imaging", Jx.make(ImagingCapabilities.class, "xAddr", camera.httpUri("/onvif/imaging_service")),
                "extension", Jx.make(CapabilitiesExtension.class,
                        "deviceIO", Jx.make(DeviceIOCapabilities.class, "xAddr", camera.httpUri("/onvif/deviceio_service")),
                        "search", Jx.make(SearchCapabilities.class, "xAddr", camera.httpUri("/onvif/search_service")),
                        "replay", Jx.make(ReplayCapabilities.class, "xAddr", camera.httpUri("/onvif/replay_service"))));
        return Jx.make(GetCapabilitiesResponse.class, "capabilities", c);
    }

    /** GetSystemBackup: one file, its settings, in an MTOM part its xop:Include names. */
    private Mtom backup() {
        String contentId = "backup-" + UUID.randomUUID() + "@" + camera.serial().toLowerCase();
        BackupFile file = Jx.make(BackupFile.class, "name", "SC-100-" + camera.serial() + ".properties", "data",
                Jx.make(AttachmentData.class, "contentType", "text/plain", "include",
                        Jx.make(AttachmentData.Include.class, "href", "cid:" + contentId)));
        GetSystemBackupResponse resp = new GetSystemBackupResponse();
        resp.getBackupFiles().add(file);
        return new Mtom(resp, contentId, "text/plain; charset=utf-8", settings().getBytes(StandardCharsets.UTF_8));
    }

    /** The settings its ONVIF requests change, one key=value a line (java.util.Properties). */
    private synchronized String settings() {
        StringBuilder b = new StringBuilder("# Settings of the stand-in camera " + camera.serial() + ", " + camera.now()
                + "\nbackup=" + BACKUP_KIND + "\n");
        int i = 0;
        for (Map.Entry<String, String[]> u : users.entrySet()) {
            i++;
            line(b, "user." + i, u.getKey());
            line(b, "user." + i + ".level", u.getValue()[1]);
            line(b, "user." + i + ".password", u.getValue()[0]);
        }
        line(b, "ntp.fromDHCP", String.valueOf(ntpFromDhcp));
        for (i = 0; i < ntpServers.size(); i++) {
            NetworkHost h = ntpServers.get(i);
            String type = h.getType() == null ? NetworkHostType.DNS.value() : h.getType().value();
            String address = h.getType() == NetworkHostType.I_PV_4 ? h.getIPv4Address()
                    : h.getType() == NetworkHostType.I_PV_6 ? h.getIPv6Address() : h.getDnSname();
            line(b, "ntp.server." + (i + 1), type + " " + address);
        }
        line(b, "time.type", dateTimeType.value());
        line(b, "time.zone", timeZone);
        line(b, "time.daylightSavings", String.valueOf(daylightSavings));
        line(b, "imaging.iris", String.valueOf(iris));
        return b.toString();
    }

    private static void line(StringBuilder b, String key, String value) {
        b.append(key).append('=').append(String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\n")
                .replace("\r", "\\r").replaceFirst("^ ", "\\\\ ")).append('\n');
    }

    /** StartSystemRestore: an upload URI of its own, good for one upload. */
    private synchronized StartSystemRestoreResponse startRestore() {
        restoreToken = UUID.randomUUID().toString();
        try {
            return Jx.make(StartSystemRestoreResponse.class, "uploadUri", camera.httpUri("/restore/" + restoreToken),
                    "expectedDownTime", javax.xml.datatype.DatatypeFactory.newInstance().newDuration(DOWN_TIME.toString()));
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The upload of a restore (HTTP POST, Digest): a backup of this camera puts its settings back,
     * and the camera restarts; anything else is refused.
     */
    void restoreUpload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod())) {
            CameraStandIn.reply(ex, 405, "text/plain", "A restore is POSTed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (camera.auth().check("POST", ex.getRequestHeaders().getFirst("Authorization")) == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", camera.auth().challenge());
            CameraStandIn.reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = ex.getRequestURI().getPath().substring("/restore/".length());
        synchronized (this) {
            if (!token.equals(restoreToken)) {
                CameraStandIn.reply(ex, 404, "text/plain", "No restore was started here".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                restore(body);
            } catch (IllegalArgumentException e) {
                CameraStandIn.reply(ex, 400, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            restoreToken = null;
        }
        CameraStandIn.reply(ex, 200, "text/plain", ("Restored, restarting for " + DOWN_TIME.getSeconds() + " s\n")
                .getBytes(StandardCharsets.UTF_8));
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(200);
                camera.stop();
                System.out.println("Settings restored from a backup: offline for " + DOWN_TIME.getSeconds() + " s");
                Thread.sleep(DOWN_TIME.toMillis());
                camera.start();
                System.out.println("Back online after the restore");
            } catch (InterruptedException | IOException e) {
                System.err.println("Camera stand-in didn't come back after the restore: " + e);
            }
        }, "camera-restore");
        // not a daemon like the HTTP thread it comes from: it keeps the JVM up while the servers are down
        restart.setDaemon(false);
        restart.start();
    }

    /** Puts back the settings of one of its backups; a file that isn't one changes nothing. */
    private synchronized void restore(byte[] file) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(new String(file, StandardCharsets.UTF_8)));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a backup of this camera");
        }
        if (!BACKUP_KIND.equals(p.getProperty("backup"))) {
            throw new IllegalArgumentException("Not a backup of this camera");
        }
        Map<String, String[]> restoredUsers = new LinkedHashMap<>();
        List<NetworkHost> servers = new ArrayList<>();
        SetDateTimeType type;
        float restoredIris;
        try {
            for (int i = 1; p.getProperty("user." + i) != null; i++) {
                String level = p.getProperty("user." + i + ".level");
                restoredUsers.put(p.getProperty("user." + i), new String[] {p.getProperty("user." + i + ".password", ""),
                        java.util.Arrays.stream(UserLevel.values()).filter(l -> l.value().equals(level)).findFirst()
                                .orElseThrow().value()});
            }
            for (int i = 1; p.getProperty("ntp.server." + i) != null; i++) {
                String[] typeAndAddress = p.getProperty("ntp.server." + i).split(" ", 2);
                NetworkHostType hostType = java.util.Arrays.stream(NetworkHostType.values())
                        .filter(t -> t.value().equals(typeAndAddress[0])).findFirst().orElseThrow();
                servers.add(Jx.make(NetworkHost.class, "type", hostType, hostType == NetworkHostType.I_PV_4 ? "iPv4Address"
                        : hostType == NetworkHostType.I_PV_6 ? "iPv6Address" : "dnSname", typeAndAddress[1]));
            }
            type = java.util.Arrays.stream(SetDateTimeType.values())
                    .filter(t -> t.value().equals(p.getProperty("time.type"))).findFirst().orElseThrow();
            restoredIris = Float.parseFloat(p.getProperty("imaging.iris"));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The backup is damaged: " + e.getMessage());
        }
        if (restoredUsers.isEmpty() || p.getProperty("time.zone") == null) {
            throw new IllegalArgumentException("The backup is incomplete");
        }
        users.clear();
        users.putAll(restoredUsers);
        ntpFromDhcp = Boolean.parseBoolean(p.getProperty("ntp.fromDHCP"));
        ntpServers.clear();
        ntpServers.addAll(servers);
        dateTimeType = type;
        timeZone = p.getProperty("time.zone");
        daylightSavings = Boolean.parseBoolean(p.getProperty("time.daylightSavings"));
        iris = restoredIris;
        if (type == SetDateTimeType.NTP) {
            camera.setClockOffset(0);
        }
    }
}
