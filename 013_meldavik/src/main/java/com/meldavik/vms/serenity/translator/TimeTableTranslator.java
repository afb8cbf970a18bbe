/*
 * Converts stored time tables into API TimeTable objects, together with their weekly time ranges
 * and links. translate performs no read check of its own. Only the links pass through the
 * permission-checking LinkBuilder, backed by the Authorization given to the constructor. Each
 * range is converted by the private translate overload for TimeRangeInfo.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.config.TimeTablesHandler;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.TimeRange;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TimeTableTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(TimeTableTranslator.class);

    private Authorization auth;

    @Inject
    public TimeTableTranslator(Authorization auth) {
        super(ResourceTypeEnum.TIME_TABLE);

        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public TimeTable translate(TimeTableInfo timeTableInfo) {
        LOG.debug("Translating timeTable {}", timeTableInfo);

        // Converts each weekly range in turn, keeping the stored order in an immutable list. A
        // table with no ranges yields an empty list.
        ImmutableList<TimeRange> ranges = timeTableInfo.getWeeklyTimeRanges()
                                                       .stream()
                                                       .map(rangeInfo -> translate(rangeInfo))
                                                       .collect(ImmutableListCollector.create());

        // Start and end dates become null when absent, rather than being left out.
        TimeTable.Builder timeTable = TimeTable.builder()
                                               .id(timeTableInfo.getId())
                                               .name(timeTableInfo.getName())
                                               .startDate(timeTableInfo.getStartDate().orElse(null))
                                               .endDate(timeTableInfo.getEndDate().orElse(null))
                                               .weeklyTimeRanges(ranges)
                                               .lastModified(timeTableInfo.getLastModified())
                                               .addLinks(getLinks(timeTableInfo));
        return timeTable.build();
    }

    public Map<SerenityRelationEnum, URI> getLinks(TimeTableInfo timeTableInfo) {
        String id = timeTableInfo.getId();
        // A time table has no parent, so the checks get an empty parent id. All three links use
        // the same URI, but each is kept only if the operation tied to its relation is permitted.
        // A caller who may not delete therefore never sees the delete link.
        final LinkBuilder linkBuilder = new LinkBuilder(timeTableInfo, id, Optional.empty());
        URI uri = TimeTablesHandler.createUriForSingleTimeTable(id);
        linkBuilder.addOwnLink(SerenityRelationEnum.SELF, uri)
                   .addOwnLink(SerenityRelationEnum.EDIT, uri)
                   .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, uri);

        return linkBuilder.build();
    }

    /**
     * Copies the day and the start and end times unchanged into the API range.
     */
    private TimeRange translate(TimeRangeInfo timeRangeInfo) {
        return TimeRange.builder()
                        .day(timeRangeInfo.getDay())
                        .from(timeRangeInfo.getStartTime())
                        .to(timeRangeInfo.getEndTime())
                        .build();
    }
}
