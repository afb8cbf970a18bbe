package com.meldavik.vms.common.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.services.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages Windows services through sc.exe, and through nssm.exe for auto-restarting ones, by
 * running shell commands and parsing their text output.
 */
public class WindowsServicesUtil implements ServicesUtil {

    private final static String scCmd = "cmd /c sc.exe";
    private final String nssmCmd;

    /**
     * Captures the state word that follows the numeric code on sc query's STATE line, for example
     * "4  RUNNING". DOTALL lets the match span the whole multi-line output.
     */
    private final Pattern pattern = Pattern.compile("^.*STATE\\s*:\\s*\\d+\\s+([^\\s]+).*$", Pattern.DOTALL);

    /**
     *  WindowsServicesUtil constructor.
     *
     * @param nssMPath The directory containing nssm.exe.
     */
    public WindowsServicesUtil(String nssMPath) {
        // We want to quote the nssm.exe path in order to handle file paths with spaces in them.  However, we can
        // only add a beginning and ending quote (such that it will be seen by a "cmd /c"), and thus we have to put
        // the double quotes around a single path, instead of putting double quotes around each path component.
        this.nssmCmd = "cmd /c \"" + nssMPath + "\\nssm.exe\"";
    }

    @Override
    public void createService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs)
            throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(exeCmd);
        Preconditions.checkNotNull(cmdOptions);
        Preconditions.checkArgument(timeoutInSecs >=0);

        String operation = "create";
        StringBuilder sb = new StringBuilder();
        // In sc.exe syntax each "option=" keeps its trailing space before the value.
        sb.append(scCmd).append(" ").append(operation).append(" \"").append(serviceName).append("\"");
        sb.append(" displayname= ").append("\"").append(serviceName).append("\"");
        sb.append(" start= auto");

        // The whole binpath, command plus quoted options, is wrapped in one outer pair of quotes.
        sb.append(" binpath= ").append("\"").append(exeCmd);
        for (String cmdOption : cmdOptions) {
            sb.append(" \"").append(cmdOption).append("\"");
        }
        sb.append("\"");

        String command = sb.toString();
        String out = execute(serviceName, command, operation);
        // A freshly created service is expected to settle in the stopped state.
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);
    }

    @Override
    public void createAutoRestartService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs)
            throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(exeCmd);
        Preconditions.checkNotNull(cmdOptions);
        Preconditions.checkArgument(timeoutInSecs >= 0);

        String operation = "create";
        StringBuilder sb = new StringBuilder();
        // Each argument is quoted so that spaces are kept. Because the line then holds more than two
        // quotes, the whole nssm command is wrapped in one outer pair of quotes, which cmd /c strips.
        sb.append("cmd /c \"").append(nssmCmd.substring("cmd /c ".length()));
        sb.append(" ").append("install").append(" \"").append(serviceName).append("\" \"").append(exeCmd).append("\"");
        for (String cmdOption : cmdOptions) {
            sb.append(" \"").append(cmdOption).append("\"");
        }
        sb.append("\"");

        String command = sb.toString();
        String out = execute(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);
    }

    @Override
    public void startService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >=0);

        String operation = "start";
        String command = scCmd + " " + operation + " \"" + serviceName + "\"";
        // The exit code is ignored. Success is judged only by the state reached afterwards.
        String out = executeIgnoreReturnCode(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.running, serviceName, out, timeoutInSecs);
    }

    @Override
    public void stopService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >=0);

        String operation  = "stop";
        String command = scCmd + " " + operation + " \"" + serviceName + "\"";
        String out = executeIgnoreReturnCode(serviceName, command, operation);
        waitForExpectedState(ServiceStatusEnum.stopped, serviceName, out, timeoutInSecs);
    }

    @Override
    public void restartServiceAsync(String serviceName) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        BufferedWriter tempBatchFileWriter = null;

        try {
            // The batch file stops the service, starts it again, then deletes itself. It runs
            // detached, so this call returns before the restart happens.
            String tempFilePath = File.createTempFile("restart", ".bat").getAbsolutePath();
            // Written in UTF-8 and with CRLF line endings for cmd.
            tempBatchFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFilePath), "UTF-8"));

            /* stop the windows service */
            tempBatchFileWriter.append("net stop ");
            tempBatchFileWriter.append("\"" + serviceName + "\"");
            tempBatchFileWriter.append("\r\n");

            /* start the windows service */
            tempBatchFileWriter.append("sc start ");
            tempBatchFileWriter.append("\"" + serviceName + "\"");
            tempBatchFileWriter.append("\r\n");

            /* unlink the temporary file */
            tempBatchFileWriter.append("del ");
            tempBatchFileWriter.append("\"" + tempFilePath + "\"");
            tempBatchFileWriter.append("\r\n");
            tempBatchFileWriter.flush();

            // "start" launches the batch in a separate window, and exec does not wait for it.
            String command  = "cmd /c \"start \"\" \"" + tempFilePath + "\"\"";
            // start the batch file command asynchronously
            Runtime.getRuntime().exec(command);

        } catch (IOException ex) {
            throw new ServiceException("Cannot write temporary batch file", ex);
        } finally {
            if (tempBatchFileWriter != null) {
                try {
                    tempBatchFileWriter.close();
                } catch (IOException e) {
                    System.out.printf("Ignoring expection");
                }
            }
        }
    }

    @Override
    public void deleteService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkArgument(timeoutInSecs >=0);

        String operation = "delete";
        String command = scCmd + " " + operation + " \"" + serviceName + "\"";
        execute(serviceName, command, operation);
    }

    @Override
    public ServiceStatusEnum getStatus(String serviceName) throws ServiceException {
        Preconditions.checkNotNull(serviceName);

        ServiceStatusEnum serviceStatusEnum = ServiceStatusEnum.doesNotExist;
        String operation = "query";
        String command = scCmd + " " + operation + " \"" + serviceName + "\"";
        String out = executeIgnoreReturnCode(serviceName, command,"getStatus");

        // An unmatched output that contains FAILED 1060 means doesNotExist is returned. Any other
        // unmatched output throws IllegalStateException.
        Matcher matcher = pattern.matcher(out);
        if (matcher.matches()) {
            String statusStr = matcher.group(1);
            // A state word not listed in ServiceStatusEnum causes getServiceStatusEnum to throw
            // NullPointerException.
            serviceStatusEnum = ServiceStatusEnum.getServiceStatusEnum(statusStr);
        } else if (!out.contains("FAILED 1060")) {
            Preconditions.checkState(false);
        }

        return serviceStatusEnum;
    }

    /**
     * Execute a command and check if the return code for the command was successful.
     *
     * @param serviceName The name of the Windows service involved with the command.
     * @param command The command to be executed.
     * @param operation The operation type: create/start/stop/delete/getStatus
     * @return The output from executed command.
     * @throws ServiceException if the command was not executed successfully.
     */
    private String execute(String serviceName, String command, String operation) throws ServiceException {
        return internalExecute(serviceName, command, operation, false);
    }

    /**
     * Execute a command without checking the return code for the command.
     *
     * @param serviceName The name of the Windows service involved with the command.
     * @param command The command to be executed.
     * @param operation The operation type: create/start/stop/delete/getStatus
     * @return The output from executed command.
     * @throws ServiceException if the command was not executed successfully.
     */
    private String executeIgnoreReturnCode(String serviceName, String command, String operation)
            throws ServiceException {
        return internalExecute(serviceName, command, operation, true);
    }

    /**
     * Execute a command with the option of checking the return value of the command.
     *
     * @param serviceName The name of the Windows service involved with the command.
     * @param command The command to be executed.
     * @param operation The operation type: create/start/stop/delete/getStatus
     * @param ignoreReturnCode If this is true then the return code of the command is not checked.
     * @return The output from executed command.
     * @throws ServiceException if the command was not executed successfully.
     */
    private String internalExecute(String serviceName, String command, String operation, boolean ignoreReturnCode)
            throws ServiceException {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(command);
        Preconditions.checkNotNull(operation);

        int exitValue = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("The service ");
        sb.append(serviceName);
        sb.append(" failed to ");
        sb.append(operation);
        sb.append(". Output from command:\n");

        try {
            // Runtime.exec splits the command on whitespace, so the quotes built by callers reach
            // cmd /c as part of its arguments.
            Process process = Runtime.getRuntime().exec(command);

            InputStream stdout = process.getInputStream();
            sb.append("standard output:\n");
            // Stdout is fully drained before stderr is read.
            readInputStream(stdout, sb);

            InputStream stderr = process.getErrorStream();
            sb.append("standard error:\n");
            readInputStream(stderr, sb);

            process.waitFor();
            exitValue = process.exitValue();
        } catch (Exception ex) {
            // Any failure is rethrown unchecked. Checked exceptions are wrapped in a
            // RuntimeException, so none of them becomes a ServiceException.
            Throwables.propagate(ex);
        }

        String output = sb.toString();
        // The returned text always begins with the "failed to" header, even on success. Callers
        // only use it in messages.
        if (!ignoreReturnCode && exitValue != 0) {
            throw new ServiceException(output);
        }

        return output;
    }


    /**
     * Read an input stream and append it to a string builder.
     *
     * @param is The input stream
     * @param sb The string builder
     * @throws Exception if the inputstream cannot be read.
     */
    private void readInputStream(InputStream is, StringBuilder sb)
            throws Exception {
        Preconditions.checkNotNull(is);
        Preconditions.checkNotNull(sb);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

        // Tracks the first failure so that a close error is attached to it as suppressed instead
        // of replacing it.
        Throwable primaryException = null;

        try {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }
        } catch (Throwable t) {
            primaryException = t;
            throw t;
        } finally {
            if (reader != null) {
                if (primaryException != null) {
                    try {
                        reader.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    reader.close();
                }
            }
        }
    }

    /**
     * Waits until the state of a service reaches a desired state.
     *
     * @param serviceName The name of the Windows service involved with the command.
     * @param cmdOutput The output from a most recent execute
     * @throws ServiceException if the service did not reach the desired state in the timeout period
     */
    private void waitForExpectedState(ServiceStatusEnum expectedStateEnum, String serviceName, String cmdOutput, int timeoutInSecs) throws ServiceException {
        Preconditions.checkNotNull(expectedStateEnum);
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(cmdOutput);
        Preconditions.checkNotNull(timeoutInSecs);

        ServiceStatusEnum serviceStatusEnum = null;
        // A timeout of 0 polls with no limit. Otherwise it polls up to timeoutInSecs+1 times,
        // about one second apart. For example, 5 allows checks at seconds 0 through 5.
        for (int numSecs = 0; (timeoutInSecs == 0) || (numSecs <= timeoutInSecs); numSecs++) {
            serviceStatusEnum = this.getStatus(serviceName);
            // Any non-pending state ends the wait, even one that is not the expected state.
            if (!serviceStatusEnum.isPending()) {
                // we have reached a stable state
                break;
            }
            SleepUtil.sleepForSeconds(1);
        }

        // When the timeout expires, the state is still the last pending value seen, so this check
        // throws.
        if (serviceStatusEnum != expectedStateEnum) {
            throw new ServiceException("Service did not start as expected, state is: " + serviceStatusEnum + ". Command output is:\n" + cmdOutput);
        }
    }

}
