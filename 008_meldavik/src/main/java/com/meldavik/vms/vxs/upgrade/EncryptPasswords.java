/*
 * One-off upgrade task that replaces each stored camera password and LDAP search DN password with
 * the string CryptoUtil.encryptString returns for it. Both kinds of record are read and rewritten
 * within one read-write transaction that is committed once at the end.
 */
package com.meldavik.vms.vxs.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EncryptPasswords implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptPasswords.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("Encrypting camera credentials");
            // Only devices whose password field exists are read, yet the value can still be
            // absent, hence the check in the loop.
            List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.PASSWORD.exists());

            for (DeviceInfo device : devices) {

                Optional<String> oldPassword = device.getPassword();
                if (!oldPassword.isPresent()) {
                    continue;
                }

                String encryptedPassword = CryptoUtil.encryptString(oldPassword.get());
                device.setPassword(encryptedPassword);
            }

            LOG.info("Encrypting LDAP credentials");
            // All LDAP configurations are read without a filter, so those lacking a search DN
            // password are skipped in the loop.
            List<LdapConfigInfo> ldapConfigs = dataStore.readAll(LdapConfigInfo.class);

            for (LdapConfigInfo ldapConfig : ldapConfigs) {

                Optional<String> searchDnPassword = ldapConfig.getSearchDnPassword();
                if (!searchDnPassword.isPresent()) {
                    continue;
                }

                String encryptedPassword = CryptoUtil.encryptString(searchDnPassword.get());
                ldapConfig.setSearchDnPassword(encryptedPassword);
            }

            // One commit covers both device and LDAP changes, and it is reached only if every
            // encryption succeeded.
            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "EncryptDatabasePasswords";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
