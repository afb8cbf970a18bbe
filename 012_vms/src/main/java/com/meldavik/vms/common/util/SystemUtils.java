package com.meldavik.vms.common.util;

import com.google.common.collect.EvictingQueue;
import com.google.common.math.DoubleMath;
import com.google.common.util.concurrent.AtomicDouble;
import com.meldavik.vms.util.MeldavikNative;

import java.lang.management.ManagementFactory;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SystemUtils.class);

    private static final Pattern MELDAVIK_SYSTEM_MANUFACTURER_PATTERN = Pattern.compile(".*Meldavik.by.Schneider.Electric.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private SystemUtils() { }

    /**
     * Gets the system CPU usage percent.
     * <p>
     * The return value will be a double in the range of 0.0 to 100.0.  0.0 presumably means that the
     * system is idle, whereas 100.0 means that all CPUs are fully loaded.  However, due to the fact
     * that this method returns the instantaneous value (as opposed to an average usage value over
     * a time duration) a value of 0.0 or 100.0 is extremely unlikely outside synthetic situations.
     * </p>
     * @return a double between 0.0 and 100.0 indicating the current system CPU load expressed as a percent (i.e. 51.2).
     * Return 0 if there was an error obtaining the load value.
     */
    public static double getSystemCpuUsagePercent() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
            // Reads the OperatingSystem MBean attribute through JMX. If the attribute is
            // unavailable, the list comes back empty.
            AttributeList list = mbs.getAttributes(name, new String[] { "SystemCpuLoad" });

            if (list.isEmpty()) {
                return 0.0;
            }

            Attribute att = (Attribute) list.get(0);
            // SystemCpuLoad is a fraction from 0.0 to 1.0, or -1.0 when no value is available.
            double value = (Double) att.getValue();

            // usually takes a couple of seconds before we get real values
            if (value == -1.0) {
                return 0.0;
            }
            // return a percentage value with 1 decimal point precision
            value = DoubleMath.roundToInt(value * 1000.0, RoundingMode.HALF_UP) / 10.0;
            return value;
        } catch (MalformedObjectNameException | InstanceNotFoundException | ReflectionException ex) {
            LOG.warn("Caught exception while attemping to get system CPU usage. Returning 0.", ex);
        }
        return 0.0;
    }

    /**
     * Polls the CPU percent and keeps a moving average of the last sampleSize readings.
     */
    public static class PeriodicSystemCpuUsagePoller extends PeriodicExecutor {
        private final EvictingQueue<Double> cpuUsageValues;
        private final AtomicDouble trendingCpuUsage;

        private PeriodicSystemCpuUsagePoller(int sampleSize, long pollingInterval, TimeUnit timeUnit) {
                super(pollingInterval, timeUnit);
                this.trendingCpuUsage = new AtomicDouble();
                // When the queue is full, adding a value evicts the oldest. A sample size of 0
                // keeps nothing, and then the mean call throws.
                this.cpuUsageValues = EvictingQueue.create(sampleSize);
        }

        @Override
        protected void onInterval() {
            // A failed read returns 0.0. That 0.0 is still averaged in and pulls the trend down.
            final double currentCpuUsage = getSystemCpuUsagePercent();

            this.cpuUsageValues.add(currentCpuUsage);
            double updatedAverageCpuUsage = DoubleMath.mean(this.cpuUsageValues);
            // The average is stored atomically so getTrendingCpuUsagePercent can be read from
            // other threads. It stays 0.0 until the first poll.
            this.trendingCpuUsage.set(updatedAverageCpuUsage);
        }

        public double getTrendingCpuUsagePercent() {
            return this.trendingCpuUsage.get();
        }
    }

    /**
     * Create a new PeriodicCpuPoller for current and historic readings for the CPU
     * historicSampleSize number of samples will be taken pollingInterval apart
     *
     * @param historicSampleSize The number of samples to take
     * @param pollingInterval The interval between updates
     * @return The periodic executor
     */
    public static PeriodicSystemCpuUsagePoller createPeriodicSystemCpuUsagePoller(int historicSampleSize, long pollingInterval, TimeUnit timeUnit) {
        return new PeriodicSystemCpuUsagePoller(historicSampleSize, pollingInterval, timeUnit);
    }

    /**
     * Check if we are running on Meldavik hardware.
     *
     * It determines this by reading BIOS information.
     *
     * @return true if running on Meldavik hardware, otherwise false.
     */
    public static boolean isMeldavikHardware() {
        // This check runs only on Windows. Every other OS reports false without calling native
        // code.
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
            try {
                String systemManufacturer = MeldavikNative.getHardwareManufacturerWrapper();
                // The match is case-insensitive and must cover the whole manufacturer string. The
                // pattern's dots match any character.
                Matcher matcher = MELDAVIK_SYSTEM_MANUFACTURER_PATTERN.matcher(systemManufacturer);

                return matcher.matches();
            } catch (Exception ex) {
                LOG.warn("Caught exception while checking if we are running on Meldavik hardware", ex);
                return false;
            }
        }

        return false;
    }

}
