/*
 * Maps a set of ddid values to the ids of matching stored entities, and replaces the default event
 * routing helper through the component override. The resource type picks which entity class and
 * filter the shared data store reads with.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.DefaultEventRoutingHelper;
import com.meldavik.vms.driver.management.api.EventRoutingHelper;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.EntityWithDdid;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Component(overrides = DefaultEventRoutingHelper.class)
public class ServerEventRoutingHelper implements EventRoutingHelper {

    private DataStore dataStore;

    @Inject
    public ServerEventRoutingHelper(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public Map<String, String> getExternalIdMapping(ResourceTypeEnum type, Set<String> ddids) {

        Map<String, String>             map  = new HashMap<>();
        List<? extends EntityWithDdid>  list = Collections.emptyList();

        // Only DATA_SOURCE and ALARM_INPUT are looked up; any other type keeps the empty list, so
        // the method returns an empty map.
        switch(type){
            case DATA_SOURCE:
                // Data sources are also limited to video streams, so a ddid that matches only a
                // non-video source gets no entry.
                list = dataStore.readAll(DataSourceInfo.class, Query.and(
                        DataSourceInfo.Field.DDID.isIn(ddids),
                        DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO)
                ));
                break;
            case ALARM_INPUT:
                list = dataStore.readAll(AlarmInputInfo.class, AlarmInputInfo.Field.DDID.isIn(ddids));
                break;

            default:
                break;
        }

        list.forEach(entity -> {
            // Keys are ddids and values are entity ids; if two entities share a ddid, the one read
            // later replaces the earlier entry.
            String previous = map.put(entity.getDdid().get(), entity.getId());
        });

        return map;
    }
}
