package com.meldavik.vms.util.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;

class ResourceLocatorTest {

    @Test
    void findsThePatchScriptsUnderAFolderByEnding() {
        List<URL> found = ResourceLocator.scanForResources("META-INF/locator-test", "patch.sql",
                ResourceLocatorTest.class);
        assertEquals(List.of("a.patch.sql", "b.patch.sql"), found.stream()
                .map(url -> url.getPath().substring(url.getPath().lastIndexOf('/') + 1))
                .collect(Collectors.toList()));
    }

    @Test
    void aBindCallbackSeesTheServicesRegisteredBeforeTheTrackerWasMade(@TempDir Path storage) throws Exception {
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        try {
            Runnable service = () -> { };
            felix.getBundleContext().registerService(Runnable.class, service, null);
            List<Runnable> bound = new ArrayList<>();
            try (MultiServiceTracker<Runnable> tracker = new MultiServiceTracker<>(felix.getBundleContext(),
                    Runnable.class)) {
                tracker.registerBindCallback(bound::add);
                assertEquals(List.of(service), bound);
            }
        } finally {
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
