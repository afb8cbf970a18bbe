/*
 * REST resource for notifications. Each notification has a random UUID id, is linked to roles, and
 * may also be linked to situations. Every handler works inside a DataStore read-only block or
 * read-write transaction, loads NotificationInfo, RoleInfo and SituationInfo records, and turns
 * results into API objects with translate. Handlers that change data build the event properties
 * with getNotificationEventProps, commit, and then report an admin event through EventReporting.
 * addRoleToNotification and removeRoleFromNotification update both sides of the role link, while
 * the create handlers link roles only on the notification side. List responses carry an
 * add-notification link only when the caller may create notifications.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewNotification;
import com.meldavik.vms.serenity.types.Notification;
import com.meldavik.vms.serenity.types.Notifications;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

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
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_NOTIFICATIONS,
        modes = {ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE},
        until = SerenityVersion.V4_8)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class NotificationsHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/notifications";
    private static final String NOTIFICATIONS_FOR_SITUATION_PATH = "/situation/{situation_type}/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(NotificationsHandler.class);
    private static final String SINGLE_NOTIFICATION = "/{id}";
    private static final String SINGLE_NOTIFICATION_REMOVE_ROLE = "/{id}/remove";

    private DataStore dataStore;
    private EventReporting eventReporter;
    private Authorization auth;

    public static URI uriForNotificationsOfSituation(String type, Optional<String> sourceDeviceId) {
        return UriBuilder.fromUri(PATH)
                .path(NOTIFICATIONS_FOR_SITUATION_PATH)
                .build(RequestContext.getVersion(), type, sourceDeviceId.orElse("*"));
    }

    @Inject
    public void bindDataStore(final DataStore dataStore){
        LOG.debug("DataStore bound to {}", dataStore);
        this.dataStore = dataStore;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporter){
        this.eventReporter = eventReporter;
    }

    @Inject
    public void bindAuthorization(Authorization auth){
        this.auth = auth;
    }

    @GET
    public SerenityResource getNotifications(@Context UriInfo uri){
        // translate runs inside the block because it reads each notification's roles through the
        // store.
        try (Resource rx = dataStore.beginReadOnlyBlock()){
            List<Notification> notifications = dataStore
                    .readAll(NotificationInfo.class)
                    .stream()
                    .map(this::translate)
                    .collect(Collectors.toList());
            Notifications.Builder builder = Notifications.builder().addNotifications(notifications);
            if(auth.isPermissible(ResourceTypeEnum.NOTIFICATION, CrudOperationEnum.CREATE)) {
                // The link points at PATH itself, which is the URI the POST below accepts.
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_NOTIFICATION, 
                        UriBuilder.fromPath(NotificationsHandler.PATH).build(RequestContext.getVersion()));
            }
            return builder.build();
        }
    }

    @POST
    public Notification addNotification(NewNotification newNotification){
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Create the notification
            NotificationInfo notification = NotificationInfo.builder()
                    .id(UUID.randomUUID()
                    .toString())
                    .build();

            // Link roles to the new notification
            for ( String roleId : newNotification.getRoleIds().orElseGet(ImmutableList::of) ) {
                RoleInfo role = dataStore.getById(RoleInfo.class, roleId).orElse(null);
                SerenityPreconditions.checkValid(role != null, "role_ids");
                notification.addRoles(role);
            }
            dataStore.insert(notification);
            // The new notification has no situations yet, so props carry only NOTIFICATION_ID.
            Map<EventPropertyKey, Object> props = getNotificationEventProps(notification);
            tx.commitAndClose(); // Only report the event if a committed notification has been created
            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED, props);
            return translate(notification);
        }
    }

    @POST
    @Path(NOTIFICATIONS_FOR_SITUATION_PATH)
    public Notification addNotificationToSituation(@PathParam("situation_type") String type, @PathParam("device_id") String sourceDeviceId,
                                                    NewNotification newNotification){
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // An unknown situation fails with NotFound before anything is written.
            SituationInfo situation = SerenityPreconditions.checkIsPresent(dataStore.readOne(SituationInfo.class,
                    SituationsHandler.getQueryForSituation(type, sourceDeviceId)), SerenityPreconditions.NotFound);
            // Create the notification
            NotificationInfo notification = NotificationInfo.builder().id(UUID.randomUUID().toString()).build();

            // Link roles to the new notification
            for ( String roleId : newNotification.getRoleIds().orElseGet(ImmutableList::of) ) {
                RoleInfo role = dataStore.getById(RoleInfo.class, roleId).orElse(null);
                SerenityPreconditions.checkValid(role != null, "role_ids");
                notification.addRoles(role);
            }
            dataStore.insert(notification);

            // Link the new notification to the given situation
            notification.addSituations(situation);
            situation.addNotifications(notification); // Update the situation side of the link as well
            // Unlike addNotification, props now include the situation's type, name and device id.
            Map<EventPropertyKey, Object> props = getNotificationEventProps(notification);
            tx.commitAndClose(); // Only report the event if a committed notification has been created
            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED, props);

            return translate(notification);
        }
    }

    @GET
    @Path(NOTIFICATIONS_FOR_SITUATION_PATH)
    public SerenityResource getNotificationsOfSituation(@PathParam("situation_type") String type, @PathParam("device_id") String sourceDeviceId,
                                                        @Context UriInfo uri) {
        try (Resource rx = dataStore.beginReadOnlyBlock()){
            SituationInfo situation = SerenityPreconditions.checkIsPresent(dataStore.readOne(SituationInfo.class,
                    SituationsHandler.getQueryForSituation(type, sourceDeviceId)), SerenityPreconditions.NotFound);
            Notifications.Builder builder = Notifications.builder();
            // Notifications are read through the situation's own link list, not by querying
            // notifications.
            situation.getNotifications().stream().map(this::translate).forEach(builder::addNotifications);
            if(auth.isPermissible(ResourceTypeEnum.NOTIFICATION, CrudOperationEnum.CREATE)) {
                // The link is built from the stored situation's device id, so a situation with no
                // device gets "*" in its URI.
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_NOTIFICATION, uriForNotificationsOfSituation(type, situation.getSourceDeviceId()));
            }
            return builder.build();
        }
    }

    @GET
    @Path(SINGLE_NOTIFICATION)
    public Notification getNotification(@PathParam("id") String id){
        try (Resource rx = dataStore.beginReadOnlyBlock()){
            NotificationInfo info = SerenityPreconditions.checkIsPresent(dataStore.getById(NotificationInfo.class,id),
                    SerenityPreconditions.NotFound);
            return translate(info);
        }
    }

    @DELETE
    @Path(SINGLE_NOTIFICATION)
    public void deleteNotification(@PathParam("id") String id){
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()){
            // An unknown id fails with NotFound inside the transaction, so nothing is removed or
            // reported.
            NotificationInfo info = SerenityPreconditions.checkIsPresent(dataStore.getById(NotificationInfo.class,id),
                    SerenityPreconditions.NotFound);
            // The situation side owns the link rows, so they are dropped there first
            info.getSituations().forEach(situation -> situation.removeNotifications(info));
            dataStore.remove(info);
            // Props are taken from the in-memory record after remove, so they still carry its id
            // and any situation the record lists.
            Map<EventPropertyKey, Object> props = getNotificationEventProps(info);
            tx.commitAndClose(); // Only report the event if a committed notification has been deleted
            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED, props);
        }
    }

    @POST
    @Path(SINGLE_NOTIFICATION)
    public void addRoleToNotification(@PathParam("id") String id, ResourceString ref){
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            NotificationInfo info = SerenityPreconditions.checkIsPresent(dataStore.getById(NotificationInfo.class,id),
                    SerenityPreconditions.NotFound);
            RoleInfo role = dataStore.getById(RoleInfo.class, ref.getValue()).orElse(null);
            SerenityPreconditions.checkValid(role != null, "value");
            info.addRoles(role);
            // Both sides of the link are updated so the notification and the role agree after
            // commit.
            role.addNotifications(info);
            Map<EventPropertyKey, Object> props = getNotificationEventProps(info);
            tx.commitAndClose();
            // The role fields are added after commit and only go into the reported event, not into
            // the store.
            props.put(EventPropertyKey.ROLE_ID, role.getId());
            props.put(EventPropertyKey.ROLE_NAME, role.getName());
            eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED_ROLE, props);
        }
    }

    // Only the first situation returned by getSituations is described. The name falls back to the
    // type, so a situation of type "A" with no name reports SITUATION_NAME "A". With no
    // situations, only NOTIFICATION_ID is set. The map is a mutable HashMap so callers can add
    // role keys.
    private Map<EventPropertyKey, Object> getNotificationEventProps(NotificationInfo info) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(EventPropertyKey.NOTIFICATION_ID, info.getId());
        CollectionUtils.firstFrom(info.getSituations()).ifPresent(situation -> {
            props.put(EventPropertyKey.SITUATION_TYPE, situation.getType());
            situation.getSourceDeviceId().ifPresent(id -> props.put(EventPropertyKey.SITUATION_SOURCE_DEVICE_ID, id));
            props.put(EventPropertyKey.SITUATION_NAME, situation.getName().orElse(situation.getType()));
        });
        return props;
    }

    @POST
    @Path(SINGLE_NOTIFICATION_REMOVE_ROLE)
    public void removeRoleFromNotification(@PathParam("id") String id, ResourceString ref){
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            NotificationInfo info = SerenityPreconditions.checkIsPresent(dataStore.getById(NotificationInfo.class, id),
                    SerenityPreconditions.NotFound);
            // When the role id is unknown, nothing happens: no commit and no event, and the
            // request completes without an error. The commit and the report run only inside this
            // lambda.
            dataStore.getById(RoleInfo.class, ref.getValue()).ifPresent((role) -> {
                info.removeRoles(role);
                role.removeNotifications(info);
                Map<EventPropertyKey, Object> props = getNotificationEventProps(info);
                tx.commitAndClose();
                props.put(EventPropertyKey.ROLE_ID, role.getId());
                props.put(EventPropertyKey.ROLE_NAME, role.getName());
                eventReporter.report(InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED_ROLE, props);
            });
        }
    }

    private Notification translate(NotificationInfo notification) {
        // SystemIdProvider supplies the system id, so every translated notification is tagged with
        // the system that serves it.
        Notification.Builder builder = Notification.builder()
                .systemId(SystemIdProvider.getSystemId())
                .id(notification.getId());
        notification.getRoles().stream().map(RoleInfo::getId).forEach(builder::addRoleIds);
        // For id "n1" these give ".../notifications/n1" and ".../notifications/n1/remove". Self,
        // add-role and delete share the first URI because the same path takes GET, POST and
        // DELETE.
        URI singleNotificationUri = UriBuilder.fromPath(PATH).path(SINGLE_NOTIFICATION).build(RequestContext.getVersion(), notification.getId());
        URI removeRoleUri = UriBuilder.fromPath(PATH).path(SINGLE_NOTIFICATION_REMOVE_ROLE).build(RequestContext.getVersion(), notification.getId());
        builder.addLinks(SerenityRelationEnum.SELF, singleNotificationUri)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE, singleNotificationUri)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_REMOVE_ROLE, removeRoleUri)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, singleNotificationUri);
        return builder.build();
    }
}
