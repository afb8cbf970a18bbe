/*
 * Provides the meldavik:stdout shell command, which adds or removes the stdout appender in the
 * root logger entry of the logging configuration. The command reads the current root logger value
 * through ConfigurationAdmin, rewrites it with getNewRootLogger and writes the dictionary back
 * with update. It changes nothing if the service, the configuration, its properties or a root
 * logger entry is missing.
 */
package com.meldavik.vms.util.osgi;

import java.util.Dictionary;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Registered as a plain Object service with Gogo properties, so the shell exposes the command as
 * meldavik:stdout.
 */
@Component(
    immediate=true,
    property={
        "osgi.command.scope:String=meldavik",
        "osgi.command.function:String=stdout"
    },
    service={Object.class}
)
public class LogTargetCommand {
    private static final String PAX_PID = "org.ops4j.pax.logging";
    private static final String ROOT_LOGGER = "log4j.rootLogger";

    // Set and cleared by the optional dynamic reference below, so it may be null when the command
    // runs.
    ConfigurationAdmin configAdmin;

    @Reference(cardinality=ReferenceCardinality.OPTIONAL, policy=ReferencePolicy.DYNAMIC)
    protected synchronized void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected synchronized void unsetConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Descriptor("Specify whether to log to stdout.")
    public synchronized void stdout(
        @Descriptor("If stdout logging is active [on, off]") String active) {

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
            String oldRootLogger = (String)props.get(ROOT_LOGGER);
            // A non-String value would already have failed the cast above, and that error is
            // printed by the catch at the end.
            if (oldRootLogger == null) {
                System.out.println("Failed to find existing root logger settings");
                return;
            }

            // Upper-casing makes "on", "On" and "ON" equivalent.
            String ucActive = active.toUpperCase();
            switch (ucActive) {
                case "ON":
                    props.put(ROOT_LOGGER, getNewRootLogger(true, oldRootLogger));
                    configuration.update(props);

                    System.out.println("Stdout logging turned on");
                    break;
                case "OFF":
                    props.put(ROOT_LOGGER, getNewRootLogger(false, oldRootLogger));
                    configuration.update(props);

                    System.out.println("Stdout logging turned off");
                    break;
                default:
                    System.out.println("Invalid parameter: " + active + ".  Options are [on, off]");
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private String getNewRootLogger(boolean stdoutActive,String oldRootLogger) {
        // Example: "INFO, stdout, file" splits into "INFO", " stdout" and " file", and the trimmed
        // match gives stdoutIndex 1.
        String[] parameters = oldRootLogger.split(",");
        int stdoutIndex = 0;
        boolean stdoutAlreadyActive = false;
        for (String s : parameters) {
            // Only the first stdout token is found and later removed, so duplicates remain.
            if (s.trim().equals("stdout")) {
                stdoutAlreadyActive = true;
                System.out.println("Found stdout at index: " + stdoutIndex);
                break;
            }
            stdoutIndex++;
        }

        // Do nothing if settings match what we want to do
        if ((stdoutActive && stdoutAlreadyActive)
                || (!stdoutActive && !stdoutAlreadyActive))
            return oldRootLogger;

        // Example: "INFO, file" becomes "INFO, file, stdout".
        if (stdoutActive) {
            return oldRootLogger + ", stdout";
        }

        String newRootLogger = "";
        // Rebuilds the value without the stdout token. For example, index 1 in "INFO, stdout,
        // file" gives "INFO" and then ", file", so the result is "INFO, file".
        for (int i = 0; i < parameters.length; i++) {
            if (i == stdoutIndex)
                continue;

            if (i != 0)
                newRootLogger += ", ";

            newRootLogger += parameters[i].trim();
        }

        return newRootLogger;
    }
}
