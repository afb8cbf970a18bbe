/*
 * Serves the system license resource: a GET assembles a License from the stored "company_name"
 * property, permission-dependent action links, licensed and pending features, and the system type,
 * and a POST stores the company name once. Both requests read the same "company_name" PropertyInfo
 * row, so GET offers the set-company link only until a POST has inserted that row. The data store,
 * authorization and licensing services arrive through the bind methods and must all be bound
 * before either request is served.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.License;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SystemTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(LicenseHandler.PATH)
@Authorized({ResourceTypeEnum.LICENSE, ResourceTypeEnum.FEATURE})
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_LICENSE, modes = {ProductInformation.ProductType.VXPRO})
@Produces("application/vnd.meldavik.resource+json")
@Component
public class LicenseHandler implements RestSingleton {
    static final String PATH = "/system/license";
    // Pattern.matches applies this to the whole name, so every character must be a letter, a digit
    // or one of the listed symbols; a space is not allowed.
    static final String VALID_CHARS_REGEX = "[a-zA-Z\\d&\\-_\\.#:\\$@]+";
    private static final Logger LOG = LoggerFactory.getLogger(LicenseHandler.class);

    private DataStore dataStore;
    private Authorization auth;
    private Licensing licensing;

    @Inject
    public void bindDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void bindAuthorization(final Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindLicensing(final Licensing licensing) {
        LOG.debug("Bound to licensing {}", licensing);
        this.licensing = licensing;
    }

    @GET
    public License getLicense() {
        // All reads for the response run inside one read-only block, and try-with-resources closes
        // it even when a lookup or translation throws.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            final Optional<PropertyInfo> property =
                    dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name"));
            License.Builder builder = License.builder();
            property.ifPresent(prop -> builder.companyName(prop.getValue()));
            // The branches exclude each other: when the set-company link is added, the activation
            // and commissioning links are not. A caller who lacks LICENSE UPDATE still reaches the
            // second branch while no name is stored.
            if (!property.isPresent() && auth.isPermissible(ResourceTypeEnum.LICENSE, CrudOperationEnum.UPDATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_SET_COMPANY, URI.create(PATH));
            } else if (auth.isPermissible(ResourceTypeEnum.FEATURE, CrudOperationEnum.CREATE)) {
                //Only users with feature create permission get these links
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ACTIVATION, ActivationHandler.addActivationUri());
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_LICENSE, ActivationHandler.addLicenseUri());
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_AUTO_ACTIVATE, ActivationHandler.autoActivateUri());
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_LINK, CommissioningHandler.linkUri());
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_UNLINK, CommissioningHandler.unlinkUri());
            }

            // Without FEATURE READ the license carries no features, but the system type is still
            // filled in below. Stored features are translated with the per-feature used counts
            // from licensing, and each unfulfilled LicenseInfo is then added as a pending feature.
            if (auth.isPermissible(ResourceTypeEnum.FEATURE, CrudOperationEnum.READ)) {
                Map<String, Integer> supUsedCount = licensing.getSupUsedCount();
                dataStore.readAll(LicenseFeatureInfo.class)
                        .stream()
                        .map(featureInfo -> FeatureHandler.translate(auth, featureInfo, supUsedCount))
                        .forEach(builder::addFeatures);
                dataStore.readAll(LicenseInfo.class,
                        LicenseInfo.Field.FULFILLED.isEqualTo(Boolean.FALSE))
                        .stream()
                        .map(FeatureHandler::translatePending)
                        .forEach(builder::addFeatures);
            }

            builder.systemType(licensing.isSystemLicensed() ? SystemTypeEnum.PRO : SystemTypeEnum.UNLICENSED);
            return builder.build();
        }
    }

    /**
     * Set the company name for this system.
     *
     * <p>The company name can be set only once.
     *
     * <p>Fails with serenity code {@code CONFLICT} if the company name has already been set.
     */
    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public synchronized void setCompanyName(ResourceString name) {
        // The method is synchronized, so two concurrent calls on this singleton cannot both pass
        // the absence check and insert a second row. This does not cover other code that writes
        // the property.
        final Optional<PropertyInfo>
                property =
                dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name"));
        Preconditions.checkCondition(!property.isPresent(),
                Preconditions.serenityErrorThrower(SerenityCode.CONFLICT),
                "Company name already set");
        String companyName = name.getValue();
        // Validation runs after the conflict check, so any name sent to a system that already has
        // one gets CONFLICT rather than INVALID_VALUE.
        validateCompanyName(companyName);
        AlwaysLogger.log("Setting company name to {}", companyName);
        dataStore.insert(new PropertyInfo("company_name", companyName));
    }

    protected void validateCompanyName(String companyName) {
        // Range.closed(1, 64) accepts lengths 1 through 64. For example, "" (length 0) is
        // rejected, a 64-character name passes and a 65-character name is rejected.
        Preconditions.checkCondition(Range.closed(1, 64).contains(companyName.length()),
                Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "company_name"),
                "Company name must be of length (0,64]");
        // For example, "Acme-Corp_1" passes, while "Acme Corp" fails on its space.
        Preconditions.checkCondition(Pattern.matches(VALID_CHARS_REGEX, companyName),
                Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "company_name"),
                "Company name contains invalid characters");
    }
}
