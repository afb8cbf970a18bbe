package com.meldavik.vms.util.osgi;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds resources on the class path by folder and name ending, such as the SQL patch scripts
 * shipped beside a schema provider.
 */
public class ResourceLocator {

    private ResourceLocator() {
    }

    /**
     * The resources under folder (sub-folders included) whose names end with suffix, as seen by
     * the class loader of clazz, in name order; e.g. ("META-INF/patches", "patch.sql", ..) finds
     * META-INF/patches/0042-add-index.patch.sql.
     */
    public static List<URL> scanForResources(String folder, String suffix, Class<?> clazz) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        try {
            return ClassPath.from(clazz.getClassLoader()).getResources().stream()
                    .filter(r -> r.getResourceName().startsWith(prefix) && r.getResourceName().endsWith(suffix))
                    .sorted(Comparator.comparing(ClassPath.ResourceInfo::getResourceName))
                    .map(ClassPath.ResourceInfo::url)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to scan the class path for " + prefix + "*" + suffix, ex);
        }
    }
}
