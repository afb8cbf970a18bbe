package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.types.ConfigLdap;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The LDAP configuration read over REST before anything is configured: the record the
 * server creates at its first start names no server yet.
 */
class ConfigLdapHandlerTest {

    @Test
    void theFirstConfigurationIsReadBeforeAServerIsNamed() {
        DataStore store = stub(DataStore.class, "readAll", List.of(LdapConfigInfo.builder().build()));
        ConfigLdap config = new ConfigLdapHandler(stub(Authorization.class, "isPermissible", true), store, null)
                .getConfigLdap();

        assertEquals("", config.getServerName().toString());
        assertFalse(config.isEnabled());
    }

    @Test
    void aPatchSettingTheSearchPasswordToNullClearsIt() {
        LdapConfigInfo stored = LdapConfigInfo.builder().searchDnPassword("encrypted").build();
        DataStore store = (DataStore) Proxy.newProxyInstance(DataStore.class.getClassLoader(),
                new Class<?>[] {DataStore.class}, (proxy, m, args) -> m.getName().equals("readAll") ? List.of(stored)
                        : stub(DbTransaction.class, "commit", null));

        assertEquals(204, new ConfigLdapHandler(stub(Authorization.class, "isPermissible", true), store,
                stub(Authentication.class, "expireExternalUserAuthTokens", null))
                .modifyConfigLdap(ConfigLdap.Patch.builder().searchDnPassword(null).build()).getStatus());
        assertEquals(Optional.empty(), stored.getSearchDnPassword());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, String method, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> {
                    if (m.getName().equals(method)) {
                        return answer;
                    }
                    if (m.getName().equals("close")) {
                        return null;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
    }
}
