package com.meldavik.vms.serenity.handler.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Log;
import com.meldavik.vms.serenity.types.Logs;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log bundle of a server through its handler: the log files are zipped into the archive
 * folder, listed, downloaded and deleted.
 */
class LogsHandlerTest {

    @TempDir
    Path logs;

    @Test
    void logBundleHoldsTheLogFiles() throws Exception {
        Files.writeString(logs.resolve("server.log"), "started");
        System.setProperty("logs.dir", logs.toString());
        List<Object> reported = Collections.synchronizedList(new ArrayList<>());
        EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> reported.add(args[0]));
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductType.VXS : null);
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
        LogsHandler handler = new LogsHandler(Optional.empty(), events, product, null);
        handler.start();
        try {
            assertEquals(202, handler.generateLog().getStatus());
            Logs listed = handler.getLogs();
            for (int i = 0; i < 100 && listed.getLogs().isEmpty(); i++) {
                Thread.sleep(100);
                listed = handler.getLogs();
            }
            Log log = listed.getLogs().get(0);

            File data = (File) handler.getLogData(log.getId()).getEntity();
            assertTrue(data.getName().startsWith("VxStorageLogs-"));
            try (ZipFile zip = new ZipFile(data)) {
                ZipEntry entry = zip.getEntry("logs/server.log");
                assertEquals("started", new String(zip.getInputStream(entry).readAllBytes()));
            }

            handler.deleteLog(log.getId());
            assertTrue(handler.getLogs().getLogs().isEmpty());
            assertEquals(List.of(InternalSituationTypeEnum.ADMIN_LOG_ADDED, InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED,
                    InternalSituationTypeEnum.ADMIN_LOG_REMOVED), reported);
        } finally {
            handler.stop();
            System.clearProperty("logs.dir");
            RequestContext.clearContext();
        }
    }
}
