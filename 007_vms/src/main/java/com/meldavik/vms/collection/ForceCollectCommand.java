package com.meldavik.vms.collection;

import com.meldavik.vms.recorder.api.GarbageCollector;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Command "forcecollect" for garbage collection.
 */
@Component(
        property = {
                "osgi.command.scope:String=meldavik",
                "osgi.command.function:String=forcecollect"
        },
        service = Object.class
)
public class ForceCollectCommand {
    // Set once by the mandatory reference before the command can be invoked.
    private GarbageCollector garbageCollector;

    /**
     * Set the GarbageCollector Service.
     * @param garbageCollector the service
     */
    @Reference
    protected void setGarbageCollector(final GarbageCollector garbageCollector) {
        this.garbageCollector = garbageCollector;
    }

    /**
     * Force a garbage collection cycle to occur.
     */
    @Descriptor("Force a garbage collection cycle to occur")
    public void forceCollect() {
        // The reference is static and mandatory, so the command is only registered once a
        // GarbageCollector is bound and this field is never null here.
        garbageCollector.forceCollectionCycle();
    }
}
