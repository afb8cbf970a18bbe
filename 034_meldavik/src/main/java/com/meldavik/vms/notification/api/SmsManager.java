package com.meldavik.vms.notification.api;

import java.util.Set;

/**
 * Sends text messages through the SMS gateway configured in the system.
 */
public interface SmsManager {

    /**
     * Sends the message to every number; throws when the gateway is not configured or refuses it.
     */
    void sendSms(String message, Set<String> phoneNumbers);

}
