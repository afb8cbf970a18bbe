/*
 * Supplies the PostgreSQL base schema and the ordered list of named patches used to upgrade it.
 * SQL patch scripts are found on the classpath and keyed by their header line, then two Java-coded
 * patches are added under fixed names. The manifest resource sets which patches are listed and in
 * what order, and the constructor fails if any listed name has no patch. All state is built during
 * construction and only read afterwards.
 */
package com.meldavik.vms.server.common.schemas;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.db.api.TextPatch;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.server.common.schemas.patches.BinaryResourcePatch;
import com.meldavik.vms.server.common.schemas.patches.DbBackupEnumsPatch;
import com.meldavik.vms.util.osgi.ResourceLocator;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Named("pgsql")
public class PgsqlSchemaProvider implements SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(PgsqlSchemaProvider.class);

    /**
     * This initialiser runs before the constructor body, so the Java patches added there go into
     * the scanned map and replace any script with the same name.
     */
    private Map<String, SchemaPatch> patches = findSchemaPatches();
    private List<String> manifest;
    private String schema;

    public PgsqlSchemaProvider() throws IOException {
        patches.put("BinaryResource Blobs", new BinaryResourcePatch());
        patches.put("DbBackupEnums to strings", new DbBackupEnumsPatch());
        LOG.info("Patches {}", patches.keySet());
        manifest = readPatchManifest();
        schema = IOUtils.toString(
                getClass().getClassLoader().getResourceAsStream("META-INF/pgsql/postgres_schema.sql"),
                StandardCharsets.UTF_8);
        // A manifest name with no matching script or Java patch throws IllegalStateException,
        // which stops construction instead of failing later during an upgrade.
        Preconditions.checkState(patches.keySet().containsAll(manifest), "Missing patches");
    }

    private List<String> readPatchManifest() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/pgsql/patches/patch.manifest");
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines starting with # and blank or whitespace-only lines are skipped; the remaining
            // lines keep file order, and getPatchNames returns them in that order.
            return br.lines()
                    .filter(s -> !s.startsWith("#"))
                    .filter(s -> !StringUtils.isWhitespace(s))
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            LOG.warn("Caught exception attempting to read patch manifest:", ex);
            // A read failure gives an empty manifest, which passes the containment check and lists
            // no patches.
            return ImmutableList.of();
        }
    }

    private Map<String, SchemaPatch> findSchemaPatches() {
        // The name is the text after the first header match up to the end of that line, e.g. a
        // script containing "-- Patch: Add index" is keyed "Add index".
        final Pattern versionPattern = Pattern.compile("-- Patch: (.+)");
        return ResourceLocator.scanForResources("META-INF/pgsql/patches", "patch.sql",
                PgsqlSchemaProvider.class)
                .stream()
                .map(r -> {
                    try (InputStream is = r.openStream()) {
                        return IOUtils.toString(is, StandardCharsets.UTF_8);
                    } catch (IOException ex) {
                        LOG.warn("Failed to read sql patch {}", r);
                        // Unreadable scripts are logged here and then dropped by the null filter
                        // that follows.
                        return null;
                    }
                })
                .filter(r -> r != null)
                .map(r -> {
                    String script = r;
                    // A script with no header is keyed ERROR; toMap rejects duplicate keys with
                    // IllegalStateException, so two scripts with the same name, or two without a
                    // header, stop construction.
                    String name = "ERROR";
                    Matcher m = versionPattern.matcher(r);
                    if (m.find()) {
                        name = m.group(1);
                    }
                    return Pair.of(name, new TextPatch(script));
                })
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public List<String> getPatchNames() {
        return manifest;
    }

    @Override
    public SchemaPatch getPatch(String key) {
        return patches.get(key);
    }

    @Override
    public String getPersistenceUnitName() {
        return "vxs-pgsql";
    }

    @Override
    public ClassLoader getPersistenceClassLoader() {
        // Entity classes are loaded through the class loader that holds FileInfo.
        return FileInfo.class.getClassLoader();
    }
}
