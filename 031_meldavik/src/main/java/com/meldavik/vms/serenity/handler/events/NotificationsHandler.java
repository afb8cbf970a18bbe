/*
 * Serves a REST resource for notifications attached to situations: create one under a situation,
 * list a situation's notifications, and read, delete or patch a single notification by id. Each of
 * the three write methods runs in one read-write transaction, resolves the situation, roles and
 * users through the data store, collects event properties before committing, and reports an admin
 * event only after the commit returns. The read methods work inside a read-only block. translate
 * turns a stored NotificationInfo into the API Notification with its links, and modUtil builds on
 * it for patch change tracking. The three bind methods must all run before any request is served,
 * since every handler method uses the fields they set.
 */
package com.meldavik.vms.serenity.handler.events;

import static com.meldavik.vms.db.api.EntityWithId.collectToMap;
import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.util.collections.CollectionUtils.firstFrom;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader.Validate;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewNotification;
import com.meldavik.vms.serenity.types.Notification;
import com.meldavik.vms.serenity.types.Notifications;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(NotificationsHandler.PATH)
@Authorized(ResourceTypeEnum.NOTIFICATION)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class NotificationsHandler implements RestSingleton {

    /**
     * URI template for this resource; {version} is filled from RequestContext.getVersion()
     * whenever a link is built.
     */
    public final static String PATH = "/system/{version}/notifications";

    /**
     * Appended to PATH; a situation is addressed by its type plus its source device id.
     */
    private static final String NOTIFICATIONS_FOR_SITUATION_PATH = "/situation/{situation_type}/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(NotificationsHandler.class);
    private static final String SINGLE_NOTIFICATION = "/{id}";

    private DataStore dataStore;
    private EventReporting eventReporter;
    private Authorization auth;

    /**
     * Created without an auth check and given translate as the mapping from stored record to API
     * type; patchNotification uses it to build the changed and original value maps.
     */
    private ModPropertiesUtil<NotificationInfo, Notification> modUtil
            = ModPropertiesUtil.createWithNoAuthCheck(Notification.FieldEnum.class, this::translate);

    public static URI uriForNotificationsOfSituation(final String type, Optional<String> sourceDeviceId) {
        return UriBuilder.fromUri(PATH)
                .path(NOTIFICATIONS_FOR_SITUATION_PATH)
                .build(RequestContext.getVersion(), type, sourceDeviceId.orElse("*"));
    }

    /**
     * Setter injection for this field and the next two; the handler is unusable until all three
     * are bound.
     */
    @Inject
    public void bindDataStore(final DataStore dataStore) {
        LOG.debug("DataStore bound to {}", dataStore);
        this.dataStore = dataStore;
    }

    @Inject
    public void bindEventReporting(final EventReporting eventReporter) {
        this.eventReporter = eventReporter;
    }

    @Inject
    public void bindAuthorization(final Authorization auth) {
        this.auth = auth;
    }

    @POST
    @Path(NOTIFICATIONS_FOR_SITUATION_PATH)
    public Notification addNotificationToSituation(@PathParam("situation_type") final String type,
            @PathParam("device_id") final String sourceDeviceId,
            final NewNotification newNotification) {

        // All lookups and the insert share this transaction, and the commit is reached only after
        // every role and user id has passed its check.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SituationInfo situation = checkIsPresent(
                    dataStore.readOne(SituationInfo.class, SituationsHandler.getQueryForSituation(type, sourceDeviceId)),
                    NotFound);

            // Each new notification gets a fresh random UUID as its id.
            NotificationInfo n = NotificationInfo.builder().id(UUID.randomUUID().toString()).build();

            // A missing role list counts as empty; a single unknown id makes checkValid reject the
            // request on "role_ids" before anything is inserted.
            for (String roleId : newNotification.getRoleIds().orElseGet(ImmutableList::of)) {
                RoleInfo role = dataStore.getById(RoleInfo.class, roleId).orElse(null);
                checkValid(role != null, "role_ids");
                n.addRoles(role);
            }

            for (String userId : newNotification.getUserIds().orElseGet(ImmutableList::of)) {
                UserInfo user = dataStore.getById(UserInfo.class, userId).orElse(null);
                checkValid(user != null, "user_ids");
                n.addUsers(user);
            }

            // Roles and users are attached before the insert, while the situation is linked
            // afterwards on both sides.
            dataStore.insert(n);

            n.addSituations(situation);
            situation.addNotifications(n);

            // Properties are read while the transaction is still open; the report comes after
            // commitAndClose, so it is not reached if the commit throws.
            Map<EventPropertyKey, Object> props = getNotificationEventProps(n);
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED, props);
            return translate(n);
        }
    }

    @GET
    @Path(NOTIFICATIONS_FOR_SITUATION_PATH)
    public SerenityResource getNotificationsOfSituation(@PathParam("situation_type") final String type,
            @PathParam("device_id") final String sourceDeviceId, @Context final UriInfo uri) {

        // The situation lookup and translate of each notification run inside this read-only block.
        try (Resource readOnlyBlock = dataStore.beginReadOnlyBlock()) {
            SituationInfo situation = checkIsPresent(
                    dataStore.readOne(SituationInfo.class, SituationsHandler.getQueryForSituation(type, sourceDeviceId)),
                    NotFound);

            Notifications.Builder builder = Notifications.builder();
            situation.getNotifications().stream().map(this::translate).forEach(builder::addNotifications);
            // The ADD_NOTIFICATION link appears only for callers allowed to create notifications;
            // the situation's own device id is passed, so a situation without one yields "*".
            if (auth.isPermissible(ResourceTypeEnum.NOTIFICATION, CrudOperationEnum.CREATE)) {
                builder.addLinks(Notifications.Rel.ADD_NOTIFICATION, uriForNotificationsOfSituation(type, situation.getSourceDeviceId()));
            }
        return builder.build();
    }
    }

    @GET
    @Path(SINGLE_NOTIFICATION)
    public Notification getNotification(@PathParam("id") final String id) {
        try (Resource readOnlyBlock = dataStore.beginReadOnlyBlock()) {
            // An unknown id fails with NotFound.
            NotificationInfo info = checkIsPresent(dataStore.getById(NotificationInfo.class, id), NotFound);
            return translate(info);
        }
    }

    @DELETE
    @Path(SINGLE_NOTIFICATION)
    public void deleteNotification(@PathParam("id") final String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            NotificationInfo info = checkIsPresent(dataStore.getById(NotificationInfo.class, id), NotFound);

            // Event properties are read from this same object after the remove, using the
            // situation links it still holds in memory.
            dataStore.remove(info);

            Map<EventPropertyKey, Object> props = getNotificationEventProps(info);
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED, props);
        }
    }

    @PATCH
    @Path(SINGLE_NOTIFICATION)
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchNotification(@PathParam("id") final String id,
            @Validate(Notification.FieldEnum.class) final Notification.Patch patch) {

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            NotificationInfo info = checkIsPresent(dataStore.getById(NotificationInfo.class, id), NotFound);

            // Both maps are built before any role or user change, so modOriginal reflects the
            // stored state before the patch.
            Map<String, Object> modChanges = modUtil.buildModChanges(patch);
            Map<String, Object> modOriginal = modUtil.buildReversePatch(info, patch);

            // Roles change only when the patch sets the field, and the list given replaces the
            // current set; an absent list counts as empty and unlinks every role. Example: current
            // {a, b}, patch [b, c]: b is kept, c is looked up and linked, and a is left in the map
            // and unlinked below.
            if (patch.isRoleIdsSet()) {
                Map<String, RoleInfo> existing = info.getRoles().stream().collect(collectToMap());

                for (String roleId : patch.getRoleIds().orElseGet(ImmutableList::of)) {
                    // remove returns null only for ids not already linked, so only new ids trigger
                    // a data store lookup and validity check.
                    if (existing.remove(roleId) == null) {
                        RoleInfo role = dataStore.getById(RoleInfo.class, roleId).orElse(null);
                        checkValid(role != null, "role_ids");
                        role.addNotifications(info);
                        info.addRoles(role);
                    }
                }

                // Whatever remains in the map was absent from the patch, so the link is removed on
                // both the notification and the role.
                existing.values().forEach(removedRole -> {
                    info.removeRoles(removedRole);
                    removedRole.removeNotifications(info);
                });
            }

            // Users follow the same replace rule as roles, with unknown ids rejected on
            // "user_ids".
            if (patch.isUserIdsSet()) {
                Map<String, UserInfo> existing = info.getUsers().stream().collect(collectToMap());

                for (String userId : patch.getUserIds().orElseGet(ImmutableList::of)) {
                    if (existing.remove(userId) == null) {
                        UserInfo user = dataStore.getById(UserInfo.class, userId).orElse(null);
                        checkValid(user != null, "user_ids");

                        info.addUsers(user);
                        user.addNotifications(info);
                    }
                }

                // Leftover users were not named in the patch and are unlinked on both sides.
                existing.values().forEach(removedUser -> {
                    removedUser.removeNotifications(info);
                    info.removeUsers(removedUser);
                });
            }

            Map<EventPropertyKey, Object> props = getNotificationEventProps(info);
            // The patch event carries the change and reverse maps in addition to the common
            // notification properties.
            props.put(EventPropertyKey.MOD_CHANGES, modChanges);
            props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
            tx.commitAndClose();

            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_MODIFIED, props);
        }
    }

    /**
     * NOTIFICATION_ID is always set; situation properties come only from the first situation
     * returned, if there is one. SITUATION_NAME falls back to the situation type when no name is
     * set, and the source device id is added only when present.
     */
    private Map<EventPropertyKey, Object> getNotificationEventProps(NotificationInfo info) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(EventPropertyKey.NOTIFICATION_ID, info.getId());

        firstFrom(info.getSituations()).ifPresent(situation -> {
            props.put(EventPropertyKey.SITUATION_TYPE, situation.getType());
            situation.getSourceDeviceId()
                    .ifPresent(id -> props.put(EventPropertyKey.SITUATION_SOURCE_DEVICE_ID, id));
            props.put(EventPropertyKey.SITUATION_NAME, situation.getName().orElse(situation.getType()));
        });

        return props;
    }

    /**
     * Role ids are added one by one while user ids are set as a whole list; the same
     * single-notification URI serves as the SELF, EDIT and delete link.
     */
    private Notification translate(NotificationInfo notification) {
        Notification.Builder builder = Notification.builder()
                .systemId(SystemIdProvider.getSystemId())
                .id(notification.getId());
        notification.getRoles().stream().map(RoleInfo::getId).forEach(builder::addRoleIds);
        builder.userIds(notification.getUsers().stream().map(UserInfo::getId).collect(ImmutableList.toImmutableList()));

        final URI singleNotificationUri = UriBuilder.fromPath(PATH)
                .path(SINGLE_NOTIFICATION).build(RequestContext.getVersion(), notification.getId());
        builder.addLinks(SELF, singleNotificationUri);
        builder.addLinks(EDIT, singleNotificationUri);
        builder.addLinks(MELDAVIK_REL_DELETE, singleNotificationUri);

        return builder.build();
    }
}
