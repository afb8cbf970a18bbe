package com.meldavik.vms.ds.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.onvif.GenericOnvifDeviceDriver;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.dsvideo.XPAReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.swing.AdvancedWizardControls;
import com.meldavik.vms.util.swing.WizardPanel;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.awt.Component;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy recorder migration as the wizard's Migrate page runs it: the DigitalSENTRY
 * database (here HSQL in its place, read through the "DigitalSentry" unit) and an XPA archive file
 * become devices of this system, a volume, a segment and a clip; a camera with no recording is dropped.
 */
class DigitalSentryMigrationTest {
    @TempDir
    static Path config;
    @TempDir
    static Path archive;
    static JpaDataStoreImpl vx;
    static JpaDataStoreImpl ds;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"dsmigration\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        vx = new JpaDataStoreImpl(provider);
        vx.start();
        try (DbTransaction tx = vx.beginReadWriteTransaction()) {
            DataStorageInfo local = vx.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            // The volume VxPro made at its start, which the migration replaces.
            vx.insert(VolumeInfo.builder().id(UUID.randomUUID().toString()).path("/initial").dataStorage(local).build());
            tx.commit();
        }

        // The legacy database's tables, in HSQL in place of SQL Server.
        String url = "jdbc:hsqldb:mem:digitalsentry";
        try (Connection c = DriverManager.getConnection(url, "admin", "admin"); Statement s = c.createStatement()) {
            s.execute("create table IPCameras (CameraID bigint primary key, IPAddress varchar(64), InputNumber int, PortNumber int,"
                    + " UserName varchar(64), Password varchar(64), RecordAudio int)");
            s.execute("create table CameraAssignment (CameraID bigint primary key, CameraTypeID int, CameraType varchar(64),"
                    + " DisplayText varchar(64), Disabled boolean)");
            s.execute("create table StorageLocations (StorageLocationId bigint primary key, Drive varchar(256), ReservedForStorage boolean,"
                    + " available boolean, MinFreeMB bigint, TotalMB bigint)");
            s.execute("create table VideoFile (VideoFileId bigint primary key, StorageLocationId bigint, FileDate int, FileNumber int,"
                    + " FifteenMinute int, flags int)");
        }
        ds = new JpaDataStoreImpl(new DigitalSentryDatabaseProvider() {
            @Override
            public String getConnectionUrl() {
                return url;
            }
        });
        ds.start();
    }

    @AfterAll
    static void stop() {
        ds.stop();
        vx.stop();
    }

    @Test
    void migratesCamerasVolumesAndRecordingsAndDropsCamerasWithoutRecordings() throws Exception {
        DateTime recorded = new DateTime(2025, 3, 4, 10, 0);
        long fifteenMinute = recorded.getMillis() / TimeUnit.MINUTES.toMillis(15);
        DateTime fileTime = new DateTime(fifteenMinute * TimeUnit.MINUTES.toMillis(15));
        Path dir = Files.createDirectories(archive.resolve(String.format("%02d", fileTime.getMonthOfYear()))
                .resolve(String.format("%02d", fileTime.getDayOfMonth())));
        Files.write(dir.resolve("000000FF.XPA"), xpaFile(recorded.getMillis(), recorded.plusMinutes(1).getMillis()));

        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:digitalsentry", "admin", "admin"); Statement s = c.createStatement()) {
            s.execute("insert into IPCameras values (1, ' 10.1.1.1 ', 1, 80, 'root', 'secret', 0)");
            s.execute("insert into IPCameras values (2, '10.1.1.2', 1, 80, 'root', 'secret', 0)");
            s.execute("insert into CameraAssignment values (1, 154, 'Onvif', 'Lobby', false)");
            s.execute("insert into CameraAssignment values (2, 157, 'Axis', 'Dock', false)");
            s.execute("insert into StorageLocations values (7, '" + archive + "', true, true, 50, 200)");
            s.execute("insert into StorageLocations values (8, 'E:', false, true, 50, 200)");
            s.execute("insert into VideoFile values (1, 7, 0, 255, " + fifteenMinute + ", 0)");
        }

        MigrationContext context = new MigrationContext();
        context.vxDataStore = vx;
        context.dsDataStore = ds;
        new DigitalSentryMigrationMain(context).migrate();

        // Only the camera with a recording is kept, with the driver its assignment type names.
        List<DeviceInfo> devices = vx.readAll(DeviceInfo.class);
        assertEquals(1, devices.size());
        DeviceInfo lobby = devices.get(0);
        assertEquals(new Ip("10.1.1.1"), lobby.getIp());
        assertEquals("Lobby", lobby.getName().get());
        assertEquals(GenericOnvifDeviceDriver.ID, lobby.getDriver().get());

        DataSourceInfo video = vx.readOne(DataSourceInfo.class).get();
        assertEquals(DataSourceTypeEnum.VIDEO, video.getStreamType());
        assertEquals(1L, video.getDsLegacyId().get().longValue());

        // The reserved storage location became the one volume, a quarter of it left free.
        VolumeInfo volume = vx.readOne(VolumeInfo.class).get();
        assertEquals(1, vx.readAll(VolumeInfo.class).size());
        assertEquals(archive.toString(), volume.getPath());
        assertEquals(0.25, volume.getFreeSpace(), 1e-9);

        SegmentInfo segment = vx.readOne(SegmentInfo.class).get();
        assertEquals(video.getId(), segment.getDataSource().getId());
        assertEquals(1, segment.getTrackId());
        ClipInfo clip = vx.readOne(ClipInfo.class).get();
        assertEquals(recorded.minusSeconds(5).getMillis(), clip.getStartTime().getMillis());
        assertEquals(recorded.plusMinutes(1).plusSeconds(5).getMillis(), clip.getEndTime().get().getMillis());
    }

    @Test
    void theMigratePageStartsGoingForwardAndAsksForTheConnectionWhenTheDatabaseIsUnreachable() throws Exception {
        MigrationContext context = new MigrationContext();
        WizardPanel opening = new WizardPanel("Welcome");
        DigitalSentryMigrationMain migrate = new DigitalSentryMigrationMain(context);
        AdvancedWizardControls wizard = new AdvancedWizardControls(List.of(opening, migrate));
        JButton back = button(wizard, "< Back");
        assertFalse(back.isEnabled());

        // Nothing listens on the legacy database's port, so connecting fails and the page shows the
        // connection prompt in place of its progress text; Back stays off while it is on the page.
        DigitalSentryDatabaseProvider.connectionProperties.port = 1;
        wizard.next();
        assertFalse(back.isEnabled());
        long until = System.currentTimeMillis() + 30_000;
        while (!(migrate.getComponent(0) instanceof DsConnectionPropertiesPromptPanel) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(migrate.getComponent(0) instanceof DsConnectionPropertiesPromptPanel);

        // What the user types is what the next connection uses.
        DsConnectionPropertiesPromptPanel prompt = (DsConnectionPropertiesPromptPanel) migrate.getComponent(0);
        prompt.host.setText(" 127.0.0.2 ");
        prompt.port.setValue(2);
        prompt.connectButton.doClick();
        assertEquals("127.0.0.2", DigitalSentryDatabaseProvider.connectionProperties.host);
        assertEquals(2, DigitalSentryDatabaseProvider.connectionProperties.port);
    }

    @Test
    void aLegacyStreamHasNoFrameBeyondItsFirstAndLast() throws Exception {
        Path file = Files.write(archive.resolve("legacy.XPA"), xpaFile(1000L, 2000L));
        try (VxFileReader stream = XPAReader.openFileReader(FileAccessFactory.create(file), 1, 0)) {
            stream.iterEnd();
            assertFalse(stream.hasNextFrame(false));
            assertTrue(stream.hasNextFrame(true));
            stream.iterBegin();
            assertFalse(stream.hasNextFrame(true));
        }
    }

    private static JButton button(Component component, String text) {
        if (component instanceof JButton && text.equals(((JButton) component).getText())) {
            return (JButton) component;
        }
        if (component instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) component).getComponents()) {
                JButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An XPA file of one H.264 stream (stream 1, track 0): the header, one stream descriptor and
     * two frames at the given times.
     */
    private static byte[] xpaFile(long... frameTimes) {
        int entries = 1 + frameTimes.length;
        int descriptorAt = 28;
        int payload = 8 + 40;
        int indexAt = descriptorAt + 28 + payload;
        ByteBuffer b = ByteBuffer.allocate(indexAt + 32 * entries).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(28).putInt(32).putInt(0).putLong(indexAt).putInt(entries);
        b.position(descriptorAt + 28);
        b.putInt(1).putInt(40).putInt(40).putInt(2);
        putGuid(b, UUID.fromString("e436eb83-524f-11ce-9f53-0020af0ba770"));
        putGuid(b, UUID.fromString("405eacd5-25b9-4209-a4c2-117c3a428b6f"));
        b.position(indexAt);
        b.putLong(0).putInt(0).putInt(payload).putLong(descriptorAt).putLong(0);
        for (long time : frameTimes) {
            b.putLong((time + 11644473600000L) * 10000).putInt(0).putInt(0).putLong(0).putLong(0);
        }
        return b.array();
    }

    private static void putGuid(ByteBuffer b, UUID guid) {
        ByteBuffer big = ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits());
        b.putInt(big.getInt(0)).putShort(big.getShort(4)).putShort(big.getShort(6));
        for (int i = 8; i < 16; i++) {
            b.put(big.get(i));
        }
    }
}
