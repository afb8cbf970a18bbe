package com.meldavik.vms.permissions.events;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.DELETE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NOTIFICATION;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NOTIFICATIONS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RULE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RULES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.SITUATION;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.SITUATIONS;

/**
 * Events settings allows managing what raises events and who hears of them: situations, rules and
 * notifications.
 */
public class EventsSettingsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(SITUATION, allOps),
            new Permit(SITUATIONS, READ),
            new Permit(RULE, allOps),
            new Permit(RULES, READ, DELETE),
            new Permit(NOTIFICATION, allOps),
            new Permit(NOTIFICATIONS, READ)
    );

    public EventsSettingsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
