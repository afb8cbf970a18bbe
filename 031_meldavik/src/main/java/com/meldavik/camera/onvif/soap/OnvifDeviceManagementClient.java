package com.meldavik.camera.onvif.soap;

import com.google.common.net.InetAddresses;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.soap.SoapAttachment;

import java.io.File;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.onvif.ver10.device.wsdl.CreateUsers;
import org.onvif.ver10.device.wsdl.DeleteUsers;
import org.onvif.ver10.device.wsdl.GetNTP;
import org.onvif.ver10.device.wsdl.GetNTPResponse;
import org.onvif.ver10.device.wsdl.GetSystemBackup;
import org.onvif.ver10.device.wsdl.GetSystemBackupResponse;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.onvif.ver10.device.wsdl.SetNTP;
import org.onvif.ver10.device.wsdl.SetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.SetUser;
import org.onvif.ver10.device.wsdl.StartFirmwareUpgrade;
import org.onvif.ver10.device.wsdl.StartFirmwareUpgradeResponse;
import org.onvif.ver10.device.wsdl.StartSystemRestore;
import org.onvif.ver10.device.wsdl.StartSystemRestoreResponse;
import org.onvif.ver10.device.wsdl.SystemReboot;
import org.onvif.ver10.device.wsdl.SystemRebootResponse;
import org.onvif.ver10.schema.BackupFile;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.NetworkHost;
import org.onvif.ver10.schema.NetworkHostType;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.Time;
import org.onvif.ver10.schema.TimeZone;
import org.onvif.ver10.schema.UserLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device management requests of the ONVIF device service that a driver offers to its users:
 * device users, NTP, date and time, firmware upgrade, backup and restore, reboot. Configuration
 * requests use the configured timeout; uploads go to the URI the device hands out over HTTP POST.
 */
public class OnvifDeviceManagementClient {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceManagementClient.class);

    private final OnvifService deviceService;
    private final int timeOutMs;
    private Optional<OnvifCapabilities> capabilities = Optional.empty();

    public OnvifDeviceManagementClient(OnvifService deviceService, int timeOutMs) {
        this.deviceService = Objects.requireNonNull(deviceService);
        this.timeOutMs = timeOutMs;
    }

    /**
     * Takes the capabilities the device reported, which tell whether it can upgrade firmware and
     * make backups.
     */
    public void init(OnvifCapabilities capabilities) {
        this.capabilities = Optional.of(capabilities);
    }

    public int getTimeOutMs() {
        return timeOutMs;
    }

    /**
     * Reboot and time settings are part of every ONVIF device; firmware upgrade and backup only
     * where the device says so.
     */
    public Set<Capabilities> getCapabilities() {
        Set<Capabilities> result = EnumSet.of(Capabilities.REBOOT, Capabilities.TIME_SETTINGS);
        if (capabilities.flatMap(OnvifCapabilities::supportsFirmwareUpdate).orElse(false)) {
            result.add(Capabilities.FIRMWARE_UPDATE);
        }
        if (capabilities.flatMap(OnvifCapabilities::supportsBackup).orElse(false)) {
            result.add(Capabilities.BACKUP);
        }
        return result;
    }

    private <T> T invoke(Object request, Class<T> responseClass) {
        return deviceService.invoker(request, responseClass).withTimeoutMillis(timeOutMs).invoke();
    }

    private void invoke(Object request) {
        deviceService.noResponseInvoker(request).withTimeoutMillis(timeOutMs).invoke();
    }

    // ------------------------------------------------------------------ users

    /**
     * The access level of each user is its ONVIF user level (Administrator, Operator, User ...).
     */
    public List<User> getUsers() {
        return Optional.ofNullable(invoke(new GetUsers(), GetUsersResponse.class))
                .map(GetUsersResponse::getUser)
                .orElse(List.of())
                .stream()
                .map(u -> new User(u.getUsername(), u.getPassword(),
                        Optional.ofNullable(u.getUserLevel()).map(UserLevel::value).orElse(null)))
                .collect(Collectors.toList());
    }

    public void setUser(List<User> users) {
        SetUser request = new SetUser();
        users.forEach(u -> request.getUser().add(toOnvifUser(u)));
        invoke(request);
    }

    public void createUsers(List<User> users) {
        CreateUsers request = new CreateUsers();
        users.forEach(u -> request.getUser().add(toOnvifUser(u)));
        invoke(request);
    }

    public void deleteUser(List<String> userNames) {
        DeleteUsers request = new DeleteUsers();
        request.getUsername().addAll(userNames);
        invoke(request);
    }

    private static org.onvif.ver10.schema.User toOnvifUser(User user) {
        org.onvif.ver10.schema.User onvifUser = new org.onvif.ver10.schema.User();
        onvifUser.setUsername(user.getUsername());
        onvifUser.setPassword(user.getPassword().orElse(null));
        onvifUser.setUserLevel(toUserLevel(user.getAccessLevel()));
        return onvifUser;
    }

    /**
     * Matches the level's ONVIF name or constant, ignoring case; anything else is a plain user.
     */
    private static UserLevel toUserLevel(String accessLevel) {
        if (accessLevel != null) {
            for (UserLevel level : UserLevel.values()) {
                if (level.value().equalsIgnoreCase(accessLevel) || level.name().equalsIgnoreCase(accessLevel)) {
                    return level;
                }
            }
        }
        return UserLevel.USER;
    }

    // ------------------------------------------------------------------ NTP

    /**
     * The servers the device uses: those from DHCP when it takes them from DHCP, else the ones set
     * by hand.
     */
    public Optional<NtpInformation> getNTPSettings() {
        return Optional.ofNullable(invoke(new GetNTP(), GetNTPResponse.class))
                .map(GetNTPResponse::getNtpInformation)
                .map(ntp -> new NtpInformation(ntp.isFromDHCP(),
                        (ntp.isFromDHCP() ? ntp.getNtpFromDHCP() : ntp.getNtpManual()).stream()
                                .map(OnvifDeviceManagementClient::toAddress)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())));
    }

    public void setNTPSettings(NtpInformation information) {
        SetNTP request = new SetNTP();
        request.setFromDHCP(information.isFromDHCP());
        if (!information.isFromDHCP()) {
            information.getNtpServerList().forEach(s -> request.getNtpManual().add(toNetworkHost(s)));
        }
        invoke(request);
    }

    private static String toAddress(NetworkHost host) {
        if (host.getType() == null) {
            return null;
        }
        switch (host.getType()) {
            case I_PV_4:
                return host.getIPv4Address();
            case I_PV_6:
                return host.getIPv6Address();
            default:
                return host.getDnSname();
        }
    }

    /**
     * An IP address literal goes as an address of its version, anything else as a DNS name.
     */
    private static NetworkHost toNetworkHost(String server) {
        NetworkHost host = new NetworkHost();
        if (InetAddresses.isInetAddress(server)) {
            if (InetAddresses.forString(server) instanceof Inet6Address) {
                host.setType(NetworkHostType.I_PV_6);
                host.setIPv6Address(server);
            } else {
                host.setType(NetworkHostType.I_PV_4);
                host.setIPv4Address(server);
            }
        } else {
            host.setType(NetworkHostType.DNS);
            host.setDnSname(server);
        }
        return host;
    }

    // ------------------------------------------------------------------ date and time

    /**
     * The device's POSIX time zone is named by its region (for example America/New_York, split in
     * continent and region) where the zone table knows it.
     */
    public SystemDateTime getSystemDateTime() {
        org.onvif.ver10.schema.SystemDateTime dateTime = Optional
                .ofNullable(invoke(new GetSystemDateAndTime(), GetSystemDateAndTimeResponse.class))
                .map(GetSystemDateAndTimeResponse::getSystemDateAndTime)
                .orElseThrow(() -> new DriverException("The device returned no system date and time"));
        DateTimeSource source = dateTime.getDateTimeType() == SetDateTimeType.NTP ? DateTimeSource.NTP
                : DateTimeSource.MANUAL;
        Optional<String> zoneName = Optional.ofNullable(dateTime.getTimeZone())
                .map(TimeZone::getTz)
                .map(PosixToRegion.INSTANCE::getTimeZone);
        return new SystemDateTime(source, dateTime.isDaylightSavings(),
                toLocalDateTime(dateTime.getUTCDateTime())
                        .orElseThrow(() -> new DriverException("The device returned no UTC date and time")),
                toLocalDateTime(dateTime.getLocalDateTime()).orElse(null),
                zoneName.map(n -> n.contains("/") ? n.substring(0, n.indexOf('/')) : n).orElse(null),
                zoneName.filter(n -> n.contains("/")).map(n -> n.substring(n.indexOf('/') + 1)).orElse(null));
    }

    /**
     * A manual source sets the device clock to currentUtcTime when given; a zone name without a
     * POSIX equivalent in the zone table leaves the device's zone as it is.
     */
    public void setSystemDateTime(DateTimeSource timeSource, boolean enableDst, Optional<LocalDateTime> currentUtcTime,
            Optional<String> timeZoneName) {
        SetSystemDateAndTime request = new SetSystemDateAndTime();
        request.setDateTimeType(timeSource == DateTimeSource.NTP ? SetDateTimeType.NTP : SetDateTimeType.MANUAL);
        request.setDaylightSavings(enableDst);
        timeZoneName.map(RegionToPosix.INSTANCE::getPosix).ifPresent(posix -> {
            TimeZone zone = new TimeZone();
            zone.setTz(posix);
            request.setTimeZone(zone);
        });
        if (timeSource == DateTimeSource.MANUAL) {
            currentUtcTime.map(OnvifDeviceManagementClient::toOnvifDateTime).ifPresent(request::setUtcDateTime);
        }
        invoke(request);
    }

    private static Optional<LocalDateTime> toLocalDateTime(DateTime dateTime) {
        if (dateTime == null || dateTime.getDate() == null || dateTime.getTime() == null) {
            return Optional.empty();
        }
        Date date = dateTime.getDate();
        Time time = dateTime.getTime();
        return Optional.of(LocalDateTime.of(date.getYear(), date.getMonth(), date.getDay(), time.getHour(),
                time.getMinute(), time.getSecond()));
    }

    private static DateTime toOnvifDateTime(LocalDateTime value) {
        Date date = new Date();
        date.setYear(value.getYear());
        date.setMonth(value.getMonthValue());
        date.setDay(value.getDayOfMonth());
        Time time = new Time();
        time.setHour(value.getHour());
        time.setMinute(value.getMinute());
        time.setSecond(value.getSecond());
        DateTime dateTime = new DateTime();
        dateTime.setDate(date);
        dateTime.setTime(time);
        return dateTime;
    }

    // ------------------------------------------------------------------ maintenance

    public void reboot() {
        String message = Optional.ofNullable(invoke(new SystemReboot(), SystemRebootResponse.class))
                .map(SystemRebootResponse::getMessage)
                .orElse("");
        LOG.info("Device at {} is rebooting: {}", deviceService.getServiceEndpoint().getHost(), message);
    }

    /**
     * Uploads the firmware to the URI the device hands out for it. Some models drop the
     * connection instead of answering once they have taken the image (needsConnectionResetHack):
     * for them a failure after the upload started counts as success.
     */
    public boolean upgradeSystemFirmware(File firmwareFile, boolean needsConnectionResetHack) {
        URI uploadUri;
        try {
            uploadUri = Optional.ofNullable(invoke(new StartFirmwareUpgrade(), StartFirmwareUpgradeResponse.class))
                    .map(StartFirmwareUpgradeResponse::getUploadUri)
                    .map(URI::create)
                    .orElseThrow(() -> new DriverException("The device returned no firmware upload URI"));
        } catch (Exception ex) {
            LOG.warn("StartFirmwareUpgrade failed at {}", deviceService.getServiceEndpoint().getHost(), ex);
            return false;
        }
        try {
            new UpdateHttpClient(uploadUri, deviceService.getCredentials()).update(firmwareFile);
            return true;
        } catch (Exception ex) {
            if (needsConnectionResetHack && !failedBeforeSending(ex)) {
                LOG.info("Device closed the connection during the firmware upload to {}, as this model does",
                        uploadUri);
                return true;
            }
            LOG.warn("Firmware upload to {} failed", uploadUri, ex);
            return false;
        }
    }

    private static boolean failedBeforeSending(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            // UpdateHttpClient checks the file and URI with checkArgument before connecting.
            if (t instanceof ConnectException || t instanceof IllegalArgumentException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first backup file the device returns, its content taken from the MTOM part the file
     * refers to.
     */
    public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        List<SoapAttachment> attachments = new ArrayList<>();
        GetSystemBackupResponse response = deviceService.execute(new GetSystemBackup(),
                GetSystemBackupResponse.class, attachments, backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
        BackupFile file = Optional.ofNullable(response)
                .map(GetSystemBackupResponse::getBackupFiles)
                .flatMap(files -> files.stream().findFirst())
                .orElseThrow(() -> new DriverException("The device returned no backup file"));
        String contentId = Optional.ofNullable(file.getData())
                .map(d -> d.getInclude())
                .map(i -> i.getHref())
                .map(OnvifDeviceManagementClient::toContentId)
                .orElse(null);
        byte[] content = attachments.stream()
                .filter(a -> contentId == null || contentId.equals(toContentId(a.getContentId())))
                .map(SoapAttachment::getContent)
                .findFirst()
                .orElseThrow(() -> new DriverException("The backup file content is missing from the response"));
        return new FileAttachment(content, file.getName());
    }

    /**
     * "cid:abc", "&lt;abc&gt;" and "abc" all name the part abc.
     */
    private static String toContentId(String reference) {
        if (reference == null) {
            return null;
        }
        String id = reference.trim();
        if (id.toLowerCase(Locale.ROOT).startsWith("cid:")) {
            id = id.substring(4);
        }
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return id;
    }

    /**
     * Uploads a backup made by getDeviceBackup to the URI the device hands out for a restore.
     */
    public boolean restore(byte[] data) {
        Path file = null;
        try {
            URI uploadUri = Optional.ofNullable(invoke(new StartSystemRestore(), StartSystemRestoreResponse.class))
                    .map(StartSystemRestoreResponse::getUploadUri)
                    .map(URI::create)
                    .orElseThrow(() -> new DriverException("The device returned no restore upload URI"));
            file = Files.createTempFile("onvif-restore", ".bin");
            Files.write(file, data);
            new UpdateHttpClient(uploadUri, deviceService.getCredentials()).update(file.toFile());
            return true;
        } catch (Exception ex) {
            LOG.warn("Restore failed at {}", deviceService.getServiceEndpoint().getHost(), ex);
            return false;
        } finally {
            if (file != null) {
                file.toFile().delete();
            }
        }
    }
}
