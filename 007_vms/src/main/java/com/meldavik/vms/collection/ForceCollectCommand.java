package com.meldavik.vms.collection;

import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.GarbageCollector;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;

/**
 * Command "forcecollect" for garbage collection.
 */
@Component
public class ForceCollectCommand {
    // Set once by the mandatory injection before the command can be invoked.
    private GarbageCollector garbageCollector;

    /**
     * Set the GarbageCollector Service.
     * @param garbageCollector the service
     */
    @Inject
    protected void setGarbageCollector(final GarbageCollector garbageCollector) {
        this.garbageCollector = garbageCollector;
    }

    @Activate
    protected void start() {
        CommandHandlerUtil.registerHandlers(this);
    }

    /**
     * Force a garbage collection cycle to occur.
     */
    @Command(name = "forcecollect", description = "Force a garbage collection cycle to occur")
    public void forceCollect() {
        // The injection is mandatory, so the command is only registered once a
        // GarbageCollector is bound and this field is never null here.
        garbageCollector.forceCollectionCycle();
    }
}
