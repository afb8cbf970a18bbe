/*
 * On activation, reads the version, builds the uptime formatter and starts a PeriodicExecutor
 * whose every tick runs doHeartbeat; deactivation stops that executor asynchronously. Each
 * heartbeat reads the assigned data source count from AssignmentController, so that controller
 * must be bound before the first tick. The protected getters are the points a subclass can
 * override to supply its own figures.
 */
package com.meldavik.vms.vxs.business;

import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.VersionUtil;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.TimeUnit;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Periodically logs the health of the application: uptime, heap usage, system load,
 * number of assigned data sources and version.
 */
@Component
public class ApplicationHeartbeat {
    private static final int INTERVAL_MINUTES = 5;

    private PeriodicExecutor heartbeatExecutor;
    private PeriodFormatter uptimeFormatter;
    private AssignmentController assignmentController;
    private String version;

    @Inject
    public void bindAssignmentController(AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    @Activate
    public void start() {
        // The version is read once here and reused in every heartbeat line.
        version = VersionUtil.getVersion();
        AlwaysLogger.log("Heartbeat starting up (Version {})", version);
        uptimeFormatter = getUptimeFormatter();
        heartbeatExecutor = new PeriodicExecutor(1, INTERVAL_MINUTES, TimeUnit.MINUTES) {
            @Override
            protected void onInterval() throws Exception {
                doHeartbeat();
            }
        };
        heartbeatExecutor.startAsync();
    }

    @Deactivate
    public void stop() {
        heartbeatExecutor.stopAsync();
    }

    protected void doHeartbeat() {
        DurationFieldType[] types = { DurationFieldType.days(), DurationFieldType.hours(),
                DurationFieldType.minutes() };
        // Whole minutes are spread over days, hours and minutes, e.g. 1570 minutes becomes 1 day,
        // 2 hours and 10 minutes.
        Period p = getUptime().normalizedStandard(PeriodType.forFields(types));
        int ds = assignmentController.getCountOfAssignedDataSources();
        AlwaysLogger.log("HB: UT({}) MEM({}MB) LOAD({}) DS({}) VER({})", uptimeFormatter.print(p), getMemoryUsageMb(),
                getCpuLoad(), ds, version);
    }

    protected PeriodFormatter getUptimeFormatter() {
        // Zero fields are skipped and separators appear only between printed fields, so 1570
        // minutes prints as 1d 2h 10m and 60 minutes as 1h; when every field is zero the last one
        // still prints, giving 0m.
        return new PeriodFormatterBuilder().printZeroRarelyLast().
                appendDays().appendSuffix("d").appendSeparator(" ").
                appendHours().appendSuffix("h").appendSeparator(" ").
                appendMinutes().appendSuffix("m").toFormatter();
    }

    protected double getCpuLoad() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // This is the system load average over the last minute, which the platform reports as a
        // negative value when it cannot supply one.
        return os.getSystemLoadAverage();
    }

    protected long getMemoryUsageMb() {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        MemoryUsage usage = mem.getHeapMemoryUsage();
        // Integer division by 1024 * 1024 truncates, e.g. 524288000 used bytes are logged as
        // 500MB.
        return usage.getUsed() / 1048576L;
    }

    protected Period getUptime() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Milliseconds become whole minutes, dropping any partial minute.
        long uptimeMinutes = runtime.getUptime() / 60000;
        return Period.minutes((int) uptimeMinutes);
    }
}
