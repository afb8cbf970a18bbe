package com.meldavik.vms.serviceruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.serviceruntime.components.Alpha;
import com.meldavik.vms.serviceruntime.components.Beta;
import com.meldavik.vms.serviceruntime.components.Events;
import com.meldavik.vms.serviceruntime.components.Greeter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServiceRuntimeTest {

    @Test
    void startsComponentsLeavesOutFailedConditionsAndLeftOutPackagesAndStopsInReverse() throws Exception {
        System.setProperty("root.package",
                "com.meldavik.vms.serviceruntime.components,!com.meldavik.vms.serviceruntime.components.other");
        ServiceRuntime.initRuntimeIfNeeded();

        Set<Class<?>> greeters = ServiceRuntime.locate(Greeter.class).stream()
                .map(Object::getClass).collect(Collectors.toSet());
        assertEquals(Set.of(Alpha.class, Beta.class), greeters);
        assertEquals(List.of("activate Alpha", "activate Beta"), Events.takeAll());

        ServiceRuntime.softRestart();
        ServiceRuntime.awaitReady();
        assertEquals(List.of("deactivate Beta", "deactivate Alpha", "activate Alpha", "activate Beta"),
                Events.takeAll());

        ServiceRuntime.getRuntime().shutdown();
        assertEquals(List.of("deactivate Beta", "deactivate Alpha"), Events.takeAll());
    }
}
