/*
 * Starts the drive monitor on activation, but only on Windows when the reported system
 * manufacturer matches the expected pattern and the controller tool is installed. Otherwise
 * monitor stays null, and the public methods check for that: drive status falls back to an empty
 * list and silencing alarms throws IOException. start and stop are synchronized and run on
 * activation and deactivation.
 */
package com.meldavik.vms.hardware;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DiagnosticHdd;
import com.meldavik.vms.util.platform.MeldavikNative;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SuperMicroVxHardware implements HardwareSupport {

    private static final Logger LOG = LoggerFactory.getLogger(SuperMicroVxHardware.class);

    private SuperMicroHardwareMonitor monitor;
    private boolean isMeldavikHardware = false;
    private EventManager eventManager;

    @Inject
    public void setEventManager(EventManager manager) {
        this.eventManager = manager;
    }

    @Activate
    protected synchronized void start() {
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                String systemManufacturer = MeldavikNative.getHardwareManufacturerWrapper();
                // The dots match any single character, and find() accepts the text anywhere in the
                // manufacturer string, ignoring case.
                Pattern validMeldavikHardware = Pattern.compile("Meldavik.by.Schneider.Electric", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

                if (validMeldavikHardware.matcher(systemManufacturer).find()) {
                    isMeldavikHardware = true;
                }
            } catch (Throwable e) {
                LOG.error("Unable to read system manufacturer:", e);
            }
        }

        if (isMeldavikHardware) {
            if (SuperMicroHardwareMonitor.hasCliExe()) {
                LOG.info("Starting hardware monitor");
                monitor = new SuperMicroHardwareMonitor(eventManager);
                monitor.startAsync();
            }
        }
    }

    @Deactivate
    protected synchronized void stop() {
        if (null != monitor) {
            monitor.stopAsync();
        }
    }

    @Override
    public void silenceAlarms() throws IOException {
        if (null != monitor) {
            // Sends "alarm=silence" to controller 0.
            monitor.setAlarmState(AvagoCliCommandConstants.SILENCE);
        } else {
            // With no monitor there is no tool to call, so the caller gets an IOException with no
            // message.
            throw new IOException();
        }
    }

    @Override
    public List<DiagnosticHdd> getDriveStatus() throws IllegalArgumentException {
        // Both checks are needed: on matching hardware without the tool installed, monitor is
        // still null.
        if (isMeldavikHardware() && null != monitor) {
            return monitor.getDriveStatus();
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public boolean isMeldavikHardware() {
        return isMeldavikHardware;
    }

}
