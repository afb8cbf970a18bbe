package com.meldavik.vms.recorder.api;

/**
 * Frees space on the recording volumes by deleting (or archiving) the oldest recordings.
 */
public interface GarbageCollector {

    /**
     * Runs a collection cycle on every volume group now, whether or not its volumes need one.
     */
    void forceCollectionCycle();

    /**
     * Prints the state of the collectors of every volume group to standard output.
     */
    void printDiagnosticInformation();
}
