package com.meldavik.vms.serenity.handler.datasources.media;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.handler.common.BaseParam.optionalOf;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.GAPS;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.Gaps;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;

/**
 * The recording gaps of a local data source (GET /system/{version}/gaps?data_source_id=...), read
 * from the recorders that hold it through the recorder manager, optionally narrowed to one data
 * storage and to the search time range, and cut to "count" gaps. Gaps of aggregated data sources
 * are served by RemoteDataSourcesHandler, which externalizes them the same way.
 */
@Component
@Path(GapsHandler.PATH)
@Authorized(GAPS)
@Produces("application/vnd.meldavik.resource+json")
public class GapsHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/gaps";

    private static final String DATA_SOURCE_ID = "data_source_id";

    private static final Gaps NO_GAPS = Gaps.builder().build();

    private final DataStore dataStore;
    private final Authorization auth;
    private final RecorderManager recorderManager;

    @Inject
    public GapsHandler(DataStore dataStore, Authorization auth, RecorderManager recorderManager) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.recorderManager = recorderManager;
    }

    @GET
    public Gaps getGaps(@QueryParam(DATA_SOURCE_ID) String dataSourceId,
                        @QueryParam("data_storage_id") String dataStorageId,
                        @QueryParam("search_start_time") DateTimeParam searchStartTime,
                        @QueryParam("search_end_time") DateTimeParam searchEndTime,
                        @QueryParam("count") IntParam count) {
        checkNotNull(dataSourceId, BadRequest, "Data source id filter must be provided");
        Optional<Integer> countOpt = optionalOf(count);
        checkCondition(!countOpt.isPresent() || countOpt.get() >= 0, BadRequest, "count must not be negative");

        // A caller who may not read the gaps of this data source gets an empty collection, as for
        // clips.
        if (!auth.isPermissible(GAPS, dataSourceId, READ)) {
            return NO_GAPS;
        }

        DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
        Optional<DataStorageInfo> dataStorage = Optional.empty();
        if (dataStorageId != null) {
            dataStorage = Optional.of(checkIsPresent(dataStore.getById(DataStorageInfo.class, dataStorageId), NotFound));
        }

        Optional<DateTime> startTime = optionalOf(searchStartTime);
        Optional<DateTime> endTime = optionalOf(searchEndTime);
        List<Gap> gaps = recorderManager.getGaps(dataStorage, dataSource, Ranges.closed(startTime, endTime));

        Gaps.Builder builder = Gaps.builder();
        gaps.stream()
            .limit(countOpt.orElse(Integer.MAX_VALUE))
            .map(GapsHandler::externalizeGap)
            .forEach(builder::addGaps);
        return builder.build();
    }

    /**
     * A recorder's gap as this server serves it: a new Gap carrying the gap's data source, data
     * storage, time range, reason and gap filler status, so a gap read from a recorder or a member
     * is never handed on as the instance that was read.
     */
    public static Gap externalizeGap(Gap recorderGap) {
        return Gap.builder(recorderGap).build();
    }

    public static URI createUriForGapsByDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .queryParam(DATA_SOURCE_ID, dataSourceId)
                .build(RequestContext.getVersion());
    }
}
