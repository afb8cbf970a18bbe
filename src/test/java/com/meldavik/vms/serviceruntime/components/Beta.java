package com.meldavik.vms.serviceruntime.components;

import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;

@Component
public class Beta implements Greeter {
    @Inject
    public Beta(Alpha alpha) {
    }

    @Activate
    public void start() {
        Events.add("activate Beta");
    }

    @Deactivate
    public void stop() {
        Events.add("deactivate Beta");
    }
}
