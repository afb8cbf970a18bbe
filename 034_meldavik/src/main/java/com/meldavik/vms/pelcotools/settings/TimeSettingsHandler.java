/*
 * Reads a camera's clock, NTP and time-zone state through its device driver and turns it into a
 * tree of ConfigSetting entries, and applies client edits of those entries back to the device.
 * getConfigSettings builds one root group whose children are the time-server choice (with the NTP
 * address and current time under it) and, when the device reports a zone, a continent setting with
 * one region child per continent. setConfigSettings walks the requests by the ids built on read,
 * collects a time source, NTP servers, a new local time and a zone, then validates the zone,
 * converts a manual time to UTC and pushes NTP and date/time settings in a model-dependent order.
 * Failures on write are reported through the result handler rather than thrown.
 */
package com.meldavik.vms.pelcotools.settings;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.StringLocalization;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSettingsHandler extends ConfigSettingHandler {
    private final static Logger LOG = LoggerFactory.getLogger(TimeSettingsHandler.class);

    private static final String NTP_SETTING_FORMAT = "NTP %s Settings";
    /**
     * Child ids take the form "<TIME_SETTING value>|<cameraFieldName>"; setConfigSettings splits
     * on "|" and reads the second part, so these ids and that split must stay in step.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.TIME_SETTING.getValue() + "|%s";
    private static final String TIME_SETTINGS_GROUP_NAME = StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_GROUP_NAME");

    /**
     * All handlers share the single TimeZoneInfo instance for converting between device (posix)
     * and localized zone names and for the continent-to-regions table.
     */
    private TimeZoneInfo timeZoneInfo = TimeZoneInfo.timeZoneInfo;

    /**
     * Pairs each setting's localized display label with the short camera field name that is
     * embedded in setting ids and matched on write.
     */
    public enum NTPSettingsEnum {
        TIME_SERVER("DEVICE_SETTINGS_TIME_SETTINGS_TIME_SERVER_LABEL", "TimeServer"),
        IP_DNS("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_IP_DNS_LABEL", "IP"),
        DHCP("DEVICE_SETTINGS_LABEL_DHCP", "DHCP"),
        CURRENT_TIME("DEVICE_SETTINGS_TIME_SETTINGS_CURRENT_TIME_LABEL",  "CurrentTime"),
        TIME_ZONE("DEVICE_SETTINGS_TIME_SETTINGS_TIME_ZONE_LABEL",  "TimeZone"),
        TIME_ZONE_REGION("DEVICE_SETTINGS_TIME_SETTINGS_TIME_ZONE_REGION", "TimeZoneRegion");

        private final String clientFieldName;
        private final String cameraFieldName;

        /**
         * The label is looked up once, when the enum is initialized, so the stored text does not
         * follow later localization changes.
         */
        NTPSettingsEnum(String clientFieldKey, String cameraFieldName) {
            this.clientFieldName = StringLocalization.getString(clientFieldKey);
            this.cameraFieldName = cameraFieldName;
        }

        public String clientFieldName() {
            return this.clientFieldName;
        }

        public String cameraFieldName() {
            return this.cameraFieldName;
        }
    }

    /**
     * Only receives error responses from setConfigSettings; the success path sends nothing through
     * it.
     */
    private ConfigSettingsResultHandler resultHandler;

    /**
     * Regex source matched in full against the device model number to pick the order in which NTP
     * and date/time are written.
     */
    private String timeSettingsModelList;

    public TimeSettingsHandler(ConfigSettingHandler.HostInfo hostInfo, DataStoreManager dataStore,
            DriverManager deviceManager, ConfigSettingsResultHandler resultHandler, String timeSettingsModelList) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        this.timeSettingsModelList = timeSettingsModelList;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configSettings = new ArrayList<>();
        
        // An empty list is returned when the device is offline, has no driver, lacks the
        // TIME_SETTINGS capability, or the driver calls below fail.
        if (isOnlineDevice()) {
            long startTime = System.currentTimeMillis();
            Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent() && deviceDriver.get().getDeviceCapabilities().contains(Capabilities.TIME_SETTINGS)) {
                // Access starts as READ_WRITE only when the driver holds credentials, otherwise
                // READ_ONLY, and is then passed through getAccessType; the same access type is
                // reused for every schema below.
                ConfigSchema.AccessType presentAccessType = getAccessType(
                        deviceDriver.get().getCredentials().isPresent() ? ConfigSchema.AccessType.READ_WRITE : ConfigSchema.AccessType.READ_ONLY);
                ConfigSchema configSchema = null;
                // This is the root Main setting Builder
                ConfigSetting.Builder timeSettings = ConfigSetting.newBuilder()
                    .setGroupName(StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME"))
                    .setName(TIME_SETTINGS_GROUP_NAME)
                    .setId(String.format(NTP_SETTING_FORMAT, "Group"))
                    .setHostId(this.hostID);

                ConfigSetting.Builder timeServer = ConfigSetting.newBuilder()
                    .setGroupName(TIME_SETTINGS_GROUP_NAME)
                    .setHostId(this.hostID).setName(NTPSettingsEnum.TIME_SERVER.clientFieldName)
                    .setId(String.format(CHILD_SETTING_ID_FORMAT, NTPSettingsEnum.TIME_SERVER.cameraFieldName) );

                // The address starts empty and is only filled when the device uses a non-DHCP NTP
                // configuration.
                ConfigSetting.Builder timeServerAddress = ConfigSetting.newBuilder()
                    .setGroupName(TIME_SETTINGS_GROUP_NAME)
                    .setHostId(this.hostID).setName(NTPSettingsEnum.IP_DNS.clientFieldName)
                    .setValueString("")
                    .setId(String.format(CHILD_SETTING_ID_FORMAT, NTPSettingsEnum.IP_DNS.cameraFieldName));

                // The address schema is keyed to the localized NTP label through
                // setForParentValueString, while the current-time schema further down is keyed to
                // the manual label.
                configSchema = ConfigSchema.newBuilder().setAccessType(presentAccessType)
                        .setType(ConfigSchema.Type.NORMAL)
                        .setDefaultValueString("")
                        .setRequire(true)
                        .setForParentValueString(StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_NTP"))
                        .build();

                timeServerAddress.setSchema(configSchema);
                
                ConfigSetting.Builder currentTime = ConfigSetting.newBuilder()
                        .setGroupName(TIME_SETTINGS_GROUP_NAME)
                        .setHostId(this.hostID).setName(NTPSettingsEnum.CURRENT_TIME.clientFieldName)
                        .setId(String.format(CHILD_SETTING_ID_FORMAT, NTPSettingsEnum.CURRENT_TIME.cameraFieldName));

                configSchema = ConfigSchema.newBuilder().setAccessType(presentAccessType)
                        .setType(ConfigSchema.Type.TIME)
                        .setForParentValueString(StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_MANUAL"))
                        .build();
                
                currentTime.setSchema(configSchema);

                // Offers the three server choices from getTimeServerList, defaulting to the manual
                // label.
                ConfigSchema timeServerConfigSchema = ConfigSchema.newBuilder().setAccessType(presentAccessType)
                         .addAllAvailableValue(getTimeServerList())
                        .setDefaultValueString(StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_MANUAL"))
                        .build();

                try {
                    SystemDateTime systemDateTime = deviceDriver.get().getSystemDateTime();
                    Optional<NtpInformation> ntpinformation = deviceDriver.get().getNTPSettings();

                    timeServer.setSchema(timeServerConfigSchema);
                    
                    // The server reads as manual when the device returns no NTP information, or
                    // when its date/time source is not NTP and it lists no NTP servers; otherwise
                    // DHCP or NTP is shown depending on isFromDHCP.
                    if (!ntpinformation.isPresent() || 
                            (systemDateTime.getDateTimeSource() != DateTimeSource.NTP && ntpinformation.get().getNtpServerList().isEmpty())) {
                       timeServer.setValueString(StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_MANUAL"));
                    } else {
                        NtpInformation ntpInfo = ntpinformation.get();

                        if(!ntpInfo.isFromDHCP()) {
                            List<String> ntpServers = ntpInfo.getNtpServerList();
                            // Only the first NTP server is shown; additional servers the device
                            // reports are not exposed.
                            timeServerAddress.setValueString(ntpServers.isEmpty() ? "" : ntpServers.get(0));
                            timeServer.setValueString(StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_NTP"));
                        } else {
                           timeServer.setValueString(StringLocalization.getString("DEVICE_SETTINGS_LABEL_DHCP"));
                        }
                    }
                    timeServer.addChildSetting(timeServerAddress.build());
                    // The current time is formatted as yyyy-MM-dd HH:mm:ss in the device's local
                    // time.
                    String dateTime = getFormattedLocalDateTime(systemDateTime);
                    currentTime.setValueString(dateTime.toString());
                    timeServer.addChildSetting(currentTime.build());
                    timeSettings.addChildSetting(timeServer.build());

                    // Time Zone Settings
                    if (systemDateTime.getTimeZoneContinent().isPresent() && systemDateTime.getTimeZoneRegion().isPresent()) {
                        String currentContinentPosix = systemDateTime.getTimeZoneContinent().get();
                        String currentRegionPosix = systemDateTime.getTimeZoneRegion().get();
                        String currentContinentLocalized = timeZoneInfo.getLocalizedTimeZoneValue(currentContinentPosix);
                        String currentRegionLocalized = timeZoneInfo.getLocalizedTimeZoneValue(currentRegionPosix);
                        ConfigSetting.Builder timeZone = ConfigSetting.newBuilder()
                                .setGroupName(TIME_SETTINGS_GROUP_NAME)
                                .setHostId(this.hostID).setName(NTPSettingsEnum.TIME_ZONE.clientFieldName)
                                .setId(String.format(CHILD_SETTING_ID_FORMAT, NTPSettingsEnum.TIME_ZONE.cameraFieldName));

                        // list of available timeZone
                        ConfigSchema timeZoneConfigSchema = ConfigSchema.newBuilder().setAccessType(presentAccessType)
                                .addAllAvailableValue(getTimeZoneContinentList())
                                .setDefaultValueString(currentContinentLocalized)
                                .build();

                        timeZone.setSchema(timeZoneConfigSchema);
                        
                        // Adds one region child per known continent, each with its own id suffixed
                        // by "_" and the continent name; every region list must hold at least one
                        // entry because get(0) is read as the default.
                        timeZoneInfo.getTimeRegions().forEach((continent, regions) -> {
                            String defaultRegion = regions.get(0);
                            // For the continent whose name starts with the device's localized
                            // continent, the zone value is set and that continent's default region
                            // becomes the device's current region. If no continent matches, the
                            // zone setting gets no value string.
                            if(continent.startsWith(currentContinentLocalized)) {
                                timeZone.setValueString(currentContinentLocalized);
                                defaultRegion = currentRegionLocalized;
                            }
                            ConfigSchema timeRegionConfigSchema = ConfigSchema.newBuilder().setAccessType(presentAccessType)
                                    .addAllAvailableValue(regions)
                                    .setDefaultValueString(defaultRegion)
                                    .setForParentValueString(continent)
                                    .build();
                         
                            ConfigSetting.Builder timeRegion =  ConfigSetting.newBuilder().setHostId(hostID)
                                    .setId(String.format(CHILD_SETTING_ID_FORMAT, NTPSettingsEnum.TIME_ZONE_REGION.cameraFieldName) + "_" + continent)
                                    .setGroupName("TimeZone")
                                    .setSchema(timeRegionConfigSchema).setValueString(defaultRegion);
                            timeZone.addChildSetting(timeRegion.build());
                           });
                        timeSettings.addChildSetting(timeZone.build());
                    }
                    // The root group is added only after all children were built without a SOAP
                    // fault or IllegalArgumentException; a caught failure leaves the returned list
                    // empty.
                    configSettings.add(timeSettings.build());
                } catch (Soap12FaultException | IllegalArgumentException e) {
                    LOG.error("Unable to support getNtp/getSystemDateTime for host {}", this.hostID, e);
                }

                long endTime = System.currentTimeMillis();
                LOG.debug("Getting Time configuration took for host : {} - {} msec",hostID,(endTime - startTime));
            } else {
                LOG.debug("Unable to retrieve time settings for host {}", this.hostID);
            }
        } else {
            LOG.debug("Requested device is offline or not found {}", this.hostID);
        }

        return configSettings;
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configSettings) {
        LOG.info("set call for the TimeSettings");
        Optional<DeviceDriver> deviceDriver = getDriver();

        if (deviceDriver.isPresent()) {
            if (isOnlineDevice()) {
                boolean ntpEnabled = false;
                Optional<Boolean> ntpFromDhcp = Optional.empty();
                // The NTP default is replaced at once by the device's current source, so a request
                // that only changes the zone keeps the existing source.
                DateTimeSource timeSource = DateTimeSource.NTP;
                Optional<LocalDateTime> newDateTime = Optional.empty();
                Optional<String> timeZoneContinent = Optional.empty();
                Optional<String> timeZoneRegion = Optional.empty();
                SystemDateTime currentDateTimeSettings = deviceDriver.get().getSystemDateTime();
                timeSource = currentDateTimeSettings.getDateTimeSource();

                List<String> ntpServers = new ArrayList<>();
                // Requests are handled in list order and later ones overwrite what earlier ones
                // set. For example, a manual time-server value followed by an IP request ends with
                // NTP as the source, while an IP request followed by a current-time request ends
                // with MANUAL.
                for (SetConfigRequest c : configSettings) {
                    String idContents[] = c.getId().split("\\|");
                    // Region ids carry a "_continent" suffix after the field name, which is why
                    // the last branch below uses startsWith instead of equals.
                    String settingReceived = idContents[1];
                    if (settingReceived.equals(NTPSettingsEnum.TIME_SERVER.cameraFieldName)) {
                        timeSource = DateTimeSource.NTP;
                        // The value is compared with the literal "DHCP" and the localized label;
                        // any other value, including the NTP label, selects MANUAL here.
                        if (getSettingValue(c).equals("DHCP")
                                || getSettingValue(c).equals(StringLocalization.getString("DEVICE_SETTINGS_LABEL_DHCP"))) {
                            ntpEnabled = true;
                            ntpFromDhcp = Optional.of(true);
                            LOG.info("DHCP settings called");
                        } else {
                            // Any other time server value means manual time setting
                           timeSource = DateTimeSource.MANUAL;
                        }
                    } else if (settingReceived.equals(NTPSettingsEnum.IP_DNS.cameraFieldName)) {
                        // An address request turns NTP on with DHCP off and adds its value to the
                        // server list; several address requests add several servers.
                        ntpEnabled = true;
                        ntpFromDhcp = Optional.of(false);
                        timeSource = DateTimeSource.NTP;
                        ntpServers.add(getSettingValue(c));
                        LOG.info("NTP settings called");
                    } else if (settingReceived.equals(NTPSettingsEnum.CURRENT_TIME.cameraFieldName)) {
                        try {
                            // The client value is parsed with the pattern MM-dd-yyyy HH:mm, so
                            // seconds always come out as zero.
                            Date parsedDate = DateUtils.parseDate(getSettingValue(c), new String[]{ "MM-dd-yyyy HH:mm" });
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(parsedDate);
                            // Calendar.MONTH is zero-based, hence the +1: a value with month 03
                            // gives Calendar.MONTH 2 and LocalDateTime month 3.
                            LocalDateTime dateTimeOriginal  = LocalDateTime.of(
                                    cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH) + 1,
                                    cal.get(Calendar.DAY_OF_MONTH),
                                    cal.get(Calendar.HOUR_OF_DAY),
                                    cal.get(Calendar.MINUTE),
                                    cal.get(Calendar.SECOND)
                            );
                            timeSource = DateTimeSource.MANUAL;
                            newDateTime = Optional.of(dateTimeOriginal);
                            LOG.info("Time Settings called");
                        } catch (ParseException e) {
                            // A parse failure reports INVALID_ARGUMENT but does not stop the loop;
                            // newDateTime stays empty, so a MANUAL source later falls back to the
                            // device's current UTC time in convertLocalToUtc.
                            LOG.error("Unsupported DateFormat received from the client, {}", e);
                            resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(this.hostID).setError(
                                    SetConfigError.newBuilder().setDescription(e.getMessage()).setStatus(SetConfigError.Status.INVALID_ARGUMENT).build()).build());
                        }
                    } else  if (settingReceived.equals(NTPSettingsEnum.TIME_ZONE.cameraFieldName)) {
                        // Continent and region values are stored as sent and checked together in
                        // validateTimeZoneSettings after the loop.
                        timeZoneContinent = Optional.of(getSettingValue(c));
                    } else if (settingReceived.startsWith(NTPSettingsEnum.TIME_ZONE_REGION.cameraFieldName)) {
                        timeZoneRegion = Optional.of(getSettingValue(c));
                    }
                }

                try {
                    // Determine if the client sent valid continent and region arguments
                    Optional<String> newTimeZoneName = validateTimeZoneSettings(timeZoneContinent, timeZoneRegion, currentDateTimeSettings);

                    // Calculate the new UTC time.
                    Optional<LocalDateTime> utcDateTime = Optional.empty();
                    // A UTC time is only computed for a manual source; for NTP an empty Optional
                    // goes to the driver.
                    if (timeSource == DateTimeSource.MANUAL) {
                        utcDateTime = Optional.of(convertLocalToUtc(newDateTime, newTimeZoneName, currentDateTimeSettings));
                    }

                    // Models matching the configured pattern get their NTP settings written before
                    // date/time; all others get date/time and the refresh first, then NTP. Driver
                    // calls that already ran are not undone if a later one throws.
                    if (isNeedtoChangeExecutionOrder(deviceDriver.get().getDeviceInformation().getModelNumber()))  {
                        setNtpSettings(ntpEnabled, deviceDriver.get(), ntpFromDhcp, ntpServers);
                        deviceDriver.get().setSystemDateTime(timeSource, true, utcDateTime, newTimeZoneName);
                        deviceDriver.get().refresh(DeviceDriver.RefreshMode.LITE);
                    } else {
                        deviceDriver.get().setSystemDateTime(timeSource, true, utcDateTime, newTimeZoneName);
                        deviceDriver.get().refresh(DeviceDriver.RefreshMode.LITE);
                        setNtpSettings(ntpEnabled, deviceDriver.get(), ntpFromDhcp, ntpServers);
                    }
                } catch (Exception e) {
                    LOG.error("Exception occured, {}", e);
                    resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(this.hostID).setError(
                            SetConfigError.newBuilder().setDescription(e.getMessage() != null ? e.getMessage(): "Settings change failed.")
                                    .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
                }               
            }
            return true;
        }

        return false;
    }

    /**
     * Validate the client's time zone arguments
     * @param timeZoneContinent The client's input continent for the time zone
     * @param timeZoneRegion  The client's input region for the time zone
     * @param currentDateTimeSettings The device's current time settings
     * @return Optional string: "continent/region" time zone name if the continent/region is valid, or an empty Optional container
     */
    private Optional<String> validateTimeZoneSettings(Optional<String> timeZoneContinent, Optional<String> timeZoneRegion,
            SystemDateTime currentDateTimeSettings) {
        // Missing parts are filled in before checking, in three cases: a continent alone takes
        // that continent's default region; a region alone takes the device's continent mapped
        // through getLocalizedTimeZoneValue; neither takes both values from the device as
        // reported, unmapped.
        Optional<String> newTimeZoneName = Optional.empty();
        // Set some defaults and variables to work from
        if (timeZoneContinent.isPresent() && timeZoneRegion.isEmpty()) {
            timeZoneRegion = Optional.of(timeZoneInfo.getDefaultRegion(timeZoneContinent.get()));
        } else if (timeZoneContinent.isEmpty() && timeZoneRegion.isPresent()) {
            timeZoneContinent = currentDateTimeSettings.getTimeZoneContinent().map(timeZoneInfo::getLocalizedTimeZoneValue);
        } else if (timeZoneContinent.isEmpty() && timeZoneRegion.isEmpty()) {
            timeZoneContinent = currentDateTimeSettings.getTimeZoneContinent();
            timeZoneRegion = currentDateTimeSettings.getTimeZoneRegion();
        }

        if (timeZoneContinent.isPresent() && timeZoneRegion.isPresent()) {
            // getTimeZoneWithRegions returns the region to use for the continent, or null, in
            // which case no zone name is produced.
            String verifiedRegion = timeZoneInfo.getTimeZoneWithRegions(timeZoneContinent.get(), timeZoneRegion.get());
             if (verifiedRegion != null) {
                 // The name is built from the posix forms of both parts, joined by "/", which is
                 // the form ZoneId.of is later given in convertLocalToUtc.
                 newTimeZoneName = Optional.of(String.format("%s/%s", timeZoneInfo.getPosixTimeZoneValue(timeZoneContinent.get()), timeZoneInfo.getPosixTimeZoneValue(verifiedRegion)));
            }
        }

        LOG.info("Selected time zone is: {}", newTimeZoneName.isPresent() ? newTimeZoneName.get() : "none");
        return newTimeZoneName;
    }
    
    private List<String> getTimeServerList() {
        // The order DHCP, NTP, manual is the order clients see. Arrays.asList returns a fixed-size
        // list backed by the array.
        String[] timeServers = new String[] {
                StringLocalization.getString("DEVICE_SETTINGS_LABEL_DHCP"), StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_NTP"),
                 StringLocalization.getString("DEVICE_SETTINGS_TIME_SETTINGS_SERVER_TYPE_MANUAL")
        };
        List<String> timeServersList = Arrays.asList(timeServers);

        return timeServersList;
    }
    
    private List<String> getTimeZoneContinentList() {
        // Continent order follows the key set iteration order of the map returned by
        // getTimeRegions.
        Set<String> keys = timeZoneInfo.getTimeRegions().keySet();
        String continentsList[] = keys.toArray(new String[keys.size()]);
        return Arrays.asList(continentsList);
    }

    private String getFormattedLocalDateTime(SystemDateTime systemDateTime) {
        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTime;
        // The device's own local time is used when it reports one; otherwise its UTC time is
        // shifted into the device's zone.
        if (systemDateTime.getLocalDateTime().isPresent()) {
            dateTime = systemDateTime.getLocalDateTime().get();
        } else {
            ZoneId deviceTimeZone = ZoneOffset.UTC;
            if (systemDateTime.getTimeZoneContinent().isPresent() && systemDateTime.getTimeZoneRegion().isPresent()) {
                String timeZoneId = systemDateTime.getTimeZoneContinent().get() + "/" + systemDateTime.getTimeZoneRegion().get();
                LOG.info("Device's time zone is: {}", timeZoneId);
                // Try to get the zone id from the time zone name
                // If we don't have a time zone Id for the given value, just use UTC without reporting it.
                // It's not worth bothering, and it's better to report some time in UTC than nothing at all
                try {
                    deviceTimeZone = ZoneId.of(timeZoneId);
                } catch (DateTimeException e) {
                    // No biggie, device reported an unknown/unsupported time zone. Just use UTC.
                    LOG.debug("Failed to find a time zone Id for the device's time zone '" + timeZoneId + "'. Continuing and zssuming UTC.", e);
                }
            }
            // For example, a device UTC time of 10:00 with a zone one hour ahead of UTC is shown
            // as 11:00:00 on the same day; an unresolvable zone leaves it at 10:00:00.
            ZonedDateTime utcDateTime = ZonedDateTime.of(systemDateTime.getUtcDateTime(), ZoneOffset.UTC);
            ZonedDateTime localDateTime = utcDateTime.withZoneSameInstant(deviceTimeZone);
            // Convert to the device's local time
            dateTime = localDateTime.toLocalDateTime();
        }
        return dateTimeFormat.format(dateTime);
    }

    /**
     * Convert the local time to UTC
     * @param localDateTime the input local date and time
     * @param localTimeZoneName  the input local time zone name
     * @param currentDeviceDateTime  the current device time settings
     * @return A new UTC time
     */
    private LocalDateTime convertLocalToUtc(Optional<LocalDateTime> localDateTime, Optional<String> localTimeZoneName, SystemDateTime currentDeviceDateTime) {
        // Without a new local time, the device's current UTC time is sent back unchanged, keeping
        // the clock where it is while the source or zone changes.
        if (!localDateTime.isPresent()) {
            return currentDeviceDateTime.getUtcDateTime();
        }
        // Without a valid zone name the local time is treated as already being UTC and is returned
        // as is.
        if (!localTimeZoneName.isPresent()) {
            return localDateTime.get();
        }

        ZoneId deviceTimeZone = ZoneOffset.UTC;
        // Try to get the zone id from the time zone name
        // If we don't have a time zone Id for the given value, just use UTC and complain about it.
        try {
            deviceTimeZone = ZoneId.of(localTimeZoneName.get());
        } catch (DateTimeException e) {
            LOG.error("Failed to find a time zone Id for the device's time zone '" + localTimeZoneName.get() + "'. Continuing and zssuming UTC.", e);
        }
        // For example, 14:30 local in a zone at UTC+02:00 becomes 12:30 UTC; across a
        // daylight-saving gap ZonedDateTime.of shifts the local time forward before converting.
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime.get(), deviceTimeZone);
        ZonedDateTime utcDateTime = zonedDateTime.withZoneSameInstant(ZoneOffset.UTC);
        return utcDateTime.toLocalDateTime();
    }

    private void setNtpSettings(boolean ntpEnabled, DeviceDriver deviceDriver, Optional<Boolean> ntpFromDhcp, List<String> ntpServers) {
        // Both flags are set together only by DHCP or address requests, so a manual selection
        // never makes an NTP call; the server list is empty when DHCP was chosen without
        // addresses.
        if (ntpEnabled && ntpFromDhcp.isPresent()) {
            NtpInformation ntpInformation = new NtpInformation(ntpFromDhcp.get(), ntpServers);
            deviceDriver.setNTPSettings(ntpInformation);
        }
    }

    private boolean isNeedtoChangeExecutionOrder(String model) {
        // The pattern is compiled on every call and matches() requires the whole model number to
        // match, not just a part of it.
        Pattern pattern = Pattern.compile(timeSettingsModelList);
        return pattern.matcher(model).matches();
    }
}
