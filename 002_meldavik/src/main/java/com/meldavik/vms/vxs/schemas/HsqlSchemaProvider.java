/*
 * Supplies the HSQL database schema, read from a bundled SQL resource. It offers no patches and
 * names the persistence unit and class loader used for the entity types.
 */
package com.meldavik.vms.vxs.schemas;

import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = "type=hsql")
public class HsqlSchemaProvider implements SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(HsqlSchemaProvider.class);

    @Override
    public String getSchema() {
        // The resource is read again on every call. An IOException is logged and rethrown
        // unchecked, so callers never receive a partial schema.
        final String schema;
        try {
            schema = IOUtils.toString(getClass().getClassLoader().getResourceAsStream("META-INF/hsql/hsql_schema.sql"),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
            throw new RuntimeException(e);
        }
        return schema;
    }

    @Override
    public List<String> getPatchNames() {
        return Collections.emptyList();
    }

    @Override
    public String getPatch(final String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPersistenceUnitName() {
        return "vxs-hsql";
    }

    @Override
    public ClassLoader getPersistenceClassLoader() {
        return FileInfo.class.getClassLoader();
    }
}
