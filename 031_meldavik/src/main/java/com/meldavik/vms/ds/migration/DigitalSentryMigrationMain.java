/*
 * Runs a two-page Swing wizard that copies data from a source database into the local store. main
 * wires the local store and product information into a shared MigrationContext, picks the opening
 * page text and shows the wizard. Entering this page moving forward starts runMigration on another
 * thread. runMigration connects to the source, prompting for connection properties and retrying
 * after each connection failure, then hands the context to DigitalSentryDataMigrator and shows a
 * finish text chosen by product type.
 */
package com.meldavik.vms.ds.migration;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.scr.AutoBindingsModule;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.server.common.schemas.PgsqlSchemaProvider;
import com.meldavik.vms.util.swing.AdvancedWizardControls;
import com.meldavik.vms.util.swing.SwingUtil;
import com.meldavik.vms.util.swing.WizardDirection;
import com.meldavik.vms.util.swing.WizardPanel;
import com.meldavik.vms.util.swing.WizardTextFromResourcePanel;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.business.ProductInformationImpl;
import com.meldavik.vms.vxs.config.JudiConfigurationImpl;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalSentryMigrationMain extends WizardPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(DigitalSentryMigrationMain.class);

    /**
     * Shared with the migrator: main fills in the local store and product information, and connect
     * adds the source store.
     */
    private MigrationContext context;
    /**
     * One label serves as both spinner and status text; promptConnectionProperties swaps it out
     * and later puts it back.
     */
    private JLabel textPane;

    public DigitalSentryMigrationMain(MigrationContext context) throws IOException {
        super("Migrate");
        this.context = context;

        setLayout(new GridLayout(0, 1, 0, 0));

        ImageIcon spinnerImage = SwingUtil.loadIcon("loading.gif");
        textPane = new JLabel(spinnerImage);
        textPane.setFont(new Font("SansSerif", Font.PLAIN, 17));
        textPane.setVerticalAlignment(SwingConstants.CENTER);
        textPane.setHorizontalAlignment(SwingConstants.CENTER);
        textPane.setHorizontalTextPosition(SwingConstants.CENTER);
        // Text sits under the spinner icon; the icon is removed only on success, so an error
        // message still shows with the spinner.
        textPane.setVerticalTextPosition(SwingConstants.BOTTOM);
        textPane.setPreferredSize(new Dimension(720, 620));
        add(textPane);
    }

    /**
     * Each call builds a new injector from the listed classes, so a retry after new connection
     * properties gets a new DataStore instead of the one that failed.
     */
    private static DataStore buildDigitalSentryConnector() {
        List<Class> classes = ImmutableList.of(JpaDataStoreImpl.class, DigitalSentryDatabaseProvider.class);
        Injector injector = Guice.createInjector(new AutoBindingsModule(classes), new LifecycleModule());
        return injector.getInstance(DataStore.class);
    }

    /**
     * Returns the injector itself rather than one instance, because main needs both a DataStore
     * and a ProductInformation from the same bindings.
     */
    public static Injector buildVxConnector() {
        List<Class> classes = ImmutableList.of(JpaDataStoreImpl.class, VxDatabaseProvider.class, PgsqlSchemaProvider.class, JudiConfigurationImpl.class,
                ProductInformationImpl.class);
        return Guice.createInjector(new AutoBindingsModule(classes), new LifecycleModule());
    }

    private void runMigration() {
        LOG.info("Preparing to migrate data");
        textPane.setText("<html>Preparing to migrate data from DigitalSENTRY to VideoXpert <br/>" + "Connecting to DigitalSENTRY database...");
        // The outer catch sees only connect failures, because the inner one handles migration
        // errors. A bad connection therefore leads to the properties prompt, while a failed
        // migration ends with an error message and no retry.
        try {
            connect();
            try {
                LOG.info("Beginning data migration");
                textPane.setText("Migrating data from DigitalSENTRY to VideoXpert, please wait...");
                migrate();
                textPane.setIcon(null);                
                // For a product type whose enum constant is X, the resource loaded is
                // FinishedMigration-X.txt; context.vxProductInfo must already be set, as main
                // does.
                String resourceName = String.format("FinishedMigration-%s.txt", context.vxProductInfo.getProductType().name());
                textPane.setText(WizardTextFromResourcePanel.getTextFromResource(resourceName));
                LOG.info("Finished data migration");
            } catch (Exception ex) {
                LOG.error("Failed to migrate", ex);
                textPane.setText("There was an error migrating data from DigitalSentry database");
            }
        } catch (Exception ex) {
            LOG.warn("Failed to connect to DigitalSentry database -- make sure your connection properties are correct", ex);
            promptConnectionProperties();
        }
    }

    /**
     * Replaces this panel's content with the prompt. On completion the label comes back and
     * runMigration starts again, so the cycle repeats until connect succeeds.
     */
    private void promptConnectionProperties() {
        DsConnectionPropertiesPromptPanel propertiesPanel = new DsConnectionPropertiesPromptPanel();
        SwingUtil.resetContainerTo(this, propertiesPanel);
        propertiesPanel.whenComplete(() -> {
            SwingUtil.resetContainerTo(this, textPane);
            runMigration();
        });
    }

    public void migrate() {
        new DigitalSentryDataMigrator(context).run();
    }

    /**
     * checkState throws IllegalStateException when the store reports it is unavailable, and
     * runMigration treats that as a connection failure. The store is assigned before the check, so
     * the context keeps it even when the check fails.
     */
    public void connect() {
        context.dsDataStore = buildDigitalSentryConnector();
        Preconditions.checkState(context.dsDataStore.isAvailable(), "Failed to connect to DigitalSENTRY database");
    }
    
    /**
     * True when at least one FileInfo row exists; main uses this to open with the overwrite
     * warning instead of the welcome text.
     */
    public static boolean hasDataThatWouldBeOverwritten(DataStore vxDataStore) {
        return vxDataStore.readOne(FileInfo.class).isPresent();
    }

    /**
     * Starts the wizard: an opening page (a warning instead when this system already holds
     * recordings that the migration would replace), then this page, which migrates when entered.
     */
    public static void main(String[] args) throws IOException {
        // The local store and product information must be in the context before the check on the
        // next lines reads vxDataStore and before this panel is built.
        MigrationContext context = new MigrationContext();
        Injector vx = buildVxConnector();
        context.vxDataStore = vx.getInstance(DataStore.class);
        context.vxProductInfo = vx.getInstance(ProductInformation.class);
        String opening = hasDataThatWouldBeOverwritten(context.vxDataStore) ? "MigrationOverwriteWarning.txt" : "MigrationWelcome.txt";
        AdvancedWizardControls wizard = new AdvancedWizardControls(ImmutableList.of(
                new WizardTextFromResourcePanel("DigitalSENTRY migration", opening),
                new DigitalSentryMigrationMain(context)));
        SwingUtil.showWizard("DigitalSENTRY migration", wizard);
    }

    @Override
    protected void onEntry(WizardDirection direction, JButton nextButton, JButton backButton, AdvancedWizardControls controls) {
        // Only forward entry starts work, and Back is disabled so the user cannot leave the page
        // while the background migration runs.
        if (direction == WizardDirection.NEXT) {
            backButton.setEnabled(false);
            ParallelUtil.doAsynchronous(this::runMigration);
        }
    }
}
