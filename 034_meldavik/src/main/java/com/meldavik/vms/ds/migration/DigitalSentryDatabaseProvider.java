/*
 * Supplies JDBC connection settings for a legacy SQL Server database and acts as its own schema
 * provider, with an empty schema and no patches. Every value comes from the shared static
 * connectionProperties, each read from a system property with a default. checkSchema() does no
 * schema work; it opens a connection only to test that the server is reachable, and wraps any
 * failure in a RuntimeException.
 */
package com.meldavik.vms.ds.migration;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.platform.WinRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection details for the legacy DigitalSentry SQL Server database. No schema or patches are
 * managed here.
 */
// The migration wizard binds this itself; the programs run it only with the ds-migration feature.
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "ds-migration")
@Named("mssql")
public class DigitalSentryDatabaseProvider implements DatabaseProvider, SchemaProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DigitalSentryDatabaseProvider.class);

    /**
     * Shared by every instance; its fields are package-private, so code in this package can
     * overwrite them before a connection is made.
     */
    public static ConnectionProperties connectionProperties = new ConnectionProperties();

    /**
     * Values are read when an instance is built, and the shared instance is built at class
     * initialisation, so system properties set after that are not seen.
     */
    public static class ConnectionProperties {
        String host = System.getProperty("host", "127.0.0.1");
        /**
         * The system property wins, then the registry value, then 49159. A non-numeric value
         * throws NumberFormatException, which during static initialisation surfaces as
         * ExceptionInInitializerError.
         */
        int port = Integer.parseInt(System.getProperty("port",
                readPortFromReg().orElse("49159")));
        String username = System.getProperty("username", "admin");
        String password = System.getProperty("password", "admin");

        /**
         * Leaves out the password, so the log call in checkSchema does not print it.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("username", username)
                    .add("host", host)
                    .add("port", port)
                    .toString();
        }
    }

    /**
     * Returns empty on non-Windows systems, when the value is absent, or after any Throwable,
     * which is logged rather than thrown.
     */
    private static Optional<String> readPortFromReg() {
        if (SystemUtils.IS_WINDOWS) {
            try {
                String portInReg = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Microsoft\\Microsoft SQL Server\\DS_MSSQLSERVER\\MSSQLServer\\" +
                                "SuperSocketNetLib\\Tcp",
                        "TcpPort");
                LOG.info("Port in registry is {}", portInReg);
                return Optional.ofNullable(portInReg);
            } catch (Throwable t) {
                LOG.warn("Caught exception attempting to read port from registry", t);
            }
        }

        return Optional.empty();
    }

    @Override
    public String getConnectionUrl() {
        return String.format("jdbc:sqlserver://%s:%d;databasename=DigitalSentry",
                connectionProperties.host, connectionProperties.port);
    }

    @Override
    public String getPassword() {
        return connectionProperties.password;
    }

    @Override
    public String getUser() {
        return connectionProperties.username;
    }

    @Override
    public boolean isCorrupted() {
        return false;
    }

    @Override
    public void checkSchema() {
        LOG.info("Connecting to MS SQL with {}", connectionProperties);
        Properties props = new Properties();
        props.put("user", getUser());
        props.put("password", getPassword());
        // Limits the login to 5 seconds, and the isValid call below waits up to 5 seconds, so an
        // unreachable server fails quickly.
        props.put("loginTimeout", "5");
        try (Connection conn = DriverManager.getConnection(getConnectionUrl(), props)) {
            conn.isValid(5);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public SchemaProvider getSchemaProvider() {
        return this;
    }

    /**
     * There is no schema text, no patch names and no patches to apply.
     */
    @Override
    public String getSchema() {
        return "";
    }

    @Override
    public List<String> getPatchNames() {
        return Collections.emptyList();
    }

    @Override
    public SchemaPatch getPatch(String key) {
        return null;
    }

    @Override
    public String getPersistenceUnitName() {
        return "DigitalSentry";
    }

}
