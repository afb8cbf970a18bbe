package com.meldavik.vms.util.shell;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Where a shell command writes its output; the shell hands one to each command that asks for it.
 */
public class ShellPrintWriter extends PrintWriter {

    public ShellPrintWriter(OutputStream out) {
        super(out, true);
    }

    public ShellPrintWriter(Writer out) {
        super(out, true);
    }
}
