/*
 * Process entry point whose only work is initialising the service runtime when needed.
 */
package com.meldavik.vms.vxs.application;

import com.meldavik.vms.serviceruntime.ServiceRuntime;

public class VxSMain {

    private VxSMain() {
    }

    public static void main(String[] args) throws Exception {
        ServiceRuntime.initRuntimeIfNeeded();
    }
}
