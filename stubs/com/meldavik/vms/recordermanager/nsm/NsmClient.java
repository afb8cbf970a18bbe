/*
 * Stand-in for the client of the NSM network storage manager, an outside recorder appliance whose
 * wire protocol the tree does not show. It reaches no NSM: every call reports the NSM as not
 * reachable.
 */
package com.meldavik.vms.recordermanager.nsm;

import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.util.network.Host;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;

public class NsmClient {

    private final Client jaxRsClient;
    private final RecorderManagerConfig config;

    public NsmClient(Client jaxRsClient, RecorderManagerConfig config) {
        this.jaxRsClient = jaxRsClient;
        this.config = config;
    }

    /**
     * Always throws: the NSM protocol is not available here, so no NSM can be reached.
     */
    public ProcessingException notReachable(Host host) {
        return new ProcessingException("NSM at " + host + " is not reachable: the NSM protocol is not available");
    }
}
