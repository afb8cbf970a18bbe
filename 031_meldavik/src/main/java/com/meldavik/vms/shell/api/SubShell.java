package com.meldavik.vms.shell.api;

/**
 * A shell entered by running a command that returns it. While it is entered, the console runs its
 * {@link com.meldavik.vms.util.shell.Command} methods before the registered commands and shows
 * its prompt; "exit" leaves it.
 */
public interface SubShell {
    /**
     * The prompt shown while the sub shell is entered, e.g. "nash> ".
     */
    String prompt();

    /**
     * A short description of where the sub shell stands, shown before its prompt.
     */
    String state();
}
