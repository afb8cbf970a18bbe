package com.meldavik.md.snmp.providers;

import com.meldavik.md.snmp.metric.ServiceNameMetricEnum;
import com.meldavik.md.snmp.metric.ServiceStatusMetricEnum;
import com.meldavik.vms.inject.Component;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the Windows service control manager ({@code sc query}) for a service's state. A service
 * the manager does not know, or a host without it, is reported not installed.
 */
@Component
public class WinServicesProviderImpl implements WinServicesProvider {
    private static final Logger LOG = LoggerFactory.getLogger(WinServicesProviderImpl.class);

    /** The error sc gives for a service that does not exist. */
    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;
    private static final Pattern RUNNING = Pattern.compile("STATE\\s*:\\s*4\\s+RUNNING");
    private static final long TIMEOUT_SECONDS = 10;

    @Override
    public ServiceStatusMetricEnum getStatus(ServiceNameMetricEnum service) {
        try {
            Process process = new ProcessBuilder("sc", "query", service.getName()).redirectErrorStream(true).start();
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return ServiceStatusMetricEnum.SERVICE_STOPPED;
            }
            return parse(process.exitValue(), output);
        } catch (IOException e) {
            LOG.debug("Can't query service {}", service.getName(), e);
            return ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ServiceStatusMetricEnum.SERVICE_STOPPED;
        }
    }

    static ServiceStatusMetricEnum parse(int exitCode, String output) {
        if (exitCode == ERROR_SERVICE_DOES_NOT_EXIST) {
            return ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED;
        }
        if (exitCode == 0 && RUNNING.matcher(output).find()) {
            return ServiceStatusMetricEnum.SERVICE_RUNNING;
        }
        return ServiceStatusMetricEnum.SERVICE_STOPPED;
    }
}
