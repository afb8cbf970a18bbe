package com.meldavik.vms.pelcotools.changeStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Change;

import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A device written to the Toolbox database reaches every ChangeStream subscriber through
 * the DeviceChangeNotifier hook; a subscriber whose stream fails is dropped.
 */
class DeviceChangeStreamTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static ChangeEventListenerImpl listener;
    static DeviceChangeNotifier notifier;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"toolboxchanges\"}");
        HsqlSchemaProvider schema = new HsqlSchemaProvider();
        schema.start();
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(schema);
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        listener = new ChangeEventListenerImpl();
        listener.start();
        notifier = new DeviceChangeNotifier(listener, dataStore);
        notifier.start();
    }

    @AfterAll
    static void stop() {
        notifier.stop();
        listener.stop();
        dataStore.stop();
    }

    @Test
    void insertedDeviceIsStreamedAndFailingStreamIsDropped() throws Exception {
        BlockingQueue<Change> received = new LinkedBlockingQueue<>();
        AtomicInteger brokenCalls = new AtomicInteger();
        listener.subscribe("good", observer(received::add));
        listener.subscribe("broken", observer(c -> {
            brokenCalls.incrementAndGet();
            throw new IllegalStateException("stream closed");
        }));

        insert("cam-1", "Lobby", "10.0.0.5");
        Change first = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        assertEquals(Change.Type.Add, first.getType());
        assertEquals("cam-1", first.getMsgId());
        assertEquals("Lobby", first.getDevice().getName());

        insert("cam-2", "Gate", "10.0.0.6");
        assertEquals("cam-2", received.poll(10, TimeUnit.SECONDS).getMsgId());
        assertEquals(1, brokenCalls.get());
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    private static void insert(String id, String name, String ip) throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceDbObject.builder().id(id).name(name).ip(InetAddress.getByName(ip)).build());
            tx.commit();
        }
    }

    private static StreamObserver<Change> observer(java.util.function.Consumer<Change> onNext) {
        return new StreamObserver<>() {
            @Override
            public void onNext(Change value) {
                onNext.accept(value);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }
}
