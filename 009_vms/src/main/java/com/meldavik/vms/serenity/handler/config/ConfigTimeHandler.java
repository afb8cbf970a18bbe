/*
 * Serves the time settings resource: a GET reports the current server time and, when an NTP
 * configuration file can be found, the first server named in it, while a PATCH checks a new server
 * and writes it into that file. The config file path is resolved lazily by isNtpInstalled and kept
 * in a mutable field that getNtpServer and setNtpServer read, so both handlers call isNtpInstalled
 * before touching the file. Writes rebuild the file line by line and then restart the NTP service
 * on Windows.
 */
package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.ConfigTime;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.platform.WinRegistry;
import com.meldavik.vms.util.services.ServiceException;
import com.meldavik.vms.util.services.WindowsServicesUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(ConfigTimeHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_TIME)
@Component
public class ConfigTimeHandler implements RestSingleton {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigTimeHandler.class);

    public static final String PATH = "/system/config/time";

    private static final String NTP_CONFIG_FILE_LINUX = "/etc/ntp.conf";
    private static final String NTP_CONFIG_FILE_WINDOWS = "/etc/ntp.conf";
    private static final String NTP_SERVICE_NAME = "NTP";
    private static final String DEFAULT_NTP_SERVER = "127.127.0.1";
    private static final String NTP_SERVER_TAG = "server";
    private static final String NTP_CONFIG_OPTIONS = "iburst";
    /**
     * Matches a line that starts with server followed by at least two whitespace-separated tokens,
     * group 1 being the host: "server ts1 iburst prefer" gives ts1, iburst and " prefer". A bare
     * "server ts1" or an indented line does not match, so it is neither reported nor replaced.
     */
    private static final Pattern NTP_SERVER_PATTERN = Pattern.compile("^server\\s+(\\S+)\\s+(\\w+)(.*)");

    private java.nio.file.Path ntpConfigFile;

    public ConfigTimeHandler() {
        // Starts with a relative path named by a random UUID, which normally does not exist, so
        // the first isNtpInstalled call falls through and resolves the platform path.
        ntpConfigFile = Paths.get(UUID.randomUUID().toString());
    }

    public static URI createUriForTimeConfig() {
        return UriBuilder.fromPath(PATH).build();
    }

    /**
     * Caches the resolved path in ntpConfigFile as a side effect; while the cached file is missing
     * every call resolves again, so a file created later is picked up.
     */
    public boolean isNtpInstalled() {
        if (ntpConfigFile.toFile().exists()) {
            return true;
        }
        ntpConfigFile = getNtpConfigFilePath();
        return ntpConfigFile.toFile().exists();
    }

    /**
     * On Windows the file is looked up under the install location read from the registry; if that
     * read throws, the bare configured path is used instead.
     */
    private java.nio.file.Path getNtpConfigFilePath() {
        java.nio.file.Path configPath;
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                // -2147483646 is HKEY_LOCAL_MACHINE
                String registryNtpPath = WinRegistry.readString(-2147483646,
                        "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\NTP",
                        "InstallLocation");
                configPath = Paths.get(registryNtpPath, NTP_CONFIG_FILE_WINDOWS);
                LOG.info("NTP file location found in registry: {}", configPath);
            } catch (Exception e) {
                LOG.info("Unable to read system registry values:", e);
                configPath = Paths.get(NTP_CONFIG_FILE_WINDOWS);
            }
        } else {
            configPath = Paths.get(NTP_CONFIG_FILE_LINUX);
        }
        return configPath;
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigTime getConfigTime() {
        ConfigTime.Builder builder = ConfigTime.builder()
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, createUriForTimeConfig());

        builder.time(DateTime.now());


        // Server fields and the EDIT link appear only when the file exists. Enabled is true only
        // when a server line was found and it is not DEFAULT_NTP_SERVER; with no matching line the
        // server is an empty string.
        if (isNtpInstalled()) {
            Optional<String> ntpServer = getNtpServer();
            builder.externalTimeServerEnabled(ntpServer.isPresent() && !ntpServer.get().equals(DEFAULT_NTP_SERVER))
                    .externalTimeServer(ntpServer.orElse(""))
                    .addLinks(SerenityRelationEnum.EDIT, createUriForTimeConfig());
        }

        return builder.build();

    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigTime(@PatchReader.Validate(ConfigTime.FieldEnum.class) ConfigTime.Patch patch)
            throws DataStoreException {

        // Runs before the null check, so without NTP even a null patch gets NotFound; it also
        // resolves ntpConfigFile for setNtpServer.
        Preconditions.checkCondition(isNtpInstalled(), Preconditions.NotFound, "NTP not installed");
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");

        if (patch.isExternalTimeServerSet()) {
            // An absent or empty value both become DEFAULT_NTP_SERVER, which skips the probe below
            // and switches back to the default.
            String ntpServer = patch.getExternalTimeServer().orElse(DEFAULT_NTP_SERVER);
            ntpServer = ntpServer.isEmpty() ? DEFAULT_NTP_SERVER : ntpServer;
            try {
                if (!DEFAULT_NTP_SERVER.equals(ntpServer)) {
                    // Make sure the server answers before it is written to the configuration
                    NTPUDPClient client = new NTPUDPClient();
                    try (Resource closer = client::close) {
                        client.setDefaultTimeout(5000);
                        // getByName fails for an unknown host and getTime fails when no reply
                        // comes within 5000 ms; both are IOExceptions, so the patch is rejected
                        // and the file is left untouched.
                        client.getTime(InetAddress.getByName(ntpServer));
                    }
                }

                setNtpServer(ntpServer);
            } catch (IOException e) {
                // Write failures from setNtpServer, such as a missing config file, also end here
                // as an invalid external_time_server value.
                return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "external_time_server");
            }
        }

        // Handled after the server field, so setting a server together with enabled false ends
        // with DEFAULT_NTP_SERVER written. Enabled true changes nothing, and failures here are
        // only logged, so the request still returns 204.
        if (patch.isExternalTimeServerEnabledSet()) {
            boolean enabled = patch.isExternalTimeServerEnabled().orElse(false);
            if (!enabled) {
                try {
                    setNtpServer(DEFAULT_NTP_SERVER);
                } catch (IOException e) {
                    LOG.warn("Failed to change ntp configuration", e);
                }
            }
        }

        return Response.noContent().build();
    }

    /**
     * A missing file, no matching line or a read error all give an empty Optional.
     */
    private synchronized Optional<String> getNtpServer() {
        Optional<String> ntpServer = Optional.empty();
        try {
            File ntpFile = ntpConfigFile.toFile();
            if (ntpFile.exists()) {
                for (String line : FileUtils.readLines(ntpFile, StandardCharsets.UTF_8)) {
                    Matcher matcher = NTP_SERVER_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        ntpServer = Optional.of(matcher.group(1));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LOG.debug("Could not read NTP configuration file", e);
        }

        LOG.debug("Returing NTP server: {}", ntpServer.orElse("File not Found"));
        return ntpServer;
    }

    /**
     * A failed stop or start is only logged, so the caller still reports success.
     */
    private void restartNtp() {
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                LOG.info("Restarting NTP Service");
                WindowsServicesUtil servicesUtil = new WindowsServicesUtil("");
                servicesUtil.stopService(NTP_SERVICE_NAME, 10);
                servicesUtil.startService(NTP_SERVICE_NAME, 10);
            } catch (ServiceException e) {
                LOG.warn("Could not restart NTP service:", e);
            }
        }
    }

    /**
     * Non-matching lines are copied with the platform line separator and each server line becomes
     * "server <host> iburst": "driftfile x" then "server ts1 iburst", set to ts2, becomes
     * "driftfile x" then "server ts2 iburst". A missing file throws instead of being created.
     */
    private synchronized void setNtpServer(String ntpServer) throws IOException {
        LOG.info("Saving NTP server as: {}", ntpServer);

        File ntpFile = ntpConfigFile.toFile();

        final String ntpServerLine = String.format("%s %s %s%s", NTP_SERVER_TAG, ntpServer, NTP_CONFIG_OPTIONS,
                System.lineSeparator());

        StringBuilder updatedNtpConfig = new StringBuilder();
        if (ntpFile.exists()) {
            LOG.trace("Attempting to updated ntp.conf");
            boolean serverLineFound = false;
            for (String line : FileUtils.readLines(ntpFile, StandardCharsets.UTF_8)) {
                //Found NTP Server entry
                Matcher matcher = NTP_SERVER_PATTERN.matcher(line);
                // Every matching server line is replaced with the new line, but if the first matching
                // line already names this server the method returns without writing or restarting.
                if (matcher.matches()) {
                    if (!serverLineFound && ntpServer.equals(matcher.group(1))) {
                        LOG.info("NTP server hasnt changed: {}", ntpServer);
                        return;
                    } else {
                        LOG.info("Updating exsting NTP server entry");
                        updatedNtpConfig.append(ntpServerLine);
                        serverLineFound = true;
                    }
                } else {
                    updatedNtpConfig.append(line);
                    updatedNtpConfig.append(System.lineSeparator());
                }
            }

            //Couldn't find NTP server line
            if (!serverLineFound) {
                // The new entry goes after all copied lines.
                LOG.info("No NTP server line found, adding a new one");
                updatedNtpConfig.append(ntpServerLine);
            }

            // The restart follows only a completed write.
            FileUtils.write(ntpFile, updatedNtpConfig, StandardCharsets.UTF_8);
            restartNtp();
        } else {
            throw new IOException("NTP config file does not exist");
        }

    }
}
