/*
 * Runs external commands in one of two ways. Waiting calls capture stdout and stderr in temporary
 * files and return them as one text. The background call starts the command with inherited I/O.
 * Failures to start, wait or read, and non-zero exit codes unless ignored, surface as
 * RuntimeExecException.
 */
package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Utility methods for helping with executing external commands.
 */
public class RuntimeExecUtil {
    private RuntimeExecUtil() {
    }

    public static String execute(String command) throws RuntimeExecException {
        return execute(command, false);
    }

    public static String execute(String command, boolean ignoreReturnCode) throws RuntimeExecException {
        Preconditions.checkNotNull(command);
        // Splitting on whitespace does no quoting, so echo 'a b' becomes the three arguments echo,
        // 'a and b'.
        return execute(Arrays.asList(command.split("\\s+")), ignoreReturnCode);
    }

    public static String execute(List<String> commandList, boolean ignoreReturnCode) throws RuntimeExecException {
        Preconditions.checkNotNull(commandList);
        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            ProcessBuilder pb = new ProcessBuilder(commandList);
            Path err = Files.createTempFile("runtime-exec", ".err");
            // Deletion of each temp file is registered on the transaction as a rollback action as
            // soon as the file exists.
            tx.registerRollbackAction(() -> Files.delete(err));
            Path out = Files.createTempFile("runtime-exec", ".out");
            tx.registerRollbackAction(() -> Files.delete(out));
            // Sending output to files instead of pipes means the child cannot stall on a full pipe
            // buffer while this thread only waits for it to exit.
            pb.redirectError(err.toFile());
            pb.redirectOutput(out.toFile());
            Process process = pb.start();
            return readStreamsAndWait(process, err, out, ignoreReturnCode);
        } catch (Exception ex) {
            // A RuntimeExecException from readStreamsAndWait passes through unchanged; anything
            // else is wrapped.
            Throwables.throwIfInstanceOf(ex, RuntimeExecException.class);
            throw new RuntimeExecException(ex.getMessage(), ex);
        }
    }

    public static void executeNoWait(String command) throws RuntimeExecException {
        Preconditions.checkNotNull(command);
        try {
            // Here the whole string is one program name: unlike execute, it is not split into
            // arguments, and the call returns without waiting.
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.inheritIO();
            pb.start();
        } catch (Exception ex) {
            throw new RuntimeExecException(ex.getMessage(), ex);
        }
    }

    private static String readStreamsAndWait(Process process, Path err, Path out, boolean ignoreReturnCode) throws RuntimeExecException {
        Preconditions.checkNotNull(process);
        int exitValue = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(". Output from command:\n");

        try {
            process.waitFor();
            exitValue = process.exitValue();
        } catch (Exception ex) {
            throw new RuntimeExecException(ex.getMessage(), ex);
        }
        try (InputStream outStream = Files.newInputStream(out);
                InputStream errStream = Files.newInputStream(err);) {
            String stdout = IOUtils.toString(outStream, StandardCharsets.UTF_8);
            sb.append("standard output:\n").append(stdout);
            String stderr = IOUtils.toString(errStream, StandardCharsets.UTF_8);
            sb.append("standard error:\n").append(stderr);
        } catch (IOException e) {
            throw new RuntimeExecException("Failed to read process output", e);
        }
        String output = sb.toString();
        // For a command printing hi, the text is ". Output from command:\nstandard
        // output:\nhi\nstandard error:\n". It becomes the exception message on a non-zero exit, or
        // is returned anyway when ignoreReturnCode is set.
        if (!ignoreReturnCode && (exitValue != 0)) {
            throw new RuntimeExecException(output);
        }
        return output;
    }

}
