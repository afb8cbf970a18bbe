/*
 * Serves the configuration entry resource, a set of links to the per-area configuration endpoints
 * for one device. The no-argument GET resolves the local device id and delegates to the per-device
 * GET. The per-device GET looks up the DeviceInfo and starts from a SELF link. It adds links by
 * device type, then adds the system-wide settings links only when the device is this server or
 * belongs to a cluster. Every URI is built from the API version of the current request, so links
 * match the version the caller used.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(ConfigHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_VX_STORAGE)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION, hideWhenDatastoreOffline = false,
    since = SerenityVersion.V4_5)
public class ConfigHandler implements RestSingleton {

    /**
     * DEVICE_PATH extends PATH with a device id segment and is the template used for each device's
     * SELF link.
     */
    public static final String PATH = "/system/{version}/config";
    public static final String DEVICE_PATH = "/system/{version}/config/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(ConfigHandler.class);
    private Authorization auth;
    private ProductInformation productInfo;
    private DataStore datastore;

    @Inject
    public ConfigHandler(Authorization auth, ProductInformation productInfo, DataStore datastore) {
        this.auth = auth;
        this.productInfo = productInfo;
        this.datastore = datastore;
        LOG.debug("Built ConfigHandler");
    }

    /**
     * UriBuilder fills template variables in order of appearance, so a request version of "v5" and
     * id "abc" give "/system/v5/config/abc". Outside a request the version comes from whatever
     * RequestContext holds.
     */
    public static URI createUriForConfig(String id) {
        return UriBuilder.fromPath(DEVICE_PATH).build(RequestContext.getVersion(), id);
    }

    // Config of the device this server runs on.
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Config getConfig() throws DataStoreException {
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ));
        // Delegating repeats the READ check in the overload, so both routes enforce the same
        // permission. The local device still has to exist as a DeviceInfo row.
        return getConfig(productInfo.getDeviceId());
    }

    @GET
    @Path("/{device_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Config getConfig(@PathParam("device_id") String id) throws DataStoreException {
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ));
        Config.Builder builder =
                Config.builder().systemId(SystemIdProvider.getSystemId()).addLinks(SerenityRelationEnum.SELF, createUriForConfig(id));
        // An unknown id ends with a NotFound error, and the builder created above is discarded.
        DeviceInfo device = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, id),
                SerenityPreconditions.NotFound);
        // The type checks are independent. An analytic server that is also this server gets both
        // the analytic link and the shared links below.
        if (device.getType() == DeviceTypeEnum.ANALYTIC_SERVER) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC, ConfigAnalyticHandler.createUriForDeviceAnalyticConfig(id));
        }
        // A device counts as "this device" only on an exact, case-sensitive match with the id from
        // ProductInformation.
        boolean isIdOfThisDevice = id.equals(productInfo.getDeviceId());
        // Recorders and all-in-one units both get the VXS link, while other types such as analytic
        // servers do not.
        if (device.getType() == DeviceTypeEnum.RECORDER || device.getType() == DeviceTypeEnum.ALL_IN_ONE) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_VXS, ConfigVxsHandler.createUriForVxsConfig(id));
        }
        // These URIs carry no device id, so they describe system-wide settings. A standalone
        // device that is neither local nor clustered gets only SELF plus its type-specific links.
        if (isIdOfThisDevice || device.getCluster().isPresent()) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_LDAP, ConfigLdapHandler.createUriForLdapConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_TIME, ConfigTimeHandler.createUriForTimeConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_DB_BACKUPS, DbOpsHandler.buildDbBackupsLink())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_SERVER, ConfigServerHandler.createUriForServerConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_AUTH, ConfigAuthHandler.createUriForAuthConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_BOOKMARK, ConfigBookmarkHandler.createUriForBookmarkConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_SNMP, ConfigSnmpHandler.createUriForSnmpConfig())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_TWILIO, ConfigTwilioHandler.createUriForTwilioConfig());
            // The SMTP link depends on the "email" feature flag, so without that feature clients
            // see no SMTP relation at all.
            if (ConditionUtil.hasFeature("email")) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_SMTP, ConfigSmtpHandler.createUriForSmtpConfig());
            }
        }
        return builder.build();
    }

}
