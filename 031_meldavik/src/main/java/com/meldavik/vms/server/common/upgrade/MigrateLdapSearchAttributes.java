package com.meldavik.vms.server.common.upgrade;

import com.google.common.base.Strings;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the distinguishedName attribute from the LDAP search attributes and
 * sets two stage binding when a search DN is configured.
 */
@Component
public class MigrateLdapSearchAttributes implements RunOnce {
    private static final Logger LOG =
                    LoggerFactory.getLogger(MigrateLdapSearchAttributes.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

        ProductType productType = productInformation.getProductType();
        if ((productType != ProductType.VXPRO) && (productType != ProductType.VXCORE)) {
            return; // This task is only for VX-PRO and VX-CORE
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LdapConfigInfo ldapConfig = dataStore.readOne(LdapConfigInfo.class).orElse(null);

            // With no LDAP configuration there is nothing to migrate and the transaction is closed
            // without a commit.
            if (ldapConfig != null) {
                // remove distinguished name from the attributes list
                String[] searchAttrs = ldapConfig.getSearchAttributes().split(",");
                List<String> updatedSearchAttrs = new ArrayList<>();
                for (String searchAttr : searchAttrs) {
                    // Entries are compared trimmed and case-insensitively but kept untrimmed, so "
                    // cn, mail" keeps its spacing.
                    if (!searchAttr.trim().equalsIgnoreCase("distinguishedName")) {
                        updatedSearchAttrs.add(searchAttr);
                    }
                }
                ldapConfig.setSearchAttributes(String.join(",", updatedSearchAttrs));

                // set new field to two stage binding if search DN is configured(non-empty)
                ldapConfig.setTwoStageBinding(!Strings.isNullOrEmpty(ldapConfig.getSearchDn().orElse(null)));

                // Commits only when a setter changed a value, so rerunning on already migrated
                // data writes nothing.
                if (ldapConfig.isDirty()) {
                    tx.commit();
                    LOG.info("Migrated LDAP configuration");
                }
            }
        }

    }

    @Override
    public String getActionName() {
        return "MigrateLdapSearchAttributes";
    }

    @Override
    public HowOften howOftenToRun() {
        // Runs on the last server in the cluster, so the shared configuration is migrated once.
        return HowOften.ON_LAST_SERVER_IN_CLUSTER;
    }

}
