package com.meldavik.vms.ds.migration;

import com.meldavik.vms.ds.migration.DigitalSentryDatabaseProvider.ConnectionProperties;
import com.meldavik.vms.util.threading.ParallelUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the DigitalSENTRY database's host, port, user name and password, starting from the
 * current connection properties. Connect writes them into
 * {@link DigitalSentryDatabaseProvider#connectionProperties} and then runs what was given to
 * {@link #whenComplete}, off the Swing thread, since it connects to the database.
 */
public class DsConnectionPropertiesPromptPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    final JTextField host = new JTextField(20);
    final JSpinner port;
    final JTextField username = new JTextField(20);
    final JPasswordField password = new JPasswordField(20);
    final JButton connectButton = new JButton("Connect");

    public DsConnectionPropertiesPromptPanel() {
        super(new GridBagLayout());
        ConnectionProperties properties = DigitalSentryDatabaseProvider.connectionProperties;
        host.setText(properties.host);
        port = new JSpinner(new SpinnerNumberModel(properties.port, 1, 65535, 1));
        port.setEditor(new JSpinner.NumberEditor(port, "#"));
        username.setText(properties.username);
        password.setText(properties.password);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridwidth = 2;
        add(new JLabel("Could not connect to the DigitalSENTRY database. Check the connection properties."), c);
        c.gridwidth = 1;
        addRow(c, 1, "Host", host);
        addRow(c, 2, "Port", port);
        addRow(c, 3, "User name", username);
        addRow(c, 4, "Password", password);
        c.gridx = 1;
        c.gridy = 5;
        c.anchor = GridBagConstraints.EAST;
        add(connectButton, c);
    }

    private void addRow(GridBagConstraints c, int row, String label, java.awt.Component field) {
        c.gridy = row;
        c.gridx = 0;
        add(new JLabel(label), c);
        c.gridx = 1;
        add(field, c);
    }

    public void whenComplete(Runnable onComplete) {
        connectButton.addActionListener(e -> {
            ConnectionProperties properties = DigitalSentryDatabaseProvider.connectionProperties;
            properties.host = host.getText().trim();
            properties.port = (Integer) port.getValue();
            properties.username = username.getText();
            properties.password = new String(password.getPassword());
            connectButton.setEnabled(false);
            ParallelUtil.doAsynchronous(onComplete::run);
        });
    }
}
