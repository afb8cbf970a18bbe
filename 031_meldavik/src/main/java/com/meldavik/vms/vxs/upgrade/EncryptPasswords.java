/*
 * Runs once to replace stored device passwords and LDAP search DN passwords with the result of
 * CryptoUtil.encryptString. Both passes share one read-write transaction, and commit is called
 * only after both finish, so an exception in either pass means commit is never reached.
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
	
	public EncryptPasswords() {}
	
	@Override
	public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

			LOG.info("Encrypting camera credentials");
      // Unlike the device password key task, there is no emptiness check, so an empty password
      // stored on a record is encrypted too.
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
			// All LDAP configs are read with no filter, and the loop skips those without a search
			// DN password.
			List<LdapConfigInfo> ldapConfigs = dataStore.readAll(LdapConfigInfo.class);
			for (LdapConfigInfo ldapConfig : ldapConfigs) {
				Optional<String> searchDnPassword = ldapConfig.getSearchDnPassword();
				if (!searchDnPassword.isPresent()) {
					continue;
				}
				String encryptedPassword = CryptoUtil.encryptString(searchDnPassword.get());
				ldapConfig.setSearchDnPassword(encryptedPassword);
			}
			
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
