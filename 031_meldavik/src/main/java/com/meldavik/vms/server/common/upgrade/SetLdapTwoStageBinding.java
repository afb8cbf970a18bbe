/*
 * Sets the two stage binding flag of the stored LDAP configuration from whether a search DN is
 * configured, for two product types only. It reads at most one configuration in a read-write
 * transaction. It commits only when the configuration reports itself dirty after the flag is set.
 * A missing or disabled configuration is left as it is.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.common.base.Strings;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to set the LDAP config setting
 * 'twoStageBinding', which indicates whether we're doing
 * two bind query lookups.
 */
@Component
public class SetLdapTwoStageBinding implements RunOnce {
    private static final Logger LOG =
                    LoggerFactory.getLogger(SetLdapTwoStageBinding.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

        ProductType productType = productInformation.getProductType();
        if ((productType != ProductType.VXPRO) && (productType != ProductType.VXCORE)) {
            return; // This task is only for VX-PRO and VX-CORE
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LdapConfigInfo ldapConfig = dataStore.readOne(LdapConfigInfo.class).orElse(null);

            // A search DN that is absent or empty gives false; any non-empty value gives true.
            if (ldapConfig != null && ldapConfig.isEnabled()) {
                // set twoStageBinding if search DN is configured
                ldapConfig.setTwoStageBinding(!Strings.isNullOrEmpty(ldapConfig.getSearchDn().orElse(null)));

                // If the configuration is not dirty, nothing is committed and closing the
                // transaction ends it without writing.
                if (ldapConfig.isDirty()) {
                    tx.commit();
                    LOG.info("Removed distinguishedName from the LDAP search attributes");
                }
            }
        }

    }

    @Override
    public String getActionName() {
        return "SetLdapTwoStageBinding";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }

}
