/*
 * Runs once as an upgrade step: inside one read-write transaction it reads every user whose domain
 * is not LOCAL, builds each user's UPN from name and domain, stores its lowercase form on the
 * record, then commits.
 */
package com.meldavik.vms.vxpro.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class MigrateUpnLowercase implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(MigrateUpnLowercase.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        LOG.info("Updating existing users to have the correct lowercase UPN in the database");
        // Try-with-resources closes the transaction on every exit, including an exception thrown
        // before commit.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            List<UserInfo> users = dataStore.readAll(UserInfo.class, UserInfo.Field.DOMAIN.notEqualTo("LOCAL"));
            users.forEach(user -> {
                String upn = new Upn(user.getName(), user.getDomain()).toString();
                // The whole UPN string is lowercased, so both the name and domain parts end up
                // lowercase.
                user.setUpnInLowerCase(upn.toLowerCase());
            });
            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "MigrateUpnLowercase";
    }

    @Override
    public HowOften howOftenToRun() {
        return RunOnce.HowOften.ONCE;
    }
}
