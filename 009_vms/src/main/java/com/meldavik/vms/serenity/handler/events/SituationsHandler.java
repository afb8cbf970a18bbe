/*
 * Serves a REST resource for situation settings kept in the data store, each one found by a
 * situation type plus an optional source device id. Every single-situation endpoint resolves its
 * row through getQueryForSituation, checks permissions through the bound Authorization service,
 * and does its work inside a read-only block or a read-write transaction. Changes are reported as
 * admin events built by getEventPropsForSituation, and in the shown endpoints that report comes
 * after commitAndClose. OSGi injects the collaborators through the bind methods before start runs.
 * start builds the paging factory used by the collection GET, adds missing situation rows in the
 * background and registers audio MIME types. An audio clip is stored as a file under the
 * configured binary resource location, and its record holds the file path and content type.
 */
package com.meldavik.vms.serenity.handler.events;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.MethodNotAllowed;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_SITUATION_ADDED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_SITUATION_MODIFIED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_SITUATION_NOTIFICATION_ADDED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_SITUATION_NOTIFICATION_REMOVED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_SITUATION_REMOVED;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.SituationQueryEnum;
import com.meldavik.vms.serenity.translator.ResourcesTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewSituation;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.Situation.FieldEnum;
import com.meldavik.vms.serenity.types.SituationType;
import com.meldavik.vms.serenity.types.Situations;
import com.meldavik.vms.serenity.types.Situations.Builder;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.io.LimitedOutputStream;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.db.types.BinaryResourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo.Field;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SystemLink annotation advertises this resource under the situations relation only in the
 * VXPRO product mode, and Authorized ties the whole handler to the SITUATION resource type.
 */
@Path(SituationsHandler.PATH)
@Authorized(ResourceTypeEnum.SITUATION)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_SITUATIONS, modes = {ProductInformation.ProductType.VXPRO})
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component
public class SituationsHandler implements RestSingleton {
    // Also used as the target of the add-situation link in finalizeCollection and as the prefix of
    // the Location URI that buildUriFromSituationTypeAndSourceDevice builds.
    public static final String PATH = "/system/situations";

    // editSituation consults this set after applying a log change, and a PATCH that leaves log
    // false on one of these six types fails with INVALID_VALUE before the commit.
    static final Set<InternalSituationTypeEnum> SITUATIONS_THAT_ALWAYS_LOG =
                    EnumSet.of(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED,
                               InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED,
                               InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED,
                               InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED,
                               InternalSituationTypeEnum.ADMIN_DEVICE_UNASSIGNED,
                               InternalSituationTypeEnum.SYSTEM_EXPORT_DELETED);
    static final ImmutableList<Integer> DEFAULT_SNOOZE = ImmutableList.of(60, 300, 600);

    private static final Logger LOG = LoggerFactory.getLogger(SituationsHandler.class);
    // Computed once during class initialization by getBlacklistedSituationTypes, and subtracted
    // from the full enum when start adds the missing situations.
    private static final Set<InternalSituationTypeEnum> BLACKLISTED_SITUATION_TYPES = getBlacklistedSituationTypes();

    // Shared template for every per-situation endpoint, and its two parameters go straight into
    // getQueryForSituation. A device_id of "*" addresses the situation that has no source device.
    private static final String SINGLE_SITUATION_PATH = "/{situation_type}/{device_id}";
    // Sub-resources of a single situation: its audio clip, its linked resources with link and
    // unlink actions, and its notification add and remove actions.
    private static final String SITUATION_AUDIO_PATH = SINGLE_SITUATION_PATH + "/audio";
    private static final String SITUATION_RESOURCES_PATH = SINGLE_SITUATION_PATH + "/resources";
    private static final String SITUATION_RESOURCES_LINK_PATH = SITUATION_RESOURCES_PATH + "/link";
    private static final String SITUATION_RESOURCES_UNLINK_PATH = SITUATION_RESOURCES_PATH + "/unlink";
    private static final String SITUATION_NOTIFICATION_ADD_PATH = SINGLE_SITUATION_PATH + "/notifications/add";
    private static final String SITUATION_NOTIFICATION_REMOVE_PATH = SINGLE_SITUATION_PATH + "/notifications/remove";

    // Static, so one filter factory serves every instance. start marks the TYPE field as unique on
    // it before the first request, and getSituations creates a fresh filter instance from it for
    // each call.
    private static final UltraFilter<Situation, SituationInfo> filterFactory = UltraFilter
                    .create(FieldEnum.class, SituationQueryEnum.class);
    // 1024 * 1024 * 5 = 5,242,880 bytes. setAudio wraps the file stream in a LimitedOutputStream
    // with this cap, so uploads are cut off while they are being copied, not after.
    private static final long MAX_AUDIO_FILE_SIZE = 1024 * 1024 * 5; // 5 MiB

    // Returns a set of 17 types. Because start takes Sets.difference against this set, none of
    // these types gets a default row inserted when the handler activates.
    private static Set<InternalSituationTypeEnum> getBlacklistedSituationTypes() {
        // Situation types that are not created automatically at startup
        return Stream.of(InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_SUCCESS,
                         InternalSituationTypeEnum.ADMIN_DEVICE_REBOOTED,
                         InternalSituationTypeEnum.ADMIN_DEVICE_RESET,
                         InternalSituationTypeEnum.ADMIN_EXPORT_PATH_MODIFIED,
                         InternalSituationTypeEnum.ADMIN_MEMBER_ADDED,
                         InternalSituationTypeEnum.ADMIN_MEMBER_MODIFIED,
                         InternalSituationTypeEnum.ADMIN_MEMBER_REMOVED,
                         InternalSituationTypeEnum.ADMIN_NEW_EXPORT_KEYS,
                         InternalSituationTypeEnum.ADMIN_RULE_ADDED,
                         InternalSituationTypeEnum.ADMIN_RULE_MODIFIED,
                         InternalSituationTypeEnum.ADMIN_RULE_REMOVED,
                         InternalSituationTypeEnum.ADMIN_SSH_DISABLED,
                         InternalSituationTypeEnum.HARDWARE_UPS_LOW,
                         InternalSituationTypeEnum.HARDWARE_PS_FAILURE,
                         InternalSituationTypeEnum.SYSTEM_AUTHENTICATION_FAILURE,
                         InternalSituationTypeEnum.SYSTEM_AUTHORIZATION_FAILURE,
                         InternalSituationTypeEnum.SYSTEM_QREPORT_DOWNLOADED)
                        .collect(Collectors.toSet());
    }

    // Collaborators are filled by the @Reference bind methods below. start and all endpoints use
    // them without null checks, so they depend on OSGi binding them first.
    private DataStore dataStore;
    private Authorization auth;
    private ResourcesTranslator resourcesTranslator;
    private SituationTranslator translator;
    private EventReporting eventReporter;
    private JudiConfiguration judiConfig;
    private EventWebSocketHandler webSocketHandler;
    // Per-instance map from file extension to MIME type. start adds the audio types to it, and the
    // multipart setAudio consults it when a body part is not declared as audio.
    private MimetypesFileTypeMap typeMapper = new MimetypesFileTypeMap();

    private PagingHandler pagingHandler;
    // Null until start builds it, so getSituations works only after activation.
    private AdvancedPagingSessionFactory<Situation, SituationInfo> pagingFactory;

    // Each bind method only stores the injected service. No method in this class unbinds or
    // replaces one.
    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }
    
    @Reference
    public void bindJudiConfig(JudiConfiguration judiConfig) {
        this.judiConfig = judiConfig;
    }

    @Reference
    public void bindResourcesTranslator(ResourcesTranslator resourcesTranslator) {
        this.resourcesTranslator = resourcesTranslator;
    }

    @Reference
    public void bindSituationsTranslator(SituationTranslator translator) {
        this.translator = translator;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporter) {
        this.eventReporter = eventReporter;
    }

    @Reference
    public void bindEventWebSocketHandler(EventWebSocketHandler webSocketHandler) {
        this.webSocketHandler = webSocketHandler;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    // Registered as the paging factory's finalizer, so it shapes each page of the collection. It
    // wraps the translated situations with the page header, and it adds the add-situation link
    // pointing at PATH only when the caller may CREATE situations.
    private Situations finalizeCollection(List<Situation> situations, CollectionHeader header) {
        Builder builder = Situations.builder().addSituations(situations).collectionHeader(header);
        if (auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_SITUATION, URI.create(PATH));
        }
        return builder.build();
    }

    @Activate
    public void start() {
        filterFactory.setUniq(FieldEnum.TYPE);
        // Pages are keyed on SITUATION_ID, and each SituationInfo is turned into a Situation
        // through translator::translate. Sessions for later pages are kept by the bound
        // PagingHandler.
        pagingFactory = AdvancedPagingSessionFactory
                        .builder(Field.SITUATION_ID, translator::translate)
                        .withDataStore(dataStore, SituationInfo.class)
                        .withFinalizer(this::finalizeCollection)
                        .withSessionManager(pagingHandler)
                        .build();

        // Insert a situation for every known type that is missing from the db
        ParallelUtil.doAsynchronous(() -> {
            // Reads every stored situation without a transaction. Because this runs
            // asynchronously, start returns without waiting for these reads or the inserts that
            // follow.
            final List<SituationInfo> situations = dataStore.readAll(SituationInfo.class);

            // these are existing situations that are both known about by the code in this class and in the db
            final Set<InternalSituationTypeEnum> types = situations
                            .stream()
                            .map(SituationInfo::getType)
                            .map(InternalSituationTypeEnum::fromString)
                            .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

            // all known situation types except the blacklisted ones
            final Set<InternalSituationTypeEnum> allTypes = Sets
                            .difference(EnumSet.allOf(InternalSituationTypeEnum.class),
                                        BLACKLISTED_SITUATION_TYPES);

            // this will be the known types that are not already present in the db
            Sets.difference(allTypes, types)
                    .forEach(type -> dataStore.insert(SituationInfo.builder().type(type.toString()).build()));
        });

        // Each entry has the form "mime-type ext...". For example, an upload named "alarm.mp3"
        // resolves to audio/mpeg and "siren.wav" resolves to audio/x-wav.
        typeMapper.addMimeTypes("audio/aacp aacp");
        typeMapper.addMimeTypes("audio/aac aac");
        typeMapper.addMimeTypes("audio/3gpp gpp");
        typeMapper.addMimeTypes("audio/3gpp2 gpp2");
        typeMapper.addMimeTypes("audio/mpeg mp3 mpeg");
        typeMapper.addMimeTypes("audio/mp4 mp4");
        typeMapper.addMimeTypes("audio/MP4A-LATM mp4a");
        typeMapper.addMimeTypes("audio/mpeg4-generic mp4g");
        typeMapper.addMimeTypes("audio/x-wav wav");
        typeMapper.addMimeTypes("audio/x-ms-wax wax");
        typeMapper.addMimeTypes("audio/x-ms-wma wma");
    }

    @GET
    public SerenityResource getSituations(@Context UriInfo uri) {
        UltraFilter<Situation, SituationInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
        return pagingFactory.getFirstPage(filter);
    }

    @POST
    public Response addSituation(NewSituation newSituation) {
        Preconditions.checkNotNull(newSituation, BadRequest, "Must provide a NewSituation");
        Preconditions.checkCondition(SituationType.isValidExternalId(newSituation.getType()), BadRequest, "type");
        Preconditions.checkLength(newSituation.getName().orElse(""), 64, "name");
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.CREATE));

        // The device lookup and the insert share one read-write transaction. The
        // ADMIN_SITUATION_ADDED event is reported only after commitAndClose, so an insert that
        // throws reports nothing.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // An unknown source device id gives an empty Optional, so sourceDevice is stored as
            // null while sourceDeviceId still holds the given id.
            final Optional<DeviceInfo> sourceDevice = getSourceDevice(dataStore, newSituation.getSourceDeviceId());

            // Absent fields take these defaults: ackNeeded false, loop delay 0, play count 1,
            // autoAck -1, expandBanner true, log true, notify false and severity 5. editSituation
            // uses the same defaults when a patch sets a field to null.
            final SituationInfo situation = dataStore.insert(SituationInfo.builder()
                                                                          .ackNeeded(newSituation.isAckNeeded().orElse(false))
                                                                          .audibleLoopDelay(newSituation.getAudibleLoopDelay().orElse(0))
                                                                          .audibleNotify(newSituation.isAudibleNotify().orElse(false))
                                                                          .audiblePlayCount(newSituation.getAudiblePlayCount().orElse(1))
                                                                          .autoAck(newSituation.getAutoAck().orElse(-1))
                                                                          .expandBanner(newSituation.isExpandBanner().orElse(true))
                                                                          .log(newSituation.isLog().orElse(true))
                                                                          .name(newSituation.getName().orElse(null))
                                                                          .notify(newSituation.isNotify().orElse(false))
                                                                          .severity(newSituation.getSeverity().orElse(5))
                                                                          .snoozeIntervals(newSituation.getSnoozeIntervals()
                                                                                                       .map(this::buildSnooze)
                                                                                                       .orElse(null))
                                                                          .sourceDeviceId(newSituation.getSourceDeviceId()
                                                                                                      .orElse(null))
                                                                          .sourceDevice(sourceDevice.orElse(null))
                                                                          .type(newSituation.getType())
                                                                          .build());
            tx.commitAndClose();
            eventReporter.report(ADMIN_SITUATION_ADDED, getEventPropsForSituation(situation));
        }

        // The Location header reuses the same path template, with "*" standing for a missing
        // source device, so the returned URI leads back to getSituation.
        URI location = buildUriFromSituationTypeAndSourceDevice(newSituation.getType(),
                                                                newSituation.getSourceDeviceId());
        return Response.created(location).build();
    }

    private Optional<DeviceInfo> getSourceDevice(DataStore dataStore, Optional<String> sourceDeviceId) {
        // An empty id short-circuits through flatMap, and no device lookup is made.
        return sourceDeviceId.flatMap(id -> dataStore.getById(DeviceInfo.class, id));
    }

    // Turns the ordered list into a map keyed by position. For example, [60, 300, 600] becomes
    // {0=60, 1=300, 2=600}, and an empty list gives an empty map.
    private Map<Integer, Integer> buildSnooze(ImmutableList<Integer> snoozesList) {
        Map<Integer, Integer> snoozes = new HashMap<>();
        for (int i = 0; i < snoozesList.size(); i++) {
            snoozes.put(i, snoozesList.get(i));
        }
        return snoozes;
    }

    @GET
    @Path(SINGLE_SITUATION_PATH)
    public Situation getSituation(@PathParam("situation_type") String situationType,
                                  @PathParam("device_id") String sourceDeviceId) {
        // The query is built before the read-only block opens. Both a missing row and a translator
        // that returns empty produce 404.
        final Query<SituationInfo> q = getQueryForSituation(situationType, sourceDeviceId);
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            SituationInfo situation = Preconditions.checkIsPresent(dataStore.readOne(SituationInfo.class, q),
                                                                   NotFound);
            return Preconditions.checkIsPresent(translator.translate(situation), NotFound);
        }
    }

    // Package-visible so other code can build the same lookup. For example, ("T", "d1") matches
    // rows of type T whose SOURCE_DEVICE_ID exists and equals d1, while ("T", "*"), ("T", "") or a
    // null id match only the row of type T with no device id.
    static Query<SituationInfo> getQueryForSituation(String situationType, String sourceDeviceId) {
        // Query.and starts a conjunction, and each addOperation below adds one more condition that
        // must also hold.
        final Query<SituationInfo> q = Query.and(Field.TYPE.isEqualTo(situationType));
        // an empty id or "*" selects the situation without a source device
        if (Strings.isNullOrEmpty(sourceDeviceId) || sourceDeviceId.equals("*")) {
            q.addOperation(Field.SOURCE_DEVICE_ID.doesNotExist());
        } else {
            q.addOperation(Field.SOURCE_DEVICE_ID.exists());
            q.addOperation(Field.SOURCE_DEVICE_ID.isEqualTo(sourceDeviceId));
        }
        return q;
    }

    // Returns a mutable HashMap because editSituation and the notification endpoints add their own
    // keys to it. A missing device id or name is left out instead of being stored as null.
    private Map<EventPropertyKey, Object> getEventPropsForSituation(SituationInfo situation) {
        final Map<EventPropertyKey, Object> map = new HashMap<>();
        map.put(EventPropertyKey.SITUATION_TYPE, situation.getType());
        situation.getSourceDeviceId()
                 .ifPresent(srcId -> map.put(EventPropertyKey.SITUATION_SOURCE_DEVICE_ID, srcId));
        situation.getName().ifPresent(name -> map.put(EventPropertyKey.SITUATION_NAME, name));
        return map;
    }

    @DELETE
    @Path(SINGLE_SITUATION_PATH)
    public Response deleteSituation(@PathParam("situation_type") String situationType,
                                    @PathParam("device_id") String sourceDeviceId) throws IOException {
        // The DELETE permission is checked first, and only types starting with "external" may be
        // deleted. Any other type is rejected with 405 before the database is touched.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.DELETE));
        Preconditions.checkCondition(situationType.startsWith("external"), MethodNotAllowed, "Cannot DELETE this resource");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final Optional<SituationInfo> situationOpt = dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId));
            // When no row matches, the transaction closes without a commit and the method falls
            // through to the 404 response below.
            if (situationOpt.isPresent()) {
                SituationInfo situation = situationOpt.get();
                dataStore.remove(situation);
                if (situation.getAudioResource().isPresent()) {
                    final BinaryResourceInfo bar = situation.getAudioResource().get();
                    // deleteIfExists treats an audio file that is already gone as success, so a
                    // missing file does not stop the removal.
                    Files.deleteIfExists(Paths.get(bar.getPath()));
                }
                tx.commitAndClose();
                // Reported after commitAndClose, using properties taken from the removed row's
                // type, device id and name.
                eventReporter.report(ADMIN_SITUATION_REMOVED, getEventPropsForSituation(situation));
                return Response.noContent().build();
            }
        }
        return Response.status(Status.NOT_FOUND).build();
    }

    @PATCH
    @Path(SINGLE_SITUATION_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public void editSituation(@PathParam("situation_type") String situationType,
                              @PathParam("device_id") String sourceDeviceId,
                              @PatchReader.Validate(FieldEnum.class) Situation.Patch patch) {

        // The lookup comes before the per-object UPDATE check, so a missing situation gives 404
        // even to a caller who lacks permission.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            Preconditions.checkAuthorization(auth
                            .isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));

            // Built before any setter runs, so the event carries the situation's identity and name
            // as they were before the patch.
            final Map<EventPropertyKey, Object> props = getEventPropsForSituation(situation);
            final ReversePatchBuilder<SituationInfo, Situation> rpb = ReversePatchBuilder.create(FieldEnum.class, translator::translate);

            // The reverse patch must also be computed from the unmodified row. If it were built
            // after the setters, MOD_ORIGINAL would hold the new values.
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(situation, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            // Each isXSet flag separates "not in the patch" from "set to null". An absent field is
            // left alone, while an explicit null resets it to the same default addSituation uses.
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
            // The new value is applied first and validated after. The failed check throws inside
            // the transaction before commitAndClose, so a rejected log change is not persisted.
            // For example, log=false on ADMIN_DEVICE_REMOVED fails, while log=null becomes true
            // and passes.
            if (patch.isLogSet()) {
                situation.setLog(patch.isLog().orElse(true));
                // situation types that always log must keep logging enabled
                if (InternalSituationTypeEnum.fromString(situation.getType())
                                             .map(SITUATIONS_THAT_ALWAYS_LOG::contains).orElse(false)) {
                    Preconditions.check(situation.isLog(), SerenityCode.INVALID_VALUE, "log");
                }
            }
            // Name is tested with isPresent, not with a Set flag, so a null name in the patch
            // leaves the stored name unchanged. A present name must be at most 64 characters.
            if (patch.getName().isPresent()) {
                Preconditions.checkLength(patch.getName().get(), 64, "name");
                situation.setName(patch.getName().get());
            }
            if (patch.isNotifySet()) {
                situation.setNotify(patch.isNotify().orElse(false));
            }
            if (patch.isSeveritySet()) {
                situation.setSeverity(patch.getSeverity().orElse(5));
            }
            // A null interval list clears the stored snooze map. A list is converted by
            // buildSnooze into position-keyed entries.
            if (patch.isSnoozeIntervalsSet()) {
                situation.setSnoozeIntervals(patch.getSnoozeIntervals()
                                                  .map(this::buildSnooze)
                                                  .orElseNull());
            }
            // Stamped on every patch that reaches this point, including one that changes no field.
            situation.setLastModified(DateTime.now());

            tx.commitAndClose();
            // Runs after the commit so the websocket handler drops cached notification settings
            // that now differ from the stored row.
            webSocketHandler.invalidateCachedNotifications();
            eventReporter.report(ADMIN_SITUATION_MODIFIED, props);
        }
    }

    @GET
    @Path(SITUATION_AUDIO_PATH)
    @Produces("audio/*")
    public Response getAudio(@PathParam("situation_type") String situationType,
                                        @PathParam("device_id") String sourceDeviceId) {
        // The READ check uses the type-level permission, before the lookup. A missing situation
        // and a situation without audio both give 404.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.READ));
        final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                        .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)) ,NotFound);
        final BinaryResourceInfo bar = Preconditions.checkIsPresent(situation.getAudioResource(), NotFound);
        String path = bar.getPath();
        try {
            // Streams the file straight from disk with the content type stored alongside it. The
            // FileInputStream is handed to the response and is not closed in this method.
            return Response.ok(new FileInputStream(path), bar.getContentType().get()).build();
        } catch (FileNotFoundException e) {
            // A record whose file has vanished from disk is removed, and the client gets 500 with
            // the text "Audio file lost".
            dataStore.remove(bar);
            return Response.serverError().entity("Audio file lost").build();
        }
    }

    @POST
    @Path(SITUATION_AUDIO_PATH)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void setAudio(@PathParam("situation_type") String situationType,
                                      @PathParam("device_id") String sourceDeviceId,
                                      @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
                                      MultiPart audioBinaryStream) throws IOException {
        // Exactly one body part is accepted, and any other count is 400.
        Preconditions.checkCondition(audioBinaryStream.getBodyParts().size() == 1, BadRequest, "Invalid form data");
        final BodyPart part = audioBinaryStream.getBodyParts().get(0);
        String realContentType = null;
        // If the part is declared with an audio media type, that type is used as it is. Otherwise
        // the type is derived from the uploaded file name, lowercased with Locale.US, so
        // "Alarm.WAV" becomes "alarm.wav" and maps to audio/x-wav.
        if (part.getMediaType().getType().equalsIgnoreCase("audio")) {
            realContentType = part.getMediaType().toString();
        } else if (part.getContentDisposition() != null) {
            String filename = part.getContentDisposition().getFileName().toLowerCase(Locale.US);
            realContentType = typeMapper.getContentType(filename);
        }
        // A null type becomes 415 Unsupported Media Type.
        Preconditions.checkNotNull(realContentType,
                                   msg -> new WebApplicationException(Status.UNSUPPORTED_MEDIA_TYPE),
                                   "Unsupported audio type");

        // Delegates to the stream overload, passing the derived type rather than the request's
        // multipart Content-Type header.
        setAudio(situationType, sourceDeviceId, realContentType,
                 part.getEntityAs(InputStream.class));
    }

    @POST
    @Path(SITUATION_AUDIO_PATH)
    @Consumes("audio/*")
    public void setAudio(@PathParam("situation_type") String situationType,
                                      @PathParam("device_id") String sourceDeviceId,
                                      @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
                                      InputStream audioBinaryStream) throws IOException {
        // Needs the type-level UPDATE permission, checked before the lookup opens a transaction.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            java.nio.file.Path audioFilePath;
            // An existing clip keeps its file path and is overwritten in place, with only its
            // content type replaced.
            if (situation.getAudioResource().isPresent()) {
                BinaryResourceInfo bar = situation.getAudioResource().get();
                audioFilePath = Paths.get(bar.getPath());
                bar.setContentType(contentType);
            } else {
                // The directory is created on demand. The file name follows "<type>-<device or
                // none>.audio" and is passed through FileNameUtil.sanitize, so type T on device d1
                // gives "T-d1.audio".
                java.nio.file.Path binDir = judiConfig.getBinaryResourceLocation();
                File binDirFile = binDir.toFile();
                if (!binDirFile.exists()) {
                    binDirFile.mkdirs();
                }
                String fileName = String.format("%s-%s.audio",
                                                situation.getType(),
                                                situation.getSourceDeviceId().orElse("none"));
                fileName = FileNameUtil.sanitize(fileName);
                audioFilePath = binDir.resolve(fileName);

                BinaryResourceInfo bar = BinaryResourceInfo.builder().path(audioFilePath.toString())
                                                                     .contentType(contentType).build();
                situation.setAudioResource(bar);
            }
            // WRITE, TRUNCATE_EXISTING and CREATE together either replace the old contents or
            // create the file. LimitedOutputStream throws once more than MAX_AUDIO_FILE_SIZE bytes
            // are written.
            try (OutputStream fos = Files.newOutputStream(audioFilePath, WRITE, TRUNCATE_EXISTING, CREATE);
                            LimitedOutputStream los = new LimitedOutputStream(fos, MAX_AUDIO_FILE_SIZE)) {
                IOUtils.copy(audioBinaryStream, los);
            } catch (LimitedOutputStream.LimitExceededException ex) {
                LOG.warn("User attempted to POST a too-large audio file");
                // The partial file is deleted and 413 is thrown before commitAndClose, so a newly
                // built BinaryResourceInfo is not saved for an oversized upload.
                Files.deleteIfExists(audioFilePath);
                throw new WebApplicationException(Status.REQUEST_ENTITY_TOO_LARGE);
            }
            // Set only after the copy completes, then committed and reported as a modification.
            situation.setLastModified(DateTime.now());
            tx.commitAndClose();
            eventReporter.report(ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    @DELETE
    @Path(SITUATION_AUDIO_PATH)
    public void deleteAudio(@PathParam("situation_type") String situationType,
                                         @PathParam("device_id") String sourceDeviceId) throws IOException {
        // Needs the type-level DELETE permission. A missing situation or a situation without audio
        // gives 404.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.DELETE));
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            final BinaryResourceInfo bar = Preconditions.checkIsPresent(situation.getAudioResource(), NotFound);
            // The record is removed and the reference cleared before the file is deleted and the
            // transaction is committed.
            dataStore.remove(bar);
            situation.setAudioResource(null);
            Files.deleteIfExists(Paths.get(bar.getPath()));

            situation.setLastModified(DateTime.now());
            tx.commitAndClose();
            eventReporter.report(ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    @GET
    @Path(SITUATION_RESOURCES_PATH)
    public Resources getResources(@PathParam("situation_type") String situationType,
                                  @PathParam("device_id") String sourceDeviceId,
                                  @Context UriInfo uri) {
        Resources.Builder builder = Resources.builder();
        // The lookup and the per-object READ check both run inside the read-only block. A
        // situation with no linked tag returns an empty Resources object, not 404.
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            Preconditions.checkAuthorization(auth
                            .isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.READ));
            if (situation.getResources().isPresent()) {
                // The request UriInfo is passed along so the translator can build URIs for each
                // linked resource.
                resourcesTranslator.translate(uri, situation.getResources().get()).forEach(builder::addResources);
            }
        }
        return builder.build();
    }

    @POST
    @Path(SITUATION_RESOURCES_LINK_PATH)
    public void linkResource(@PathParam("situation_type") String situationType,
                                          @PathParam("device_id") String sourceDeviceId,
                                          SerenityResourceRefs refs) {
        // The lookup comes first, then the per-object UPDATE check, which receives the row along
        // with the type and device id.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            Preconditions.checkAuthorization(auth
                            .isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));

            // create the internal tag holding the linked resources on first use
            if (!situation.getResources().isPresent()) {
                // The new tag is marked internal and gets a random UUID, and it is attached to the
                // situation before linkAll adds references to it.
                situation.setResources(TagInfo.builder().internal(true).id(UUID.randomUUID().toString()).build());
            }

            final TagInfo tag = situation.getResources().get();
            // linkAll receives the refs, the situation's tag, the Authorization service and the
            // data store. The situation is then stamped, committed and reported.
            ResourcesTranslator.linkAll(refs.getRefs(), tag, auth, dataStore);
            situation.setLastModified(DateTime.now());
            tx.commitAndClose();
            eventReporter.report(ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    @POST
    @Path(SITUATION_RESOURCES_UNLINK_PATH)
    public void unlinkResource(@PathParam("situation_type") String situationType,
                                            @PathParam("device_id") String sourceDeviceId,
                                            SerenityResourceRefs refs) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            Preconditions.checkAuthorization(auth
                            .isPermissible(ResourceTypeEnum.SITUATION, situation, situationType, sourceDeviceId, CrudOperationEnum.UPDATE));
            // With no tag there is nothing to unlink, so the method returns early with no commit,
            // no lastModified change and no event.
            if (!situation.getResources().isPresent()) {
                return;
            }
            final TagInfo tag = situation.getResources().get();
            // Each reference is unlinked from the tag one at a time, and then a single commit
            // covers all of them.
            for (ResourceRef ref : refs.getRefs()) {
                TagUtil.unlink(tag, ref);
            }

            situation.setLastModified(DateTime.now());
            tx.commitAndClose();
            eventReporter.report(ADMIN_SITUATION_MODIFIED, getEventPropsForSituation(situation));
        }
    }

    @POST
    @Path(SITUATION_NOTIFICATION_ADD_PATH)
    public void addNotification(@PathParam("situation_type") String situationType,
                                @PathParam("device_id") String sourceDeviceId,
                                ResourceString ref) {
        // The type-level UPDATE permission is checked before the lookup, unlike the per-object
        // checks used by the resource endpoints.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            final NotificationInfo notification = dataStore.getById(NotificationInfo.class, ref.getValue()).orElse(null);
            // An unknown notification id fails validation on "value" before the situation is
            // changed, so nothing is committed.
            Preconditions.checkValid(notification != null, "value");
            situation.addNotifications(notification);
            tx.commitAndClose();
            // Cached notifications are dropped after the commit, and the event gets the
            // notification's id on top of the situation properties.
            webSocketHandler.invalidateCachedNotifications();
            final Map<EventPropertyKey, Object> props = getEventPropsForSituation(situation);
            props.put(EventPropertyKey.NOTIFICATION_ID, notification.getId());
            eventReporter.report(ADMIN_SITUATION_NOTIFICATION_ADDED, props);
        }
    }

    @POST
    @Path(SITUATION_NOTIFICATION_REMOVE_PATH)
    public void removeNotification(@PathParam("situation_type") String situationType,
                                   @PathParam("device_id") String sourceDeviceId,
                                   ResourceString ref) {
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SITUATION, CrudOperationEnum.UPDATE));
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final SituationInfo situation = Preconditions.checkIsPresent(dataStore
                            .readOne(SituationInfo.class, getQueryForSituation(situationType, sourceDeviceId)), NotFound);
            // An unknown notification id is ignored: no error, no commit and no event. Otherwise
            // the removal, commit, cache invalidation and event all run inside this callback,
            // while the transaction is still open.
            dataStore.getById(NotificationInfo.class, ref.getValue()).ifPresent(notification -> {
                situation.removeNotifications(notification);
                tx.commitAndClose();
                webSocketHandler.invalidateCachedNotifications();
                final Map<EventPropertyKey, Object> props = getEventPropsForSituation(situation);
                props.put(EventPropertyKey.NOTIFICATION_ID, notification.getId());
                eventReporter.report(ADMIN_SITUATION_NOTIFICATION_REMOVED, props);
            });
        }
    }

    static URI buildUriFromSituationTypeAndSourceDevice(String situationType,
                                                        Optional<String> sourceDeviceId) {
        return UriBuilder.fromPath(PATH)
                         .path(SINGLE_SITUATION_PATH)
                         .build(situationType, sourceDeviceId.orElse("*"));
    }
}
