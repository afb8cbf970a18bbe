/*
 * Provides the log:set, log:get and log:list console commands, which read and edit the log4j
 * entries in the logging service's configuration through ConfigurationAdmin. Activation registers
 * this object with CommandHandlerUtil, and deactivation closes that registration. Each command
 * fetches the same configuration, changes its property dictionary and writes it back with update.
 * The optional, dynamic ConfigurationAdmin reference can be missing at any moment, so each command
 * checks for it before use.
 */
package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.Resource;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class LogCommands {
    private static final String PAX_PID = "org.ops4j.pax.logging";
    /**
     * Group 1 captures the logger name after the prefix. For example, "log4j.logger.com.foo"
     * yields "com.foo", while "log4j.rootLogger" does not match, so list shows only per-logger
     * entries.
     */
    private static final Pattern LOGLEVEL_MATCHER = Pattern.compile("^log4j.logger.(.*)$");

    /**
     * Assigned and cleared by the synchronized bind methods of the dynamic reference, so it may be
     * null whenever a command runs.
     */
    ConfigurationAdmin configAdmin;

    /**
     * Set only in start and closed in stop, so stop relies on start having run.
     */
    private Resource registration;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
    protected synchronized void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected synchronized void unsetConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Activate
    public void start() {
        // Each listed name must be a public method of this class; both set overloads share the
        // name "set".
        registration = CommandHandlerUtil.registerHandler(this, "log",
                "set", "get", "list");
    }

    @Deactivate
    public void stop() {
        registration.close();
    }

    @Descriptor("Change the log level")
    public synchronized void set(
            @Descriptor("Desired log level") String level) {

        if (configAdmin == null) {
            System.out.println("Failed to run command because ConfigurationAdmin service is not available");
            return;
        }

        try {
            // Per the ConfigurationAdmin API, this returns a configuration for the PID even if
            // none was stored yet, and such a new configuration has null properties, hence the
            // check below.
            final Configuration configuration = configAdmin.getConfiguration(PAX_PID);
            if (configuration == null) {
                System.out.println("Failed to get logging configuration");
                return;
            }

            Dictionary<String, Object> props = configuration.getProperties();

            if (props == null) {
                System.out.println("Failed to get logging configuration properties");
                return;
            }

            // Update property
            String ucLevel = level.toUpperCase();
            // TRACE is not accepted here, unlike the two-argument form; input is upper-cased, so
            // "debug" matches "DEBUG".
            switch (ucLevel) {
                case "DEBUG":
                case "INFO":
                case "WARN":
                case "ERROR":
                    // Example: "warn" becomes "WARN, stdout, file". This replaces the whole root
                    // logger value, so the appenders are always reset to stdout and file.
                    final String propValue = ucLevel + ", stdout, file";
                    props.put("log4j.rootLogger", propValue);
                    // getProperties returns a private copy per the ConfigurationAdmin API, so the
                    // put only takes effect once update writes it back.
                    configuration.update(props);

                    System.out.println("Log level changed to: " + ucLevel);
                    break;
                default:
                    System.out.println("Invalid log level: " + ucLevel);
                    break;
            }
        } catch (Throwable t) {
            // Every failure, including one from update, is printed here instead of reaching the
            // console caller.
            t.printStackTrace();
        }
    }

    @Descriptor("Change the log level of a specific logger")
    public void set(@Descriptor("Desired log level") String level,
                    @Descriptor("Logger for which to set this level") String loggerName) {
        // The level is validated before the service is checked, so an invalid level is reported
        // even without ConfigurationAdmin.
        switch (level.toUpperCase()) {
            case "TRACE":
            case "DEBUG":
            case "INFO":
            case "WARN":
            case "ERROR":
            case "CLEAR":
                if (configAdmin == null) {
                    System.out.println("Failed to run command because ConfigurationAdmin service is not available");
                    return;
                }

                try {
                    final Configuration configuration = configAdmin.getConfiguration(PAX_PID);
                    if (configuration == null) {
                        System.out.println("Failed to get logging configuration");
                        return;
                    }

                    Dictionary<String, Object> props = configuration.getProperties();
                    if (props == null) {
                        System.out.println("Failed to get logging configuration properties");
                        return;
                    }

                    // Update property
                    String propKey = String.format("log4j.logger.%s", loggerName);

                    // Example: "set debug com.foo" stores key "log4j.logger.com.foo" with value
                    // "DEBUG", while "set clear com.foo" removes that key.
                    if (level.equalsIgnoreCase("clear")) {
                        props.remove(propKey);
                    } else {
                        props.put(propKey, level.toUpperCase());
                    }
                    configuration.update(props);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            default:
                System.out.println("Invlaid log level");
                return;
        }
    }

    @Descriptor("List the levels currently set on named loggers")
    public void list() {
        if (configAdmin == null) {
            System.out.println("Failed to run command because ConfigurationAdmin service is not available");
            return;
        }

        try {
            final Configuration configuration = configAdmin.getConfiguration(PAX_PID);
            if (configuration == null) {
                System.out.println("Failed to get logging configuration");
                return;
            }

            Dictionary<String, Object> props = configuration.getProperties();

            if (props == null) {
                System.out.println("Failed to get logging configuration properties");
                return;
            }

            // Right-aligned columns 30 and 5 characters wide; longer names widen their row.
            System.out.printf("%30s | %5s%n", "Logger", "Level");

            // Rows follow the dictionary's enumeration order, not sorted order.
            Enumeration<String> e = props.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement();
                final Matcher matcher = LOGLEVEL_MATCHER.matcher(k);
                if (matcher.matches()) {
                    System.out.printf("%30s | %5s%n", matcher.group(1), props.get(k));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Descriptor("Get the log level of a specific logger")
    public void get(@Descriptor("Logger for which to get the log level") String loggerName) {
        if (configAdmin == null) {
            System.out.println("Failed to run command because ConfigurationAdmin service is not available");
            return;
        }

        try {
            final Configuration configuration = configAdmin.getConfiguration(PAX_PID);
            if (configuration == null) {
                System.out.println("Failed to get logging configuration");
                return;
            }

            Dictionary<String, Object> props = configuration.getProperties();
            if (props == null) {
                System.out.println("Failed to get logging configuration properties");
                return;
            }

            String propKey = String.format("log4j.logger.%s", loggerName);

            // Prints "null" when the logger has no entry of its own; the root level is not
            // consulted.
            System.out.printf("Log level for %s is %s%n", loggerName, props.get(propKey));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
