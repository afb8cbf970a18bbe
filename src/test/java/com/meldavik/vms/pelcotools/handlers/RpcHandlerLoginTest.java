package com.meldavik.vms.pelcotools.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.BoolValue;
import com.google.protobuf.BytesValue;
import com.google.protobuf.ByteString;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.pelcotools.authentication.UserAuthenticationService;
import com.meldavik.vms.pelcotools.changeStream.ChangeEventListenerImpl;
import com.meldavik.vms.pelcotools.changeStream.ChangeStreamService;
import com.meldavik.vms.pelcotools.db.HsqlDataStoreManager;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetDevicesRequest;
import com.meldavik.vms.pelcotools.grpc.GetLocalConfigRequest;
import com.meldavik.vms.pelcotools.grpc.LoginRequest;
import com.meldavik.vms.pelcotools.grpc.MeldavikToolsServiceGrpc;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigRequest;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 57: the Toolbox gRPC server started by RPCHandler on the port of its configuration serves
 * GRPCServiceImpl: Login issues a token, the local configuration is stored and read back under it,
 * and calls with a wrong token or password are refused. Job 59: GetDevices streams the stored
 * devices, only the local ones when asked for those.
 */
class RpcHandlerLoginTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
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
        HsqlDataStoreManager dataStoreMgr = new HsqlDataStoreManager();
        dataStoreMgr.bindDataStore(dataStore);
        dataStoreMgr.bindCacheEventListener(new ChangeEventListenerImpl());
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
}
