package com.meldavik.vms.collection;

import com.meldavik.vms.recorder.api.GarbageCollector;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Command "gcdiag" for garbage collection.
 */
@Component(
        property = {
                "osgi.command.scope:String=meldavik",
                "osgi.command.function:String=gcdiag"
        },
        service = Object.class
)
public class PrintDiagCommand {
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
     * Print out diagnostic information for the garbage collector.
     */
    @Descriptor("Print diagnostic information for the garbage collector")
    public void gcdiag() {
        // Prints to standard output of the process, not to the shell session's own stream.
        garbageCollector.printDiagnosticInformation();
    }
}
