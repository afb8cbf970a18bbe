/*
 * Answers whether a device or data source carries a given tag by counting its own row, joined to a
 * tag with that id, and treating a count of one as yes. Any other resource type is answered no.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.rulesMatcher.SimpleResourceType;
import com.meldavik.vms.rulesMatcher.drools.TagOracle;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AppTagOracle implements TagOracle {

    private static final Logger LOG = LoggerFactory.getLogger(AppTagOracle.class);

    private DataStore dataStore;

    @Inject
    public AppTagOracle(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public boolean isThisResourceInThisTag(String resourceType, Object resourceId, String tagId) {

        long count = 0;
        // valueOf throws for a name outside SimpleResourceType.
        switch (SimpleResourceType.valueOf(resourceType)) {
            case DataSource:
                // The semi-join keeps the row only if one of its tags has this id; an empty result
                // counts as zero.
                count = dataStore.select(DataSourceInfo.Field.ID.count(), Query.and(
                    DataSourceInfo.Field.ID.isEqualTo(resourceId), DataSourceInfo.Field.TAGS.semiJoin(TagInfo.Field.ID.isEqualTo(tagId)))).orElse(0L);
                break;
            case Device:
                count = dataStore.select(DeviceInfo.Field.ID.count(),
                    Query.and(DeviceInfo.Field.ID.isEqualTo(resourceId), DeviceInfo.Field.TAGS.semiJoin(TagInfo.Field.ID.isEqualTo(tagId)))).orElse(0L);
                break;
            default:
                count = 0;
                break;
        }

        LOG.debug("Is this resource ({} {}) in this tag ({})? {}",
            resourceType, resourceId, tagId, count == 1);

        // Any count other than exactly one, including zero, is reported as false.
        return count == 1;
    }
}
