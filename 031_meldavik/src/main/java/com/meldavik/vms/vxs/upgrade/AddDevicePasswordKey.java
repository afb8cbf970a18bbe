/*
 * Runs once to give each stored device that has a password but no password key a key made as a
 * PBKDF2 hash of that password. The work runs inside one read-write transaction that is committed
 * at the end.
 */
package com.meldavik.vms.vxs.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

@Component
public class AddDevicePasswordKey implements RunOnce {

  @Override
  public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      dataStore.readAll(
          DeviceInfo.class,
          new AndExpression(
              DeviceInfo.Field.PASSWORD.exists(), DeviceInfo.Field.PASSWORD_KEY.doesNotExist()))
          .stream().filter(ci -> ci.getPassword().isPresent() && !ci.getPassword().get().isEmpty())
          .forEach(ci -> ci.setPasswordKey(HashUtil.getPBKDF2Hash(ci.getPassword().get())));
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
