/*
 * Logs a heartbeat line every five minutes while the component is active. The line gives uptime as
 * days, hours and minutes, used heap in MB, the system load average, the count of assigned data
 * sources and the version read at start. start reads the version, builds the formatter and starts
 * the executor, which calls doHeartbeat on each interval. stop halts the executor and closes the
 * AssignmentController tracker.
 */
package com.meldavik.vms.vxs.business;

import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ServiceTracker;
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
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(immediate = true)
public class ApplicationHeartbeat {

	
	private static final int INTERVAL_MINUTES = 5;
	
	private PeriodicExecutor heartbeatExecutor;
	
	private PeriodFormatter uptimeFormatter;
	
	private ServiceTracker<AssignmentController> assignmentController = new ServiceTracker<>(AssignmentController.class, this);
	
	private String version;
	
	@Activate
	protected void start() {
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
	protected void stop() {
		heartbeatExecutor.stopAsync();
		assignmentController.close();
	}
	
	protected void doHeartbeat() {
		DurationFieldType[] types = new DurationFieldType[] { DurationFieldType.days(), DurationFieldType.hours(), DurationFieldType.minutes() };
		// Uptime arrives as whole minutes only, and normalizing over days, hours and minutes
		// splits it up. For example, 1510 minutes becomes 1 day, 1 hour and 10 minutes (1440 + 60
		// + 10).
		Period p = getUptime().normalizedStandard(PeriodType.forFields(types));
		// If no AssignmentController is tracked, the count is 0 and the heartbeat is still logged.
		int ds = assignmentController.get().map(AssignmentController::getCountOfAssignedDataSources).orElse(0);
		AlwaysLogger.log("HB: UT({}) MEM({}MB) LOAD({}) DS({}) VER({})",
				uptimeFormatter.print(p),
				getMemoryUsageMb(),
				getCpuLoad(),
				ds,
				version);
	}
	
	protected PeriodFormatter getUptimeFormatter() {
		// Fields that are zero are left out, except that the last one, minutes, is printed when
		// every field is zero, so a fresh start shows 0m. A separator appears only between printed
		// fields, so 1 day, 0 hours and 5 minutes prints as 1d 5m.
		return new PeriodFormatterBuilder()
				.printZeroRarelyLast()
				.appendDays()
				.appendSuffix("d")
				.appendSeparator(" ")
				.appendHours()
				.appendSuffix("h")
				.appendSeparator(" ")
				.appendMinutes()
				.appendSuffix("m")
				.toFormatter();
	}
	
	protected double getCpuLoad() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// This is the system load average over the last minute, and it is negative when the
		// platform cannot supply it.
		return os.getSystemLoadAverage();
	}
	
	protected long getMemoryUsageMb() {
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		MemoryUsage usage = mem.getHeapMemoryUsage();
		// Integer division truncates, so 1.9 MB of used heap is reported as 1.
		return usage.getUsed() / (1024L*1024L);
	}
	
	protected Period getUptime() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// Milliseconds are truncated to whole minutes before building the Period.
		long uptimeMinutes = runtime.getUptime() / 60000L;
		return Period.minutes((int)uptimeMinutes);
	}
	
}
