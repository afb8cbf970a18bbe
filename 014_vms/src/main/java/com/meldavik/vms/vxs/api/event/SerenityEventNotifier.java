package com.meldavik.vms.vxs.api.event;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.vxs.db.types.EventInfo;

/**
 * Told of every event the system records or updates, for example to start a recording or run a
 * rule. Components implement it to subscribe; the event machinery calls each of them in turn.
 */
@Cardinality(multiple = true)
public interface SerenityEventNotifier {

    void notify(EventInfo event);
}
