/*
 * Creates a new Serenity-backed actions helper on each call, forwarding the credentials, event,
 * data store and notification managers unchanged. ActionEngineImpl calls it once per execution, so
 * helpers are not shared between runs.
 */
package com.meldavik.vms.actionEngine.impl;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.notification.api.SmsManager;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.impl.ActionsHelperSerenityImpl;

public class ActionsHelperFactory {
    public ActionsHelper createSerenityActionsHelper(String username, String password, String authToken,
            SerenityDetailsSupplier serenitySupplier, NewEvent event, DataStore dataStore, EmailManager emailManager, SmsManager smsManager) {
        return new ActionsHelperSerenityImpl(username, password, authToken, serenitySupplier, event, dataStore, emailManager, smsManager);

    }
}
