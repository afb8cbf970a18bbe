package com.meldavik.vms.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Permission decisions as the authorization filter makes them: the user's roles and privileges are
 * built into a permission tree (PermissionTreeBuilder) and each request is asked of it.
 */
class PermissionTreeBuilderTest {

    @Test
    void restrictedVideoPrivilegeGrantsLiveViewOfTaggedDataSourcesOnly() {
        DeviceInfo camera = DeviceInfo.builder().id("dev-1").ip(new Ip("10.0.0.5")).build();
        TagInfo lobby = TagInfo.builder().id("tag-lobby").name("lobby")
                .addDataSources(DataSourceInfo.builder().id("ds-1").parent(camera).streamType(DataSourceTypeEnum.VIDEO).build())
                .build();
        RoleInfo role = role(10, PermissionIDEnum.SURVEIL_VIDEO);
        role.getPrivileges().forEach(p -> p.setRestricted(true).setRestrictions(lobby));
        Permission perms = PermissionTreeBuilder.build(user(role));

        assertTrue(perms.isPermitted(request(ResourceTypeEnum.DATA_SOURCE, "ds-1", CrudOperationEnum.READ)));
        assertFalse(perms.isPermitted(request(ResourceTypeEnum.DATA_SOURCE, "ds-2", CrudOperationEnum.READ)));
        // Video lets a user look, not change
        assertFalse(perms.isPermitted(request(ResourceTypeEnum.DATA_SOURCE, "ds-1", CrudOperationEnum.DELETE)));
    }

    @Test
    void childPrivilegeCountsOnlyUnderItsParentAndTheBestPriorityWins() {
        PermitRequest ptz = request(ResourceTypeEnum.PTZ_CONTROLLER, "ds-1", CrudOperationEnum.UPDATE);
        Permission orphan = PermissionTreeBuilder.build(user(role(5, PermissionIDEnum.SURVEIL_VIDEO_PTZ)));
        assertFalse(orphan.isPermitted(ptz));

        Permission both = PermissionTreeBuilder.build(user(
                role(50, PermissionIDEnum.SURVEIL_VIDEO, PermissionIDEnum.SURVEIL_VIDEO_PTZ),
                role(20, PermissionIDEnum.SURVEIL_VIDEO, PermissionIDEnum.SURVEIL_VIDEO_PTZ)));
        assertEquals(20, both.getPriority(ptz));
    }

    @Test
    void usersWithoutRolesReadThemselvesOnlyAndAdministratorsMayDoAnything() {
        UserInfo plain = user();
        Permission perms = PermissionTreeBuilder.build(plain);
        assertTrue(perms.isPermitted(request(ResourceTypeEnum.USER, plain.getId(), CrudOperationEnum.READ)));
        assertFalse(perms.isPermitted(request(ResourceTypeEnum.USER, "someone-else", CrudOperationEnum.READ)));
        assertFalse(perms.isPermitted(request(ResourceTypeEnum.SYSTEM, null, CrudOperationEnum.DELETE)));

        Permission admin = PermissionTreeBuilder.build(user(role(1, PermissionIDEnum.INTERNAL_ADMIN)));
        assertTrue(admin.isPermitted(request(ResourceTypeEnum.SYSTEM, null, CrudOperationEnum.DELETE)));
        assertTrue(admin.isPermitted(request(ResourceTypeEnum.USER, "someone-else", CrudOperationEnum.DELETE)));
    }

    @Test
    void everyUserMayReadTheNextPagesOfACollection() {
        // the filter lets a request in when one of the resource's @Authorized types permits it
        Permission perms = PermissionTreeBuilder.build(user());
        assertTrue(Arrays.stream(PagingHandler.class.getAnnotation(Authorized.class).value())
                .anyMatch(type -> perms.isPermitted(request(type, null, CrudOperationEnum.READ))));
    }

    private static PermitRequest request(ResourceTypeEnum type, String id, CrudOperationEnum op) {
        return PermitRequest.builder().resourceType(type).id(id).operation(op).build();
    }

    private static RoleInfo role(int priority, PermissionIDEnum... permissions) {
        RoleInfo role = RoleInfo.builder().id("role-" + priority).name("role " + priority).build();
        for (PermissionIDEnum permission : permissions) {
            role.addPrivileges(PrivilegeInfo.builder().id(permission.name() + "-" + priority).role(role)
                    .permission(permission).priority(priority).build());
        }
        return role;
    }

    private static UserInfo user(RoleInfo... roles) {
        UserInfo.Builder builder = UserInfo.builder().id("user-1").name("jane").domain("LOCAL");
        for (RoleInfo role : roles) {
            builder.addRoles(role);
        }
        return builder.build();
    }
}
