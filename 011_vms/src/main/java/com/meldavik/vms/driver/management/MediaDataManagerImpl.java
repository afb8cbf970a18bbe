/*
 * Hands out live media sessions and recorded replay sources for device data sources. getDataSource
 * turns a negative interface number into the lowest-quality video interface using compare, then
 * reuses or creates a JudiInternalDataSession that the session manager holds under a key made from
 * the data source id and number, and initializes it. Replay lookups go through the device's edge
 * storage and wrap its ReplayControl in a ReplayMediaSource. Changing the transport preference
 * kills the existing sessions. start registers the mss and pls console commands, and stop closes
 * that registration, so stop must come after start.
 */
package com.meldavik.vms.driver.management;

import com.google.common.collect.ComparisonChain;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class MediaDataManagerImpl implements MediaDataManager {
    private static final Logger LOG = LoggerFactory.getLogger(MediaDataManagerImpl.class);

    private SessionManager sessionManager;
    private DriverManager driverManager;
    /**
     * Handle returned when the commands are registered in start; it stays null until start runs,
     * so calling stop first throws NullPointerException.
     */
    private Resource cmds;
    private EventManager eventManager;

    @Inject
    public MediaDataManagerImpl(SessionManager sessionManager, DriverManager driverManager, EventManager eventManager) {
        this.sessionManager = sessionManager;
        this.driverManager = driverManager;
        this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        // Exposes this object's mss and pls methods as shell commands; the handle is kept so stop
        // can close it.
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "mss", "pls");
    }

    @Deactivate
    public void stop() {
        cmds.close();
    }

    /**
     * Orders video sources from lowest to highest quality. Format is compared in reverse, then
     * pixel count, frame rate and bitrate ascending. With equal formats, 640x480 (307200 pixels)
     * against 1280x720 (921600 pixels) gives a negative result, so the 640x480 source counts as
     * lower.
     */
    private int compare(VideoDataSource vds1, VideoDataSource vds2) {
        VideoEncoderConfiguration vec1 = vds1.getVideoEncoderConfiguration();
        VideoEncoderConfiguration vec2 = vds2.getVideoEncoderConfiguration();

        //format in reversed order
        return ComparisonChain.start()
                .compare(vec2.getFormat(), vec1.getFormat())
                .compare(vec1.getResolution().getWidth() * vec1.getResolution().getHeight(),
                        vec2.getResolution().getWidth() * vec2.getResolution().getHeight()
                )
                .compare(vec1.getFramerate(), vec2.getFramerate())
                .compare(vec1.getBitrate(), vec2.getBitrate())
                .result();
    }

    /**
     * The incoming dataInterfaceNumber is overwritten on every path. The result is 0 unless there
     * are at least two sources and the first is video, in which case it is the index
     * Comparators.indexOfLowest returns under compare.
     */
    private int selectLowestQualityDataSourceNumber(String deviceId, String dataSourceId, int dataInterfaceNumber) throws DataSourceNotFoundException {
        try {
            List<DataSource> dataSources = driverManager.findDataSourcesForId(deviceId, dataSourceId);

            // With zero or one matching source there is nothing to compare, so interface 0 is
            // used.
            if (dataSources.size() <= 1) {
                dataInterfaceNumber = 0;
            } else {

                DataSource lowestDs = dataSources.get(0);
                // Only the first source's type decides whether the whole list is cast to
                // VideoDataSource.
                if (lowestDs instanceof VideoDataSource) {
                    List<VideoDataSource> videoDataSources = dataSources.stream()
                            .map(VideoDataSource.class::cast)
                            .collect(Collectors.toList());

                    dataInterfaceNumber = Comparators.indexOfLowest(videoDataSources, this::compare);
                } else {
                    dataInterfaceNumber = 0;
                }
            }
        } catch (Exception e) {
            // Any lookup or cast failure reaches the caller as DataSourceNotFoundException.
            throw new DataSourceNotFoundException(e);
        }

        return dataInterfaceNumber;
    }

    /**
     * A negative number means "pick the lowest quality interface". For example, -1 with three
     * video sources becomes whichever index the comparison selects. A non-negative number is used
     * as given.
     */
    @Override
    public MediaDataSource getDataSource(String deviceId, String dataSourceId, int dataInterfaceNumber) throws DataSourceNotFoundException {

        if (dataInterfaceNumber < 0) {
            dataInterfaceNumber = selectLowestQualityDataSourceNumber(deviceId, dataSourceId, dataInterfaceNumber);
        }

        JudiInternalDataSession session = getDataSession(deviceId, dataSourceId, dataInterfaceNumber);
        // Sessions are shared between callers, so initialization runs only when the session needs
        // it, not on every request.
        session.initIfNecessary();
        return session;
    }

    /**
     * Same lookup with no end time, which leaves the replay open-ended.
     */
    @Override
    public Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber, DateTime time) {
        return getReplaySource(deviceId, dataSourceId, dataInterfaceNumber, time, Optional.empty());
    }

    /**
     * Returns empty if there is no driver for the device, the driver has no edge storage, or the
     * storage offers no replay control. Any exception is logged as a warning and also gives empty.
     */
    @Override
    public Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber,
            DateTime time, Optional<DateTime> endTimeOpt) {
        try {
            Optional<DeviceDriver> devOpt = driverManager.getDriverFromDeviceId(deviceId);
            if (devOpt.isPresent()) {
                DeviceDriver device = devOpt.get();
                if (device.getEdgeStorage().isPresent()) {
                    EdgeStorage edgeStorage = device.getEdgeStorage().get();
                    DataSource dataSource = driverManager.findDataSourceForIdAndNumber(deviceId, dataSourceId, dataInterfaceNumber);
                    // The storage is queried with the driver's own id and type for the data
                    // source; the caller's dataSourceId only labels the ReplayMediaSource.
                    Optional<ReplayControl> replayControl = edgeStorage.getReplayControl(dataSource.getId(), dataSource.getType(), time, endTimeOpt);
                    if (replayControl.isPresent()) {
                        return Optional.of(new ReplayMediaSource(replayControl.get(), dataSourceId, dataInterfaceNumber));
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Some failure", e);
            //Ignored, fall through
        }
        return Optional.empty();
    }

    /**
     * Variant for callers that already hold the edge storage and type. Unlike the device-id
     * variant, it does not catch exceptions.
     */
    @Override
    public Optional<MediaReplaySource> getReplaySource(EdgeStorage edgeStorage, String dataSourceId, int dataInterfaceNumber,
            DataSourceType dataSourceType, DateTime startTime, Optional<DateTime> endTimeOpt) {
        return edgeStorage.getReplayControl(dataSourceId, dataSourceType, startTime, endTimeOpt)
                .map(replayControl -> new ReplayMediaSource(replayControl, dataSourceId, dataInterfaceNumber));
    }

    private JudiInternalDataSession getDataSession(String deviceId, String dataSourceId, int dataSourceNumber) {
        // The session key joins the data source id and number, for example "cam1" and 2 give
        // "cam1:2".
        String sessionId = String.format("%s:%d", dataSourceId, dataSourceNumber);
        // The lookup and the add happen under one lock, so two concurrent requests for the same
        // key through this manager cannot both create a session.
        synchronized (this) {
            Optional<JudiInternalDataSession> sessionOpt = sessionManager.getSession(sessionId, JudiInternalDataSession.class);
            if (sessionOpt.isPresent())
                return sessionOpt.get();
            LOG.info("Starting new data session for {}", sessionId);

            JudiInternalDataSession session = new JudiInternalDataSession(sessionId, deviceId, dataSourceId, driverManager, dataSourceNumber, eventManager);
            sessionManager.addSession(session);
            return session;
        }
    }

    /**
     * Synchronized on the same monitor as getDataSession, so no session can be created between
     * setting the preference and killing the sessions. Later getDataSource calls then start new
     * sessions.
     */
    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        driverManager.setTransportPreference(transportPreference);
        sessionManager.killSessionOfType(JudiInternalDataSession.class);
    }

    /**
     * Prints one row per data session. Uninitialized sessions get a placeholder row with blank
     * columns, and a missing multicast description shows as null.
     */
    @Descriptor("Media session stats")
    public void mss() {

        OutputTable table = new OutputTable.Builder()
                .header("Media Session Stats")
                .column("ID")
                .column("MediaType")
                .column("SSRC")
                .column("HZ")
                .column("Bitrate")
                .column("Replicator clients")
                .column("MC clients")
                .column("MCast Info")
                .build();
        for (JudiInternalDataSession session : sessionManager.getSessionsOfType(JudiInternalDataSession.class)) {
            if (session.isInitialized()) {
                table.addRow(
                        session.getSessionId(),
                        session.getMediaType(),
                        session.getSsrc(),
                        session.getClockRate(),
                        AutoScale.bitrate(session.getBitRate()),
                        session.getReplicatorClientCount(),
                        session.getMulticastClientCount(),
                        session.getMulticastConnectionInformation().orElse(null)
                );
            } else {
                table.addRow(session.getSessionId(), "uninitialized", "", "", "", "", "", "");
            }
        }
        // The table is written line by line to standard output.
        table.print(System.out::println);
    }

    /**
     * Lists only initialized sessions. Packet loss arrives as a fraction and is scaled to a
     * percent: 0.0123 prints as 1.230 under the %.3f column format.
     */
    @Descriptor("Packet loss stats from camera drivers")
    public void pls() {
        OutputTable table = new OutputTable.Builder()
                .header("Media Packet Loss Stats")
                .column("ID")
                .column("Packet Loss %", "%.3f")
                .build();

        sessionManager.getSessionsOfType(JudiInternalDataSession.class).stream()
                .filter(JudiInternalDataSession::isInitialized)
                .forEach(session ->
                        table.addRow(
                                session.getSessionId(),
                                session.getPacketLoss() * 100.0
                        ));

        table.print(System.out::println);
    }
}
