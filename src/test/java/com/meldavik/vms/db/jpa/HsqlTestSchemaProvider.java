package com.meldavik.vms.db.jpa;

import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.inject.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;

/**
 * The embedded database's schema in the data store tests, found by the runtime like the programs'
 * own "hsql" schema provider: the script META-INF/hsqltest/schema.sql, unit "test-hsql", and the
 * patches a test adds.
 */
@Component
@Named("hsql")
public class HsqlTestSchemaProvider implements SchemaProvider {
    static final Map<String, SchemaPatch> PATCHES = new LinkedHashMap<>();

    @Override
    public String getSchema() {
        try {
            return IOUtils.toString(getClass().getClassLoader().getResourceAsStream("META-INF/hsqltest/schema.sql"),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<String> getPatchNames() {
        return new ArrayList<>(PATCHES.keySet());
    }

    @Override
    public SchemaPatch getPatch(String name) {
        return PATCHES.get(name);
    }

    @Override
    public String getPersistenceUnitName() {
        return "test-hsql";
    }
}
