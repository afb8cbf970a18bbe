package com.meldavik.vms.serenity.handler.aggregation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.aggregation.AggregationImpl;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.configuration.ConfigStoreImpl;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityClientBuilderProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.MemberValidationCredentials;
import com.meldavik.vms.serenity.types.NewMember;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.Exports;
import com.meldavik.vms.serenity.types.NewExport;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.server.common.caches.DataSourceInfoCache;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.PublicKeyInfrastructureUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.AggregationInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On VxPro: members are checked, added, read and removed by the cluster aggregation
 * component against a member system's serenity API (a local HTTPS peer here).
 */
class MembersHandlerTest {

    @TempDir
    static Path config;
    static final List<String> users = new CopyOnWriteArrayList<>();
    static HttpsServer peer;
    static JpaDataStoreImpl dataStore;
    static SerenityClientBuilderProvider clients;
    static AggregationImpl aggregation;
    static MembersHandler handler;
    static RemoteExportsHandler exportsHandler;
    static RemoteDataSourcesHandler dataSourcesHandler;
    static final byte[] SNAPSHOT = {(byte) 0xff, (byte) 0xd8, 1, 2};
    static volatile ExportStatusEnum remoteExportStatus = ExportStatusEnum.PENDING;
    static final List<Event> remoteEvents = new CopyOnWriteArrayList<>();
    static final List<String> eventQueries = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        byte[] system = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(
                SystemRepresentation.builder().id("site-b").name("Site B")
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS, URI.create("/system/5.5/bookmarks"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_EXPORTS, URI.create("/system/5.5/exports"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DEVICES, URI.create("/system/5.5/devices"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, URI.create("/system/5.5/data_sources"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_EVENTS, URI.create("/system/5.5/events"))
                        .build());
        byte[] refused = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(
                SerenityError.builder().code(SerenityCode.UNAUTHENTICATED).message("bad credentials").build());
        peer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        peer.createContext("/system", exchange -> {
            String user = decode(exchange.getRequestHeaders().getFirst("X-Serenity-User"));
            String password = decode(exchange.getRequestHeaders().getFirst("X-Serenity-Password"));
            users.add(user);
            boolean ok = "admin".equals(user) && "s3cret".equals(password);
            byte[] body = ok ? system : refused;
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.meldavik.resource+json");
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        byte[] versions = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(
                Versions.builder().currentVersion("5.4").addSupportedVersions("5.4").build());
        peer.createContext("/system/versions", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.meldavik.resource+json");
            exchange.sendResponseHeaders(200, versions.length);
            exchange.getResponseBody().write(versions);
            exchange.close();
        });
        peer.createContext("/system/5.5/exports", exchange -> {
            String user = decode(exchange.getRequestHeaders().getFirst("X-Serenity-User"));
            Object answer = null;
            int status = 401;
            if ("admin".equals(user) && exchange.getRequestMethod().equals("POST")) {
                status = 201;
                exchange.getResponseHeaders().add("Location", "/system/5.5/exports/e1");
            } else if ("admin".equals(user) && exchange.getRequestURI().getPath().endsWith("/e1")) {
                status = 200;
                answer = Export.builder().id("e1").name("gate").format(ExportFormatEnum.MkvZip)
                        .initiated(DateTime.now()).percentComplete(remoteExportStatus == ExportStatusEnum.SUCCESSFUL ? 100.0 : 0.0)
                        .status(remoteExportStatus)
                        .addLinks(SerenityRelationEnum.SELF, URI.create("/system/5.5/exports/e1")).build();
            } else if ("admin".equals(user)) {
                status = 200;
                answer = Exports.builder().addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT,
                        URI.create("/system/5.5/exports")).build();
            }
            byte[] body = answer == null ? new byte[0] : ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(answer);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.meldavik.resource+json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        byte[] devices = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(Devices.builder()
                .addDevices(Device.builder().id("d1").ip(new Ip("10.0.0.5")).type(DeviceTypeEnum.CAMERA)
                        .state(DeviceStateEnum.ONLINE).commissioned(true)
                        .addLinks(SerenityRelationEnum.SELF, URI.create("/system/5.5/devices/d1")).build()).build());
        byte[] dataSources = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(DataSources.builder()
                .addDataSources(DataSource.builder().id("ds1").ip(new Ip("10.0.0.5")).live(true).recorded(true)
                        .state(DeviceStateEnum.ONLINE).type(DataSourceTypeEnum.VIDEO)
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DEVICE, URI.create("/system/5.5/devices/d1"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT, URI.create("/system/5.5/data_sources/ds1/snapshot"))
                        .addDataInterfaces(DataInterface.builder().protocol(StreamProtocolEnum.MJPEG_PULL).multicast(false)
                                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, URI.create("/system/5.5/mjpeg/d1/ds1")).build())
                        .build()).build());
        peer.createContext("/system/5.5/devices", exchange -> reply(exchange, "application/vnd.meldavik.resource+json", devices));
        peer.createContext("/system/5.5/data_sources", exchange -> {
            boolean snapshot = exchange.getRequestURI().getPath().endsWith("/snapshot");
            reply(exchange, snapshot ? "image/jpeg" : "application/vnd.meldavik.resource+json", snapshot ? SNAPSHOT : dataSources);
        });
        // The member's events changed after modified_since, as its events handler filters them.
        peer.createContext("/system/5.5/events", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            eventQueries.add(String.valueOf(query));
            DateTime since = query == null ? null : new DateTime(query.substring("modified_since=".length()));
            reply(exchange, "application/vnd.meldavik.resource+json", ObjectMapperFactory.createDefaultMapper()
                    .writeValueAsBytes(Events.builder().addEvents(remoteEvents.stream()
                            .filter(e -> since == null || e.getLastModified().get().isAfter(since)).collect(Collectors.toList())).build()));
        });
        peer.start();

        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"),
                "{\"databaseName\":\"members\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();

        Authorization auth = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == Optional.class ? Optional.empty() : null);
        EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);
        clients = new SerenityClientBuilderProvider();
        clients.start();
        aggregation = new AggregationImpl(dataStore, clients, new ConfigStoreImpl());
        aggregation.start();
        handler = new MembersHandler(dataStore, events, auth, new SerenityPagingHelper(dataStore),
                new ConfigStoreImpl(), aggregation);
        exportsHandler = new RemoteExportsHandler(auth, dataStore, new RemoteClientProvider(dataStore, auth, clients),
                null, aggregation);
        LocalCluster cluster = new LocalCluster();
        cluster.start();
        MemberInfoCache members = new MemberInfoCache(cluster, dataStore);
        members.start();
        dataSourcesHandler = new RemoteDataSourcesHandler(dataStore, auth, cluster, new RemoteClientProvider(dataStore, auth, clients),
                new DataSourceInfoCache(dataStore, cluster), aggregation, members);
    }

    @AfterAll
    static void stop() {
        aggregation.stop();
        clients.stop();
        dataStore.stop();
        peer.stop(0);
    }

    @Test
    void memberCredentialsAreCheckedOnTheMemberSystem() {
        users.clear();
        assertTrue(handler.checkMemberCredentials(credentials("s3cret")).isValue());
        assertFalse(handler.checkMemberCredentials(credentials("wrong")).isValue());
        assertEquals(List.of("admin", "admin"), users);
    }

    @Test
    void addedMemberIsReadRefusedCredentialsShownAndDeletedMemberRemoved() throws Exception {
        handler.addMember(NewMember.builder().host(new Host("127.0.0.1")).port(peer.getAddress().getPort())
                .username("admin").password("s3cret").bandwidth(0).build());
        MemberInfo member = awaitMember(m -> m.getMemberStateEnum() == MemberStateEnum.ONLINE);
        assertEquals("site-b", member.getSystem().getId());
        assertEquals(Optional.of("Site B"), member.getSystem().getName());
        assertEquals("5.4", member.getSerenityVersion());
        // The member's links are what the remote handlers create resources through.
        assertEquals("/system/5.5/bookmarks",
                ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS, member.getSystem()));
        long memberId = member.getMemberId().get();
        // The member reads back without its password, which is write-only.
        assertEquals("site-b", handler.getMember(memberId).getId());
        // The data source's copy keeps the member's MJPEG pull interface, which remote MJPEG sessions open through.
        assertEquals(Optional.of(URI.create("/system/5.5/mjpeg/d1/ds1")), dataStore.getById(DataSourceInfo.class, "ds1").get()
                .getDataInterfaces().stream().filter(DataInterfaceExpert::isMjpegPull).findFirst().flatMap(DataInterfaceInfo::getUnicastUri));
        // The member's data source is copied under its device, so the remote handler finds it and
        // takes its snapshot from the member.
        UriInfo noQuery = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> new MultivaluedHashMap<String, String>());
        Response snapshot = dataSourcesHandler.getRemoteSnapshot("ds1", "image/jpeg", noQuery);
        assertEquals(200, snapshot.getStatus());
        assertArrayEquals(SNAPSHOT, (byte[]) snapshot.getEntity());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)).get()
                    .setPassword(CryptoUtil.encryptString("changed"));
            tx.commitAndClose();
        }
        handler.refreshMember(memberId);
        member = awaitMember(m -> m.getMemberStateEnum() == MemberStateEnum.UNAUTHORIZED);
        assertEquals(Optional.of(401), member.getHttpStatusCode());
        assertEquals("bad credentials", member.getErrorMessage());

        // An export made on the member through its handler is kept as a local copy, read again
        // from the member when asked.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readOne(MemberInfo.class).get().setPassword(CryptoUtil.encryptString("s3cret"));
            tx.commitAndClose();
        }
        Response created = exportsHandler.createRemoteExport(member.getSystem(),
                NewExport.builder().format(ExportFormatEnum.MkvZip).name("gate").build());
        assertEquals(201, created.getStatus());
        ExportInfo copy;
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            copy = dataStore.getById(ExportInfo.class, "e1").get();
            assertEquals("site-b", copy.getSystem().get().getId());
        }
        assertEquals(ExportStatusEnum.PENDING, copy.getStatus());
        remoteExportStatus = ExportStatusEnum.SUCCESSFUL;
        aggregation.syncRemoteSiteResourceWithLocalDb(copy);
        assertEquals(ExportStatusEnum.SUCCESSFUL, dataStore.getById(ExportInfo.class, "e1").get().getStatus());

        handler.deleteMember(memberId);
        // The member and its system go in one transaction: wait on the system, which a read of the
        // member would load while the removal runs.
        for (int i = 0; i < 100 && dataStore.readOne(SystemInfo.class, SystemInfo.Field.ID.isEqualTo("site-b")).isPresent(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dataStore.readOne(MemberInfo.class).isPresent());
        assertFalse(dataStore.readOne(SystemInfo.class, SystemInfo.Field.ID.isEqualTo("site-b")).isPresent());
        assertFalse(dataStore.getById(ExportInfo.class, "e1").isPresent());
        assertFalse(dataStore.getById(DataSourceInfo.class, "ds1").isPresent());
    }

    @Test
    void memberEventsChangedSinceTheCursorAreCopiedAndGoWithTheMember() throws Exception {
        DateTime t0 = new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC);
        remoteEvents.add(remoteEvent("ev1", t0));
        remoteEvents.add(Event.builder(remoteEvent("ev2", t0.plusSeconds(1))).ackState(AckStateEnum.SILENCED).wakeup(300).build());
        handler.addMember(NewMember.builder().host(new Host("127.0.0.1")).port(peer.getAddress().getPort())
                .username("admin").password("s3cret").bandwidth(0).build());
        long memberId = awaitMember(m -> m.getMemberStateEnum() == MemberStateEnum.ONLINE).getMemberId().get();
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            EventInfo copy = dataStore.getById(EventInfo.class, "ev1").get();
            assertEquals("site-b", copy.getSystem().get().getId());
            assertEquals("/system/5.5/events/ev1/ack", ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_ACK, copy));
            // A silenced event's copy keeps its wakeup, or the copy would wake at once.
            assertEquals(Optional.of(300), dataStore.getById(EventInfo.class, "ev2").get().getWakeup());
            assertEquals(t0.plusSeconds(1).getMillis(), cursor().getMillis());
        }

        // The next refresh asks only for what changed since the cursor and copies only the newer event.
        remoteEvents.add(remoteEvent("ev3", t0.plusSeconds(2)));
        handler.refreshMember(memberId);
        for (int i = 0; i < 100 && !dataStore.getById(EventInfo.class, "ev3").isPresent(); i++) {
            Thread.sleep(100);
        }
        assertEquals("modified_since=" + t0.plusSeconds(1), eventQueries.get(eventQueries.size() - 1));
        assertEquals(3, dataStore.readAll(EventInfo.class, EventInfo.Field.SYSTEM.exists()).size());
        assertEquals(t0.plusSeconds(2).getMillis(), cursor().getMillis());

        handler.deleteMember(memberId);
        for (int i = 0; i < 100 && dataStore.readOne(SystemInfo.class, SystemInfo.Field.ID.isEqualTo("site-b")).isPresent(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dataStore.readOne(SystemInfo.class, SystemInfo.Field.ID.isEqualTo("site-b")).isPresent());
        assertFalse(dataStore.getById(EventInfo.class, "ev1").isPresent());
    }

    private static DateTime cursor() {
        return dataStore.readOne(AggregationInfo.class).flatMap(AggregationInfo::getLastResourceTime).get();
    }

    private static Event remoteEvent(String id, DateTime modified) {
        return Event.builder().id(id).ackState(AckStateEnum.ACK_NEEDED).ackTime(modified).audibleNotify(true)
                .severity(3).situationType("system/client_push").sourceDeviceId("d1").time(modified).lastModified(modified)
                .addLinks(SerenityRelationEnum.SELF, URI.create("/system/5.5/events/" + id))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ACK, URI.create("/system/5.5/events/" + id + "/ack")).build();
    }

    private static MemberInfo awaitMember(Predicate<MemberInfo> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Optional<MemberInfo> member = dataStore.readOne(MemberInfo.class);
            if (member.isPresent() && condition.test(member.get())) {
                return member.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("member not as expected: " + dataStore.readOne(MemberInfo.class));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static MemberValidationCredentials credentials(String password) {
        return MemberValidationCredentials.builder().host(new Host("127.0.0.1")).port(peer.getAddress().getPort())
                .username("admin").password(password).build();
    }

    private static String decode(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static SSLContext selfSignedContext() throws Exception {
        KeyStore keyStore = PublicKeyInfrastructureUtil.generateCertWithKeyStore(
                "127.0.0.1", "test", "test", "peer", "password");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "password".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
