/*
 * Serves the REST system configuration under /system/config: a top-level config resource of
 * hypermedia links, a per-recorder vxconfig resource that can be read and patched, and a PUT that
 * adds a recorder to the failover group. Every collaborator comes through a ServiceTracker field
 * and may be absent. Reads then fall back to built-in defaults, while writes reject the request as
 * service unavailable when the data store is missing. A patch is applied in a first transaction,
 * committed, and then followed by cache, session and failover side effects. A second transaction
 * may rewrite monitored flags across all recorders, and an admin reconfiguration event is reported
 * last.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.failover.api.FailoverGroupConfig;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.recorder.api.GarbageCollector;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResourceRef;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.XCastEnum;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(ConfigHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_VX_STORAGE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION)
@Component(immediate = true)
public class ConfigHandler implements RestSingleton {

    public static final String PATH = "/system/config";
    public static final String DEVICE_PATH = PATH + "/{device_id}";
    private static final String VX_PATH = "/{device_id}/vxconfig";
    private static final String FAILOVER_GROUP_PATH = "/{device_id}/vxconfig/failover_group";
    private static final Logger LOG = LoggerFactory.getLogger(ConfigHandler.class);

    /**
     * Each tracker's get() yields an empty Optional while its service is unavailable, and
     * doIfPresent skips the action in that case, so every use below tolerates a missing service.
     */
    private ServiceTracker<DataStore> dataStoreRef = new ServiceTracker<>(DataStore.class, this);
    private ServiceTracker<FailoverGroupConfig> failoverMonitor = new ServiceTracker<>(FailoverGroupConfig.class, this);
    private ServiceTracker<AssignmentController> assignmentController = new ServiceTracker<>(AssignmentController.class,
            this);
    private ServiceTracker<MediaDataManager> mediaDataManager = new ServiceTracker<>(MediaDataManager.class, this);
    private ServiceTracker<GarbageCollector> garbageCollectorRef = new ServiceTracker<>(GarbageCollector.class, this);
    private ServiceTracker<EventReporting> reporter = new ServiceTracker<>(EventReporting.class, this);
    private ServiceTracker<Recorder> recorderRef = new ServiceTracker<>(Recorder.class, this);
    private ServiceTracker<ManualRecordingManager> manualRecordingManager = new ServiceTracker<>(ManualRecordingManager.class,
            this);

    /**
     * Fills the device_id template, so id "r1" gives "/system/config/r1".
     */
    public static URI createUriForConfig(String id) {
        return UriBuilder.fromPath(DEVICE_PATH).build(id);
    }

    private static URI createUriForVxsConfig(String id) {
        // Appends the relative template to PATH, so id "r1" gives "/system/config/r1/vxconfig".
        return UriBuilder.fromPath(PATH).path(VX_PATH).build(id);
    }

    private URI createUriToSetFailoverGroup(String id) {
        return UriBuilder.fromPath(PATH).path(FAILOVER_GROUP_PATH).build(id);
    }

    @Deactivate
    public void stop() {
        dataStoreRef.close();
        failoverMonitor.close();
        mediaDataManager.close();
        manualRecordingManager.close();
        garbageCollectorRef.close();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Config getConfig() throws DataStoreException {
        DataStore dataStore = dataStoreRef.get().orElse(null);
        if (dataStore != null) {
            Optional<RecorderDeviceInfo> localRecorder = dataStore.readOne(RecorderDeviceInfo.class,
                    RecorderDeviceInfo.Field.LOCAL.isEqualTo(Boolean.TRUE));

            if (localRecorder.isPresent()) {
                return getConfig(localRecorder.get().getId());
            }
        }
        return getConfig("");
    }

    @GET
    @Path("/{device_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Config getConfig(@PathParam("device_id") String id) throws DataStoreException {
        // Starts with all five links present; links that only apply to the local machine are
        // stripped afterwards if the recorder turns out to be remote.
        Config.Builder builder = Config.builder()
                .systemId(SystemIdProvider.getSystemId())
                .interfaces(ImmutableList.of())
                .addLinks(SerenityRelationEnum.SELF, createUriForConfig(id))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_LDAP, ConfigLdapHandler.createUriForLdapConfig())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_VXS, createUriForVxsConfig(id))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_TIME, ConfigTimeHandler.createUriForTimeConfig())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_SERVER, ConfigServerHandler.createUriForServerConfig());

        // Without a data store the id is not checked and every link is kept. With one, an unknown
        // id fails as not found before any link is removed.
        DataStore dataStore = dataStoreRef.get().orElse(null);
        if (dataStore != null) {
            RecorderDeviceInfo recorder = Preconditions.checkIsPresent(dataStore.getById(RecorderDeviceInfo.class, id),
                    Preconditions.NotFound);
            // A remote recorder keeps only its self and vxconfig links, because time, LDAP and
            // server settings are served for the local machine only.
            if (!recorder.isLocal()) {
                builder.removeLinks(SerenityRelationEnum.MELDAVIK_REL_TIME)
                        .removeLinks(SerenityRelationEnum.MELDAVIK_REL_LDAP)
                        .removeLinks(SerenityRelationEnum.MELDAVIK_REL_SERVER);
            }
        }
        return builder.build();
    }

    @GET
    @Path(VX_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigVxStorage getConfigVxStorage(@PathParam("device_id") String id) throws DataStoreException {
        // Unicast and a retention limit of 0 are the values returned when no data store is
        // available; stored values replace them below.
        ConfigVxStorage.Builder builder = ConfigVxStorage.builder()
                 .xcast(XCastEnum.UNICAST)
                .retentionLimit(0)
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, createUriForVxsConfig(id))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_REBUILD_DB, DbOpsHandler.getRebuildUri())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DB_BACKUPS, DbOpsHandler.getBackupsUri());

        DataStore dataStore = dataStoreRef.get().orElse(null);
        if (dataStore != null) {
            RecorderDeviceInfo recorder = Preconditions.checkIsPresent(
                    dataStore.getById(RecorderDeviceInfo.class, id), Preconditions.NotFound);
            builder.retentionLimit(recorder.getRetentionLimit())
                    .xcast(recorder.getXcast())
                    .videoStreamSource(recorder.getVideoStreamSource());

            // Editing, volume links and failover details are offered only for the local recorder.
            if (recorder.isLocal()) {
                builder.addLinks(SerenityRelationEnum.EDIT, createUriForVxsConfig(id))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_VOLUMES, URI.create("/system/volumes"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_VOLUME_GROUPS, URI.create("/system/volume_groups"));
                
                builder.failoverEnabled(recorder.isFailoverEnabled());
                // Lists the ids of every stored recorder whose monitored flag is set. For example,
                // recorders a, b and c with only c monitored give ["c"].
                ImmutableList<String> failoverDevicesMonitored = dataStore.readAll(RecorderDeviceInfo.class).stream()
                        .filter(deviceRecorder -> deviceRecorder.isMonitored()).map(d -> d.getId())
                        .collect(ImmutableListCollector.create());
                builder.failoverMonitor(failoverDevicesMonitored);

                Optional<FailoverGroupConfig> failoverConfig = failoverMonitor.get();

                // The group and its set link appear only when failover is enabled on this recorder
                // and the failover service is running.
                if (recorder.isFailoverEnabled() && failoverConfig.isPresent()) {
                    builder.failoverGroup(failoverConfig.get().getFailoverGroup());
                    builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_SET_FAILOVER_GROUP,
                            createUriToSetFailoverGroup(id));
                }

                Optional<ManualRecordingManager> mrManagerOpt = manualRecordingManager.get();
                // The timeout and its limit entry, with default 0, are added only when the manual
                // recording manager is available.
                mrManagerOpt.ifPresent(
                        mrManager -> builder.manualRecordingTimeout(mrManager.getManualRecordingTimeout())
                                .addLimits(
                                        "manual_recording_timeout",
                                        LimitInteger.builder()
                                                .fieldName("manual_recording_timeout")
                                                .defaultValue(0)
                                                .build()));
            } else {
                // A remote recorder loses the rebuild and backup links added in the initial
                // builder.
                builder.removeLinks(SerenityRelationEnum.MELDAVIK_REL_REBUILD_DB)
                .removeLinks(SerenityRelationEnum.MELDAVIK_REL_DB_BACKUPS);
            }
        }
        return builder.build();
    }

    @PATCH
    @Path(VX_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigVxStorage(@PathParam("device_id") String id,
            @PatchReader.Validate(ConfigVxStorage.FieldEnum.class) ConfigVxStorage.Patch patch) throws DataStoreException {

        // A missing patch yields a bad request, and a missing data store yields service
        // unavailable, before any transaction starts.
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        DataStore dataStore = Preconditions.checkIsPresent(dataStoreRef.get(), Preconditions.ServiceUnavailable);

        boolean isLocal;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RecorderDeviceInfo recorder = Preconditions.checkIsPresent(dataStore.getById(RecorderDeviceInfo.class, id),
                    Preconditions.NotFound);
            isLocal = recorder.isLocal();

            // Captured before any change so that, after the commit, a switch of stream source can
            // be detected and propagated.
            StreamSourceEnum origStreamSource = recorder.getVideoStreamSource();
            // The failover check reads the stored flag before this patch's own failover field is
            // applied. A patch that enables failover and sets a source therefore still applies the
            // source, while one that disables failover and sets a source ignores it.
            if (patch.isVideoStreamSourceSet() && !recorder.isFailoverEnabled()) {
                // A field that is present in the patch but empty falls back to a default here:
                // PRIMARY for the source, false for failover, UNICAST for xcast and 0 for
                // retention and timeout.
                StreamSourceEnum videoStreamSource = patch.getVideoStreamSource().orElse(StreamSourceEnum.PRIMARY);
                recorder.setVideoStreamSource(videoStreamSource);
            }
            if (patch.isFailoverEnabledSet()) {
                Boolean failoverEnabled = patch.isFailoverEnabled().orElse(false);
                recorder.setFailoverEnabled(failoverEnabled);
            }
            if (patch.isXcastSet()) {
                XCastEnum xcast = patch.getXcast().orElse(XCastEnum.UNICAST);
                // The media manager is told asynchronously and only when the value actually
                // changes; the enum's string form is mapped to a TransportPreference.
                if (xcast != recorder.getXcast()) {
                    AlwaysLogger.log("Updating transport preference to {}", xcast);
                    mediaDataManager
                            .doIfPresentAsync(m -> m.setTransportPreference(TransportPreference.fromString(xcast.toString())));
                }
                recorder.setXcast(xcast);
            }
            if (patch.isRetentionLimitSet()) {
                Integer retentionLimit = patch.getRetentionLimit().orElse(0);
                // A negative limit raises an INVALID_VALUE error on retention_limit before the
                // commit, so none of this transaction's changes are stored.
                Preconditions.checkCondition(retentionLimit >= 0,
                        Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "retention_limit"),
                        "Retention limit must not be negative");
                LOG.info("Setting retention limit to {}", retentionLimit);
                recorder.setRetentionLimit(retentionLimit);
            }

            // Manual Recording time limit is a master-only parameter.
            if (isLocal && patch.isManualRecordingTimeoutSet()) {
                // The timeout is handed straight to the manager rather than stored on the
                // recorder, so it takes effect even though it is outside the transaction's data.
                int timeout = patch.getManualRecordingTimeout().orElse(0);
                manualRecordingManager.doIfPresent(mgr -> mgr.setManualRecordingTimeout(timeout));
            }
            // The side effects below run only after the commit, so they can observe the persisted
            // stream source and failover state.
            tx.commitAndClose();

            if (!recorder.getVideoStreamSource().equals(origStreamSource)) {
                LOG.info("Switching stream source to {}", recorder.getVideoStreamSource());
                // A changed source invalidates cached assignments and makes the recorder switch
                // its sessions' stream source.
                assignmentController.doIfPresent(f -> f.invalidateAssignmentCache());
                recorderRef.doIfPresent(r -> r.changeSessionStreamSource());
            }

            // The failover service is refreshed with the updated recorder on every patch, whether
            // or not a failover field changed.
            failoverMonitor.doIfPresent(f -> f.refresh(recorder));
        }

        // The monitor list is handled only for the local recorder, and in its own transaction
        // after the first one has already committed.
        if (isLocal && patch.isFailoverMonitorSet()) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // A field that is present but empty becomes an empty list, which clears the
                // monitored flag on every recorder.
                Collection<String> devicesToMonitor = (Collection<String>) patch.getFailoverMonitor()
                        .orElseGet(ImmutableList::of);
                // Listing this recorder's own id fails with INVALID_VALUE on failover_monitor.
                // Fields committed by the first transaction stay stored.
                Preconditions.checkCondition(!devicesToMonitor.contains(id),
                        Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "failover_monitor"),
                        "Cannot monitor ourselves");

                // Rewrites the flag on every recorder, not just the listed ones. For example, list
                // ["b"] over recorders a, b and c marks b monitored and clears a and c, refreshing
                // the failover service for each.
                for (RecorderDeviceInfo recorder : dataStore.readAll(RecorderDeviceInfo.class)) {
                    boolean enabled = devicesToMonitor.contains(recorder.getId());
                    recorder.setMonitored(enabled);
                    failoverMonitor.doIfPresent(f -> f.refresh(recorder));
                }
                tx.commit();
            }
        }

        // The event is reported once both transactions finish, even for a patch that changed
        // nothing.
        reporter.doIfPresent(er -> er.report(InternalSituationTypeEnum.ADMIN_VXS_RECONFIGURED));
        return Response.noContent().build();
    }

    @PUT
    @Path(FAILOVER_GROUP_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response setFailoverGroup(SerenityResourceRef ref) {
        // A missing failover service or data store makes the request fail as service unavailable.
        FailoverGroupConfig cfg = Preconditions.checkIsPresent(failoverMonitor.get(),
                Preconditions.ServiceUnavailable);

        DataStore dataStore = Preconditions.checkIsPresent(dataStoreRef.get(), Preconditions.ServiceUnavailable);

        // Check if recorder specified by 'ref' field exists
        RecorderDeviceInfo recorder = Preconditions.checkIsPresent(dataStore.getById(RecorderDeviceInfo.class,
                ref.getId()), Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "id"));

        // Both the local recorder and an existing member are rejected with the same message.
        Preconditions.checkValid(!recorder.isLocal(), "id", "Already in that group");
        Preconditions.checkValid(!cfg.getFailoverGroup().contains(ref.getId()), "id", "Already in that group");

        // A runtime failure while joining is logged and returned as an INVALID_VALUE error
        // carrying the exception message, instead of propagating.
        try {
            cfg.joinGroup(recorder);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to join failover group:", ex);
            return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, ex.getMessage());
        }

        return Response.noContent().build();
    }
}
