/*
 * Works out and keeps this machine's device identity: when constructed it finds the local IP and
 * host name, loads a device id, reads the software version and asks SystemUtils whether the
 * hardware is Meldavik's. The device id comes from a device.bin file when one exists. Otherwise it
 * is taken from CORE through DevicesDelegate by IP and type, or a random UUID is made, and the
 * result is written back to the file. getDevice packs these values into an InternalDeviceV1, and
 * updateDeviceVersionIfNeeded sends the version and hardware flag to CORE through DevicesDelegate
 * until one call succeeds.
 */
package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagate;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.common.util.SystemUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRegistrar {

    static final String DEVICE_ID_KEY = "device_id";

    /**
     * Matches a whole line such as "  device_id = abc-123 ", with optional spaces around the key
     * and the '='; group 1 is the non-blank value, so "abc-123" here.
     */
    private static final Pattern DEVICE_ID_PATTERN = Pattern.compile(String.format("\\s*%s\\s*=\\s*(\\S+)\\s*", DEVICE_ID_KEY));

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRegistrar.class);

    private final DevicesDelegate devicesDelegate;

    private final DeviceTypeEnum deviceType;

    private Optional<String> hostIpOpt;

    private Optional<String> hostNameOpt;

    private final String deviceId;

    private final String deviceSwVersion;

    private final boolean isMeldavikHardware;

    /**
     * Stays false until a patch call to CORE succeeds, so later calls after a failed patch try
     * again.
     */
    private boolean updatedDeviceInformation;

    public DeviceRegistrar(DevicesDelegate devicesDelegate, DeviceTypeEnum deviceType) {
        this.devicesDelegate = checkNotNull(devicesDelegate);
        this.deviceType = checkNotNull(deviceType);

        // The IP must be found before getOrGenerateDeviceId runs, because that method uses
        // hostIpOpt to ask CORE for an existing id.
        hostIpOpt = determineHostAddress();
        hostNameOpt = determineHostName();
        deviceId = getOrGenerateDeviceId();
        deviceSwVersion = getVersion();
        isMeldavikHardware = SystemUtils.isMeldavikHardware();
        updatedDeviceInformation = false;
    }

    private String getVersion() {
        String version = "1.3";
        // get version from file
        Properties props = new Properties();
        try {
            InputStream is = DeviceRegistrar.class.getClassLoader().getResourceAsStream("resources/com/meldavik/version/version.properties");
            if (is != null) {
                LOG.info("Found version file in classpath");
                props.load(is);
            } else {
                LOG.warn("Did not find version file in classpath");
            }
        } catch (IOException e) {
            LOG.warn("Failed to read version properties file, using default version", e);
        }
        // Falls back to "1.3" when the properties file is missing, cannot be read, or has no
        // "version" key.
        return props.getProperty("version", version);
    }

    public Optional<String> getLocalHostIP()
    {
        return hostIpOpt;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    private Optional<String> determineHostAddress()
    {
        LOG.trace("Obtaining local host address");
        try {
            // Any failure here, including an empty result from getLocalPrimaryAddress, is caught
            // below and leaves the IP absent instead of failing construction.
            final InetAddress address = NetworkUtil.getLocalPrimaryAddress().get();
            final String hostAddress = address.getHostAddress();
            LOG.info("Successfully obtained local host address [{}]", hostAddress);
            return Optional.of(hostAddress);
        } catch (Exception ex) {
            LOG.error("Error obtaining local host address", ex);
            return Optional.absent();
        }
    }

    private Optional<String> determineHostName()
    {
        LOG.trace("Obtaining local host name");

        try {
            final String hostName = NetworkUtil.getLocalHostName();
            LOG.info("Successfully obtained local host name [{}]", hostName);
            return Optional.of(hostName);
        } catch (Exception ex) {
            LOG.error("DeviceRegistrar Error obtaining local host name", ex);
            return Optional.absent();
        }
    }

    /**
     * Package-private and idempotent once it succeeds. It requires a known host IP and throws
     * IllegalStateException if none was found at construction.
     */
    void updateDeviceVersionIfNeeded() {
        checkState(hostIpOpt.isPresent());
        checkState(deviceType != null);

        if (!updatedDeviceInformation) {
            LOG.info("Updating device information for [{}] [{}] (version = [{}]  isMeldavikHardware = [{}]).",
                     deviceId, deviceType, deviceSwVersion, isMeldavikHardware);
            boolean success = devicesDelegate.updateDeviceInformation(deviceId, deviceSwVersion, isMeldavikHardware);
            if (success) {
                updatedDeviceInformation = true;
            } else {
                LOG.warn("Failed to update device information.");
            }
        } else {
            LOG.debug("Device [{}] of type [{}] has already been updated.", deviceId, deviceType);
        }
    }

    public InternalDeviceV1 getDevice() {
        // Throws IllegalStateException when no host IP was found, while a missing host name is
        // passed as null.
        return new InternalDeviceV1(deviceId, new Ip(hostIpOpt.get()), hostNameOpt.orNull(),
                                    deviceType, null, null, isMeldavikHardware, deviceSwVersion);
    }

    /**
     * The order of sources is the stored file, then CORE's record for this IP and type, then a new
     * random UUID. Whichever is used is written back so the next start reads the same id.
     */
    private String getOrGenerateDeviceId() {
        final Path deviceBinPath = buildDeviceBinPath();
        Optional<String> deviceIdOpt = readDeviceId(deviceBinPath);
        if (deviceIdOpt.isPresent()) {
            return deviceIdOpt.get();
        }

        String newDeviceId = null;
        if (hostIpOpt.isPresent()) {
            String hostIp = hostIpOpt.get();
            LOG.info("Checking CORE for a device id for IP [{}] and device type [{}]", hostIp, deviceType);
            deviceIdOpt = devicesDelegate.getDeviceIdFromIpAndType(hostIp, deviceType);
            if (deviceIdOpt.isPresent()) {
                newDeviceId = deviceIdOpt.get();
                LOG.info("Got device id [{}] from CORE", newDeviceId);
            } else {
                LOG.info("CORE has no record of our device");
            }
        }

        if (newDeviceId == null) {
            newDeviceId = UUID.randomUUID().toString();
            LOG.info("Generated device id [{}]", newDeviceId);
        }

        // Also rewrites an id that came from CORE, so the file exists after the first start.
        writeDeviceId(deviceBinPath, newDeviceId);
        return newDeviceId;
    }

    private Optional<String> readDeviceId(Path deviceBinPath) {
        checkNotNull(deviceBinPath);

        if (Files.exists(deviceBinPath)) {
            try {
                // The first line that matches DEVICE_ID_PATTERN wins, and a file with no matching
                // line counts as having no id. Read errors are rethrown unchecked and stop
                // construction.
                for (String line : Files.readAllLines(deviceBinPath, StandardCharsets.UTF_8)) {
                    Matcher matcher = DEVICE_ID_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        String persistedDeviceId = matcher.group(1);
                        LOG.info("Read stored device id as [{}]", persistedDeviceId);
                        return Optional.of(persistedDeviceId);
                    }
                }
            } catch (IOException ioex) {
                propagate(ioex);
            }
        }

        return Optional.absent();
    }

    private void writeDeviceId(Path deviceBinPath, String deviceId) {
        checkNotNull(deviceBinPath);
        checkArgument(!Strings.isNullOrEmpty(deviceId));

        // The writer's default options replace the whole file, so it holds only "device_id=<id>"
        // with no trailing newline, which readDeviceId reads back.
        try (BufferedWriter writer = Files.newBufferedWriter(deviceBinPath, StandardCharsets.UTF_8)) {
            writer.append(String.format("%s=%s", DEVICE_ID_KEY, deviceId));
            LOG.info("Device id has been saved");
        } catch (IOException ioex) {
            propagate(ioex);
        }

    }

    private Path buildDeviceBinPath() {
        final String karafEtc = System.getProperty("karaf.etc", "");
        final String deviceBinFileName = "device.bin";
        // With karaf.etc set to "/opt/app/etc" this gives "/opt/app/etc/../device.bin", so the
        // file sits in the parent of etc. If the property is unset it resolves to "../device.bin",
        // relative to the working directory.
        final Path deviceBinPath = Paths.get(karafEtc, "..", deviceBinFileName);
        return deviceBinPath;
    }
}
