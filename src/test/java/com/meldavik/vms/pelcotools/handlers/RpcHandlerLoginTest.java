package com.meldavik.vms.pelcotools.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.BoolValue;
import com.google.protobuf.BytesValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.StringValue;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.pelcotools.authentication.UserAuthenticationService;
import com.meldavik.vms.pelcotools.changeStream.ChangeEventListenerImpl;
import com.meldavik.vms.pelcotools.changeStream.ChangeStreamService;
import com.meldavik.vms.pelcotools.db.HsqlDataStoreManager;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetDevicesRequest;
import com.meldavik.vms.pelcotools.grpc.GetLocalConfigRequest;
import com.meldavik.vms.pelcotools.grpc.LoginRequest;
import com.meldavik.vms.pelcotools.grpc.MeldavikToolsServiceGrpc;
import com.meldavik.vms.pelcotools.grpc.ReportField;
import com.meldavik.vms.pelcotools.grpc.ReportFilter;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.grpc.Site;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigRequest;
import com.meldavik.vms.pelcotools.reporting.ReportTemplateHandler;
import com.meldavik.vms.util.network.Host;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Toolbox gRPC server started by RPCHandler on the port of its configuration serves
 * GRPCServiceImpl: Login issues a token, the local configuration is stored and read back under it,
 * and calls with a wrong token or password are refused; a changed password is the one that logs
 * in next. GetDevices streams the stored devices, only the local ones when asked for those.
 * A removed site takes its report templates along. A stored device found again with new
 * credentials keeps its password encrypted, so its driver gets the password back.
 */
class RpcHandlerLoginTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static HsqlDataStoreManager dataStoreMgr;
    static RPCHandler rpcHandler;
    static ManagedChannel channel;
    static MeldavikToolsServiceGrpc.MeldavikToolsServiceBlockingStub tools;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"toolboxrpc\"}");
        Files.writeString(config.resolve(GrpcConfig.CONFIG_NAME + ".json"), "{\"port\":" + port + "}");

        HsqlSchemaProvider schema = new HsqlSchemaProvider();
        schema.start();
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(schema);
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        dataStoreMgr = new HsqlDataStoreManager();
        dataStoreMgr.bindDataStore(dataStore);
        ChangeEventListenerImpl changes = new ChangeEventListenerImpl();
        changes.start();
        dataStoreMgr.bindCacheEventListener(changes);
        UserAuthenticationService users = new UserAuthenticationService(dataStoreMgr, new ChangeStreamService());
        DriverControlbox driverControl = new DriverControlbox(null, null, null, dataStore, null, null);
        GRPCServiceImpl service = new GRPCServiceImpl(dataStoreMgr, dataStore, null, null, users, null, null, null,
                null, null, driverControl);

        rpcHandler = new RPCHandler(service);
        rpcHandler.start();
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        tools = MeldavikToolsServiceGrpc.newBlockingStub(channel);
    }

    @AfterAll
    static void stop() {
        channel.shutdownNow();
        rpcHandler.stop();
        dataStore.stop();
    }

    @Test
    void loginThenStoreAndReadLocalConfig() {
        String token = tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("secret")
                .setClientName("test").build()).getAuthToken();
        assertFalse(token.isEmpty());

        ByteString layout = ByteString.copyFromUtf8("{\"layout\":\"2x2\"}");
        assertEquals(token, tools.updateLocalConfig(UpdateLocalConfigRequest.newBuilder().setAuthToken(token)
                .setConfig(BytesValue.of(layout)).build()).getAuthToken());
        assertEquals(layout, tools.getLocalConfig(GetLocalConfigRequest.newBuilder().setAuthToken(token).build())
                .getConfig());

        assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
                () -> tools.getLocalConfig(GetLocalConfigRequest.newBuilder().setAuthToken("not-a-token").build()))
                .getStatus().getCode());
        assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
                () -> tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("wrong").build()))
                .getStatus().getCode());
    }

    @Test
    void getDevicesStreamsLocalDevices() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceDbObject.builder().id("local-cam").ip(InetAddress.getByName("10.0.0.31")).local(true).build());
            dataStore.insert(DeviceDbObject.builder().id("site-cam").ip(InetAddress.getByName("10.0.0.32")).local(false).siteId(7L).build());
            tx.commit();
        }
        String token = tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("secret").build()).getAuthToken();

        List<String> local = new ArrayList<>();
        tools.getDevices(GetDevicesRequest.newBuilder().setAuthToken(token).setLocal(BoolValue.of(true)).build())
                .forEachRemaining(device -> local.add(device.getId()));
        assertEquals(List.of("local-cam"), local);
        List<String> all = new ArrayList<>();
        tools.getDevices(GetDevicesRequest.newBuilder().setAuthToken(token).build())
                .forEachRemaining((Device device) -> all.add(device.getId()));
        assertEquals(2, all.size());
    }

    @Test
    void changedPasswordIsTheOneThatLogsInNext() {
        String token = tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("secret").build()).getAuthToken();
        String newToken = tools.updateLocalConfig(UpdateLocalConfigRequest.newBuilder().setAuthToken(token)
                .setPassword(StringValue.of("secret-2")).build()).getAuthToken();
        assertNotEquals(token, newToken);
        assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
                () -> tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("secret").build()))
                .getStatus().getCode());

        String again = tools.login(LoginRequest.newBuilder().setUsername("admin").setPassword("secret-2").build()).getAuthToken();
        tools.updateLocalConfig(UpdateLocalConfigRequest.newBuilder().setAuthToken(again)
                .setPassword(StringValue.of("secret")).build());
    }

    @Test
    void removedSiteTakesItsReportTemplatesAlong() {
        String siteId = dataStoreMgr.addSite(SiteDbObject.builder().alias("vx").host(new Host("10.0.0.40")).port(443)
                .userName("admin").password("x").systemId("sys-40").state(Site.State.ONLINE).type(Site.Type.VX).build());
        new ReportTemplateHandler(dataStore).addTemplate(ReportSchema.newBuilder().setType(ReportSchema.Type.Device)
                .setTitle("Devices").addFormat(ReportSchema.ReportFormatType.Csv)
                .addReportFilter(ReportFilter.newBuilder().setSiteId(StringValue.of(siteId)).setType(ReportFilter.DataFilterType.Device))
                .addField(ReportField.newBuilder().setType(ReportField.Type.device_name).setName("name").setSelected(true))
                .build(), Optional.empty());

        dataStoreMgr.removeSite(siteId);

        assertFalse(dataStoreMgr.getSite(siteId).isPresent());
        assertEquals(List.of(), new ReportTemplateHandler(dataStore).getReportTemplates());
    }

    @Test
    void rediscoveredDeviceKeepsItsNewPasswordEncrypted() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceDbObject.builder().id("cam-51").ddid("ddid-51").ip(InetAddress.getByName("10.0.0.51"))
                    .local(true).build());
            tx.commit();
        }
        DeviceInformation info = DeviceInformation.builder().withId("ddid-51").build();
        DeviceDriver driver = proxy(DeviceDriver.class, (name, args) -> name.equals("getDeviceInformation") ? info : null);
        DriverManager drivers = proxy(DriverManager.class, (name, args) -> Optional.of(driver));
        DriverManagerControl control = proxy(DriverManagerControl.class,
                (name, args) -> name.equals("getManagedDevice") ? Optional.of(proxy(ManagedDevice.class, (n, a) -> null)) : null);
        DriverControlbox rediscovery = new DriverControlbox(control, drivers, null, dataStore,
                new DeviceMatchingService(dataStore), null);

        assertEquals(List.of(), rediscovery.discoverDeviceViaDriver(new Host("10.0.0.51"), Optional.empty(),
                UUID.randomUUID(), Optional.of("admin"), Optional.of("pw-51")));

        DeviceDbObject stored;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            stored = dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo("cam-51")).get();
            dataStore.remove(stored);
            tx.commit();
        }
        assertNotEquals(Optional.of("pw-51"), stored.getPassword());
        assertEquals("pw-51", DriverControlbox.buildInitializationData(stored).getCredentials().get().getPassword());
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answer.answer(m.getName(), a));
    }
}
