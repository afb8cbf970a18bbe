/*
 * Supplies the PostgreSQL schema and its patches, all loaded from the bundle when the component
 * activates. The manifest gives the ordered patch names, and the patch map looks up each script by
 * the name in its header line. Every getter returns the data cached at activation.
 */
package com.meldavik.vms.vxs.schemas;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = "type=pgsql")
public class PgsqlSchemaProvider implements SchemaProvider {
    private static final Logger LOG = LoggerFactory.getLogger(PgsqlSchemaProvider.class);

    private BundleContext context;

    private Map<String, String> patches;

    private List<String> manifest;

    private String schema;

    /**
     * The context has to be assigned before findSchemaPatches, because that method reads the
     * bundle from it. Failing to read the schema resource throws IOException, which fails
     * activation.
     */
    @Activate
    public void start(final BundleContext context) throws IOException {
        this.context = context;
        this.patches = findSchemaPatches();
        this.manifest = readPatchManifest();
        this.schema = IOUtils.toString(getClass().getClassLoader().getResourceAsStream("META-INF/pgsql/postgres_schema.sql"),
                StandardCharsets.UTF_8);
    }

    /**
     * Lines starting with "#" are comments; the other lines, in file order, become the patch names
     * returned by getPatchNames. A read failure gives an empty list, so no patches are named.
     */
    private List<String> readPatchManifest() {
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/pgsql/patches/patch.manifest");
                 final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                return reader.lines().filter(s -> !s.startsWith("#")).collect(Collectors.toList());
            } catch (IOException e) {
                LOG.warn("Caught exception attempting to read patch manifest:", e);
                return ImmutableList.of();
            }
    }

    /**
     * Searches the bundle's patches folder and its subfolders for "*.patch.sql". A script that
     * cannot be read is logged and dropped. Each remaining script is keyed by the first "-- Patch:
     * name" line it contains. For example, "-- Patch: add_index" gives the key "add_index", and a
     * script with no such line gets the key "ERROR". Two scripts with the same key make
     * Collectors.toMap throw IllegalStateException, which fails activation.
     */
    private Map<String, String> findSchemaPatches() {
        final Pattern versionPattern = Pattern.compile("-- Patch: (.+)");

        return Collections.list(context.getBundle().findEntries("META-INF/pgsql/patches", "*.patch.sql", true))
                .stream().map(r -> {
                    try (InputStream is = r.openStream()) {
                        return IOUtils.toString(is, StandardCharsets.UTF_8);
                    } catch (IOException ex) {
                        LOG.warn("Failed to read sql patch {}", r);
                        return null;
                    }
                })
                .filter(r -> r != null)
                .map(r -> {
                            String script = r;
                            String name = "ERROR";
                            Matcher m = versionPattern.matcher(r);
                            if (m.find()) {
                                name = m.group(1);
                            }

                            return Pair.of(name, script);
                        }
                ).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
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
    public String getPatch(final String name) {
        return patches.get(name);
    }

    @Override
    public String getPersistenceUnitName() {
        return "vxs-pgsql";
    }

    @Override
    public ClassLoader getPersistenceClassLoader() {
        return FileInfo.class.getClassLoader();
    }
}
