/*
 * Manages Windows services by building sc.exe command lines, or NSSM ones for wrapped services,
 * and running them through RuntimeExecUtil. Create, start and stop run a command, then poll
 * getStatus once per second until the state is no longer pending, and fail if it differs from the
 * expected one. getStatus parses the STATE line of sc query output. Restart is handed to a
 * self-deleting batch file started without waiting. Command failures are wrapped in
 * ServiceException naming the service and operation.
 */
package com.meldavik.vms.util.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.threading.RuntimeExecException;
import com.meldavik.vms.util.threading.RuntimeExecUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsServicesUtil implements ServicesUtil {
    private static final Logger log = LoggerFactory.getLogger(WindowsServicesUtil.class);

    /**
     * Every sc command runs through cmd /c; each caller quotes the arguments that may contain
     * spaces.
     */
    private static final String scCmd = "cmd /c sc.exe";
    /**
     * For nssmPath C:\tools this becomes cmd /c "C:\tools\nssm.exe", and the quotes let the path
     * contain spaces.
     */
    private final String nssmCmd;
    /**
     * Captures the word after the numeric state code, e.g. RUNNING from "STATE : 4 RUNNING";
     * DOTALL lets the leading and trailing .* span the other lines of the query output.
     */
    private final Pattern pattern = Pattern.compile("^.*STATE\\s*:\\s*\\d+\\s+([^\\s]+).*$", Pattern.DOTALL);

    public WindowsServicesUtil(String nssmPath) {
        this.nssmCmd = "cmd /c \"" + nssmPath + "\\nssm.exe\"";
    }

    @Override
    public void createService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs,
                              int autoRestartDelaySecs, ServiceStartupTypeEnum startupType)
            throws ServiceException {
        log.info("Creating service [{}] using command [{}] and comdOptions [{}]", serviceName, exeCmd, cmdOptions);

        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(exeCmd);
        Preconditions.checkNotNull(cmdOptions);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        String operation = "create";

        // Builds e.g. cmd /c sc.exe create "Svc" displayname= "Svc" start= auto binpath=
        // "C:\app.exe "-a"" for options [-a]; sc.exe needs the space after each equals sign.
        StringBuilder sb = new StringBuilder();
        sb.append(scCmd).append(" ");
        sb.append(operation).append(" ");
        sb.append("\"").append(serviceName).append("\"");
        sb.append(" displayname= ").append("\"").append(serviceName).append("\"");
        sb.append(" start= ").append(startupTypeToString(startupType));
        sb.append(" binpath= ").append("\"").append(exeCmd);

        // Each option gets its own quotes inside the outer binpath quotes, which are closed after
        // the loop.
        for (String cmdOption : cmdOptions) {
            sb.append(" ").append("\"").append(cmdOption).append("\"");
        }

        sb.append("\"");

        String command = sb.toString();

        String out = execute(serviceName, command, operation);
        // A newly created service is expected to settle as stopped, and the create output goes
        // into the error if it does not.
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);

        // Sets recovery options on the service to automatically restart it after a failure.
        long autoRestartDelayMillis = TimeUnit.SECONDS.toMillis(autoRestartDelaySecs);
        // With a delay of 5 seconds the actions become restart/5000/restart/5000/restart/5000,
        // three restarts each 5000 ms after a failure, with reset= 0.
        StringBuilder scFailureCommand = new StringBuilder();
        scFailureCommand.append(scCmd)
            .append(" ")
            .append("failure")
            .append(" ")
            .append("\"").append(serviceName).append("\"")
            .append(" ")
            .append("reset= 0")
            .append(" ")
            .append("actions= ")
            .append("restart/").append(autoRestartDelayMillis).append("/")
            .append("restart/").append(autoRestartDelayMillis).append("/")
            .append("restart/").append(autoRestartDelayMillis);

        internalExecute(serviceName, scFailureCommand.toString(), "AppRestartDelay", false);

        log.info("service [{}] created", serviceName);
    }

    /**
     * Wraps a service using NSSM (the Non-Sucking Service Manager) so that it is restarted
     * when the application exits.
     */
    @Override
    public void createWrappedService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions,
                                     int timeoutInSecs, int autoRestartDelaySecs, ServiceStartupTypeEnum startupType)
            throws ServiceException {

        log.info("Creating auto-restart service [{}] using command [{}] and cmdOptions [{}]", serviceName,
                exeCmd, cmdOptions);

        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(exeCmd);
        Preconditions.checkNotNull(cmdOptions);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        String operation = "create";
        
        // Installs the service through NSSM.
        StringBuilder sb = new StringBuilder();
        // Unlike createService, the executable and options are appended without quotes, e.g. cmd
        // /c "C:\tools\nssm.exe" install Svc C:\app.exe -a.
        sb.append(nssmCmd)
            .append(" ")
            .append("install")
            .append(" ")
            .append(serviceName)
            .append(" ")
            .append(exeCmd);

        for (String cmdOption : cmdOptions) {
            sb.append(" ").append(cmdOption);
        }

        String command = sb.toString();

        String out = execute(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);

        // Sets the delay NSSM waits before restarting the application after it exits.
        long autoRestartDelayMillis = TimeUnit.SECONDS.toMillis(autoRestartDelaySecs);
        StringBuilder appDelayRestartCommand = new StringBuilder();
        // NSSM's AppRestartDelay is set in milliseconds, so 5 seconds becomes 5000.
        appDelayRestartCommand.append(nssmCmd)
                .append(" ")
                .append("set")
                .append(" ")
                .append(serviceName)
                .append(" ")
                .append("AppRestartDelay")
                .append(" ")
                .append(autoRestartDelayMillis);
        internalExecute(serviceName, appDelayRestartCommand.toString(), "AppRestartDelay", false);

        // Turn off NSSM's restart throttling.
        StringBuilder appThrottleCommand = new StringBuilder();
        appThrottleCommand.append(nssmCmd)
            .append(" ")
            .append("set")
            .append(" ")
            .append(serviceName)
            .append(" ")
            .append("AppThrottle")
            .append(" ")
            .append(0);
        internalExecute(serviceName, appThrottleCommand.toString(), "AppThrottle", false);

        // The startup type is applied afterwards through sc config, not as part of the NSSM
        // install command.
        setServiceStartupType(serviceName, startupType);

        log.info("auto-start service [{}] created", serviceName);
    }

    @Override
    public void startService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        log.info("starting service [{}]", serviceName);

        String operation = "start";

        String command = scCmd + " " + operation + " " + "\"" + serviceName + "\"";

        // The exit code is ignored here, so success is judged only by the state polled next.
        String out = executeIgnoreReturnCode(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.running, serviceName, out, timeoutInSecs);

        // once the service reports it is running, wait a further timeoutInSecs before returning.
        SleepUtil.sleepForSeconds(timeoutInSecs);

        log.info("service [{}] started", serviceName);
    }

    @Override
    public void stopService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        log.info("stopping service [{}]", serviceName);

        String operation = "stop";

        String command = scCmd + " " + operation + " " + "\"" + serviceName + "\"";

        // As in startService, the exit code is ignored and the polled state, stopped, decides
        // success before the extra wait.
        String out = executeIgnoreReturnCode(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);

        // once the service reports it is stopped, wait a further timeoutInSecs before returning.
        SleepUtil.sleepForSeconds(timeoutInSecs);

        log.info("service [{}] stopped", serviceName);
    }

    /**
     * Writes a self-deleting batch file that stops and starts the service, and launches it without waiting.
     */
    @Override
    public void restartServiceAsync(String serviceName) throws ServiceException {
        Preconditions.checkNotNull(serviceName);

        log.info("restarting service [{}] asynchronously", serviceName);

        try {
            // createTempFile creates an empty file in the default temp directory, and the writer
            // below then fills it.
            String tempFilePath = File.createTempFile("restart", ".bat").getAbsolutePath();
            try (BufferedWriter tempBatchFileWriter = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(tempFilePath), "UTF-8"))) {
                    tempBatchFileWriter.append("net stop ");
                    tempBatchFileWriter.append("\"" + serviceName + "\"");
                    tempBatchFileWriter.append("\r\n");
                    tempBatchFileWriter.append("sc start ");
                    tempBatchFileWriter.append("\"" + serviceName + "\"");
                    tempBatchFileWriter.append("\r\n");
                    // The last line deletes the batch file itself (%~f0 is its full path) and
                    // exits 0, so the file does not stay behind.
                    tempBatchFileWriter.append("(del /q /f \"%~f0\" >nul 2>&1 & exit 0)");
                    tempBatchFileWriter.append("\r\n");
            }

            // start with an empty title launches the batch in its own process, and executeNoWait
            // lets this method return before the stop and start have run.
            String command = "cmd /c " + "\"" + "start \"\" \"" + tempFilePath + "\"\"";

            RuntimeExecUtil.executeNoWait(command);
        } catch (IOException | RuntimeExecException ex) {
            throw new ServiceException("Cannot write temporary batch file", ex);
        }
    }

    @Override
    public void deleteService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        log.info("deleting service [{}]", serviceName);

        String operation = "delete";

        String command = scCmd + " " + operation + " " + "\"" + serviceName + "\"";

        // No state is polled here, so timeoutInSecs is only validated; a failing command throws
        // through execute.
        execute(serviceName, command, operation);

        log.info("deleted service [{}]", serviceName);
    }

    @Override
    public ServiceStatusEnum getStatus(String serviceName) throws ServiceException {
        Preconditions.checkNotNull(serviceName);

        log.info("getting status for service [{}]", serviceName);

        ServiceStatusEnum serviceStatusEnum = ServiceStatusEnum.doesNotExist;

        String operation = "query";
        String command = scCmd + " " + operation + " " + "\"" + serviceName + "\"";

        // The exit code is ignored so that the output for a missing service can still be parsed
        // below.
        String out = executeIgnoreReturnCode(serviceName, command, "getStatus");

        Matcher matcher = pattern.matcher(out);

        if (matcher.matches()) {
            String statusStr = matcher.group(1);
            serviceStatusEnum = ServiceStatusEnum.fromString(statusStr);
        } else {
            // Output without a STATE line must contain FAILED 1060 or checkState throws
            // IllegalStateException; when it does, the result stays doesNotExist.
            Preconditions.checkState(out.contains("FAILED 1060"));
        }

        log.info("got status for service [{}]: [{}]", serviceName, serviceStatusEnum);

        return serviceStatusEnum;
    }

    @Override
    public void setServiceStartupType(String serviceName, ServiceStartupTypeEnum serviceStartupType)
            throws ServiceException {

        // Note: the space after the equal sign is correct (and required)
        StringBuilder startupTypeCommand = new StringBuilder();
        // Produces e.g. cmd /c sc.exe config "Svc" start= delayed-auto; a null startup type throws
        // NullPointerException from the switch in startupTypeToString.
        startupTypeCommand.append(scCmd)
            .append(" ")
            .append("config")
            .append(" ")
            .append("\"").append(serviceName).append("\"")
            .append(" start= ").append(startupTypeToString(serviceStartupType));

        internalExecute(serviceName, startupTypeCommand.toString(), "config", false);
    }

    /**
     * The two wrappers differ only in the ignoreReturnCode flag they pass to internalExecute.
     */
    private String execute(String serviceName, String command, String operation) throws ServiceException {
        return internalExecute(serviceName, command, operation, false);
    }

    private String executeIgnoreReturnCode(String serviceName, String command, String operation) throws ServiceException {
        return internalExecute(serviceName, command, operation, true);
    }

    private String internalExecute(String serviceName, String command, String operation, boolean ignoreReturnCode) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(command);
        Preconditions.checkNotNull(operation);

        String out = null;
        try {
            // Any RuntimeExecException is rethrown as ServiceException, with a message naming the
            // service and the operation label and the original exception kept as the cause.
            out = RuntimeExecUtil.execute(command, ignoreReturnCode);
        } catch (RuntimeExecException ex) {

            StringBuilder sb = new StringBuilder();
            sb.append("The service ");
            sb.append(serviceName);
            sb.append(" failed to ");
            sb.append(operation);
            sb.append(". Output from command:\n");
            sb.append(out);

            String output = sb.toString();

            throw new ServiceException(output, ex);
        }

        return out;
    }

    private void waitForExpectedState(ServiceStatusEnum expectedStateEnum, String serviceName, String cmdOutput, int timeoutInSecs)
            throws ServiceException {
        Preconditions.checkNotNull(expectedStateEnum);
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(cmdOutput);
        Preconditions.checkNotNull(timeoutInSecs);

        ServiceStatusEnum serviceStatusEnum = null;

        // Stops at the first non-pending state. A timeout of T allows at most T+1 polls, while 0
        // polls with no limit. With T=2 and a status that stays pending, three polls and three
        // one-second sleeps pass before the check below throws.
        for (int numSecs = 0; timeoutInSecs == 0 || numSecs <= timeoutInSecs; numSecs++) {
            serviceStatusEnum = getStatus(serviceName);

            if (!serviceStatusEnum.isPending()) {
                break;
            }

            SleepUtil.sleepForSeconds(1L);
        }

        // Any final state other than the expected one, including one still pending after the
        // timeout, throws with the original command output attached.
        if (serviceStatusEnum != expectedStateEnum) {
            throw new ServiceException("Service did not start as expected, state is: " + serviceStatusEnum
                    + ". Command output is:\n" + cmdOutput);
        }
    }

    /**
     * Maps a startup type to the value of the sc.exe start= option.
     *
     * @return non-null service startup type string
     */
    private String startupTypeToString(ServiceStartupTypeEnum startupType) {
        // Every constant not listed here maps to demand.
        switch (startupType) {
            case AUTOMATIC:
                return "auto";
            case AUTOMATIC_DELAYED_START:
                return "delayed-auto";
            case DISABLED:
                return "disabled";
            default:
                return "demand";
        }
    }

}
