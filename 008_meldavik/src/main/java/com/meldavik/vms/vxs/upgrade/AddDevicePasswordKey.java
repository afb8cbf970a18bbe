/*
 * One-off upgrade task that, inside a read-write transaction, gives each device with a non-empty
 * stored password but no password key a key equal to the PBKDF2 hash of that password.
 */
package com.meldavik.vms.vxs.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

@Component
public class AddDevicePasswordKey implements RunOnce {

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The query only checks that the password field exists; the filter then drops absent
            // and empty values, so no key is ever derived from an empty string.
            dataStore
                    .readAll(DeviceInfo.class,
                            new AndExpression<DeviceInfo>(new Operation[] {DeviceInfo.Field.PASSWORD.exists(),
                                    DeviceInfo.Field.PASSWORD_KEY.doesNotExist()}))
                    .stream().filter(ci -> ci.getPassword().isPresent() && !ci.getPassword().get().isEmpty())
                    .forEach(ci -> ci.setPasswordKey(HashUtil.getPBKDF2Hash(ci.getPassword().get())));

            // Reached only after every selected device has been processed; an exception from
            // hashing skips the commit.
            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "AddPasswordKey";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }

    @Override
    public double getExecutionOrder() {
        return 0.0;
    }
}
