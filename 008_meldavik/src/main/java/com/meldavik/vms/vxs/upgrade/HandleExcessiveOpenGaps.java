/*
 * One-off upgrade task that, for each data source, keeps only its earliest open gap (one with no
 * end time) and deletes the later open gaps in pages of 555 rows keyed by gap ID. Example: open
 * gaps starting at 10:00, 10:05 and 10:07 leave only the 10:00 gap; a second gap also starting at
 * 10:00 would stay too, since the delete uses strictly greater-than.
 */
package com.meldavik.vms.vxs.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class HandleExcessiveOpenGaps implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(HandleExcessiveOpenGaps.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

        LOG.info("Handling excessive open gaps");

        for (DataSourceInfo dataSource : dataStore.readAll(DataSourceInfo.class)) {

            // Empty when the data source has no open gaps, in which case nothing is deleted for
            // it.
            Optional<DateTime> minStartTime = dataStore.select(GapInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(GapInfo.Field.END_TIME.isNull(), GapInfo.Field.DATA_SOURCE.isEqualTo(dataSource)));

            if (minStartTime.isPresent()) {
                dataStore.removeAllInPages(GapInfo.class, GapInfo.Field.GAP_ID,
                        Query.and(GapInfo.Field.END_TIME.isNull(), GapInfo.Field.START_TIME.greaterThan(minStartTime.get()),
                                GapInfo.Field.DATA_SOURCE.isEqualTo(dataSource)),
                        555);
            }

        }
    }

    @Override
    public String getActionName() {
        return "HandleExcessiveOpenGaps";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }

}
