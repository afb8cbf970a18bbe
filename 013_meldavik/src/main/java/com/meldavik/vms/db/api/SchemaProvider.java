/*
 * Supplies a schema, the names of its patches and each patch by name, plus defaults for the
 * implementer's class loader and the persistence unit name judidb.
 */
package com.meldavik.vms.db.api;

import com.meldavik.vms.inject.Cardinality;

import java.util.List;

@Cardinality(single = true)
public interface SchemaProvider {

    String getSchema();

    List<String> getPatchNames();

    SchemaPatch getPatch(String name);

    default ClassLoader getPersistenceClassLoader() {
        return this.getClass().getClassLoader();
    }

    default String getPersistenceUnitName() {
        return "judidb";
    }
}
