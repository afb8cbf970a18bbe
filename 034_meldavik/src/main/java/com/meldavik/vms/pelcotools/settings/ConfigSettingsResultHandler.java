/*
 * Callback through which setting handlers report results; the backup and restore handlers here use
 * only onResponseReceived.
 */
package com.meldavik.vms.pelcotools.settings;

import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;

public interface ConfigSettingsResultHandler {

    void onNewConfigReceived(ConfigSetting configSetting);

    void onCompleted();

    void onError(String errorMessage);

    void onResponseReceived(SetConfigResponse response);

}
