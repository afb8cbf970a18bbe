package com.meldavik.vms.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Small Swing helpers: icons from the class path, swapping a container's content, and a window
 * for a wizard.
 */
public final class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Loads an icon (an animated GIF stays animated) from the root of the class path.
     *
     * @throws IOException when there is no such resource
     */
    public static ImageIcon loadIcon(String resourceName) throws IOException {
        URL url = SwingUtil.class.getClassLoader().getResource(resourceName);
        if (url == null) {
            throw new IOException("No resource " + resourceName);
        }
        return new ImageIcon(url);
    }

    /**
     * Replaces everything in the container with the one component, on the Swing thread.
     */
    public static void resetContainerTo(Container container, Component component) {
        Runnable reset = () -> {
            container.removeAll();
            container.add(component);
            container.revalidate();
            container.repaint();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            reset.run();
        } else {
            SwingUtilities.invokeLater(reset);
        }
    }

    /**
     * Shows the wizard in its own window; closing the window ends the program.
     */
    public static JFrame showWizard(String title, AdvancedWizardControls wizard) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setContentPane(wizard);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }
}
