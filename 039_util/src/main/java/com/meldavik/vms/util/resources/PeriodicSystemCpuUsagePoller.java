package com.meldavik.vms.util.resources;

import com.google.common.collect.EvictingQueue;
import com.google.common.math.Stats;
import com.google.common.util.concurrent.AtomicDouble;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.util.concurrent.TimeUnit;

/**
 * Calculates the trending average over a user-defined number of recent samples of the machine CPU
 * usage that it polls at a configured interval.
 */
public class PeriodicSystemCpuUsagePoller extends PeriodicExecutor {

    /**
     * Holds at most sampleSize readings; adding one more drops the oldest, e.g. with size 3,
     * adding 40 to [10, 20, 30] leaves [20, 30, 40].
     */
    private final EvictingQueue<Double> cpuUsageValues;
    /**
     * Readers get the average without touching the queue, which only the polling thread changes.
     */
    private final AtomicDouble trendingCpuUsage = new AtomicDouble();

    /**
     * @param sampleSize The number of recent samples to calculate the trending average.
     * @param pollingInterval The time between each machine CPU usage poll.
     * @param timeUnit The unit of time for <b>pollingInterval</b>.
     */
    public PeriodicSystemCpuUsagePoller(int sampleSize, long pollingInterval, TimeUnit timeUnit) {
        super(pollingInterval, timeUnit);
        this.cpuUsageValues = EvictingQueue.create(sampleSize);
    }

    @Override
    protected void onInterval() {

        double currentCpuUsage = SystemUtils.getSystemCpuUsagePercent();

        cpuUsageValues.add(currentCpuUsage);

        // The queue is never empty here because a reading was just added. With [20, 30, 40] the
        // mean is 30.
        double updatedAverageCpuUsage = Stats.meanOf(cpuUsageValues);

        trendingCpuUsage.set(updatedAverageCpuUsage);

    }

    /**
     * Gets the trending average of machine CPU usage (in %) over a user-defined number of recent samples.
     *
     * @return The trending average of machine CPU usage (in %) over a user-defined number of recent samples.
     */
    public double getTrendingCpuUsagePercent() {
        // Returns 0 until the first poll has run.
        return trendingCpuUsage.get();
    }

}
