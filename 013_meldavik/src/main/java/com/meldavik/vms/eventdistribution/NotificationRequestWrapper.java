package com.meldavik.vms.eventdistribution;

import com.meldavik.vms.serenity.types.NotificationRequest;

/**
 * A client's notification request together with the id of the user who made it.
 */
class NotificationRequestWrapper {

    final String userId;
    final NotificationRequest notificationRequest;

    NotificationRequestWrapper(String userId, NotificationRequest notificationRequest) {
        this.userId = userId;
        this.notificationRequest = notificationRequest;
    }
}
