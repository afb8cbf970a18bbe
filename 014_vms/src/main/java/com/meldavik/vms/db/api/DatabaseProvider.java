package com.meldavik.vms.db.api;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies the connection details, the schema source and the corruption checks for one database
 * backend. Here "corrupted" means the database runs but its schema differs from the one expected.
 */
public interface DatabaseProvider {

    /**
     * Get the name of the database user.
     */
    String getUser();

    /**
     * Get the password of the database user.
     */
    String getPassword();

    /**
     * Get a JDBC connection URL string.
     */
    String getConnectionUrl();

    /**
     * @return true if the database is up and running, but the schema is not the most recent one.
     */
    boolean isCorrupted();

    /**
     * Checks the database's schema and flags it as corrupt IFF there is a schema mismatch with what the VMS expects.
     */
    void checkSchema();

    /**
     * Checks if a JDBC exception is an indication the database is corrupt, and flags and reports the corruption if so.
     * A provider may also throw its own exception from here. Providers that detect no corruption keep this default,
     * which leaves the exception to the data store's own translation.
     */
    default void checkException(Throwable e) {
    }

    /**
     * Extra properties handed to the JDBC driver with each connection, by property name.
     */
    default Map<String, String> getExtraJdbcProperties() {
        return Collections.emptyMap();
    }

    /**
     * Called by the data store before it opens a database block on a thread, and paired with
     * {@link #afterOperation()} when that block is closed. Providers that need no per-operation
     * preparation keep these defaults.
     */
    default void beforeOperation() {
    }

    default void afterOperation() {
    }

    /**
     * Obtain the provider for current schema ddl and patches
     *
     * @return SchemaProvider for this data store
     */
    SchemaProvider getSchemaProvider();
}
