package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.translator.TimeTableTranslator;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewTimeTable;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.TimeRange;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle CRUD requests for a {@link TimeTable}: the weekly time ranges that rules and recording
 * schedules are active in.
 */
@Component
@Path(TimeTablesHandler.PATH)
@Authorized(ResourceTypeEnum.TIME_TABLE)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@SystemLink(since = SerenityVersion.V4_3, value = SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES)
public class TimeTablesHandler implements RestSingleton {

    static final String PATH = "/system/{version}/timetables";
    private static final String RULE_ID = "rule_id";

    private static final Logger LOG = LoggerFactory.getLogger(TimeTablesHandler.class);

    private final DataStore dataStore;
    private final Authorization auth;
    private final EventReporting eventReporting;
    private final TimeTableTranslator translator;

    @Inject
    public TimeTablesHandler(DataStore dataStore, Authorization auth, EventReporting eventReporting,
                             TimeTableTranslator translator) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.eventReporting = eventReporting;
        this.translator = translator;
    }

    /**
     * Get the time tables, or with rule_id only those of that rule
     */
    @GET
    public TimeTables getTimeTables(@QueryParam(RULE_ID) String ruleId) {
        try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
            List<TimeTableInfo> timeTables = ruleId == null
                    ? dataStore.readAll(TimeTableInfo.class)
                    : dataStore.readAll(TimeTableInfo.class,
                            TimeTableInfo.Field.RULES.semiJoin(RuleInfo.Field.ID.isEqualTo(ruleId)));

            TimeTables.Builder builder = TimeTables.builder();
            timeTables.stream()
                    .filter(t -> auth.isPermissible(ResourceTypeEnum.TIME_TABLE, t, t.getId(), CrudOperationEnum.READ))
                    .map(translator::translate)
                    .forEach(builder::addTimetables);

            // The link to add a time table is offered only to callers who may create one.
            if (auth.isPermissible(ResourceTypeEnum.TIME_TABLE, CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_TIME_TABLE,
                        UriBuilder.fromPath(PATH).build(RequestContext.getVersion()));
            }
            return builder.build();
        }
    }

    @GET
    @Path("/{id}")
    public TimeTable getTimeTable(@PathParam("id") String id) {
        try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
            TimeTableInfo timeTable = SerenityPreconditions.checkIsPresent(dataStore.getById(TimeTableInfo.class, id),
                    SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.TIME_TABLE, timeTable, id,
                    CrudOperationEnum.READ));
            return translator.translate(timeTable);
        }
    }

    /**
     * Create a time table with its weekly ranges
     *
     * @return 201 with the location of the new time table
     */
    @POST
    public Response createTimeTable(NewTimeTable newTimeTable) {
        SerenityPreconditions.checkNotNull(newTimeTable, SerenityPreconditions.BadRequest, "Must provide a NewTimeTable");
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.TIME_TABLE, CrudOperationEnum.CREATE));

        ImmutableList<TimeRange> ranges = newTimeTable.getWeeklyTimeRanges().orElseGet(ImmutableList::of);
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            TimeTableInfo timeTable = dataStore.insert(TimeTableInfo.builder()
                    .id(newTimeTable.getId().orElse(UUID.randomUUID().toString()))
                    .name(newTimeTable.getName())
                    .build());
            // The ranges refer to their table, so they are written after it, in the same
            // transaction.
            for (TimeRange range : ranges) {
                timeTable.addWeeklyTimeRanges(dataStore.insert(TimeRangeInfo.builder()
                        .timeTable(timeTable)
                        .day(range.getDay())
                        .startTime(range.getFrom())
                        .endTime(range.getTo())
                        .build()));
            }
            transaction.commitAndClose();
            LOG.info("Created time table {}", timeTable.getId());
            return Response.created(createUriForSingleTimeTable(timeTable.getId())).build();
        }
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateTimeTable(@PathParam("id") String id,
                                @PatchReader.Validate(TimeTable.FieldEnum.class) TimeTable.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a TimeTable patch");
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            TimeTableInfo timeTable = SerenityPreconditions.checkIsPresent(dataStore.getById(TimeTableInfo.class, id),
                    SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.TIME_TABLE, timeTable, id,
                    CrudOperationEnum.UPDATE));
            if (patch.isNameSet()) {
                timeTable.setName(patch.getName().orElseNull());
                transaction.commitAndClose();
            }
        }
    }

    /**
     * Remove a time table; one that a rule or a recording schedule still uses is refused.
     */
    @DELETE
    @Path("/{id}")
    public void deleteTimeTable(@PathParam("id") String id) {
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            TimeTableInfo timeTable = SerenityPreconditions.checkIsPresent(dataStore.getById(TimeTableInfo.class, id),
                    SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.TIME_TABLE, timeTable, id,
                    CrudOperationEnum.DELETE));
            boolean inUse = !timeTable.getRules().isEmpty()
                    || !dataStore.readAll(ScheduleTriggerInfo.class, ScheduleTriggerInfo.Field.TIME_TABLE.isEqualTo(timeTable)).isEmpty();
            SerenityPreconditions.check(!inUse, SerenityCode.CONFLICT, "Time table is in use");

            if (dataStore.remove(timeTable)) {
                transaction.commitAndClose();
                LOG.info("The time table with id [{}] is deleted", id);

                Map<EventPropertyKey, Object> map = new HashMap<>();
                map.put(EventPropertyKey.TIMETABLE_ID, id);
                map.put(EventPropertyKey.TIMETABLE_NAME, timeTable.getName());
                eventReporting.report(InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED, map);
            }
        }
    }

    public static URI createUriForSingleTimeTable(String id) {
        return UriBuilder.fromPath(PATH).path("/{id}").build(RequestContext.getVersion(), id);
    }

    public static URI createUriForTimeTablesOfRule(String ruleId) {
        return UriBuilder.fromPath(PATH).queryParam(RULE_ID, ruleId).build(RequestContext.getVersion());
    }
}
