/*
 * Supplies the database schema script, the ordered list of patch names and the patch objects for
 * the "hsql" database provider, in place of the server's own provider. start must run before any
 * getter, because it fills all three fields: the patch map, then the manifest from
 * META-INF/patches/patch.manifest, then the schema text from META-INF/db_schema.sql. Patches come
 * from two sources, three Java classes registered by name and every patch.sql resource found under
 * META-INF/patches. Each text patch is named by its "-- Patch:" header line, and getPatch looks
 * patches up by the names the manifest lists.
 */
package com.meldavik.vms.pelcotools.db;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.db.api.TextPatch;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.db.patches.AddSiteIdPatch;
import com.meldavik.vms.pelcotools.db.patches.FixSiteCertWarning;
import com.meldavik.vms.pelcotools.db.patches.RefactorFileStoragePatch;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.osgi.ResourceLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Toolbox's schema, for the same "hsql" database provider the VxS schema serves; in the
 * Toolbox this one replaces the VxS one.
 */
@Component(overrides = com.meldavik.vms.server.common.schemas.HsqlSchemaProvider.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
@Named("hsql")
public class HsqlSchemaProvider implements SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(HsqlSchemaProvider.class);

    /**
     * Maps each patch name to its patch. A name listed in the manifest but missing here makes
     * getPatch return null.
     */
    private Map<String, SchemaPatch> patches;
    /**
     * Holds patch names in file order, with comment lines removed.
     */
    private List<String> manifest;
    private String schema;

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
        return "pelcotools-hsql";
    }

    @Override
    public ClassLoader getPersistenceClassLoader() {
        return getClass().getClassLoader();
    }

    @Activate
    public void start() throws IOException {
        // The patches are loaded before the manifest is read, so both exist once start returns. If
        // either resource is missing, the stream passed on is null.
        patches = findSchemaPatches();
        manifest = readPatchManifest();
        schema = IOUtils.toString(getClass().getClassLoader().getResourceAsStream("META-INF/db_schema.sql"),
            StandardCharsets.UTF_8);
    }

    /**
     * Read the patch manifest. The manifest is a text file listing patch names, one per line.
     * Lines starting with # are skipped.
     */
    private List<String> readPatchManifest() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/patches/patch.manifest");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

            // Only lines whose first character is # are dropped, so a line such as " # note" with
            // a leading space is kept as a patch name.
            return reader.lines().filter(s -> !s.startsWith("#")).collect(Collectors.toList());
        } catch (IOException e) {
            LOG.warn("Caught exception attempting to read patch manifest:", e);
            return ImmutableList.of();
        }
    }

    private Map<String, SchemaPatch> findSchemaPatches() {
        HashMap<String, SchemaPatch> schemaPatches = new HashMap<>();

        // The Java patches go in first, so a patch.sql whose header has the same name replaces
        // them, because the later put overwrites the entry.
        schemaPatches.put("Refactor File Storage", new RefactorFileStoragePatch());
        schemaPatches.put("Add ID to Site table", new AddSiteIdPatch());
        schemaPatches.put("Fix Site cert warning", new FixSiteCertWarning());

        // For example, a script containing the line "-- Patch: Add index" is stored under the name
        // "Add index", taken from the first match.
        Pattern versionPattern = Pattern.compile("-- Patch: (.+)");

        ResourceLocator.scanForResources("META-INF/patches", "patch.sql", HsqlSchemaProvider.class)
                .stream()
                .map(r -> {
                    try (InputStream is = r.openStream()) {
                        return IOUtils.toString(is, StandardCharsets.UTF_8);
                    } catch (IOException ex) {
                        LOG.warn("Failed to read sql patch {}", r);
                    }
                    // A resource that cannot be read is logged and becomes null, which the
                    // following filter drops, so the other patches still load.
                    return null;
                })
                .filter(Objects::nonNull)
                .map(r -> {
                    String script = r;
                    // A script with no header is stored under this name, and each further script
                    // without one replaces the previous entry.
                    String name = "ERROR";
                    Matcher m = versionPattern.matcher(r);
                    if (m.find()) {
                        name = m.group(1);
                    }
                    return Pair.of(name, script);
                })
                .forEach(p -> schemaPatches.put(p.getKey(), new TextPatch(p.getValue())));

        return schemaPatches;
    }
}
