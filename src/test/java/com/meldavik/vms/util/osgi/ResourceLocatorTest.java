package com.meldavik.vms.util.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ResourceLocatorTest {

    @Test
    void findsThePatchScriptsUnderAFolderByEnding() {
        List<URL> found = ResourceLocator.scanForResources("META-INF/locator-test", "patch.sql",
                ResourceLocatorTest.class);
        assertEquals(List.of("a.patch.sql", "b.patch.sql"), found.stream()
                .map(url -> url.getPath().substring(url.getPath().lastIndexOf('/') + 1))
                .collect(Collectors.toList()));
    }
}
