package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.NewVolume;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recording volumes added through their handler on the embedded database: a local folder
 * and an SMB share with its credentials belong to this server's data storage; a relative path is
 * refused.
 */
class VolumesHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static VolumesHandler handler = new VolumesHandler();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"volumes\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            tx.commit();
        }
        handler.setDataStore(dataStore);
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void volumesBelongToTheLocalStorageAndARelativePathIsRefused() {
        Response local = handler.addVolume(NewVolume.builder().path("/srv/video").build());
        Response share = handler.addVolume(NewVolume.builder().path("\\\\nas\\video").username("rec").password("pw").build());

        assertEquals(201, local.getStatus());
        assertEquals(201, share.getStatus());
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            for (Response created : List.of(local, share)) {
                URI location = created.getLocation();
                VolumeInfo volume = dataStore.getById(VolumeInfo.class,
                        location.getPath().substring(location.getPath().lastIndexOf('/') + 1)).get();
                assertEquals("local", volume.getDataStorage().getId());
            }
        }
        assertEquals("rec", dataStore.readOne(VolumeInfo.class, VolumeInfo.Field.PATH.isEqualTo("\\\\nas\\video"))
                .get().getUsername().get());

        assertEquals(403, assertThrows(WebApplicationException.class,
                () -> handler.addVolume(NewVolume.builder().path("video").build())).getResponse().getStatus());
        assertEquals(2, dataStore.readAll(VolumeInfo.class).size());
    }
}
