package com.meldavik.vms.serenity.handler.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.reporting.SerenityReportManager;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.types.DayOfWeekEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.NewReportTemplate;
import com.meldavik.vms.serenity.types.ReportField;
import com.meldavik.vms.serenity.types.ReportFieldTypeEnum;
import com.meldavik.vms.serenity.types.ReportFilter;
import com.meldavik.vms.serenity.types.ReportTemplate;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.ReportTemplateInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.uri.UriComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Report templates through their handler on the embedded database: made from the report manager's schemas, kept
 * with their fields, filters and recurrence, changed by patch and deleted.
 */
class ReportTemplatesHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static List<Object> reported = new ArrayList<>();
    static ReportTemplatesHandler handler;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"reporttemplates\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        UserInfo owner;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            owner = dataStore.insert(UserInfo.builder().id(UUID.randomUUID().toString()).name("jane").domain("LOCAL")
                    .upnInLowerCase("jane@local").build());
            tx.commit();
        }
        Authorization auth = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContextUser":
                            return Optional.of(owner);
                        case "getPermittedReportTypes":
                            return EnumSet.of(ReportTypeEnum.EVENT, ReportTypeEnum.DEVICE);
                        case "getReportOwnerRestrictions":
                            return Optional.empty();
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> reported.add(args[0]));
        handler = new ReportTemplatesHandler(dataStore, auth, new SerenityPagingHelper(dataStore),
                new SerenityReportManager(null), events);
        RequestContext.getContext().setVersion(SerenityVersion.V5_8);
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        dataStore.stop();
    }

    @Test
    void templateIsKeptChangedAndDeleted() {
        URI location = handler.addTemplate(NewReportTemplate.builder().name("night events").type(ReportTypeEnum.EVENT)
                .duration(24).recur(ImmutableList.of(DayOfWeekEnum.MONDAY, DayOfWeekEnum.FRIDAY)).recurTime("02:00")
                .storageLocation(NetworkStorageInfo.builder().path("\\\\nas\\reports").username("rep").password("secret").build())
                .fields(ImmutableList.of(ReportField.builder().type(ReportFieldTypeEnum.SITUATION_NAME).name("What").enabled(true).build(),
                        ReportField.builder().type(ReportFieldTypeEnum.EVENT_TIME).enabled(true).build()))
                .filters(ImmutableList.of(ReportFilter.builder().type(ResourceTypeEnum.SITUATION)
                        .filterIds(ImmutableList.of("s1", "s2")).build()))
                .build()).getLocation();
        String id = location.getPath().substring(location.getPath().lastIndexOf('/') + 1);
        assertEquals(URI.create("/system/5.8/report_templates/" + id), location);

        ReportTemplate template = handler.getTemplate(id);
        assertEquals("night events", template.getName());
        assertEquals("jane", template.getOwner().get());
        assertEquals(Optional.of(24), template.getDuration());
        assertEquals(ImmutableList.of(DayOfWeekEnum.MONDAY, DayOfWeekEnum.FRIDAY), template.getRecur().get());
        assertEquals(ImmutableList.of("s1", "s2"), template.getFilters().get().get(0).getFilterIds().get());
        // The fields follow the event schema: the two sent are on, the others off.
        assertEquals("What", field(template, ReportFieldTypeEnum.SITUATION_NAME).getName().get());
        assertTrue(field(template, ReportFieldTypeEnum.EVENT_TIME).isEnabled());
        assertFalse(field(template, ReportFieldTypeEnum.EVENT_SEVERITY).isEnabled());
        // The password is kept encrypted and never shown.
        assertEquals(Optional.empty(), template.getStorageLocation().get().getPassword());
        try (com.meldavik.vms.util.Resource rx = dataStore.beginReadOnlyBlock()) {
            String stored = dataStore.getById(ReportTemplateInfo.class, id).get().getStoragePassword().get();
            assertNotEquals("secret", stored);
        }
        assertEquals(ImmutableList.of(id), handler.getTemplates(uriInfo("/system/5.8/report_templates"), null)
                .getReportTemplates().stream().map(ReportTemplate::getId).collect(ImmutableList.toImmutableList()));

        // No longer recurring: the storage location goes; an empty filter list drops the filter.
        handler.updateTemplate(id, ReportTemplate.Patch.builder().name("all events").recur(null)
                .filters(ImmutableList.of()).fields(ImmutableList.of(
                        ReportField.builder().type(ReportFieldTypeEnum.EVENT_SEVERITY).enabled(true).build())).build());
        template = handler.getTemplate(id);
        assertEquals("all events", template.getName());
        assertEquals(Optional.empty(), template.getRecur());
        assertEquals(Optional.empty(), template.getStorageLocation());
        assertTrue(template.getFilters().get().isEmpty());
        assertTrue(field(template, ReportFieldTypeEnum.EVENT_SEVERITY).isEnabled());
        assertFalse(field(template, ReportFieldTypeEnum.SITUATION_NAME).isEnabled());

        handler.deleteTemplate(id);
        assertEquals(404, assertThrows(WebApplicationException.class, () -> handler.getTemplate(id)).getResponse().getStatus());
        assertEquals(List.of(InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_ADDED,
                InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_MODIFIED,
                InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_REMOVED), reported);
    }

    @Test
    void templateOfATypeNotPermittedOrWithTwoFiltersOfOneTypeIsRefused() {
        assertEquals(403, assertThrows(WebApplicationException.class, () -> handler.addTemplate(NewReportTemplate.builder()
                .name("users").type(ReportTypeEnum.USER).build())).getResponse().getStatus());
        ReportFilter devices = ReportFilter.builder().type(ResourceTypeEnum.DEVICE).filterIds(ImmutableList.of("d1")).build();
        assertEquals(400, assertThrows(WebApplicationException.class, () -> handler.addTemplate(NewReportTemplate.builder()
                .name("devices").type(ReportTypeEnum.DEVICE).filters(ImmutableList.of(devices, devices)).build()))
                .getResponse().getStatus());
        try (com.meldavik.vms.util.Resource rx = dataStore.beginReadOnlyBlock()) {
            assertTrue(dataStore.readAll(ReportTemplateInfo.class).stream().noneMatch(t -> t.getName().equals("devices")));
        }
    }

    private static ReportField field(ReportTemplate template, ReportFieldTypeEnum type) {
        return template.getFields().stream().filter(f -> f.getType() == type).findFirst().get();
    }

    private static UriInfo uriInfo(String request) {
        URI uri = URI.create(request);
        return (UriInfo) Proxy.newProxyInstance(ReportTemplatesHandlerTest.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueryParameters":
                            return UriComponent.decodeQuery(uri, true);
                        case "getRequestUri":
                            return uri;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
