package com.meldavik.vms.shell;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The console of a program: reads command lines from standard input on its own thread and prints
 * the answers to standard output. -Dmeldavik.console.disable=true leaves standard input alone (the
 * test runs, whose forked JVMs talk to the build over it).
 */
@Component
@Condition(target = Boolean.class, method = "getBoolean", passingValue = false, args = "meldavik.console.disable")
public class StandardInputConsole {
    private static final Logger LOG = LoggerFactory.getLogger(StandardInputConsole.class);

    /**
     * Standard input is one per JVM, so the console starts once and outlives a soft restart; the
     * commands it finds are those registered at the time.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    @Activate
    public void start() {
        if (STARTED.compareAndSet(false, true)) {
            Thread thread = new Thread(StandardInputConsole::readCommands, "Console");
            // The console never keeps the program alive.
            thread.setDaemon(true);
            thread.start();
            LOG.info("Console started on standard input; help lists the commands");
        }
    }

    private static void readCommands() {
        ShellSession session = new ShellSession(new ShellPrintWriter(System.out));
        try {
            session.run(new BufferedReader(new InputStreamReader(System.in)));
            LOG.info("Standard input ended; the console stops");
        } catch (Exception ex) {
            LOG.warn("Console stopped", ex);
        }
    }
}
