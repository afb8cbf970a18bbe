package com.meldavik.vms.util.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The wizard around its pages: the current page's title, the pages one at a time, and Back and
 * Next buttons that move between them. Each page is told when it is entered, with the buttons and
 * these controls, so it can change them.
 */
public class AdvancedWizardControls extends JPanel {

    private static final long serialVersionUID = 1L;

    private final List<WizardPanel> pages;
    private final CardLayout cards = new CardLayout();
    private final JPanel pagePanel = new JPanel(cards);
    private final JLabel titleLabel = new JLabel();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private int current = -1;

    public AdvancedWizardControls(List<? extends WizardPanel> pages) {
        super(new BorderLayout());
        this.pages = new ArrayList<>(pages);
        for (int i = 0; i < this.pages.size(); i++) {
            pagePanel.add(this.pages.get(i), String.valueOf(i));
        }

        titleLabel.setFont(titleLabel.getFont().deriveFont(18f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        add(titleLabel, BorderLayout.NORTH);
        add(pagePanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        backButton.addActionListener(e -> back());
        nextButton.addActionListener(e -> next());
        show(0, WizardDirection.NEXT);
    }

    public WizardPanel getCurrentPage() {
        return pages.get(current);
    }

    /**
     * Moves to the following page; does nothing on the last page.
     */
    public void next() {
        if (current + 1 < pages.size()) {
            show(current + 1, WizardDirection.NEXT);
        }
    }

    /**
     * Moves to the page before; does nothing on the first page.
     */
    public void back() {
        if (current > 0) {
            show(current - 1, WizardDirection.BACK);
        }
    }

    private void show(int index, WizardDirection direction) {
        current = index;
        WizardPanel page = pages.get(index);
        titleLabel.setText(page.getTitle());
        cards.show(pagePanel, String.valueOf(index));
        backButton.setEnabled(index > 0);
        nextButton.setEnabled(index + 1 < pages.size());
        page.onEntry(direction, nextButton, backButton, this);
    }
}
