package com.meldavik.vms.util.swing;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One page of a wizard, shown by {@link AdvancedWizardControls} under its title.
 */
public class WizardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String title;

    public WizardPanel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Called each time the page is shown, after the wizard has set the buttons for the page's
     * position (Back off on the first page, Next off on the last). A page overrides it to change
     * the buttons or to start its work; the page itself does nothing more.
     */
    protected void onEntry(WizardDirection direction, JButton nextButton, JButton backButton, AdvancedWizardControls controls) {
    }
}
