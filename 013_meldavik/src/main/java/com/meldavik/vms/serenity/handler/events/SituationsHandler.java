/*
 * Serves the REST collection of situation records under /system/{version}/situations, with
 * sub-resources for each situation's audio clip, linked resources and notifications. Every
 * per-situation handler turns the path's type and device id into a query through
 * getQueryForSituation, where "*", empty or null selects the record with no source device. It then
 * opens a read-only block or read-write transaction, checks permission through Authorization,
 * changes the stored SituationInfo and commits. Admin events go to EventReporting only after the
 * commit, with identity properties from addEventPropsForSituation. The URI builders write "*" for
 * a missing device, so the links they produce resolve back through the same query.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.ResourceLinkingUtil;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.ResourcesPaging;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.SituationQueryEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewSituation;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.SituationType;
import com.meldavik.vms.serenity.types.Situations;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.io.LimitedOutputStream;
import com.meldavik.vms.vxs.db.types.BinaryResourceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(SituationsHandler.PATH)
@Component
@Authorized(ResourceTypeEnum.SITUATION)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_SITUATIONS,
    modes = { ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE,
        ProductInformation.ProductType.VXS
    })
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class SituationsHandler implements RestSingleton {
    // Package-visible default snooze list: 60, 5*60 = 300 and 10*60 = 600, held as an immutable
    // list so no caller can change the shared values.
    static final ImmutableList<Integer> DEFAULT_SNOOZE = ImmutableList.of(60, 5 * 60, 10 * 60);

    private static final Logger LOG = LoggerFactory.getLogger(SituationsHandler.class);
    // Placeholder device id for a situation without a source device; it is written into URIs and
    // recognised again by getQueryForSituation.
    private static final String SOURCE_DEVICE_NON_EXISTENT = "*";
    // Sub-path templates appended to PATH; each begins with {situation_type}/{device_id}, so every
    // per-situation handler receives the same two path parameters.
    private static final String SINGLE_SITUATION_PATH = "/{situation_type}/{device_id}";
    private static final String SITUATION_AUDIO_PATH = "/{situation_type}/{device_id}/audio";
    private static final String SITUATION_RESOURCES_PATH = "/{situation_type}/{device_id}/resources";
    private static final String SITUATION_RESOURCES_LINK_PATH =
            "/{situation_type}/{device_id}/resources/link";
    private static final String SITUATION_RESOURCES_UNLINK_PATH =
            "/{situation_type}/{device_id}/resources/unlink";
    private static final String SITUATION_NOTIFICATION_ADD_PATH =
            "/{situation_type}/{device_id}/notifications/add";
    private static final String SITUATION_NOTIFICATION_REMOVE_PATH =
            "/{situation_type}/{device_id}/notifications/remove";

    // 5 * 1024 * 1024 = 5,242,880 bytes, the cap LimitedOutputStream enforces while setAudio
    // buffers an upload in memory.
    private static final long MAX_AUDIO_FILE_SIZE = 5 * 1024 * 1024; // 5MB

    // Base path of the resource; the {version} segment is filled from RequestContext.getVersion()
    // whenever a link is built.
    public static final String PATH = "/system/{version}/situations";

    private DataStore dataStore;
    private Authorization auth;
    private SituationTranslator translator;
    private EventReporting eventReporter;
    // Used only by the multipart setAudio to derive a content type from a file name; start adds
    // the audio extensions it knows about.
    private MimetypesFileTypeMap typeMapper = new MimetypesFileTypeMap();
    // Built once in the constructor and used by getSituations to make a per-request pager.
    private SerenityPagingHelper.Factory<Situation, SituationInfo> pagingFactory;
    private ResourcesPaging resourcesPaging;
    private ResourceLinkingUtil linkUtil;
    private EventBulkUpdater eventUpdater;


    // pagingHelper is not kept; only the factory derived from it is stored, so each paging request
    // goes through pagingFactory.
    @Inject
    public SituationsHandler(Authorization auth, DataStore dataStore,
        ResourcesPaging resourcesPaging, ResourceLinkingUtil linkUtil,
        SituationTranslator translator, EventReporting eventReporter,
        SerenityPagingHelper pagingHelper, EventBulkUpdater eventUpdater) {
        this.auth = auth;
        this.dataStore = dataStore;
        this.resourcesPaging = resourcesPaging;
        this.linkUtil = linkUtil;
        this.translator = translator;
        this.eventReporter = eventReporter;
        this.eventUpdater = eventUpdater;
        // Binds paging to SituationInfo with SITUATION_ID as the paging key, and supplies the
        // field and query enums the pager accepts for this collection.
        this.pagingFactory =
                pagingHelper.newFactory(SituationInfo.class, SituationInfo.Field.SITUATION_ID,
                        Situation.FieldEnum.class, SituationQueryEnum.class);
    }

    // Runs on component activation and registers audio extensions with the type map; each string
    // is a MIME type followed by the extensions that map to it.
    @Activate
    public void start() {
        typeMapper.addMimeTypes("audio/aacp aacp");
        typeMapper.addMimeTypes("audio/aac aac");
        typeMapper.addMimeTypes("audio/3gpp gpp");
        typeMapper.addMimeTypes("audio/3gpp2 gpp2");
        // Both ".mp3" and ".mpeg" map to audio/mpeg.
        typeMapper.addMimeTypes("audio/mpeg mp3 mpeg");
        typeMapper.addMimeTypes("audio/mp4 mp4");
        typeMapper.addMimeTypes("audio/MP4A-LATM mp4a");
        typeMapper.addMimeTypes("audio/mpeg4-generic mp4g");
        typeMapper.addMimeTypes("audio/x-wav wav");
        typeMapper.addMimeTypes("audio/x-ms-wax wax");
        typeMapper.addMimeTypes("audio/x-ms-wma wma");
    }

    // Builds the paged collection from the request's query parameters and the context user; the
    // add link appears only for callers allowed to CREATE.
    @GET
    public SerenityResource getSituations(@Context UriInfo uri) {
        SerenityPagingHelper.Instance<Situation, SituationInfo> pager =
                pagingFactory.newInstance(uri, auth.getContextUser());
        Situations.Builder builder = Situations.builder();

        // If we can create an event, we need a way to do it
        if (auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.CREATE)) {
            // The add link points at the collection path itself, because addSituation is the POST
            // handler on that same path.
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_SITUATION,
                UriBuilder.fromPath(SituationsHandler.PATH).build(RequestContext.getVersion()));
        }

        // Fetching the page and translating each entity both run inside one read-only block.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            pager.getResults().stream()
                .map(translator::translate)
                .forEach(builder::addSituations);

            // The collection header comes from the pager, so it describes the same page whose
            // items were just added.
            return builder.collectionHeader(pager.buildHeader())
                .build();
        }
    }

    // Checks run before any transaction opens, in this order: null body gives 400, a type that is
    // not a valid external id gives 400, then the object's own validate(), then CREATE
    // authorization.
    @POST
    public Response addSituation(NewSituation newSituation) {
        SerenityPreconditions.checkNotNull(newSituation, SerenityPreconditions.BadRequest,
                "Must provide a NewSituation");
        SerenityPreconditions.checkCondition(SituationType.isValidExternalId(newSituation.getType()),
                SerenityPreconditions.BadRequest, "type");

        newSituation.validate();
        SerenityPreconditions
            .checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.CREATE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (newSituation.getProperties().isPresent()) {
                // The strict "< 16" admits at most 15 custom properties; a list of exactly 16
                // fails with INVALID_VALUE.
                SerenityPreconditions.check(newSituation.getProperties().get().size() < 16, SerenityCode.INVALID_VALUE,
                        "External events cannot have more than 16 custom properties");
            }

            // Absent fields get these defaults: ackNeeded false, loop delay 0, audible false, play
            // count 1, autoAck -1, expandBanner true, log true, notify false, popupBanner true,
            // severity 5; name, snooze intervals and source device stay null. editSituation falls
            // back to the same defaults when a patch clears a field, so both places must change
            // together.
            SituationInfo situation = dataStore.insert(SituationInfo.builder()
                .ackNeeded(newSituation.isAckNeeded().orElse(false))
                .audibleLoopDelay(newSituation.getAudibleLoopDelay().orElse(0))
                .audibleNotify(newSituation.isAudibleNotify().orElse(false))
                .audiblePlayCount(newSituation.getAudiblePlayCount().orElse(1))
                .autoAck(newSituation.getAutoAck().orElse(-1))
                .expandBanner(newSituation.isExpandBanner().orElse(true))
                .log(newSituation.isLog().orElse(true))
                .name(newSituation.getName().orElse(null))
                .notify(newSituation.isNotify().orElse(false))
                .popupBanner(newSituation.isPopupBanner().orElse(true))
                .addProperties(newSituation.getProperties().orElseGet(ImmutableList::of))
                .severity(newSituation.getSeverity().orElse(5))
                .snoozeIntervals(newSituation.getSnoozeIntervals()
                        .map(this::buildSnooze)
                        .orElse(null))
                .sourceDeviceId(newSituation.getSourceDeviceId().orElse(null))
                .type(newSituation.getType())
                .build());
            // The commit comes before the report, so an ADMIN_SITUATION_ADDED event is only sent
            // once the insert has been committed.
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_ADDED, getEventPropsForSituation(situation));

            // The Location header is built from the request values; an absent source device
            // becomes "*", which getQueryForSituation maps back to the no-device query.
            return Response.created(
                    buildUriFromSituationTypeAndSourceDevice(newSituation.getType(), newSituation.getSourceDeviceId()))
                .build();
        }
    }

    // Keys each interval by its list position, for example [60, 300] becomes {0=60, 1=300}; an
    // empty list gives an empty map.
    private Map<Integer, Integer> buildSnooze(ImmutableList<Integer> snoozesList) {
        Map<Integer, Integer> snoozes = new HashMap<>();

        for (int i = 0; i < snoozesList.size(); i++) {
            snoozes.put(i, snoozesList.get(i));
        }

        return snoozes;
    }

    // No match gives NotFound; the entity is translated inside the read-only block it was read in.
    @GET
    @Path(SINGLE_SITUATION_PATH)
    public Situation getSituation(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId) {
        Query<SituationInfo> q = getQueryForSituation(situationType, sourceDeviceId);

        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(dataStore.readOne(SituationInfo.class, q),
                SerenityPreconditions.NotFound);

            return translator.translate(situation);
        }
    }

    /**
     * Gets a situation query for the specified type and device id.
     * <pre>
     * Matches the type and no source device if deviceId is null, empty or "*"
     * Otherwise matches the type and deviceId
     * </pre>
     *
     * @param situationType
     *            External situation Type
     * @param sourceDeviceId
     *            Source Device id (nullable)
     * @return Query to find the situation.
     */
    static Query<SituationInfo> getQueryForSituation(String situationType, String sourceDeviceId) {
        // The type must always match; the device conditions added below are joined to it by the
        // same AND.
        Query<SituationInfo> q = Query.and(SituationInfo.Field.TYPE.isEqualTo(situationType));

        // For device "cam-1" the query is TYPE=t AND device exists AND device=cam-1. For null, ""
        // or "*" it is TYPE=t AND device absent, so "*" never matches a situation that has a
        // device, and a device id never matches one that lacks it.
        if (!Strings.isNullOrEmpty(sourceDeviceId) && !sourceDeviceId.equals(SOURCE_DEVICE_NON_EXISTENT)) {
            q.addOperation(SituationInfo.Field.SOURCE_DEVICE_ID.exists());
            q.addOperation(SituationInfo.Field.SOURCE_DEVICE_ID.isEqualTo(sourceDeviceId));
        } else {
            q.addOperation(SituationInfo.Field.SOURCE_DEVICE_ID.doesNotExist());
        }

        return q;
    }

    // Returns a fresh mutable map so callers can add event-specific keys, such as NOTIFICATION_ID,
    // before reporting.
    private Map<EventPropertyKey, Object> getEventPropsForSituation(SituationInfo situation) {
        Map<EventPropertyKey, Object> map = new HashMap<>();
        addEventPropsForSituation(situation, map);
        return map;
    }

    // Adds the identity keys to an existing map. The device id is added only when present, and the
    // name falls back to the type, so a situation of type "external1" with no name reports
    // SITUATION_NAME "external1".
    private void addEventPropsForSituation(SituationInfo situation, Map<EventPropertyKey, Object> map) {
        map.put(EventPropertyKey.SITUATION_TYPE, situation.getType());
        situation.getSourceDeviceId().ifPresent(srcId -> map.put(EventPropertyKey.SITUATION_SOURCE_DEVICE_ID, srcId));
        map.put(EventPropertyKey.SITUATION_NAME, situation.getName().orElse(situation.getType()));
    }

    // DELETE permission is checked first; any type not starting with "external" is refused with
    // 405 before the store is read.
    @DELETE
    @Path(SINGLE_SITUATION_PATH)
    public Response deleteSituation(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId) {
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.DELETE));

        // Only external situations can be deleted
        SerenityPreconditions.checkCondition(situationType.startsWith("external"), SerenityPreconditions.MethodNotAllowed,
                "Cannot DELETE this resource");

        Optional<SituationInfo> situationOpt = dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId));

        if (situationOpt.isPresent()) {
            SituationInfo situation = situationOpt.get();
            // Every event pointing at this situation has its situation cleared through
            // EventBulkUpdater. Removing the situation and reporting ADMIN_SITUATION_REMOVED
            // happen inside the callback handed to bulkUpdate, so they run when the updater
            // invokes it, not directly in this method.
            boolean ret = eventUpdater.bulkUpdate(EventInfo.Field.SITUATION.isEqualTo(situation), ev -> ev.setSituation(null),
                    () -> {
                dataStore.remove(situation);

                eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_REMOVED, getEventPropsForSituation(situation));
            });

            // 204 No Content when bulkUpdate returns true, 202 Accepted when it returns false.
            return ret ? Response.noContent().build() : Response.accepted().build();
        } else {
            // A missing situation yields a plain 404 response here, whereas the other handlers
            // throw through checkIsPresent.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Steps run in this order: read (404 if missing), validate the patch, then UPDATE
    // authorization against the loaded entity, type and device id.
    @PATCH
    @Path(SINGLE_SITUATION_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public void editSituation(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
        @PatchReader.Validate(Situation.FieldEnum.class) Situation.Patch patch) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                SerenityPreconditions.NotFound);

            patch.validate();
            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));

            Map<EventPropertyKey, Object> props = new HashMap<>();
            ModPropertiesUtil<SituationInfo, Situation> modUtil =
                    ModPropertiesUtil.createWithNoAuthCheck(Situation.FieldEnum.class, translator::translate);

            // The reverse patch must be built before any setter runs below; otherwise MOD_ORIGINAL
            // would record the new values instead of the old ones.
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(situation, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            // A field changes only when the patch marks it as set. A field set to null falls back
            // to the creation default, for example severity null becomes 5 and autoAck null
            // becomes -1.
            if (patch.isAckNeededSet()) {
                situation.setAckNeeded(patch.isAckNeeded().orElse(false));
            }
            if (patch.isAudibleLoopDelaySet()) {
                situation.setAudibleLoopDelay(patch.getAudibleLoopDelay().orElse(0));
            }
            if (patch.isAudibleNotifySet()) {
                situation.setAudibleNotify(patch.isAudibleNotify().orElse(false));
            }
            if (patch.isAudiblePlayCountSet()) {
                situation.setAudiblePlayCount(patch.getAudiblePlayCount().orElse(1));
            }
            if (patch.isAutoAckSet()) {
                situation.setAutoAck(patch.getAutoAck().orElse(-1));
            }
            if (patch.isExpandBannerSet()) {
                situation.setExpandBanner(patch.isExpandBanner().orElse(true));
            }
            if (patch.isLogSet()) {
                situation.setLog(patch.isLog().orElse(true));
                // Called after setLog so the check sees the new value; an invalid value throws
                // before the commit.
                ensureLogSettingIsValid(situation);
            }
            // Name uses isPresent rather than an is-set flag, so a patch that sets name to null
            // leaves the stored name unchanged; a present name is limited to 64 characters.
            if (patch.getName().isPresent()) {
                SerenityPreconditions.checkLength(patch.getName().get(), 64, "name");
                situation.setName(patch.getName().get());
            }
            if (patch.isNotifySet()) {
                situation.setNotify(patch.isNotify().orElse(false));
            }
            if (patch.isPopupBannerSet()) {
                situation.setPopupBanner(patch.isPopupBanner().orElse(true));
            }
            if (patch.isSeveritySet()) {
                situation.setSeverity(patch.getSeverity().orElse(5));
            }
            if (patch.isSnoozeIntervalsSet()) {
                // Setting the intervals to null clears them; a list is re-keyed by position
                // through buildSnooze.
                situation.setSnoozeIntervals(patch.getSnoozeIntervals().map(this::buildSnooze).orElse(null));
            }
            tx.commitAndClose();

            // Identity properties are added after the commit, so SITUATION_NAME reports the name
            // after the patch alongside MOD_ORIGINAL and MOD_CHANGES.
            addEventPropsForSituation(situation, props);
            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_MODIFIED, props);
        }
    }

    // Needs READ permission. Returns 404 if either the situation or its audio resource is missing;
    // otherwise streams the stored bytes with the stored content type.
    @GET
    @Path(SITUATION_AUDIO_PATH)
    @Produces("audio/*")
    public Response getAudio(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId) {
        SerenityPreconditions
                .checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.READ));

        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                SerenityPreconditions.NotFound);
            BinaryResourceInfo bar = SerenityPreconditions.checkIsPresent(situation.getAudioResource(), SerenityPreconditions.NotFound);

            return Response.ok(bar.getData(), bar.getContentType().get()).build();
        }
    }

    @POST
    @Path(SITUATION_AUDIO_PATH)
    @Consumes("multipart/form-data")
    public void setAudio(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
        @HeaderParam("Content-Type") String header, MultiPart audioBinaryStream) throws IOException {
        // Exactly one body part is accepted; zero or several give 400 "Invalid form data".
        SerenityPreconditions.checkCondition(audioBinaryStream.getBodyParts().size() == 1, SerenityPreconditions.BadRequest,
                "Invalid form data");
        BodyPart part = audioBinaryStream.getBodyParts().get(0);

        String realContentType = null;

        if (part.getMediaType().getType().equalsIgnoreCase("audio")) {
            realContentType = part.getMediaType().toString();
        } else if (part.getContentDisposition() != null) {
            // Some clients don't set an audio content type, so derive it from the file name
            String filename = part.getContentDisposition().getFileName().toLowerCase(Locale.US);
            // Matching is on the text after the last dot, for example "clip.wav" gives
            // audio/x-wav.
            realContentType = typeMapper.getContentType(filename);
        }

        // A null type here means neither source gave one and is reported as 415 Unsupported Media
        // Type.
        SerenityPreconditions.checkNotNull(realContentType,
                msg -> new WebApplicationException(Response.Status.UNSUPPORTED_MEDIA_TYPE),
                "Unsupported audio type");

        // Delegates to the raw-stream overload, which performs the UPDATE authorization, the
        // lookup and the 5 MB size cap.
        setAudio(situationType, sourceDeviceId, realContentType, part.getEntityAs(InputStream.class));
    }

    @POST
    @Path(SITUATION_AUDIO_PATH)
    @Consumes("audio/*")
    public void setAudio(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
        @HeaderParam("Content-Type") String contentType, InputStream audioBinaryStream) throws IOException {
        // UPDATE permission is checked before the transaction opens; both upload overloads end up
        // here.
        SerenityPreconditions
                .checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                SerenityPreconditions.NotFound);

            byte[] data;
            // The whole upload is buffered in memory through the limiting stream; passing
            // 5,242,880 bytes throws LimitExceededException, which becomes 413 and leaves the try
            // before commitAndClose.
            try (ByteArrayOutputStream fos = new ByteArrayOutputStream();
                    LimitedOutputStream los = new LimitedOutputStream(fos, MAX_AUDIO_FILE_SIZE)) {
                IOUtils.copy(audioBinaryStream, los);
                data = fos.toByteArray();
            } catch (LimitedOutputStream.LimitExceededException ex) {
                LOG.warn("User attempted to POST a too-large audio file");
                throw new WebApplicationException(Response.Status.REQUEST_ENTITY_TOO_LARGE);
            }

            // An existing audio resource is overwritten in place (content type and data);
            // otherwise a new one is created, named "<type>-<device or none>.audio" and passed
            // through FileNameUtil.sanitize, then attached and inserted.
            if (situation.getAudioResource().isPresent()) {
                BinaryResourceInfo bar = situation.getAudioResource().get();
                bar.setContentType(contentType).setData(data);
            } else {
                String fileName =
                        String.format("%s-%s.audio", situation.getType(), situation.getSourceDeviceId().orElse("none"));

                fileName = FileNameUtil.sanitize(fileName);

                BinaryResourceInfo bar = BinaryResourceInfo.builder()
                    .filename(fileName)
                    .data(data)
                    .contentType(contentType)
                    .build();

                situation.setAudioResource(bar);

                dataStore.insert(bar);
            }
            // Stamps lastModified with the current time in the same transaction as the audio
            // change.
            situation.setLastModified(DateTime.now());
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    // Needs DELETE permission; returns 404 when the situation or its audio is missing. The binary
    // record is removed and the reference cleared in one transaction.
    @DELETE
    @Path(SITUATION_AUDIO_PATH)
    public void deleteAudio(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId) {
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.DELETE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                SerenityPreconditions.NotFound);
            BinaryResourceInfo bar = SerenityPreconditions.checkIsPresent(situation.getAudioResource(), SerenityPreconditions.NotFound);

            dataStore.remove(bar);
            situation.setAudioResource(null);

            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    // The situation is read before authorization, because the permission check takes the entity,
    // type and device id; a situation without a resource tag returns an empty Resources with no
    // paging applied.
    @GET
    @Path(SITUATION_RESOURCES_PATH)
    public Resources getResources(@PathParam("situation_type") String situationType,
            @PathParam("device_id") String sourceDeviceId, @Context UriInfo uri) {
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.READ));

            if (situation.getResources().isPresent()) {
                return resourcesPaging.getResources(situation.getResources().get(), uri);
            } else {
                return Resources.builder().build();
            }
        }
    }

    // Authorization is checked per situation after lookup, as in getResources.
    @POST
    @Path(SITUATION_RESOURCES_LINK_PATH)
    public void linkResource(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
        SerenityResourceRefs refs) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));

            // The resource tag is created on the first link: an internal TagInfo with a random
            // UUID id, attached to the situation and inserted in the same transaction.
            if (!situation.getResources().isPresent()) {
                TagInfo resources = TagInfo.builder()
                    .internal(true)
                    .id(UUID.randomUUID().toString())
                    .build();

                situation.setResources(resources);
                dataStore.insert(resources);
            }
            TagInfo tag = situation.getResources().get();
            // linkAll returns one property map per event; each map then gets the situation's
            // identity keys so every reported event names the situation.
            List<Map<EventPropertyKey, Object>> events = linkUtil.linkAll(refs.getRefs(), tag);

            events.forEach(event -> addEventPropsForSituation(situation, event));
            situation.setLastModified(DateTime.now());
            tx.commitAndClose();

            // The whole list is reported once, after the commit.
            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_RESOURCE_LINKED, events);
        }
    }

    @POST
    @Path(SITUATION_RESOURCES_UNLINK_PATH)
    public void unlinkResource(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
        SerenityResourceRefs refs) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));

            // Nothing to do if resources has not been set on the situation
            if (!situation.getResources().isPresent()) {
                return;
            }

            List<Map<EventPropertyKey, Object>> events = unlinkAll(situation, refs);
            situation.setLastModified(DateTime.now());
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_SITUATION_RESOURCE_UNLINKED, events);
        }
    }

    // Works on the situation's existing tag, which unlinkResource has already checked is present.
    private List<Map<EventPropertyKey, Object>> unlinkAll(SituationInfo situation, SerenityResourceRefs refs) {
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>();
        TagInfo tag = situation.getResources().get();

        refs.getRefs().forEach(ref -> {
            Optional<? extends EntityWithId> resourceOpt =
                    dataStore.getById(TagUtil.getRefClass(ref), ref.getResourceRefId());

            // Every ref must point at an existing entity. A missing one throws on "id" in the
            // middle of the loop, and the exception leaves unlinkResource before commitAndClose is
            // reached.
            SerenityPreconditions.checkValid(resourceOpt.isPresent(), "id");

            TagUtil.UnlinkResult unlinkResult = TagUtil.unlink(tag, ref);

            // Only refs that were actually unlinked produce an event; a ref that was not linked to
            // the tag is skipped silently.
            if (unlinkResult.success()) {
                Map<EventPropertyKey, Object> props = new HashMap<>();
                props.put(EventPropertyKey.RESOURCE_ID, ref.getResourceRefId());

                // RESOURCE_NAME is added only when TagUtil can give the entity a name; RESOURCE_ID
                // is always present.
                TagUtil.getName(resourceOpt.get())
                    .ifPresent(name -> props.put(EventPropertyKey.RESOURCE_NAME, name));

                addEventPropsForSituation(situation, props);

                events.add(props);
            }
        });

        return events;
    }

    @POST
    @Path(SITUATION_NOTIFICATION_ADD_PATH)
    public void addNotification(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
            ResourceString ref) {
        // Needs UPDATE permission; an id that matches no notification fails validation on "value"
        // before the situation is changed.
        SerenityPreconditions
                .checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                    SerenityPreconditions.NotFound);

            NotificationInfo notification =
                    dataStore.getById(NotificationInfo.class, ref.getValue()).orElse(null);

            SerenityPreconditions.checkValid(notification != null, "value");

            situation.addNotifications(notification);

            tx.commitAndClose();

            Map<EventPropertyKey, Object> props = getEventPropsForSituation(situation);
            // NOTIFICATION_ID is taken from the loaded entity after the commit.
            props.put(EventPropertyKey.NOTIFICATION_ID, notification.getId());

            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED, props);
        }
    }

    @POST
    @Path(SITUATION_NOTIFICATION_REMOVE_PATH)
    public void removeNotification(@PathParam("situation_type") String situationType,
        @PathParam("device_id") String sourceDeviceId,
            ResourceString ref) {
        // An id that matches no notification is not an error: nothing is removed, committed or
        // reported, and the request still completes normally.
        SerenityPreconditions
                .checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)),
                    SerenityPreconditions.NotFound);

            Optional<NotificationInfo> notification = dataStore.getById(NotificationInfo.class, ref.getValue());
            notification.ifPresent(situation::removeNotifications);
            boolean removed = notification.isPresent();

            if (removed) {
                tx.commitAndClose();

                Map<EventPropertyKey, Object> props = getEventPropsForSituation(situation);
                // Here the id is taken from the request value; it equals the id of the
                // notification that was loaded and removed.
                props.put(EventPropertyKey.NOTIFICATION_ID, ref.getValue());

                eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED, props);
            }
        }
    }

    /**
     * Build a URI to a situation based on the type and source device id.
     *
     * @param situationType
     *            Situation type to get URI for
     * @param sourceDeviceId
     *            Optional source device id for the situation
     * @return
     *            URI reference to the situation
     */
    public static URI buildUriFromSituationTypeAndSourceDevice(String situationType, Optional<String> sourceDeviceId) {
        return UriBuilder.fromPath(PATH)
            .path(SINGLE_SITUATION_PATH)
            .build(RequestContext.getVersion(), situationType, sourceDeviceId.orElse(SOURCE_DEVICE_NON_EXISTENT));
    }

    /**
     * Builds a link for the situation resources.
     *
     * @param situation
     *            Situation to build the URI for
     * @return
     *            URI to access situation resources
     */
    public static URI buildUriForSituationResources(SituationInfo situation) {
        // Uses the same "*" rule as buildUriFromSituationTypeAndSourceDevice, so the link matches
        // the no-device query in getResources.
        return UriBuilder.fromPath(PATH)
            .path(SITUATION_RESOURCES_PATH)
            .build(RequestContext.getVersion(), situation.getType(),
                situation.getSourceDeviceId().orElse(SOURCE_DEVICE_NON_EXISTENT));
    }

    // Applies only when the type parses to an InternalSituationTypeEnum that names a single
    // allowed log value. For such a type, a log setting different from that value fails with
    // INVALID_VALUE on "log"; every other type passes unchecked.
    private void ensureLogSettingIsValid(SituationInfo situation) {
        InternalSituationTypeEnum.fromString(situation.getType())
            .flatMap(InternalSituationTypeEnum::isOnlyValidValueForLog)
            .ifPresent(valueItMustBe -> {
                SerenityPreconditions.check(situation.isLog() == valueItMustBe, SerenityCode.INVALID_VALUE, "log");
            });
    }
}
