/*
 * Serves live JPEG snapshots for video data sources after checking existence, read permission and
 * stream type. When a recorder is bound, it first asks the recorder for a snapshot while holding a
 * permit from a pool that start creates. If that yields nothing or throws RecorderException, it
 * asks the camera driver directly. start must have built the pool before any request reaches the
 * recorder path.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.BaseParam;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.nio.ByteBuffer;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@NoCompress
@Path(LiveSnapshotHandler.PATH)
@Condition(target = ConditionUtil.class,
           method = "hasFeature",
           args = "drivers")
public class LiveSnapshotHandler implements RestSingleton {

  public static final String PATH = "/system/{version}/snapshots";
  private static final Logger LOG = LoggerFactory.getLogger(LiveSnapshotHandler.class);
  /**
   * Null until start runs, yet getSnapshot uses it whenever a recorder is present.
   */
  private ResourcePool snapshotsPool;

  private ResourceManager resourceManager;
  /**
   * Empty when no recorder is bound, in which case every snapshot comes straight from the camera
   * driver.
   */
  private Optional<Recorder> recorder;
  private Authorization auth;
  private DataStore datastore;
  private DriverUtil driverUtil;

  @Inject
  public LiveSnapshotHandler(ResourceManager resourceManager,
                             Optional<Recorder> recorder,
                             DriverUtil driverUtil,
                             DataStore datastore,
                             Authorization auth) {

    this.resourceManager = resourceManager;
    this.recorder = recorder;
    this.driverUtil = driverUtil;
    this.datastore = datastore;
    this.auth = auth;
  }

  public static URI createUriForSnapshotForDataSource(String dataSourceId) {
    return UriBuilder.fromUri(LiveSnapshotHandler.PATH)
                     .path("/{data_source_id}")
                     .build(RequestContext.getVersion(), dataSourceId);
  }

  @Activate
  public void start() {

    // Turns a pool refusal message into an INSUFFICIENT_RESOURCES error response, so a busy pool
    // reaches the client as an HTTP error response.
    Function<String, RuntimeException> exceptionSupplier = message -> {
      Response resp = ErrorResponse.buildErrorResponse(SerenityCode.INSUFFICIENT_RESOURCES, message);
      return new WebApplicationException(resp);
    };

    // At most 8 snapshot permits may be checked out at once, and the pool is also limited by CPU
    // load at 70.
    this.snapshotsPool = resourceManager.poolBuilder(exceptionSupplier)
                                        .limitByCount(8)
                                        .limitByLoad(LoadType.CPU, 70)
                                        .build();
  }

  @GET
  @Path("/{data_source_id}")
  @Produces("image/jpeg")
  public Response getSnapshot(@PathParam("data_source_id") String dataSourceId,
                              @QueryParam("width") IntParam width) throws DataStoreException {

    DataSourceInfo ds = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), SerenityPreconditions.NotFound);
    SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE,
      ds,
      dataSourceId,
      CrudOperationEnum.READ));
    // Non-video sources are reported as not found rather than as a bad request.
    SerenityPreconditions.checkCondition(ds.getStreamType() == DataSourceTypeEnum.VIDEO,
      SerenityPreconditions.NotFound,
      "Cannot get live snapshot for non-video data source");

    if (recorder.isPresent()) {
      // The permit is released when this block ends, including the early return of a recorder
      // snapshot.
      try (Resource snapshotPermit =
        // only wait 200 millis to check out a resource
             this.snapshotsPool.tryCheckout(200L, TimeUnit.MILLISECONDS)) {
        Optional<WrappedBuffer> buf = recorder.get().getLiveSnapshot(dataSourceId, BaseParam.optionalOf(width));

        // An empty result from the recorder falls through to the camera path below.
        if (buf.isPresent()) {
          return Response.ok(new ByteBufInputStream(buf.get().getBufferForRead()), "image/jpeg").build();
        }
      } catch (RecorderException e) {
        LOG.warn("DataSource is not assigned to this recorder", e);
      }
    }

    // Reached when there is no recorder, the recorder returned nothing, or it threw
    // RecorderException.
    CameraDevice cameraDevice = driverUtil.getCameraDeviceIfAvailable(ds.getParent().getId(), dataSourceId);
    try {
      // A requested width becomes a Resolution with height 0, e.g. width=320 gives Resolution(320,
      // 0). Without width the driver receives an empty Optional.
      ByteBuffer buf = cameraDevice.getSnapShot(BaseParam.optionalOf(width).map(w -> new Resolution(w, 0)));
      return Response.ok(new ByteBufInputStream(Unpooled.wrappedBuffer(buf)), "image/jpeg").build();
    } catch (Exception ex) {
      // Any exception from the snapshot call is handed to driverUtil, which builds the response
      // for the parent device.
      return driverUtil.handleException(ds.getParent().getId(), "fetching live snapshot", ex);
    }
  }

}
