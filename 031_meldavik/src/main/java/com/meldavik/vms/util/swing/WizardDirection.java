package com.meldavik.vms.util.swing;

/**
 * The way a wizard page was entered: going forward with Next, or going back with Back.
 */
public enum WizardDirection {
    NEXT,
    BACK
}
