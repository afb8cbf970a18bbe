/*
 * Serves a read-only JSON diagnostic snapshot at a fixed REST path, built fresh on each GET.
 * Separate helpers produce each section: assignment load and limits, event rate, database tool
 * status, storage retention and drive status. The network section is always an empty list.
 * Optional services are read through trackers or an atomic reference, and each helper falls back
 * to zero, Duration.ZERO or an empty list when its service is absent, so the snapshot still
 * builds. The database tools and configuration references are mandatory and are bound by
 * Declarative Services before the component is activated.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DiagnosticAssignments;
import com.meldavik.vms.serenity.types.DiagnosticDb;
import com.meldavik.vms.serenity.types.DiagnosticEvents;
import com.meldavik.vms.serenity.types.DiagnosticHdd;
import com.meldavik.vms.serenity.types.DiagnosticRetention;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(DiagnosticHandler.PATH)
@Authorized(ResourceTypeEnum.DIAGNOSTIC)
@Component(immediate = true)
public class DiagnosticHandler implements RestSingleton {

    /**
     * Root path of the resource, also used for the self link and as the base of
     * createUriForDiagnostic.
     */
    public static final String PATH = "/system/diagnostic";

    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticHandler.class);

    /**
     * Fixed id reported for the single database entry; the list built in getDiagnosticDb always
     * holds exactly this one element.
     */
    private static final String DB_ID = "recorder";
    /**
     * Reported as maxDataSources regardless of configuration or how many data sources are actually
     * assigned.
     */
    private static final int MAX_STREAMS_TO_DISPLAY = 300;

    /**
     * Trackers are queried on every request, so a service that appears or disappears between
     * requests is reflected in the next snapshot.
     */
    private ServiceTracker<HardwareSupport> hardwareMonitor = new ServiceTracker<>(HardwareSupport.class, this);
    private ServiceTracker<AssignmentController> assignmentController = new ServiceTracker<>(AssignmentController.class, this);
    private ServiceTracker<EventReporting> eventReporting = new ServiceTracker<>(EventReporting.class, this);

    private DBToolsOperator dbToolsOperator;

    private JudiConfiguration judiConfig;

    /**
     * Holds the dynamically bound optional DataStore; null means no store is bound, and
     * getRetentionFromDataStore then reports zero.
     */
    private AtomicReference<DataStore> dataStoreRef = new AtomicReference<>();

    /**
     * Builds the path plus a device_id query parameter, e.g. "abc" gives
     * /system/diagnostic?device_id=abc; LocalDeviceHandler uses it for its diagnostic link.
     */
    public static URI createUriForDiagnostic(final String deviceId) {
        return UriBuilder
                .fromUri(PATH).queryParam("device_id", deviceId).build();
    }

    @Reference
    public void setDBToolsOperator(DBToolsOperator dbToolsOperator) {
        this.dbToolsOperator = dbToolsOperator;
    }

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
    public void setDataStore(DataStore datastore) {
        dataStoreRef.set(datastore);
    }

    /**
     * compareAndSet clears the reference only if it still holds the store being removed, so a
     * replacement bound before this unbind is not wiped out.
     */
    protected void unsetDataStore(DataStore datastore) {
        dataStoreRef.compareAndSet(datastore, null);
    }

    @Reference
    public void setJudiConfig(JudiConfiguration config) {
        this.judiConfig = config;
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Diagnostic getDiagnostic() {
        // getStandardHours truncates partial hours: 90 minutes of retention becomes 1, and
        // anything under an hour becomes 0.
        Long retentionHours = getRetentionFromDataStore().getStandardHours();
        DiagnosticRetention.Builder retention = DiagnosticRetention.builder().retention(retentionHours.intValue());
        return Diagnostic.builder()
                .assignments(getDiagnosticAssignments())
                .events(getDiagnosticEvents())
                .db(getDiagnosticDb())
                .retention(retention.build())
                .network(ImmutableList.of())
                .hdd(getDiagnosticHdd())
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, URI.create(PATH))
                .build();
    }

    private ImmutableList<DiagnosticDb> getDiagnosticDb() {
        return ImmutableList.of(
                DiagnosticDb.builder()
                        .id(DB_ID)
                        .status(dbToolsOperator.getStatus())
                        .statusProgress(dbToolsOperator.getStatusProgress())
                        .build()
        );
    }

    /**
     * Copies the drive status of the tracked hardware service into an immutable list, or returns
     * an empty list when no HardwareSupport is available.
     */
    private ImmutableList<DiagnosticHdd> getDiagnosticHdd() {
        Optional<HardwareSupport> hwMon = hardwareMonitor.get();
        if (hwMon.isPresent()) {
            return ImmutableList.copyOf(hwMon.get().getDriveStatus());
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Retention is the span from the oldest matching file start time to now, computed as a Joda
     * Duration.
     */
    protected Duration getRetentionFromDataStore() {
        try {
            DataStore datastore = dataStoreRef.get();
            if (datastore != null) {
                DateTime currentTime = DateTime.now();
                // Only files that are neither P-frames-only nor indexed-frames-only count. If no
                // such file exists, the minimum falls back to the current time, making the
                // duration zero.
                DateTime oldestTime = datastore.select(
                        FileInfo.Field.START_TIME.min(DateTime.class),
                        Query.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                                FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false))
                ).orElse(currentTime);

                // For example, with an oldest start 72 hours ago, this yields a 72-hour duration,
                // which the GET reports as retention 72.
                return new Duration(oldestTime, currentTime);
            }
        } catch (DataStoreException ex) {
            // A query failure is only logged, and control falls through to the zero result, so the
            // GET still succeeds.
            LOG.warn("DiagnosticHandler: Failed to get retention: ", ex);
        }
        // Also reached when no DataStore is bound.
        return Duration.ZERO;
    }

    protected DiagnosticEvents getDiagnosticEvents() {
        DiagnosticEvents.Builder diagnosticEventsBuilder = DiagnosticEvents.builder();
        // A missing EventReporting service gives 0. Math.max clamps a negative rate to 0, and the
        // long is then narrowed to int for the builder.
        diagnosticEventsBuilder.eventRate((int)Math.max(eventReporting.get().map(EventReporting::getEventsPerHour).orElse(0L), 0L));
        return diagnosticEventsBuilder.build();
    }

    protected DiagnosticAssignments getDiagnosticAssignments() {
        DiagnosticAssignments.Builder diagnosticAssignmentsBuilder = DiagnosticAssignments.builder();
        // Bitrate and data source count default to 0 when no AssignmentController is tracked.
        diagnosticAssignmentsBuilder.bitrate(assignmentController.get().map(AssignmentController::getAssignedBitrate).orElse(0));
        diagnosticAssignmentsBuilder.dataSources(assignmentController.get().map(AssignmentController::getCountOfAssignedDataSources).orElse(0));
        // The bitrate ceiling comes from configuration, while the data source ceiling is the fixed
        // 300.
        diagnosticAssignmentsBuilder.maxBitrate(judiConfig.getMaxRecordingBitrate());
        diagnosticAssignmentsBuilder.maxDataSources(MAX_STREAMS_TO_DISPLAY);

        return diagnosticAssignmentsBuilder.build();
    }
}
