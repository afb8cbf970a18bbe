package com.meldavik.vms.db.api;

import java.util.List;

/**
 * Abstraction over how provide_platform should store the current database
 * schema, along with the patches built since the last release.
 *
 */
public interface SchemaProvider {

    /**
     * Retrieve the current DDL for the provide_platform database.
     *
     * @return The current DDL, in JDBC executable form.
     */
    String getSchema();

    /**
     * Returns the list of patch names available, for both new and upgraded installs.
     */
    List<String> getPatchNames();

    /**
     * Reads an unscoped patch file.
     *
     * @param patchId
     *            the name of the patch file
     * @return
     *            the content of the patch as a single string
     */
    String getPatch(String patchId);


    /**
     * There are many persistent providers available over the java platform. There can be conflicts over which
     * persistence provider will be used when several are available. To avoid undefined behavior, these parameters
     * allow for one to specify which provider shall be used.
     *
     * For more information about this, please refer to the Java Persistence specification.
     */

    /**
     * The persistence provider class loader. This classloader has to be able to get the persistence provider that
     * shall be used to manage and access the entity model
     */
    default ClassLoader getPersistenceClassLoader() {
        // By default, this uses the class loader of the implementing class.
        return getClass().getClassLoader();
    }

    /**
     * Name of the persistence unit where the data entities are defined. The default unit name is "judidb".
     */
    default String getPersistenceUnitName() {
        // The persistence unit name must match a unit declared in the JPA configuration; otherwise
        // the EntityManagerFactory cannot be created.
        return "judidb";
    }

}
