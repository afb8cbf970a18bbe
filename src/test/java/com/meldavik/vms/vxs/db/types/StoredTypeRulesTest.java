package com.meldavik.vms.vxs.db.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The rules every stored type keeps for the data store: setters record the fields they really change, a shadow is
 * a detached copy of the state before changes, and merge copies the chosen fields through the setters.
 */
class StoredTypeRulesTest {

    private static UserInfo user(String id, String firstName) {
        return UserInfo.builder().userId(7L).id(id).name("jane").domain("LOCAL").firstName(firstName).build();
    }

    @Test
    void settersRecordOnlyTheFieldsTheyChange() {
        UserInfo user = user("u1", "Jane");
        assertFalse(user.isDirty());

        user.setFirstName("Jane");
        assertFalse(user.isDirty());

        user.setFirstName("Janet").addRoles(RoleInfo.builder().id("r1").name("operators").build());
        assertTrue(user.hasModifiedFields(UserInfo.Field.FIRST_NAME));
        assertTrue(user.hasModifiedFields(UserInfo.Field.ROLES));
        assertFalse(user.hasModifiedFields(UserInfo.Field.LAST_NAME, UserInfo.Field.ENABLED));

        user.resetDirtyFlag();
        assertFalse(user.isDirty());
    }

    @Test
    void shadowKeepsTheStateBeforeChanges() {
        RoleInfo role = RoleInfo.builder().id("r1").name("operators").build();
        RoleInfo before = role.shadow();

        role.setName("admins").setInternal(true);

        assertEquals("operators", before.getName());
        assertFalse(before.isInternal());
        assertFalse(before.isDirty());
    }

    @Test
    void mergeCopiesTheChosenFieldsButNeverTheKey() {
        UserInfo stored = user("u1", "Jane");
        UserInfo update = user("u2", "Janet").setUserId(9L).setLastName("Doe");

        stored.merge(update, EnumSet.of(UserInfo.Field.FIRST_NAME));
        assertEquals(Optional.of("Janet"), stored.getFirstName());
        assertEquals(Optional.empty(), stored.getLastName());
        assertTrue(stored.hasModifiedFields(UserInfo.Field.FIRST_NAME));

        stored.merge(update);
        assertEquals("u2", stored.getId());
        assertEquals(Optional.of("Doe"), stored.getLastName());
        assertEquals(Optional.of(7L), stored.getUserId());

        RoleInfo role = RoleInfo.builder().id("r1").name("operators").build();
        assertThrows(IllegalArgumentException.class, () -> stored.merge(role));
    }
}
