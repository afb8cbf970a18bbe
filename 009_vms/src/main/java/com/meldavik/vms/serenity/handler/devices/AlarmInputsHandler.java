/*
 * Serves the alarm-input REST resource under /system/alarminputs: a filtered, paged listing that
 * can be narrowed to one device, a lookup by id, and a PATCH that edits name and description. An
 * AlarmInputTranslator, built in start from the bound authorization service, turns each database
 * record into the API type. The paged listing comes from a session factory that needs the data
 * store and the paging handler, so start depends on all three references being bound first. Static
 * helpers build the URIs used to link to these resources.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.AlarmInputQueryEnum;
import com.meldavik.vms.serenity.translator.AlarmInputTranslator;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(AlarmInputsHandler.PATH)
@Authorized(ResourceTypeEnum.ALARM_INPUT)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)
@Component(immediate = true)
public class AlarmInputsHandler implements RestSingleton {
    public static final String PATH = "/system/alarminputs";

    private static final Logger LOG = LoggerFactory.getLogger(AlarmInputsHandler.class);
    private DataStore dataStore;
    private Authorization auth;
    private AlarmInputTranslator alarmInputTranslator;
    /**
     * Built once from the field and query enums; each request takes its own Instance from it.
     */
    private UltraFilter<AlarmInput, AlarmInputInfo> filterFactory = UltraFilter.create(AlarmInput.FieldEnum.class,
            AlarmInputQueryEnum.class);
    private PagingHandler pagingHandler;
    private AdvancedPagingSessionFactory<AlarmInput, AlarmInputInfo> pagingFactory;

    /**
     * For id abc this yields /system/alarminputs/abc.
     */
    public static URI createUriForAlarmInputById(String alarmInputId) {
        return UriBuilder.fromUri(PATH).path(alarmInputId).build();
    }

    /**
     * For device d1 this yields /system/alarminputs?device_id=d1.
     */
    public static URI createUriForAlarmInputsByDevice(String deviceId) {
        return UriBuilder.fromUri(PATH).queryParam("device_id", deviceId).build();
    }

    @Activate
    public void start() {
        alarmInputTranslator = new AlarmInputTranslator(auth);
        // Pages are keyed on ALARM_INPUT_ID, each record passes through the translator, and
        // finalizeCollection wraps each page's items together with its collection header.
        pagingFactory = AdvancedPagingSessionFactory.builder(AlarmInputInfo.Field.ALARM_INPUT_ID,
                alarmInputTranslator::translate)
                .withSessionManager(pagingHandler)
                .withDataStore(dataStore, AlarmInputInfo.class)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void setAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    private AlarmInputs finalizeCollection(List<AlarmInput> alarms, CollectionHeader ch) {
        return AlarmInputs.builder().addAlarmInputs(alarms).collectionHeader(ch).build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAlarmInputs(@Context UriInfo requestCtx, @QueryParam("device_id") String deviceId) {
        // The filter is built from the request's query parameters and the current user.
        UltraFilter<AlarmInput, AlarmInputInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        Query<AlarmInputInfo> q = filter.getQuery();
        // A null device_id leaves the listing unrestricted; otherwise the query joins through the
        // parent device and keeps only inputs whose device id matches.
        if (deviceId != null) {
            q.addOperation(AlarmInputInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
        }

        // Only the first page is built here; later pages are served through the paging session.
        return pagingFactory.getFirstPage(filter);
    }

    @GET
    @Path("/{alarm_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public AlarmInput getAlarmInput(@Context UriInfo requestCtx, @PathParam("alarm_id") String alarmInputId) {
        // An unknown id fails with NotFound before any translation.
        AlarmInputInfo alarmInput = Preconditions.checkIsPresent(dataStore.getById(AlarmInputInfo.class, alarmInputId), Preconditions.NotFound);
        Optional<AlarmInput> alarm = alarmInputTranslator.translate(requestCtx, alarmInput.getParent(), alarmInput);
        // An empty translation result is reported as UNAUTHORIZED, not as NotFound.
        return Preconditions.checkIsPresent(alarm, Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
    }

    @PATCH
    @Path("/{alarm_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateAlarm(@PathParam("alarm_id") String alarmInputId,
            @PatchReader.Validate(AlarmInput.FieldEnum.class) AlarmInput.Patch patch)
            throws DataStoreException, UnknownHostException {
        LOG.debug("Patching alarm input: {}", patch);
        // A missing body is rejected as BadRequest before any transaction opens.
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AlarmInputInfo existing = dataStore.getById(AlarmInputInfo.class, alarmInputId).orElse(null);
            // An unknown id returns 404 directly, and the transaction closes without a commit.
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Permission for UPDATE is checked against this record together with its parent
            // device's id.
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ALARM_INPUT, existing, alarmInputId,
                    existing.getParent().getId(), CrudOperationEnum.UPDATE));
            // Only fields marked as set are changed; checkLength is applied with limits of 255 for
            // the description and 64 for the name.
            if (patch.isDescriptionSet()) {
                Preconditions.checkLength(patch.getDescription().orElseNull(), 255, "description");
                existing.setDescription(patch.getDescription().orElseNull());
            }
            if (patch.isNameSet()) {
                Preconditions.checkLength(patch.getName().orElseNull(), 64, "name");
                existing.setName(patch.getName().orElseNull());
            }
            // The modification time is updated even when the patch sets neither field.
            existing.setLastModified(DateTime.now());
            tx.commit();
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
}
