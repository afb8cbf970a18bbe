package com.meldavik.vms.db.api;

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
     * Checks if a JDBC exception is an indication the database is corrupt.
     */
    boolean checkExceptionForCorruption(Throwable e);

    /**
     * Obtain the provider for current schema ddl and patches
     *
     * @return SchemaProvider for this data store
     */
    SchemaProvider getSchemaProvider();
}
