/*
 * Supplies the HSQL schema as the full text of a classpath SQL resource, declares no schema
 * patches, and names the "vxs-hsql" persistence unit, whose classes are resolved through the class
 * loader that loaded FileInfo.
 */
package com.meldavik.vms.server.common.schemas;

import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hsql Schema provider. This will read the schema from the embedded resource "META-INF/hsql/hsql_schema.sql",
 * looked up through this class's class loader, for use when generating hsql tables.
 */
@Component
@Named("hsql")
public class HsqlSchemaProvider implements SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(HsqlSchemaProvider.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchema() {
        try {
            // The resource is read whole as UTF-8 text, and it is read again on every call.
            return IOUtils.toString(this.getClass().getClassLoader().getResourceAsStream("META-INF/hsql/hsql_schema.sql"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
            // An IOException is logged first, then rethrown wrapped in a RuntimeException, so
            // callers only ever see an unchecked failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPatchNames() {
        // With an empty name list there is nothing to pass to getPatch, which throws for every
        // key.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaPatch getPatch(String key) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPersistenceUnitName() {
        return "vxs-hsql";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassLoader getPersistenceClassLoader() {
        // The persistence classes come from the loader of FileInfo, not from this class's own
        // loader.
        return FileInfo.class.getClassLoader();
    }

}
