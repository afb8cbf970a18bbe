package com.meldavik.vms.serviceruntime.components;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;

@Component
public class Alpha implements Greeter {
    @Activate
    public void start() {
        Events.add("activate Alpha");
    }

    @Deactivate
    public void stop() {
        Events.add("deactivate Alpha");
    }
}
