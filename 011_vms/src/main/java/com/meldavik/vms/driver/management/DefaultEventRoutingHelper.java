package com.meldavik.vms.driver.management;

import com.meldavik.vms.driver.management.api.EventRoutingHelper;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The routing helper where no store translates driver ids: every ddid stands for itself. A
 * program that stores its resources overrides it (ServerEventRoutingHelper).
 */
@Component
public class DefaultEventRoutingHelper implements EventRoutingHelper {

    @Override
    public Map<String, String> getExternalIdMapping(ResourceTypeEnum type, Set<String> ddids) {
        return ddids.stream().collect(Collectors.toMap(Function.identity(), Function.identity()));
    }
}
