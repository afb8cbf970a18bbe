/*
 * Serves JPEG snapshots of a data source's live video over REST. Activation builds a resource pool
 * that caps snapshot work by a request count and a CPU load threshold taken from the OSGi
 * configuration. Each request looks up the data source and checks READ permission on it. It then
 * takes a permit from that pool and asks the recorder for the current frame, scaled by an optional
 * width. The pool exists only once start has run, so requests depend on activation having happened
 * first.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.BaseParam;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import io.netty.buffer.ByteBufInputStream;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LiveSnapshotHandler handles requests to get live snapshot of video of a data source
 */
@NoCompress // Already compressed
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@Path(LiveSnapshotHandler.PATH)
@Component(immediate = true)
@Designate(ocd = LiveSnapshotHandler.Config.class)
public class LiveSnapshotHandler implements RestSingleton {

    /**
     * Shared by the JAX-RS path annotation and the URI builder below, so the two stay in step.
     */
    public static final String PATH = "/system/snapshots";
    private static final Logger LOG = LoggerFactory.getLogger(LiveSnapshotHandler.class);
    /**
     * Stays null until start runs; getSnapshot checks permits out of it on every request.
     */
    private ResourcePool snapshotsPool;
    private ResourceManager resourceManager;
    private Recorder recorder;
    private Authorization auth;
    private DataStore datastore;

    /**
     * creates the URI for getting a snapshot for a particular data source
     * @param dataSourceId   id of the data source for which snapshot is required
     * @return               generated URI
     */
    public static URI createUriForSnapshotForDataSource(String dataSourceId) {
        // For an id of cam1 this yields /system/snapshots/cam1, because build fills the
        // {data_source_id} template variable with the given id.
        return UriBuilder.fromUri(PATH)
                .path("/{data_source_id}")
                .build(dataSourceId);
    }

    /**
     * start calls resourceManager, so this reference has to be bound before activation.
     */
    @Reference
    public void bindResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Reference
    public void bindRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    @Reference
    public void bindDatastore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    /**
     * OSGi will activate the handler once this function is called
     * @param config    active configuration
     */
    @Activate
    public void start(Config config) {
        // Passed to the pool builder to turn a refusal message into an exception that carries an
        // INSUFFICIENT_RESOURCES error response. JAX-RS then sends that response to the client as
        // it stands.
        Function<String, RuntimeException> exceptionSupplier = (message) -> {
            Response resp = ErrorResponse.buildErrorResponse(SerenityCode.INSUFFICIENT_RESOURCES, message);
            return new WebApplicationException(resp);
        };
        // With the default configuration this allows 8 concurrent snapshots and uses a CPU load
        // threshold of 70.
        snapshotsPool = resourceManager.poolBuilder(exceptionSupplier)
                .limitByCount(config.concurrentSnapshotRequests())
                .limitByLoad(LoadType.CPU, config.cpuLoadThresholdForSnapshot())
                .build();
    }

    /**
     * rest request to get snapshot for a data source
     * @param dataSourceId      id of the data source for which snapshot is required
     * @param width             width of the snapshot
     * @return                  generated response based on the success/failure of the request
     * @throws DataStoreException   thrown when there is an error in getting data from the datastore
     */
    @GET
    @Path("/{data_source_id}")
    @Produces("image/jpeg")
    public Response getSnapshot(@PathParam("data_source_id") String dataSourceId, @QueryParam("width") IntParam width)
            throws DataStoreException {

        // An unknown id fails with NotFound here, before authorization is checked or a pool permit
        // is taken.
        DataSourceInfo ds = Preconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId),
                Preconditions.NotFound);
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ds, dataSourceId, CrudOperationEnum.READ));
        // Waits at most 200 ms for a permit. Closing the resource at the end of the block hands
        // the permit back, on success and on failure alike.
        try (final Resource snapshotPermit = snapshotsPool.tryCheckout(200L, TimeUnit.MILLISECONDS)) {
            Optional<WrappedBuffer> buf = recorder.getLiveSnapshot(dataSourceId, BaseParam.optionalOf(width));
            // An empty result means the recorder has no frame to give yet, so the client gets
            // NOT_READY instead of an image.
            if (buf.isPresent()) {
                return Response.ok(new ByteBufInputStream(buf.get().getBufferForRead()), "image/jpeg").build();
            } else {
                return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY);
            }
        } catch (RecorderException e) {
            // A recorder failure is logged and answered as 404 Not Found, not as a server error.
            LOG.warn("Caught exception:", e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @ObjectClassDefinition(name = "Snapshots handler config")
    @interface Config {

        /**
         * Both attributes are optional, so a missing configuration value falls back to the default
         * shown.
         */
        @AttributeDefinition(required = false)
        int concurrentSnapshotRequests() default 8;

        @AttributeDefinition(required = false)
        int cpuLoadThresholdForSnapshot() default 70;
    }
}
