package com.meldavik.vms.db.jpa.pgsql;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Where the PostgreSQL tools, data and backups are, and how the tools log in to the server.
 */
public interface DbToolsConfig {
    /**
     * Certificates for tools that log in over SSL with a client certificate.
     */
    interface SslConfig {
        Path getRootCert();

        Path getClientCert();

        Path getClientKey();
    }

    Path getBackupPath();

    /**
     * The folder of the PostgreSQL tools, ending in a separator, or empty to find them on the path.
     */
    String getBinPath();

    String getUser();

    String getPassword();

    String getDatabase();

    int getPort();

    /**
     * The server's data folder.
     */
    String getDataPath();

    /**
     * The name of the server's operating system service.
     */
    String getServiceName();

    /**
     * The client certificates the tools log in with; without them they log in with the password alone.
     */
    default Optional<SslConfig> getSslConfig() {
        return Optional.empty();
    }
}
