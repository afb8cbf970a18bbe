package com.meldavik.vms.util.platform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read operating system metrics through the platform MBean server; every
 * getter returns 0 instead of throwing when the attribute cannot be read.
 */
public final class SystemUtils {
    public static final boolean IS_WINDOWS;

    private static final Logger LOG = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * Each dot matches any one character, and DOTALL lets it match a line break as well, so
     * separators between the words may vary; the match is anywhere in the string and ignores case.
     */
    private static final Pattern MELDAVIK_SYSTEM_MANUFACTURER_PATTERN = Pattern.compile(".*Meldavik.by.Schneider.Electric.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        // A missing os.name property becomes an empty string, so IS_WINDOWS is false rather than
        // causing a failure here.
        final String os = Strings.nullToEmpty(System.getProperty("os.name")).toLowerCase(Locale.ENGLISH);
        IS_WINDOWS = os.contains("win");
    }

    private SystemUtils() {
        // Utility class should not be instantiable
    }

    /**
     * Get the system CPU Usage.
     *
     * @return the percent CPU usage of the system (0-100)
     */
    public static double getSystemCpuUsagePercent() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            // The attribute is read by name, so a JVM without it, or a null value unboxed here,
            // lands in the catch and yields 0.
            double value = (Double) mbs.getAttribute(objectName, "SystemCpuLoad");
            value = convertCpuUsageValueToPercentage(value, 1);

            return value;
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get system CPU usage. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get the JVM process CPU usage.
     *
     * @return the percent CPU usage of the JVM process (0-100)
     */
    public static double getProcessCpuUsagePercent() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            double value = (Double) mbs.getAttribute(objectName, "ProcessCpuLoad");
            value = convertCpuUsageValueToPercentage(value, 1);

            return value;
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get process CPU usage. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get the free physical memory size.
     *
     * @return the free physical memory size
     */
    public static long getFreePhysicalMemorySize() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            // Units are whatever the MBean reports; nothing is converted here.
            return (Long) mbs.getAttribute(objectName, "FreePhysicalMemorySize");
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get free physical memory size. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get the total physical memory size.
     *
     * @return the total physical memory size
     */
    public static long getTotalPhysicalMemorySize() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            return (Long) mbs.getAttribute(objectName, "TotalPhysicalMemorySize");
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get total physical memory size. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get the committed virtual memory size.
     *
     * @return the committed virtual memory size
     */
    public static long getCommittedVirtualMemorySize() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            return (Long) mbs.getAttribute(objectName, "CommittedVirtualMemorySize");
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get committed virtual memory size. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get free swap space size.
     *
     * @return the free swap space size
     */
    public static long getFreeSwapSpaceSize() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            return (Long) mbs.getAttribute(objectName, "FreeSwapSpaceSize");
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get free swap space size. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Get total swap space size.
     *
     * @return the total swap space size
     */
    public static long getTotalSwapSpaceSize() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

            return (Long) mbs.getAttribute(objectName, "TotalSwapSpaceSize");
        }
        catch (final Exception ex) {
            LOG.warn("Caught exception while attemping to get total swap space size. Returning 0.", ex);
            return 0;
        }
    }

    /**
     * Turns a load fraction into a rounded percentage, for example 0.12345 with one decimal place
     * becomes 12.3.
     */
    private static double convertCpuUsageValueToPercentage(double value, final int decimalPlaces) {
        Preconditions.checkArgument(decimalPlaces >= 0, "Decimal places must be >= 0!");

        // A negative load, which the MBean can report when no value is available yet, is clamped
        // to 0 so the result stays in 0-100.
        value = Math.max(0, value);
        // The BigDecimal is built from the double's exact binary value, so HALF_UP rounding acts
        // on that value rather than on its printed decimal form.
        value = new BigDecimal(value * 100).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();

        return value;
    }

    /**
     * The folder the server keeps its own data in (exports, database logs): "Meldavik" under the
     * ProgramData folder on Windows, elsewhere the working folder the program was started in.
     */
    public static Path getApplicationDataPath() {
        if (IS_WINDOWS) {
            String programData = System.getenv("ProgramData");
            return Paths.get(Strings.isNullOrEmpty(programData) ? "C:\\ProgramData" : programData, "Meldavik");
        }
        return Paths.get(System.getProperty("user.dir"));
    }

    public static boolean isMeldavikHardware() {
        // The native check exists only on Windows; other platforms always report false.
        if (IS_WINDOWS) {
            try {
                // Throws MeldavikNativeException when the library is not initialized, which the catch
                // below turns into false.
                String systemManufacturer = MeldavikNative.getHardwareManufacturerWrapper();
                final Matcher matcher = MELDAVIK_SYSTEM_MANUFACTURER_PATTERN.matcher(systemManufacturer);
                return matcher.matches();
            }
            catch (final Throwable ex) {
                LOG.warn("Caught exception while checking if we are running on Meldavik hardware", ex);
            }
        }

        return false;
    }
}
