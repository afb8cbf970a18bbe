/*
 * Wraps a Quartz scheduler so callers can deliver a message map to a ScheduledMessageConsumer
 * either weekly or once at a given time. Each key owns one durable Quartz job of type MessageJob.
 * Every schedule call adds a trigger with a random name in group key, and the trigger's data
 * carries the consumer, the message, a one-time flag and the executor. When a trigger fires,
 * MessageJob passes the consumer call to a cached thread pool and then removes one-time triggers.
 * unschedule deletes a key's job together with its triggers, and start must run before any
 * scheduling because triggers capture the executor field.
 */
package com.meldavik.vms.scheduling;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
class MessageScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(MessageScheduler.class);

    private Scheduler scheduler;
    /**
     * Created in start and stored in each trigger's data, and consumers run on it rather than on
     * Quartz's own threads.
     */
    private ExecutorService executor;

    /**
     * Public and static with an implicit no-argument constructor, because Quartz creates the job
     * from its class.
     */
    public static class MessageJob implements Job {

        private static final String MESSAGE = "msg";
        private static final String CONSUMER = "consumer";
        private static final String ONE_TIME = "onetime";
        private static final String EXECUTOR = "executor";

        @SuppressWarnings("unchecked")
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // The merged map combines job and trigger data, and here all the values come from the
            // trigger that fired.
            JobDataMap jobData = context.getMergedJobDataMap();
            Map<String, Object> message = (Map<String, Object>) jobData.get(MESSAGE);
            ScheduledMessageConsumer consumer = (ScheduledMessageConsumer) jobData.get(CONSUMER);
            // The identity test works because JobDataMap stores a boolean as Boolean.valueOf,
            // which gives Boolean.TRUE. A missing flag counts as recurring.
            boolean oneTime = Boolean.TRUE == jobData.get(ONE_TIME);
            ExecutorService executor = (ExecutorService) jobData.get(EXECUTOR);
            // The consumer receives the time the job ran, not the time it was scheduled for.
            executor.execute((RunnableWithCatch) () -> {
                consumer.accept(message, DateTime.now());
            });
            if (oneTime) {
                try {
                    // Removes only the trigger that fired. The job stays, because it is durable.
                    context.getScheduler().unscheduleJob(context.getTrigger().getKey());
                } catch (SchedulerException e) {
                    LOG.warn("Couldn't unschedule one time job", e);
                }
            }
        }
    }

    @Activate
    public void start() throws Exception {
        executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("timeout-execs-%d").build());
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
    }

    @Deactivate
    public void stop() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            LOG.warn("Couldn't shutdown timetable scheduler", e);
        }
        // Runs after the Quartz shutdown and interrupts consumer tasks that are still running.
        executor.shutdownNow();
    }

    /**
     * Function that schedules a weekly recurring item with the quartz scheduler
     */
    void scheduleWeekly(TimeOfWeek time, String key, ScheduledMessageConsumer consumer, Map<String, Object> message)
        throws Exception {

        JobDataMap triggerData = new JobDataMap();
        triggerData.put(MessageJob.CONSUMER, consumer);
        triggerData.put(MessageJob.MESSAGE, message);
        triggerData.put(MessageJob.ONE_TIME, false);
        triggerData.put(MessageJob.EXECUTOR, executor);

        // A random trigger name lets many triggers share one key group and one job at the same
        // time.
        Trigger trigger =
                TriggerBuilder.newTrigger().withIdentity(UUID.randomUUID().toString(), key).usingJobData(triggerData)
                        .forJob(new JobKey(key))
                        .withSchedule(CronScheduleBuilder.cronSchedule(cronifyTimeOfWeek(time))).build();

        addTrigger(key, trigger, false);
    }

    /**
     * Schedules a one time message that will be fired along with the message
     *
     * @throws Exception
     */
    void scheduleOneTime(DateTime dt, String key, ScheduledMessageConsumer consumer, Map<String, Object> message)
            throws Exception {
        scheduleOneTime(dt, key, consumer, message, false);
    }
    void scheduleOneTime(DateTime dt, String key, ScheduledMessageConsumer consumer, Map<String, Object> message,
            boolean guarantee)
            throws Exception {

        JobDataMap triggerData = new JobDataMap();
        triggerData.put(MessageJob.CONSUMER, consumer);
        triggerData.put(MessageJob.MESSAGE, message);
        triggerData.put(MessageJob.ONE_TIME, true);
        triggerData.put(MessageJob.EXECUTOR, executor);

        TriggerBuilder<Trigger> triggerBuilder =
                TriggerBuilder.newTrigger().withIdentity(UUID.randomUUID().toString(), key).usingJobData(triggerData)
                        .forJob(new JobKey(key));

        // When guarantee is set and dt is at most one second ahead, or already past, the job fires
        // now. For example, dt at now plus 0.5 s fires at once, and dt at now plus 10 s gets a
        // cron trigger. A cron trigger for a time that has passed would never fire.
        if (guarantee && !dt.minusSeconds(1).isAfterNow()) {
            // Trigger it at once.
            addTrigger(key, triggerBuilder.build(), true);
        } else {
            // Cron works in whole seconds, so milliseconds in dt are dropped.
            triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cronifyOneTime(dt)));

            addTrigger(key, triggerBuilder.build(), false);
        }
    }
    /**
     * Deleting the job also removes all of its triggers. A key with no job does nothing.
     */
    void unschedule(String key) throws Exception {
        if (jobExists(key)) {
            scheduler.deleteJob(new JobKey(key));
        }
    }

    /**
     * Creates the key's job the first time it is needed. An immediate run passes only the
     * trigger's data map to triggerJob, so the built trigger is never stored.
     */
    private void addTrigger(String key, Trigger trigger, boolean immediate) throws Exception {
        if (!jobExists(key)) {
            createAndAddJob(key);
        }
        if (immediate) {
            scheduler.triggerJob(new JobKey(key), trigger.getJobDataMap());
        } else {
            scheduler.scheduleJob(trigger);
        }
    }

    private void createAndAddJob(String key) throws Exception {
        // storeDurably keeps the job after its last trigger is removed, for example after a
        // one-time trigger unschedules itself. Passing true to addJob replaces any job already
        // stored under the key.
        JobDetail job = JobBuilder.newJob(MessageJob.class).storeDurably().withIdentity(key).build();
        scheduler.addJob(job, true);
    }

    private boolean jobExists(String key) throws Exception {
        return scheduler.checkExists(new JobKey(key));
    }

    /**
     * ISO Monday 1 becomes 2, which is Quartz's MON, and ISO Sunday 7 becomes 7 % 7 + 1 = 1, which
     * is SUN. At 08:30:15 on Monday the string is "15 30 8 ? * 2 *". Day of month is '?' because
     * day of week is set.
     */
    private String cronifyTimeOfWeek(TimeOfWeek timeOfWeek) {
        // Using ISO day of week standard
        int isoDayOfWeek = timeOfWeek.getDayOfWeek();
        LocalTime time = timeOfWeek.getTimeOfDay();
        StringBuilder sb = new StringBuilder();
        sb.append(time.getSecondOfMinute()).append(' ').append(time.getMinuteOfHour()).append(' ')
                .append(time.getHourOfDay()).append(' ').append('?').append(' ').append('*').append(' ')
                // CRON weeks start with sunday
                .append((isoDayOfWeek % 7) + 1).append(' ').append('*');
        return sb.toString();
    }

    private String cronifyOneTime(DateTime dt) {
        // Quartz cron triggers built this way use the JVM default zone, so dt is converted first.
        // A time of 14:05:09 on day 3 of month 7 in year Y becomes "9 5 14 3 7 ? Y".
        dt = dt.withZone(DateTimeZone.getDefault());
        StringBuilder sb = new StringBuilder();
        sb.append(dt.getSecondOfMinute()).append(' ').append(dt.getMinuteOfHour()).append(' ')
            .append(dt.getHourOfDay()).append(' ').append(dt.getDayOfMonth()).append(' ')
            .append(dt.getMonthOfYear()).append(' ').append('?').append(' ').append(dt.getYear());
        return sb.toString();
    }
}
