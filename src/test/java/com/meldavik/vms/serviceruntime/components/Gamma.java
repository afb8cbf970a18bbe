package com.meldavik.vms.serviceruntime.components;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;

@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "not-enabled")
public class Gamma implements Greeter {
    @Activate
    public void start() {
        Events.add("activate Gamma");
    }
}
