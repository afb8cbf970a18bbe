package com.meldavik.vms.serenity.queryfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.serenity.queryfilter.enums.AlarmInputQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.RelayOutputQueryEnum;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.RelayOutput;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

/**
 * A client asking for one alarm input or relay output by id (the toolbox patching a site's
 * resource) gets its id applied as a filter, as for devices and data sources.
 */
class IoQueryFilterTest {

    private static UriInfo query(String name, String value) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add(name, value);
        return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> method.getName().equals("getQueryParameters") ? params : null);
    }

    @Test
    void alarmInputsAndRelayOutputsAreFilteredById() {
        String alarm = "cam-1:DigitalInput_1";
        UltraFilter<AlarmInput, ?>.Instance alarms = UltraFilter.create(AlarmInput.FieldEnum.class,
                AlarmInputQueryEnum.class).newInstance(query("id", alarm), Optional.empty());
        assertEquals(List.of(alarm), alarms.getRecognizedQueryParameters().get("id"));
        assertEquals(1, alarms.getQuery().getOperations().size());

        String relay = "cam-1:RelayOutput_1";
        UltraFilter<RelayOutput, ?>.Instance relays = UltraFilter.create(RelayOutput.FieldEnum.class,
                RelayOutputQueryEnum.class).newInstance(query("id", relay), Optional.empty());
        assertEquals(List.of(relay), relays.getRecognizedQueryParameters().get("id"));
        assertEquals(1, relays.getQuery().getOperations().size());
    }

    @Test
    void forcedMemorySortTakesTheLimitOffTheDatabaseQuery() {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add("sort", "name-asc");
        params.add("count", "2");
        UltraFilter<AlarmInput, ?>.Instance filter = UltraFilter.create(AlarmInput.FieldEnum.class,
                AlarmInputQueryEnum.class).newInstance((UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(),
                new Class<?>[] {UriInfo.class}, (proxy, method, args) -> params), Optional.empty());
        filter.forceMemorySort();
        assertEquals(Optional.empty(), filter.getQuery().getLimit());
        assertFalse(filter.canSortInDb());
        assertEquals(2, filter.getCount());
    }
}
