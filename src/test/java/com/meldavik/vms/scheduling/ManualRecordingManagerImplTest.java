package com.meldavik.vms.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * A manual recording refused because its data source isn't there yet (a failover copy that comes
 * before the monitored recorder's data sources) doesn't block the next one of that owner on that
 * data source.
 */
class ManualRecordingManagerImplTest {

    @Test
    void aRequestForAMissingDataSourceLeavesNoSlotBehind() {
        AtomicReference<DataSourceInfo> stored = new AtomicReference<>();
        List<String> started = new ArrayList<>();
        ManualRecordingManagerImpl manager = new ManualRecordingManagerImpl();
        manager.bindDataStore((DataStore) Proxy.newProxyInstance(DataStore.class.getClassLoader(),
                new Class<?>[] {DataStore.class}, (p, method, args) -> Optional.ofNullable(stored.get())));
        manager.bindScheduledRecordingManager(new ScheduledRecordingManagerImpl(null, null, null, null) {
            @Override
            void startManualRecording(String owner, int preRecord, int postRecord, DataSourceInfo dataSource, DateTime now) {
                started.add(owner + " " + dataSource.getId());
            }
        });

        assertFalse(manager.newManualRecording(ManualRecording.builder().id("m1").dataSourceId("cam-1/video/1")
                .owner("vxs-a").build(), Optional.empty(), Optional.empty()));
        stored.set(DataSourceInfo.builder().id("cam-1/video/1").streamType(DataSourceTypeEnum.VIDEO)
                .parent(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build()).build());
        assertTrue(manager.newManualRecording(ManualRecording.builder().id("m2").dataSourceId("cam-1/video/1")
                .owner("vxs-a").build(), Optional.empty(), Optional.empty()));
        assertEquals(List.of("vxs-a cam-1/video/1"), started);
    }
}
