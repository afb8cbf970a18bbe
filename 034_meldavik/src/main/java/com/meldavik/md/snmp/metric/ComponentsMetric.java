/*
 * Publishes a read-only SNMP table with one row for each of four server components, giving an id,
 * service name, installed version and running status. The constructor builds five columns over a
 * single integer index, and `register` hands the table to the agent. The table stays empty until
 * `update` runs; each call clears the model and rebuilds all four rows under the model's lock.
 * Versions come from the Windows registry through `RegistryProvider`, and statuses come from
 * `WinServicesProvider`. Registry lookups that fail or find nothing report "Unknown" and do not
 * throw.
 */
package com.meldavik.md.snmp.metric;

import com.google.inject.Inject;
import com.meldavik.md.snmp.SNMPAgent;
import com.meldavik.md.snmp.providers.RegistryProvider;
import com.meldavik.md.snmp.providers.WinServicesProvider;
import com.meldavik.vms.inject.Component;

import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

import java.util.List;

/**
 * Snmp implementation of the Components metric. This metric represents the detailed information for each
 * of the installed components.
 */
@Component
public class ComponentsMetric implements Metric {
    public static final String UNINSTALL_REGISTRY_PREFIX = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    public static final String WOW6432NODE_REGISTRY_PREFIX =
            "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    public static final String CORE_REGISTRY_DISPLAY_NAME = "VideoXpert Core";
    public static final String MELDAVIK_REGISTRY_PREFIX = "Software\\Pelco\\";
    public static final String PRO_REGISTRY_KEY = "ProServer";
    public static final String MEDIA_GATEWAY_REGISTRY_KEY = "Media Gateway";
    public static final String STORAGE_REGISTRY_KEY = "Storage";
    public static final String VERSION_UNKNOWN = "Unknown";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String DISPLAY_VERSION = "DisplayVersion";
    public static final String CURRENT_VERSION = "CurrentVersion";

    /**
     * Root OID of the table; each row appears beneath it under its single integer index.
     */
    public static final OID VxComponentsMetricOID = new OID(".1.3.6.1.4.1.25066.10.1.2.1.1");

    // registry root handle of HKEY_LOCAL_MACHINE
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private final DefaultMOTable table;
    private final MOColumn[] columns;
    private final MOMutableTableModel model;
    private final RegistryProvider registryProvider;
    private final WinServicesProvider winServicesProvider;

    @Inject
    public ComponentsMetric(RegistryProvider registryProvider, WinServicesProvider winServicesProvider) {
        // Five columns, whose positions match the `Variable` array slots filled in `addRow`.
        this.columns = new MOColumn[5];
        this.registryProvider = registryProvider;
        this.winServicesProvider = winServicesProvider;

        // One integer sub-index, so each row is addressed by a single number, here 0 to 3 from
        // `update`.
        MOTableSubIndex[] subIndexes = new MOTableSubIndex[1];
        subIndexes[0] = new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER);
        MOTableIndex indexDef = new MOTableIndex(subIndexes, false);

        // add the columns
        addColumn(0, SMIConstants.SYNTAX_NULL);
        // Column 0 uses `SYNTAX_NULL` and `addRow` always stores null in it, so the data lives in
        // columns 1 to 4.
        addColumn(1, SMIConstants.SYNTAX_INTEGER);
        addColumn(2, SMIConstants.SYNTAX_OCTET_STRING);
        addColumn(3, SMIConstants.SYNTAX_OCTET_STRING);
        addColumn(4, SMIConstants.SYNTAX_INTEGER);

        // The `columns` array must be fully filled by `addColumn` before this line, because the
        // table is built from it.
        table = new DefaultMOTable(VxComponentsMetricOID, indexDef, columns);
        // The model is cast to the mutable type so that `update` can clear it and add rows; it is
        // also the lock object used there.
        model = (MOMutableTableModel)table.getModel();
        table.setVolatile(true);
    }

    @Override
    public void register(SNMPAgent agent) {
        // Registration only exposes the table; it holds no rows until `update` has run.
        agent.registerManagedObject(table);
    }

    @Override
    public void update() {
        // Locking the model keeps concurrent `update` calls from interleaving their clear and add
        // steps.
        synchronized (model) {
            // Clearing first means every row is rebuilt fresh, and re-adding an index never
            // collides with an old row.
            model.clear();
            // The row index is zero-based while the id column is one-based, so row "0" carries id
            // 1 and row "3" carries id 4.
            addRow("0", 1, ServiceNameMetricEnum.PRO_SERVICE,
                    getInstalledComponentVersion(PRO_REGISTRY_KEY),
                    getComponentAndDatabaseStatus(ServiceNameMetricEnum.PRO_SERVICE,
                            ServiceNameMetricEnum.PRO_DATABASE_SERVICE));
            addRow("1", 2, ServiceNameMetricEnum.CORE_SERVICE, getCoreVersion(),
                    getComponentStatus(ServiceNameMetricEnum.CORE_SERVICE));
            addRow("2", 3, ServiceNameMetricEnum.MEDIA_GATEWAY_SERVICE,
                    getInstalledComponentVersion(MEDIA_GATEWAY_REGISTRY_KEY),
                    getComponentStatus(ServiceNameMetricEnum.MEDIA_GATEWAY_SERVICE));
            addRow("3", 4, ServiceNameMetricEnum.STORAGE_SERVICE,
                    getInstalledComponentVersion(STORAGE_REGISTRY_KEY),
                    getComponentAndDatabaseStatus(ServiceNameMetricEnum.STORAGE_SERVICE,
                            ServiceNameMetricEnum.STORAGE_DATABASE_SERVICE));
        }
    }

    /**
     * Combines two services into one state. It is online only when both are running, and not
     * installed when either is missing. For example, a running component with a stopped database
     * gives offline.
     */
    private ComponentStatusEnum getComponentAndDatabaseStatus(ServiceNameMetricEnum componentName,
                                                              ServiceNameMetricEnum databaseName) {
        ComponentStatusEnum returnState;
        ServiceStatusMetricEnum componentStatus = winServicesProvider.getStatus(componentName);
        ServiceStatusMetricEnum databaseStatus = winServicesProvider.getStatus(databaseName);
        if (componentStatus == ServiceStatusMetricEnum.SERVICE_RUNNING &&
                databaseStatus == ServiceStatusMetricEnum.SERVICE_RUNNING) {
            returnState = ComponentStatusEnum.SERVICE_ONLINE;
        } else if (componentStatus == ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED ||
                databaseStatus == ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED) {
            returnState = ComponentStatusEnum.SERVICE_NOT_INSTALLED;
        } else {
            returnState = ComponentStatusEnum.SERVICE_OFFLINE;
        }

        return returnState;
    }

    /**
     * Maps one service state to a component state: running gives online, not installed stays not
     * installed, and anything else gives offline.
     */
    private ComponentStatusEnum getComponentStatus(ServiceNameMetricEnum service) {
        ComponentStatusEnum returnState;
        ServiceStatusMetricEnum status = winServicesProvider.getStatus(service);
        if (status == ServiceStatusMetricEnum.SERVICE_RUNNING) {
            returnState = ComponentStatusEnum.SERVICE_ONLINE;
        } else if (status == ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED) {
            returnState = ComponentStatusEnum.SERVICE_NOT_INSTALLED;
        } else {
            returnState = ComponentStatusEnum.SERVICE_OFFLINE;
        }

        return returnState;
    }

    /**
     * The core component is found by display name under the uninstall keys. The Wow6432Node view
     * is searched only when the first search yields "Unknown", either because no match was found
     * or because a match had no version.
     */
    private String getCoreVersion() {
        // get core version
        String coreVersion = getVersionFromRegistryUninstallSubtree(UNINSTALL_REGISTRY_PREFIX);
        if (coreVersion.equals(VERSION_UNKNOWN)) {
            // fall back to the Wow6432Node
            coreVersion = getVersionFromRegistryUninstallSubtree(WOW6432NODE_REGISTRY_PREFIX);
        }
        return coreVersion;
    }

    /**
     * Lists every subkey of the given uninstall root and returns the `DisplayVersion` of the first
     * entry whose `DisplayName` equals the core display name.
     */
    private String getVersionFromRegistryUninstallSubtree(String registryRootKey) {
        // read all of the uninstall entries
        try {
            List<String> componentRegistryKeys = registryProvider.readStringSubKeys(
                    HKEY_LOCAL_MACHINE, registryRootKey);
            for (String key : componentRegistryKeys) {
                // An entry that fails to read is skipped so the scan goes on. A matching entry
                // without a `DisplayVersion` also lets the loop continue to later keys.
                try {
                    if (registryProvider.registryValueExists(HKEY_LOCAL_MACHINE,
                            registryRootKey + "\\" + key, DISPLAY_NAME)) {
                        String displayName = registryProvider.readString(HKEY_LOCAL_MACHINE,
                                registryRootKey + "\\" + key, DISPLAY_NAME);
                        // A null display name would throw here and be caught below, so that entry
                        // is skipped.
                        if (displayName.equals(CORE_REGISTRY_DISPLAY_NAME)) {
                            // this is it
                            if (registryProvider.registryValueExists(HKEY_LOCAL_MACHINE,
                                    registryRootKey + "\\" + key, DISPLAY_VERSION)) {
                                return registryProvider.readString(HKEY_LOCAL_MACHINE,
                                        registryRootKey + "\\" + key, DISPLAY_VERSION);
                            }
                        }
                    }
                } catch (Exception e1) {
                    // skip it
                }
            }
        } catch (Exception e2) {
            // return default of unknown without logging
            return VERSION_UNKNOWN;
        }
        // default to unknown if not found
        return VERSION_UNKNOWN;
    }

    /**
     * Reads `CurrentVersion` from the prefix key joined with the component name, for example the
     * prefix followed by "Storage". It returns "Unknown" when the value is absent or any registry
     * call throws.
     */
    private String getInstalledComponentVersion(String componentKey) {
        String returnKey = VERSION_UNKNOWN;
        try {
            if (registryProvider.registryValueExists(HKEY_LOCAL_MACHINE,
                    MELDAVIK_REGISTRY_PREFIX + componentKey, CURRENT_VERSION)) {
                return registryProvider.readString(HKEY_LOCAL_MACHINE,
                        MELDAVIK_REGISTRY_PREFIX + componentKey, CURRENT_VERSION);
            }
        } catch (Exception e) {
            // just return default which is Unknown
        }
        return returnKey;
    }

    private void addColumn(int col, int type) {
        // The column id equals its array position, and every column is read-only.
        columns[col] = new MOColumn(col, type, MOAccessImpl.ACCESS_READ_ONLY);
    }

    private void addRow(String rowname, int id, ServiceNameMetricEnum name, String versionNumber,
                           ComponentStatusEnum status) {
        // Slot positions must match the column order set in the constructor. Slot 0 stays null for
        // the `SYNTAX_NULL` column.
        Variable[] row = new Variable[5];
        row[0] = null;
        row[1] = new Integer32(id);
        row[2] = new OctetString(name.getName());
        row[3] = new OctetString(versionNumber);
        row[4] = new Integer32(status.getStatus());
        // The row name becomes a one-element OID and matches the table's single integer sub-index.
        model.addRow(new DefaultMOMutableRow2PC(new OID(rowname), row));
    }
}
