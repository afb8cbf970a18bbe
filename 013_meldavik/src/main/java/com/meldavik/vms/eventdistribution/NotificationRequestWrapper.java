package com.meldavik.vms.eventdistribution;

import com.meldavik.vms.serenity.types.NotificationRequest;

/**
 * A client's notification request together with the id and the authorization context of the user
 * who made it.
 */
class NotificationRequestWrapper {

    final String userId;
    final NotificationRequest notificationRequest;
    final Object runAsContext;

    NotificationRequestWrapper(String userId, NotificationRequest notificationRequest, Object runAsContext) {
        this.userId = userId;
        this.notificationRequest = notificationRequest;
        this.runAsContext = runAsContext;
    }
}
