/*
 * Serves the stored Twilio SMS settings as a REST singleton, registered only when
 * ConditionUtil.hasFeature passes for "sms". GET reads the single TwilioConfigInfo record and
 * returns its account sid, enabled flag and sender, but never the auth token. PATCH applies the
 * fields that are set to that record inside a read-write transaction, storing the token encrypted.
 * POST on the validate sub-path sends a test SMS, filling in the stored token, decrypted, when the
 * request carries none.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.base.Strings;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.notification.api.TwilioSmsManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.ConfigTwilio;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.TwilioInfo;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.TwilioConfigInfo;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for /system/{version}/config/twilio
 */
@Component
@Condition(
    target = ConditionUtil.class,
    method = "hasFeature",
    args = {"sms"}
)
@Path(ConfigTwilioHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_TWILIO)
public class ConfigTwilioHandler implements RestSingleton {
    // The {version} template is filled from RequestContext.getVersion() by both URI builders
    // below.
    public static final String PATH = "/system/{version}/config/twilio";
    // Relative sub-path appended to PATH, used both by the POST route and by the validate link
    // built in GET.
    public static final String VALIDATE = "validate";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigTwilioHandler.class);
    private DataStore dataStore;
    private TwilioSmsManager smsManager;
    private Authorization auth;

    /**
     * Build URI to the twilio config.
     *
     * @return the uri
     */
    public static URI createUriForTwilioConfig() {
        // build() binds the only template variable, {version}, to the version of the current
        // request.
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    /**
     * Build URI to the twilio config validation.
     *
     * @return the uri
     */
    public static URI createUriForTwilioConfigValidate() {
        // Same as the config URI with "/validate" appended; only {version} needs a value.
        return UriBuilder.fromPath(PATH).path(VALIDATE).build(RequestContext.getVersion());
    }

    /**
     * Constructor.
     * @param dataStore the data store instance
     * @param smsManager the sms manager instance for sending the test message
     * @param auth the auth instance
     */
    @Inject
    public ConfigTwilioHandler(DataStore dataStore, TwilioSmsManager smsManager, Authorization auth) {
        this.dataStore = dataStore;
        this.smsManager = smsManager;
        this.auth = auth;
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigTwilio getConfigTwilio() {
        // READ permission is checked before the store is touched.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_TWILIO, CrudOperationEnum.READ));
        Optional<TwilioConfigInfo> twilioConfigInfo = dataStore.readOne(TwilioConfigInfo.class);
        // An absent record is reported as a server error (500), not as a client error.
        SerenityPreconditions.checkCondition(twilioConfigInfo.isPresent(), InternalServerErrorException::new,
                "Configuration doesn't exist");
        TwilioConfigInfo config = twilioConfigInfo.get();
        // Empty optionals become null in the response, and the auth token is left out entirely.
        return ConfigTwilio.builder()
                .accountSid(config.getAccountSid().orElse(null))
                .enabled(config.isEnabled())
                .from(config.getMsgFrom().orElse(null))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_VALIDATE, createUriForTwilioConfigValidate())
                .addLinks(SerenityRelationEnum.SELF, createUriForTwilioConfig())
                .addLinks(SerenityRelationEnum.EDIT, createUriForTwilioConfig())
                .build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    @Produces("application/vnd.meldavik.resource+json")
    public Response modifyConfigTwilio(
        @PatchReader.Validate(ConfigTwilio.FieldEnum.class) ConfigTwilio.Patch patch
    ) {
        // The null check must come first, because validate() is called on the patch right after
        // it.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();
        // Validation runs before this check, so a malformed patch is rejected even for a caller
        // without UPDATE permission.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_TWILIO, CrudOperationEnum.UPDATE));
        // The read and all setters run inside one transaction that is closed by
        // try-with-resources.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            TwilioConfigInfo twilioConfigInfo = dataStore.readOne(TwilioConfigInfo.class).orElse(null);
            SerenityPreconditions.checkCondition(twilioConfigInfo != null, InternalServerErrorException::new,
                    "Configuration doesn't exists");

            // ifSet skips fields absent from the patch, so only named fields change, and an
            // explicit null clears the field.
            patch.isEnabled().ifSet(v -> twilioConfigInfo.setEnabled(v.orElse(null)));
            // emptyToNull makes "" and null equivalent: either one clears the stored sid.
            patch.getAccountSid().ifSet(v -> twilioConfigInfo.setAccountSid(v.map(Strings::emptyToNull).orElse(null)));
            // An empty token becomes null and so is never encrypted. A non-empty one is stored
            // only in its encrypted form, which the validate endpoint later decrypts.
            patch.getAuthToken().ifSet(v -> twilioConfigInfo.setAuthToken(
                    v.map(Strings::emptyToNull)
                     .map(CryptoUtil::encryptString)
                     .orElse(null)
            ));
            patch.getFrom().ifSet(v -> twilioConfigInfo.setMsgFrom(v.map(Strings::emptyToNull).orElse(null)));

            // Commit is the last step, so an exception thrown earlier leaves nothing committed.
            tx.commit();
        }
        // Success returns 204 with no body; the client re-reads via GET to see the result.
        return Response.noContent().build();
    }

    @POST
    @Path(VALIDATE)
    @Consumes("application/vnd.meldavik.resource+json")
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceBoolean validateTwilioConfig(TwilioInfo twilioInfo) {
        SerenityPreconditions.checkNotNull(twilioInfo, SerenityPreconditions.BadRequest,
                "Must provide Twilio options");
        // As in PATCH, the null check guards this validate() call.
        twilioInfo.validate();

        TwilioInfo infoToValidate = twilioInfo;
        // A request without a token reuses the stored one, so the secret need not be sent again.
        if (twilioInfo.getAuthToken().isEmpty()) {
            TwilioConfigInfo twilioConfigInfo = dataStore.readOne(TwilioConfigInfo.class).orElse(null);
            SerenityPreconditions.checkCondition(twilioConfigInfo != null, InternalServerErrorException::new,
                    "Configuration doesn't exists");
            // Copies every submitted field and replaces only the token. If the stored record has
            // no token either, the copy stays without one.
            TwilioInfo.Builder infoBuilder = TwilioInfo.builder(twilioInfo);

            twilioConfigInfo.getAuthToken()
                            .map(CryptoUtil::decryptString)
                            .ifPresent(infoBuilder::authToken);

            infoToValidate = infoBuilder.build();
        }

        ResourceBoolean.Builder result = ResourceBoolean.builder();
        LOG.info("Sending test sms: {}", infoToValidate.getTo().get());
        // The boolean result is whatever sendTestSms returns for the settings chosen above.
        result.value(smsManager.sendTestSms(infoToValidate));
        return result.build();
    }

}
