/*
 * Supplies JDBC settings for a SQL Server database named DigitalSentry and acts as its own schema
 * provider, with an empty schema and no patches. Host, user and password come from system
 * properties with fixed defaults. The port comes from a system property, then the Windows
 * registry, then a fixed fallback. checkSchema only opens and closes a connection to prove the
 * server is reachable.
 */
package com.meldavik.vms.ds.migration;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.platform.WinRegistry;
import com.sun.jna.platform.win32.WinReg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("mssql")
@Component
public class DigitalSentryDatabaseProvider implements DatabaseProvider, SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(DigitalSentryDatabaseProvider.class);

    /**
     * Public, static and mutable, and shared by every instance. Its fields are read from system
     * properties when the class initializes, so those properties must be set before then.
     */
    public static ConnectionProperties connectionProperties = new ConnectionProperties();

    public static class ConnectionProperties {
        String host = System.getProperty("host", "127.0.0.1");
        /**
         * The port is taken from the port property first, then the registry value, then 49159. A
         * non-numeric value throws NumberFormatException while the object is built.
         */
        int port = Integer.parseInt(System.getProperty("port", readPortFromReg().orElse("49159")));
        String username = System.getProperty("username", "admin");
        String password = System.getProperty("password", "admin");

        /**
         * Leaves the password out, which is why checkSchema can log the whole object.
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
     * Catching Throwable means any registry failure, native ones included, just yields an empty
     * value. Non-Windows systems always get an empty value.
     */
    private static Optional<String> readPortFromReg() {
        if (SystemUtils.IS_WINDOWS) {
            try {
                String portInReg = WinRegistry.readStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Microsoft SQL Server\\DS_MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp",
                    "TcpPort").orElse(null);
                LOG.info("Port in registry is {}", portInReg);
                return Optional.ofNullable(portInReg);
            } catch (Throwable e) {
                LOG.warn("Caught exception attempting to read port from registry", e);
            }
        }
        return Optional.empty();
    }

    @Override
    public String getConnectionUrl() {
        return String.format("jdbc:sqlserver://%s:%d;databasename=DigitalSentry",
            connectionProperties.host,
            connectionProperties.port);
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
        // Always reports the database as intact.
        return false;
    }

    @Override
    public void checkSchema() {
        LOG.info("Connecting to MS SQL with {}", connectionProperties);
        Properties props = new Properties();
        props.put("user", getUser());
        props.put("password", getPassword());
        // The login timeout of five seconds stops an unreachable server from blocking the check
        // for long.
        props.put("loginTimeout", "5");
        try (Connection conn = DriverManager.getConnection(getConnectionUrl(), props);) {
            conn.isValid(5);
        } catch (Exception ex) {
            // Any connection failure, checked or not, is rethrown unchecked with the cause kept.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public SchemaProvider getSchemaProvider() {
        return this;
    }

    @Override
    public String getSchema() {
        // There is no schema to create; getPatchNames is empty and getPatch returns null for any
        // key.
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
