/*
 * Serves the REST resource for alarm inputs: it lists them with paging, fetches one by id, and
 * patches a stored input's description, name and type. Reads go through the paging helper or the
 * data store, and the translator turns each stored AlarmInputInfo into an API AlarmInput. A patch
 * runs inside one read-write transaction. It loads the record, checks update permission against
 * its parent device, records the changes and their reverse, applies the set fields, commits, and
 * then reports an admin event. The static URI builders let other code link to a single input or to
 * all inputs of a device.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.AlarmInputQueryEnum;
import com.meldavik.vms.serenity.translator.AlarmInputTranslator;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(AlarmInputsHandler.PATH)
@Authorized(value = ResourceTypeEnum.ALARM_INPUT)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS, since = SerenityVersion.V4_4, modes = {
    ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE, ProductInformation.ProductType.VXS })
public class AlarmInputsHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/alarminputs";
    private static final Logger LOG = LoggerFactory.getLogger(AlarmInputsHandler.class);

    private DataStore dataStore;
    private Authorization auth;
    private AlarmInputTranslator alarmInputTranslator;
    // Built once in the constructor for AlarmInputInfo records keyed by ID, so each request only
    // creates its own pager instance from it.
    private SerenityPagingHelper.Factory<AlarmInput, AlarmInputInfo> pagingFactory;
    private EventReporting eventReporting;
    // Computes the change map and the reverse-change map stored with the modification event; it is
    // created without an authorization check because updateAlarm checks update permission itself.
    private ModPropertiesUtil<AlarmInputInfo, AlarmInput> modUtil;

    @Inject
    public AlarmInputsHandler(DataStore dataStore, Authorization auth, SerenityPagingHelper pagingHelper,
            EventReporting eventReporting, AlarmInputTranslator alarmInputTranslator) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.eventReporting = eventReporting;
        pagingFactory = pagingHelper.newFactory(AlarmInputInfo.class, AlarmInputInfo.Field.ID,
                AlarmInput.FieldEnum.class, AlarmInputQueryEnum.class);
        this.alarmInputTranslator=alarmInputTranslator;
        modUtil = ModPropertiesUtil.createWithNoAuthCheck(AlarmInput.FieldEnum.class, alarmInputTranslator::translate);
    }

    // Fills {version} from the current request context and appends the id as a path segment, so id
    // a1 gives a path ending in /alarminputs/a1.
    public static URI createUriForAlarmInputById(String alarmId) {
        return UriBuilder.fromUri(PATH)
                .path("/{alarm_id}")
                .build(RequestContext.getVersion(), alarmId);
    }

    // Gives the collection path with {version} filled and a device_id query parameter, which
    // getAlarmInputs reads to narrow results to that device.
    public static URI createUriForAlarmInputsByDevice(String deviceId) {
        return UriBuilder.fromUri(PATH)
                .queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }

    @GET
    @Produces(value = "application/vnd.meldavik.resource+json")
    public AlarmInputs getAlarmInputs(@Context UriInfo requestCtx,
            @QueryParam("device_id") String deviceId) {
        // The pager is built from the request URI and the calling user; its query is extended
        // below, and this must happen before getResults runs.
        SerenityPagingHelper.Instance<AlarmInput, AlarmInputInfo> pager = pagingFactory.newInstance(requestCtx,
                auth.getContextUser());
        Query<AlarmInputInfo> q = pager.getQuery();

        // Only inputs whose parent device is not deleted are returned; a device_id narrows that
        // same device query, so a deleted or unknown device gives an empty page rather than an
        // error.
        Query<DeviceInfo> pq = Query.and(DeviceInfo.Field.DELETED.isEqualTo(false));
        if (deviceId != null) {
            pq.addOperation(DeviceInfo.Field.ID.isEqualTo(deviceId));
        }

        q.addOperation(AlarmInputInfo.Field.PARENT.join(pq));

        AlarmInputs.Builder builder = AlarmInputs.builder();
        pager.getResults().stream()
                .map(alarmInputTranslator::translate)
                .forEach(builder::addAlarmInputs);

        // The collection header comes from the same pager whose results were just read.
        return builder.collectionHeader(pager.buildHeader())
                .build();
    }

    @GET
    @Path(value = "/{alarm_id}")
    @Produces(value = "application/vnd.meldavik.resource+json")
    public AlarmInput getAlarmInput(@Context UriInfo requestCtx,
            @PathParam(value = "alarm_id") String alarmInputId) {
        // A missing id fails through the NotFound precondition instead of returning an empty body.
        AlarmInputInfo alarmInput = SerenityPreconditions.checkIsPresent(dataStore.getById(AlarmInputInfo.class,
                alarmInputId), SerenityPreconditions.NotFound);
        return alarmInputTranslator.translate(alarmInput);
    }

    @PATCH
    @Path(value = "/{alarm_id}")
    @Consumes(value = "application/vnd.meldavik.patch+json")
    public Response updateAlarm(@PathParam(value = "alarm_id") String alarmInputId,
            @PatchReader.Validate(AlarmInput.FieldEnum.class) AlarmInput.Patch patch)
            throws DataStoreException, UnknownHostException {

        LOG.debug("Patching alarm input: {}", patch);
        // A null body is rejected as a bad request before any transaction is opened.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Unlike getAlarmInput, a missing input here returns 404 directly instead of failing
            // through a precondition.
            AlarmInputInfo existing = dataStore.getById(AlarmInputInfo.class, alarmInputId).orElse(null);
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Permission for the update on this input, passing its parent device id, is checked
            // before anything changes.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ALARM_INPUT, existing,
                    alarmInputId, existing.getParent().getId(), CrudOperationEnum.UPDATE));

            // The event properties are filled before any setter runs because the reverse patch
            // reads the original values from existing; moving this below the updates would record
            // the new values as the originals.
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.ALARM_INPUT_ID, alarmInputId);
            props.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(existing, patch));

            // A field changes only when the patch sets it; a set but empty description becomes
            // null after the 255-character limit is checked, and name works the same with a limit
            // of 64.
            if (patch.isDescriptionSet()) {
                SerenityPreconditions.checkLength(patch.getDescription().orElseNull(), 255,
                        "description");
                existing.setDescription(patch.getDescription().orElseNull());
            }

            if (patch.isNameSet()) {
                SerenityPreconditions.checkLength(patch.getName().orElseNull(), 64, "name");
                existing.setName(patch.getName().orElseNull());
            }

            if (patch.isTypeSet()) {
                // A type set to an empty value falls back to UNKNOWN instead of null.
                existing.setType(patch.getType().orElse(AlarmInputTypeEnum.UNKNOWN));
            }

            // Stamped on every patch that reaches this point, even one that sets no field.
            existing.setLastModified(DateTime.now());
            tx.commitAndClose();

            // The event is reported only after commit, so a failed commit reports nothing; the
            // name is added only if the input has one after the patch.
            existing.getName().ifPresent(name -> props.put(EventPropertyKey.ALARM_INPUT_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ALARM_INPUT_MODIFIED, props);
        }
        return Response.noContent().build();
    }
}
