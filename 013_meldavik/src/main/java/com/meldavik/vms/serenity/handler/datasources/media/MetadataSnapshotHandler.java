package com.meldavik.vms.serenity.handler.datasources.media;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;

/**
 * The recorded metadata of a metadata data source at a given time: a multipart/mixed answer whose
 * first part is the metadata (JSON) and whose second part is the time of that metadata, an
 * ISO 8601 UTC string, as VxStorageClient reads it.
 */
@Component
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@Path(MetadataSnapshotHandler.PATH)
public class MetadataSnapshotHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/metadata_snapshots";
    private static final MediaType MULTIPART_MIXED = new MediaType("multipart", "mixed");

    private final RecorderManager recorderManager;
    private final DataStore datastore;
    private final Authorization auth;

    @Inject
    public MetadataSnapshotHandler(RecorderManager recorderManager, DataStore datastore, Authorization auth) {
        this.recorderManager = recorderManager;
        this.datastore = datastore;
        this.auth = auth;
    }

    public static URI createMetadaSnapshotUriForDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path("/{data_source_id}")
                .build(RequestContext.getVersion(), dataSourceId);
    }

    @GET
    @Path("/{data_source_id}")
    @Produces("multipart/mixed")
    public MultiPart getMetadataSnapshot(@PathParam("data_source_id") String dataSourceId,
                                         @QueryParam("time") DateTimeParam time) {
        SerenityPreconditions.checkNotNull(time, SerenityPreconditions.BadRequest, "Must provide a time");
        DataSourceInfo ds = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId),
                SerenityPreconditions.NotFound);
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ds, dataSourceId,
                CrudOperationEnum.READ));
        // Only metadata sources are linked to this resource; others report not found.
        SerenityPreconditions.checkCondition(ds.getStreamType() == DataSourceTypeEnum.METADATA,
                SerenityPreconditions.NotFound, "No metadata snapshot for a non-metadata data source");

        Pair<String, DateTime> metadata = SerenityPreconditions.checkIsPresent(
                recorderManager.getMetadata(ds, time.getValue()), SerenityPreconditions.NotFound);

        return new MultiPart(MULTIPART_MIXED)
                .bodyPart(new BodyPart(metadata.getLeft(), MediaType.APPLICATION_JSON_TYPE))
                .bodyPart(new BodyPart(DateTimeUtil.dateTimeAsISO8601GMTString(metadata.getRight()),
                        MediaType.TEXT_PLAIN_TYPE));
    }
}
