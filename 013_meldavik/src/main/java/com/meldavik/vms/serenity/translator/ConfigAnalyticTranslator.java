package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.config.ConfigAnalyticHandler;
import com.meldavik.vms.serenity.types.ConfigAnalytic;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConfigAnalyticTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigAnalyticTranslator.class);

    private final Authorization auth;

    /**
     * Constructor.
     * 
     * @param auth The authorization component to check permissions with
     */
    @Inject
    public ConfigAnalyticTranslator(DataStore datastore, ProductInformation productInfo, Authorization auth) {
        super(ResourceTypeEnum.CONFIG_ANALYTIC);
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }

    /**
     * Translate an internal AnalyticConfigInfo object to a ConfigAnalytic for serialization.
     * @param obj The POJO from the datastore
     */
    public ConfigAnalytic translate(AnalyticConfigInfo obj) {
        ConfigAnalytic ret = ConfigAnalytic.builder()
                .xResolution(obj.getXResolution().orElse(null))
                .addLinks(makeLinks(obj))
                .build();
        LOG.debug("Translated {} to {}", obj, ret);
        return ret;
    }

    private Map<SerenityRelationEnum, URI> makeLinks(AnalyticConfigInfo obj) {
        // The config is addressed through its analytic device, so self and edit share the
        // device-based URI.
        URI uri = ConfigAnalyticHandler.createUriForDeviceAnalyticConfig(obj.getAnalyticDevice().getId());
        // An empty resource id is passed because the config has no id of its own; the analytic
        // device id acts as the parent.
        LinkBuilder builder = new LinkBuilder(obj, "", Optional.of(obj.getAnalyticDevice().getId()))
                .addOwnLink(SerenityRelationEnum.SELF, uri)
                .addOwnLink(SerenityRelationEnum.EDIT, uri);
        // Never add a delete link.
        return builder.build();
    }

    /**
     * Apply the patch values to the analytic config.
     * @param patch Patch POJO from the user
     * @param info DB POJO to update
     */
    public void patch(ConfigAnalytic.Patch patch, AnalyticConfigInfo info) {
        // Only xResolution is patchable. When the key is present but empty, it is cleared to null.
        patch.getXResolution().ifSet(v -> info.setXResolution(v.orElse(null)));
        // A changed config is found by the analytic server's next incremental sync.
        info.setLastModified(DateTime.now());
    }
}
