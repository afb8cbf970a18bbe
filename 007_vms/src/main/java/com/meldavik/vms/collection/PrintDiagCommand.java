package com.meldavik.vms.collection;

import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.GarbageCollector;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;

/**
 * Command "gcdiag" for garbage collection.
 */
@Component
public class PrintDiagCommand {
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
     * Print out diagnostic information for the garbage collector. Registered under its scope only,
     * so the plain "gcdiag" stays the garbage collector's own command, which prints to the session.
     */
    @Command(name = "meldavik:gcdiag", description = "Print diagnostic information for the garbage collector")
    public void gcdiag() {
        // Prints to standard output of the process, not to the shell session's own stream.
        garbageCollector.printDiagnosticInformation();
    }
}
