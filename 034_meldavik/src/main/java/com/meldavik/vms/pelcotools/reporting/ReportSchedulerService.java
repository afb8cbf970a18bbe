/*
 * Runs report templates on their schedules: start loads every stored template and schedules each
 * one that has a schedule, with the delay computed by ScheduleUtil. Each run asks
 * ReportRequestManager to generate the template's report and then schedules its own next run from
 * the time it started, so a template's runs form a chain of one-shot tasks. scheduledRegistry maps
 * each template ID to its latest task, which cancelAndUpdateSchedule cancels before scheduling the
 * template again; rescheduling and cancelling both lock on the service instance so they cannot
 * interleave.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.ReportRequestManager;
import com.meldavik.vms.pelcotools.api.ReportScheduleManager;
import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.ScheduleUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ReportSchedulerService implements ReportScheduleManager {
  private static final Logger LOG = LoggerFactory.getLogger(ReportSchedulerService.class);

  private ScheduledExecutorService reportSchedulerExecutorService;
  private Map<Long, ScheduledFuture<?>> scheduledRegistry;
  private ReportRequestManager reportRequestManager;
  private DataStore dataStore;

  @Activate
  public void start() {
    LOG.info("Starting report scheduler service");
    // Up to ten template runs can execute at the same time.
    reportSchedulerExecutorService = Executors.newScheduledThreadPool(10);
    scheduledRegistry = new ConcurrentHashMap<>();
    scheduleReportInitialization();
    LOG.info("Started report scheduler service");
  }

  @Deactivate
  public void stop() throws InterruptedException {
    LOG.info("Stopping report scheduler service");
    // Pending runs are dropped and running ones interrupted; the wait for them to stop lasts at
    // most five seconds.
    reportSchedulerExecutorService.shutdownNow();
    reportSchedulerExecutorService.awaitTermination(5, TimeUnit.SECONDS);
    LOG.info("report scheduler service stopped");
  }

  @Inject
  public void setReportManager(ReportRequestManager reportRequestManager) {
    this.reportRequestManager = reportRequestManager;
  }

  @Inject
  public void setDataStoreManager(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  private void scheduleReportInitialization() {
    dataStore.readAll(ReportTemplateDBObject.class).forEach(reportTemplateDBObject -> {
      scheduleReport(reportTemplateDBObject);
    });
  }

  @Override
  public void scheduleReport(ReportTemplateDBObject reportTemplateDbObject) {
    scheduleReportInternal(reportTemplateDbObject, Optional.empty());
  }

  private void scheduleReportInternal(ReportTemplateDBObject reportTemplateDbObject, Optional<DateTime> previousRunTime) {

    reportTemplateDbObject.getSchedule().ifPresent(scheduleInfo -> {
      // previousRunTime is empty for the first run and holds the previous run's start time
      // afterwards.
      long delay = ScheduleUtil.getScheduleDelay(scheduleInfo, previousRunTime);

      LOG.debug("Calculated delay in seconds for schedule report {}", delay);
      // A negative delay schedules nothing, which ends this template's chain.
      if (delay >= 0) {
        // The task needs its own future to check for cancellation; the reference is set under the
        // same lock the task's finally block takes, so the task cannot read it before it is set,
        // even with a zero delay.
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        RunnableWithCatch reportTask = () -> {
          LOG.debug("Starting time for the schedule report generation task {}", DateTime.now());
          //add newer schedule report
          Optional<DateTime> lastScheduledTime = Optional.of(DateTime.now());
          try {
            reportRequestManager.generateScheduleReport(String.valueOf(reportTemplateDbObject.getTemplateId().get()));
          } finally {
            LOG.debug("Rescheduling the schedule report {}", DateTime.now());
            // Each run queues the next one itself, even when generation throws, unless this run
            // was cancelled by cancelAndUpdateSchedule.
            synchronized (this) {
              if (!self.get().isCancelled()) {
                scheduleReportInternal(reportTemplateDbObject, lastScheduledTime);
              }
            }
          }
        };

        synchronized (this) {
          ScheduledFuture<?> scheduledFuture = reportSchedulerExecutorService.schedule(reportTask, delay, TimeUnit.SECONDS);
          self.set(scheduledFuture);
          // A template without an ID is scheduled but not registered, so cancelAndUpdateSchedule
          // cannot find it.
          reportTemplateDbObject.getTemplateId().ifPresent(id -> scheduledRegistry.put(id, scheduledFuture));
        }
      }
    });
  }

  @Override
  public void cancelAndUpdateSchedule(ReportTemplateDBObject reportTemplateDbObject) {
    synchronized (this) {
      // A template without an ID passes a null key, which ConcurrentHashMap.get rejects with
      // NullPointerException.
      Optional<ScheduledFuture<?>> scheduledFuture = Optional.ofNullable(scheduledRegistry.get(reportTemplateDbObject.getTemplateId().orElse(null)));
      // cancel(true) also interrupts a run in progress; its finally block then sees the
      // cancellation and does not reschedule, so only the new chain below remains.
      scheduledFuture.ifPresent(s -> s.cancel(true));
      // Only templates that still have a schedule get a new chain; without one, the template stops
      // running.
      reportTemplateDbObject.getSchedule().ifPresent(scheduleInfo -> scheduleReport(reportTemplateDbObject));
    }
  }
}
