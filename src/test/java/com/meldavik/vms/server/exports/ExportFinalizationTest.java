package com.meldavik.vms.server.exports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The end of an export as a server runs it, through the export view the consumer task builds: the
 * finished archive is stored under the export's name in the export directory (numbered when the
 * name is taken) and the export is marked successful; a failed export goes back to the queue.
 */
class ExportFinalizationTest {

    @TempDir
    static Path config;
    @TempDir
    Path exportDir;
    static JpaDataStoreImpl dataStore;

    private final List<Object> events = new ArrayList<>();
    private final Deque<String> pending = new ArrayDeque<>();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"exportfinalization\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    private ExportViewImpl view(String id) {
        ExportInfo export = ExportInfo.builder().id(id).name("Front door").status(ExportStatusEnum.EXPORTING)
                .initiated(DateTime.now()).build();
        dataStore.insert(export);
        ExportInfo stored = dataStore.getById(ExportInfo.class, id).get();
        AtomicReference<LocalOrRemoteFile> exportDirRef = new AtomicReference<>(new LocalOrRemoteFile(exportDir.toString()));
        FifoStore<String> pendingExports = new FifoStore<String>() {
            public void push(String datum) { pending.add(datum); }
            public String pop() { return pending.poll(); }
            public boolean isEmpty() { return pending.isEmpty(); }
            public int size() { return pending.size(); }
        };
        return new ExportViewImpl(stored, Collections.emptyList(), null, null, false,
                new ExportWriter(stored, dataStore, exportDirRef),
                new ExportUpdater(stored, pendingExports, dataStore, (topic, event) -> events.add(event)));
    }

    @Test
    void finishedExportIsStoredUnderItsNameAndMarkedSuccessful() throws Exception {
        byte[] first = "first archive".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second archive".getBytes(StandardCharsets.UTF_8);

        view("e1").setBinaryData(new ByteArrayInputStream(first), first.length);
        view("e2").setBinaryData(new ByteArrayInputStream(second), second.length);

        assertArrayEquals(first, Files.readAllBytes(exportDir.resolve("Front door.zip")));
        assertArrayEquals(second, Files.readAllBytes(exportDir.resolve("Front door1.zip")));
        ExportInfo stored = dataStore.getById(ExportInfo.class, "e2").get();
        assertEquals(ExportStatusEnum.SUCCESSFUL, stored.getStatus());
        assertEquals(Long.valueOf(second.length), stored.getSize().get());
        assertTrue(stored.isStoredLocally());
        assertEquals(InternalSituationTypeEnum.SYSTEM_EXPORT_SUCCESS, ((SerenityEvent) events.get(1)).getSituation());
    }

    @Test
    void failedExportGoesBackToTheQueueWithItsReason() {
        ExportViewImpl view = view("e3");

        view.releaseAndReset(ExportStatusReasonEnum.UNRETRIEVABLE);

        ExportInfo stored = dataStore.getById(ExportInfo.class, "e3").get();
        assertEquals(ExportStatusEnum.PENDING, stored.getStatus());
        assertEquals(ExportStatusReasonEnum.UNRETRIEVABLE, stored.getReason().get());
        assertEquals(Integer.valueOf(1), stored.getFailures());
        assertEquals("e3", pending.poll());
    }
}
