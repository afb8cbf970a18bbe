package com.meldavik.md.snmp.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.md.snmp.SNMPAgent;
import com.meldavik.md.snmp.providers.RegistryProvider;
import com.meldavik.md.snmp.providers.RegistryProviderImpl;
import com.meldavik.md.snmp.providers.WinServicesProvider;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;

/**
 * The components table: a component with its own database is online only when both services
 * run, not installed when either is missing; versions come from the registry or read "Unknown".
 */
class ComponentsMetricTest {

    @Test
    void rowsCarryVersionAndCombinedServiceStatus() throws Exception {
        Map<ServiceNameMetricEnum, ServiceStatusMetricEnum> states = new EnumMap<>(ServiceNameMetricEnum.class);
        states.put(ServiceNameMetricEnum.PRO_SERVICE, ServiceStatusMetricEnum.SERVICE_RUNNING);
        states.put(ServiceNameMetricEnum.PRO_DATABASE_SERVICE, ServiceStatusMetricEnum.SERVICE_RUNNING);
        states.put(ServiceNameMetricEnum.CORE_SERVICE, ServiceStatusMetricEnum.SERVICE_STOPPED);
        states.put(ServiceNameMetricEnum.MEDIA_GATEWAY_SERVICE, ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED);
        states.put(ServiceNameMetricEnum.STORAGE_SERVICE, ServiceStatusMetricEnum.SERVICE_RUNNING);
        states.put(ServiceNameMetricEnum.STORAGE_DATABASE_SERVICE, ServiceStatusMetricEnum.SERVICE_NOT_INSTALLED);
        WinServicesProvider services = states::get;

        ComponentsMetric metric = new ComponentsMetric(new Registry(), services);
        metric.update();

        DefaultMOTable<?, ?, ?> table = registeredTable(metric);
        assertRow(table, "0", "ProServer", "5.1.0", ComponentStatusEnum.SERVICE_ONLINE);
        assertRow(table, "1", "Core", "Unknown", ComponentStatusEnum.SERVICE_OFFLINE);
        assertRow(table, "2", "Media Gateway", "Unknown", ComponentStatusEnum.SERVICE_NOT_INSTALLED);
        assertRow(table, "3", "Storage", "Unknown", ComponentStatusEnum.SERVICE_NOT_INSTALLED);
    }

    @Test
    void aHostWithoutTheRegistryReadsUnknownVersions() {
        ComponentsMetric metric = new ComponentsMetric(new RegistryProviderImpl(), service -> ServiceStatusMetricEnum.SERVICE_RUNNING);
        metric.update();

        DefaultMOTable<?, ?, ?> table = registeredTable(metric);
        assertRow(table, "0", "ProServer", "Unknown", ComponentStatusEnum.SERVICE_ONLINE);
        assertRow(table, "1", "Core", "Unknown", ComponentStatusEnum.SERVICE_ONLINE);
    }

    private static void assertRow(DefaultMOTable<?, ?, ?> table, String index, String name, String version,
            ComponentStatusEnum status) {
        MOTableRow row = table.getModel().getRow(new OID(index));
        assertEquals(name, row.getValue(2).toString());
        assertEquals(version, row.getValue(3).toString());
        assertEquals(status.getStatus(), row.getValue(4).toInt());
    }

    private static DefaultMOTable<?, ?, ?> registeredTable(ComponentsMetric metric) {
        AtomicReference<ManagedObject> registered = new AtomicReference<>();
        metric.register(new SNMPAgent("127.0.0.1/0", "public", new File(System.getProperty("java.io.tmpdir"))) {
            @Override
            public synchronized void registerManagedObject(ManagedObject managedObject) {
                registered.set(managedObject);
            }
        });
        return (DefaultMOTable<?, ?, ?>) registered.get();
    }

    /** Only the ProServer version is recorded; the uninstall subtrees are empty. */
    private static final class Registry implements RegistryProvider {
        @Override
        public List<String> readStringSubKeys(int hkey, String key) {
            return Collections.emptyList();
        }

        @Override
        public boolean registryValueExists(int hkey, String key, String value) {
            return key.equals("Software\\Pelco\\ProServer") && value.equals("CurrentVersion");
        }

        @Override
        public String readString(int hkey, String key, String value) {
            return "5.1.0";
        }
    }
}
