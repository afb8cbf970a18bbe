package com.meldavik.vms.rulesEngine;

import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Supplies the credentials of the internal "rule_engine" user, whom rule scripts act as. That user
 * is created at startup (AddInternalUsersAndRoles) with a random password kept AES encrypted, so it
 * can be read back here; it is read on every call, so a changed password is picked up.
 */
@Component
public class RuleEngineUserCredentialSupplier implements Supplier<Credential> {

    static final String RULE_ENGINE_USER = "rule_engine";

    private final DataStore dataStore;

    @Inject
    public RuleEngineUserCredentialSupplier(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public Credential get() {
        UserInfo user = dataStore.readOne(UserInfo.class, Query.and(
                UserInfo.Field.NAME.isEqualTo(RULE_ENGINE_USER),
                UserInfo.Field.DOMAIN.isEqualTo("LOCAL")))
                .orElseThrow(() -> new IllegalStateException("The " + RULE_ENGINE_USER + " user does not exist"));
        if (user.getPasswordType() != PasswordType.AES_128 || user.getPassword().isEmpty()) {
            throw new IllegalStateException("The password of the " + RULE_ENGINE_USER + " user can't be read back");
        }
        return new Credential(user.getName(), CryptoUtil.decryptString(user.getPassword().get()));
    }
}
