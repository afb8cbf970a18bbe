/*
 * Entry point that only asks the service runtime to initialize itself when needed.
 */
package com.meldavik.vms.vxpro.application;

import com.meldavik.vms.serviceruntime.ServiceRuntime;

public class VxProMain {

    private VxProMain() {
    }

    public static void main(String[] args) throws Exception {
        ServiceRuntime.initRuntimeIfNeeded();
    }
}
