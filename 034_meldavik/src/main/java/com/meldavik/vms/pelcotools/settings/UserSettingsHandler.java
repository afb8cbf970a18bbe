/*
 * Exposes a device's login credentials as an "Authentication" setting group and applies edits to
 * them through the device driver. getConfigSettings builds child settings whose IDs encode a user
 * token and a camera field name. The token is the stored username or, when none is stored, the
 * NEW_USER_NAME placeholder. setConfigSettings parses those IDs back into userIdToSettingsMap,
 * sets new passwords on matching camera users and creates an administrator from placeholder
 * entries. It then sends the changed credentials of the device's own login to UpdateDeviceHandler.
 * The device state is set to CHANGE_PASSWORD before the driver calls when such a change exists,
 * and back to ONLINE afterwards.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.protobuf.StringValue;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.UserLevel;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modifies user related configuration fields.
 */
public class UserSettingsHandler extends ConfigSettingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UserSettingsHandler.class);
    /**
     * Placeholder user token placed in setting IDs when the data store holds no username;
     * getIfNewUserPresent looks it up to assemble a new user.
     */
    private static final String NEW_USER_NAME = "-newUserName-";
    /**
     * Produces "<USER_SETTING value>|<user token>|<camera field name>";
     * populateUserIdToSettingsMap accepts only IDs that split into exactly three parts on "|".
     */
    private static final String CHILD_SETTING_ID_FORMAT =
        SettingEnum.USER_SETTING.getValue() + "|%s|%s";

    /**
     * Keyed by the middle ID segment (a username or NEW_USER_NAME), then by camera field name
     * ("userName" or "passWord"), holding the submitted value.
     */
    private Map<String, Map<String, String>> userIdToSettingsMap = new HashMap<>();
    private ConfigSettingsResultHandler resultHandler;
    private UpdateDeviceHandler updateDeviceHandler;

    public UserSettingsHandler(ConfigSettingHandler.HostInfo hostInfo,
        DataStoreManager dataStore, DriverManager deviceManager, ConfigSettingsResultHandler resultHandler,
        UpdateDeviceHandler updateDeviceHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        this.updateDeviceHandler = updateDeviceHandler;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configList = new ArrayList<>();
        // Returns an empty list when the device is offline, has no driver, is not in the data
        // store or is marked UNAUTHENTICATED.
        if (isOnlineDevice()) {
            long startTime = System.currentTimeMillis();
            Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent()) {
                Optional<DeviceDbObject> deviceDBObject = this.dataStore.getDevice(this.hostID);
                if (deviceDBObject.isPresent()
                    && !deviceDBObject.get().getStatus().contains(Device.Status.UNAUTHENTICATED)) {
                    // Used as the parent's name and as the group name of every child, so children
                    // are grouped under this parent.
                    final String userSettingName = "Authentication";
                    DeviceDbObject device = deviceDBObject.get();
                    Optional<String> userName = device.getUsername();

                    // Parent uses the random-UUID constructor and has no schema or value; only the
                    // children carry IDs that setConfigSettings can parse.
                    ConfigSettingBuilder settingsBuilder =
                        new ConfigSettingBuilder(this.hostID,
                            userSettingName, "User", null, null);
                    // The probe's return value is ignored; only whether it throws decides between
                    // writable and read-only children.
                    try {
                        // Throws UnsupportedOperationException when the device has no user management
                        deviceDriver.get().isBackupSupported();
                        // A stored login gets a single write-only password child, e.g. username
                        // "admin" gives ID "<prefix>|admin|passWord".
                        if (userName.isPresent()) {
                            settingsBuilder.addChildSetting((new ConfigSettingBuilder(
                                getSettingID(userName.get(), UserSettingEnum.PASSWORD), this.hostID,
                                UserSettingEnum.PASSWORD.clientFieldName(), userSettingName,
                                new ConfigSchemaBuilder(ConfigSchema.Type.PASSWORD,
                                    getAccessType(ConfigSchema.AccessType.WRITE_ONLY),
                                    null, null, null, null, null), null)));
                            configList.add(settingsBuilder.toProto());
                        } else {
                            // With no stored username, both children carry the placeholder token
                            // so a submitted name and password can be paired into one new user;
                            // the name child uses the NORMAL-type schema constructor.
                            settingsBuilder.addChildSetting((new ConfigSettingBuilder(
                                getSettingID(NEW_USER_NAME, UserSettingEnum.USER_NAME), this.hostID,
                                UserSettingEnum.USER_NAME.clientFieldName(), userSettingName,
                                new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.WRITE_ONLY),
                                    null, null, null, null, null), null)));
                            settingsBuilder.addChildSetting((new ConfigSettingBuilder(
                                getSettingID(NEW_USER_NAME, UserSettingEnum.PASSWORD), this.hostID,
                                UserSettingEnum.PASSWORD.clientFieldName(), userSettingName,
                                new ConfigSchemaBuilder(ConfigSchema.Type.PASSWORD,
                                    getAccessType(ConfigSchema.AccessType.WRITE_ONLY),
                                    null, null, null, null, null), null)));
                            configList.add(settingsBuilder.toProto());
                        }
                    } catch (UnsupportedOperationException e) {
                        // The password is shown read-only; with no stored username nothing is
                        // added and the returned list stays empty.
                        if(userName.isPresent()) {
                            settingsBuilder.addChildSetting((new ConfigSettingBuilder(
                                getSettingID(userName.get(), UserSettingEnum.PASSWORD), this.hostID,
                                UserSettingEnum.PASSWORD.clientFieldName(), userSettingName,
                                new ConfigSchemaBuilder(ConfigSchema.Type.PASSWORD,
                                    getAccessType(ConfigSchema.AccessType.READ_ONLY), null, null, null, null, null),
                                null)));
                            configList.add(settingsBuilder.toProto());
                        }
                        LOG.warn("Device does not support user management {}", e);
                    }
                }
            } else {
                LOG.warn("Unable to retrieve driver for host {}", hostID);
            }
            // The duration is logged for every online device, including when no setting was added.
            long endTime = System.currentTimeMillis();
            LOG.error("Getting User settings took for host : {} - {} msec", hostID, endTime - startTime);
        } else {
            LOG.warn("Requested device is offline or not found {}", hostID);
        }
        return configList;
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // The list must be non-empty, since get(0) throws on an empty list; only the first
        // request's token is used for the whole batch.
        String authToken = configUpdates.get(0).getAuthToken();
        Optional<DeviceDriver> deviceDriver = getDriver();
        // Returns false when the driver is missing, the device is offline or the device is not in
        // the data store; otherwise true, even after a reported failure.
        if ( deviceDriver.isPresent()) {
            if (isOnlineDevice()) {
                // Must run before the users are read, because applySettings and
                // getIfNewUserPresent both read the map it fills.
                populateUserIdToSettingsMap(configUpdates);
                Optional<DeviceDbObject> deviceDbObject = this.dataStore.getDevice(this.hostID);
                if (deviceDbObject.isPresent()) {
                    DeviceDbObject device = deviceDbObject.get();
                    // Null when no username is stored; then the filter below matches no camera
                    // user, because equals(null) is false.
                    String userName = device.getUsername().orElse(null);
                    Optional<User> cachedUserUpdate = Optional.empty();
                    try {
                        // applySettings returns null for users with no non-empty password entry,
                        // so updateUsers receives only users whose password changes.
                        List<User> cameraUsers = deviceDriver.get().getUsers();
                        List<User> updateUsers = cameraUsers.stream()
                            .map(u -> applySettings(u))
                            .filter(u -> u != null)
                            .collect(Collectors.toList());
                        Optional<User> newUser = getIfNewUserPresent();
                        // Picks the changed entry for the device's own stored login, whose new
                        // credentials must also be written to the device record.
                        cachedUserUpdate = updateUsers.stream()
                            .filter(u -> u.getUsername().equals(userName))
                            .findFirst();
                        List<User> newUsers = new ArrayList<>();
                        // A new user replaces the stored login's update as the credentials sent to
                        // updateDevice.
                        if (newUser.isPresent()) {
                            newUsers.add(newUser.get());
                            cachedUserUpdate = newUser;
                        }
                        if (cachedUserUpdate.isPresent()) {
                            updateDeviceState(DeviceState.CHANGE_PASSWORD);
                        }
                        // createUsers runs before updateUsers and may get an empty list;
                        // updateDevice is reached only if both calls return normally.
                        deviceDriver.get().createUsers(newUsers);
                        deviceDriver.get().updateUsers(updateUsers);

                        updateDevice(cachedUserUpdate, authToken);
                    } catch (ClassCastException  e) {
                        LOG.warn("The device send a wrong response for setUser call", e);
                        updateDevice(cachedUserUpdate, authToken);
                    } catch (UnsupportedOperationException e) {
                        LOG.warn("Driver does not support this functionality");
                    } catch (Exception e) {
                        // Any other failure is sent to resultHandler as OPERATION_FAILED, using
                        // toString() when the exception has no message.
                        LOG.warn("setConfigSettings operation failed: ", e);
                        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                .setHostId(this.hostID)
                                .setError(SetConfigError.newBuilder()
                                        .setDescription(e.getMessage() != null ? e.getMessage() : e.toString())
                                        .setStatus(SetConfigError.Status.OPERATION_FAILED)
                                        .build())
                                .build());
                    }

                    // Reached on every path inside this block, including caught exceptions, so
                    // CHANGE_PASSWORD never outlives the call.
                    updateDeviceState(DeviceState.ONLINE);
                    return true;
                }
            }
        } else {
            LOG.error("Unable to retrieve driver for host {}", hostID);
        }
        return false;
    }

    /**
     * Does nothing for an empty Optional; a user with no password is sent with an empty password
     * string.
     */
    private void updateDevice(Optional<User> cachedUserUpdate, String authToken) {
        if(cachedUserUpdate.isPresent()) {
            UpdateDeviceHandler handler = updateDeviceHandler;
            String newPassWord = cachedUserUpdate.get().getPassword().orElse("");
            String newUserName = cachedUserUpdate.get().getUsername();
            handler.updateDevice(UpdateDeviceRequest.newBuilder()
                        .setAuthToken(authToken)
                        .setId(hostID)
                        .setUsername(StringValue.newBuilder().setValue(newUserName))
                        .setPassword(StringValue.newBuilder().setValue(newPassWord))
                        .build());
        }
    }

    /**
     * Needs both a "userName" and a "passWord" entry under the placeholder; an empty password is
     * not rejected here, unlike in applySettings. The user is created with ADMINISTRATOR access.
     */
    private Optional<User> getIfNewUserPresent() {
        User newUser = null;
        if (userIdToSettingsMap.containsKey(NEW_USER_NAME)) {
            Map<String, String> newUserDetails = userIdToSettingsMap.get(NEW_USER_NAME);
            if (newUserDetails.containsKey(UserSettingEnum.USER_NAME.cameraFieldName) &&
                newUserDetails.containsKey(UserSettingEnum.PASSWORD.cameraFieldName)) {
                newUser = User.builder().username(newUserDetails.get(UserSettingEnum.USER_NAME.cameraFieldName))
                        .password(newUserDetails.get(UserSettingEnum.PASSWORD.cameraFieldName))
                        .accessLevel(UserLevel.ADMINISTRATOR.name())
                        .build();
            }
        }
        return Optional.ofNullable(newUser);
    }

    private void populateUserIdToSettingsMap(List<SetConfigRequest> configSettings) {
        configSettings.forEach(c -> {
            // The bar is escaped because split takes a regular expression; IDs without exactly
            // three parts are skipped.
            String[] settingContents = c.getId().split("\\|");
            if (settingContents.length == 3) {
                String userReceived = settingContents[2];
                // E.g. ID "<prefix>|admin|passWord" with value "x1" stores
                // map["admin"]["passWord"] = "x1"; a repeated ID overwrites the earlier value.
                if (userIdToSettingsMap.containsKey(settingContents[1])) {
                    Map<String, String> userSettings = userIdToSettingsMap.get(settingContents[1]);
                    userSettings.put(userReceived, getSettingValue(c));
                } else {
                    Map<String, String> userSettings = new HashMap<>();
                    userSettings.put(userReceived, getSettingValue(c));
                    userIdToSettingsMap.put(settingContents[1], userSettings);
                }
            }
        });
    }

    /**
     * Returns a copy of the camera user with the submitted password, or null when the user has no
     * entry, no password key or an empty password.
     */
    private User applySettings(User user) {
        Map<String, String> userSettings = userIdToSettingsMap.get(user.getUsername());
        if (userSettings != null && userSettings.containsKey(UserSettingEnum.PASSWORD.cameraFieldName)) {
            String password = userSettings.get(UserSettingEnum.PASSWORD.cameraFieldName);
            if (!password.isEmpty()) {
                return User.builder(user).password(password).build();
            }
        }

        return null;
    }

    /**
     * E.g. ("admin", PASSWORD) gives "<USER_SETTING value>|admin|passWord".
     */
    private String getSettingID(String userToken, UserSettingEnum settingEnum) {
        return String.format(CHILD_SETTING_ID_FORMAT,
            userToken, settingEnum.cameraFieldName);
    }

    /**
     * clientFieldName is the setting name shown to clients; cameraFieldName is the third ID
     * segment and the key in the per-user map.
     */
    public enum UserSettingEnum {
        USER_NAME("User Name", "userName"),
        PASSWORD("Password", "passWord");

        private final String clientFieldName;
        private final String cameraFieldName;

        UserSettingEnum(String clientFieldName, String cameraFieldName) {
            this.clientFieldName = clientFieldName;
            this.cameraFieldName = cameraFieldName;
        }

        public String clientFieldName() {
            return clientFieldName;
        }

        public String cameraFieldName() {
            return cameraFieldName;
        }
    }
}
