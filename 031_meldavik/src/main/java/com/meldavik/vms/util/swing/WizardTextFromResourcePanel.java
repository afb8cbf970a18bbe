package com.meldavik.vms.util.swing;

import com.google.common.io.Resources;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A wizard page that shows a text read from a class path resource.
 */
public class WizardTextFromResourcePanel extends WizardPanel {

    private static final long serialVersionUID = 1L;

    public WizardTextFromResourcePanel(String title, String resourceName) throws IOException {
        super(title);
        setLayout(new BorderLayout());
        JLabel text = new JLabel(getTextFromResource(resourceName));
        text.setFont(new Font("SansSerif", Font.PLAIN, 15));
        text.setVerticalAlignment(SwingConstants.TOP);
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(text, BorderLayout.CENTER);
    }

    /**
     * The resource's text (UTF-8) from the root of the class path, as a label shows it: a text
     * that is not already HTML is wrapped in html tags with its line breaks kept.
     *
     * @throws IOException when there is no such resource
     */
    public static String getTextFromResource(String resourceName) throws IOException {
        URL url = WizardTextFromResourcePanel.class.getClassLoader().getResource(resourceName);
        if (url == null) {
            throw new IOException("No resource " + resourceName);
        }
        String text = Resources.toString(url, StandardCharsets.UTF_8);
        if (text.trim().startsWith("<html>")) {
            return text;
        }
        return "<html>" + text.trim()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br/>") + "</html>";
    }
}
