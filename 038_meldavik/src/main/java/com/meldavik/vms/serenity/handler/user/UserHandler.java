/*
 * Serves GET requests for the logged-in user. It takes the user from the authorization context,
 * re-reads that user's record by id from the data store inside a read-only block, and returns the
 * record translated into the REST User type. The three dependencies are set through injection
 * setters, and all of them must be bound before getUser runs. A missing context user and a missing
 * stored record are each passed to checkCondition with NotFound.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to get the current logged in user from the UserHandler.PATH endpoint.
 */
@Component
@Authorized(ResourceTypeEnum.USER)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_USER,
        modes = {ProductType.VXPRO,
                ProductType.VXCORE,
                ProductType.VXS,
                ProductType.VXANALYTICS,
                ProductType.ELEVATE})
@Path(UserHandler.PATH)
@Produces("application/vnd.meldavik.resource+json")
public class UserHandler implements RestSingleton {

    /**
     * The public endpoint.
     */
    public static final String PATH = "/system/{version}/current_user";

    private static final Logger LOG = LoggerFactory.getLogger(UserHandler.class);

    // Each of these three fields is null until its injection setter has run, and getUser
    // dereferences all of them.
    private Authorization auth;
    private UserTranslator translator;
    private DataStore dataStore;

    /**
     * Binds the authorization used to find the logged in user.
     * @param auth The injected Authorization object.
     */
    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Binds the injected translator instance.
     * @param userTranslator the injected UserTranslator.
     */
    @Inject
    public void bindUserTranslator(UserTranslator userTranslator) {
        LOG.debug("Binding user translator");
        this.translator = userTranslator;
    }

    /**
     * Handles a GET request by returning the "current" user.
     * @return The requested user.
     */
    @GET
    public User getUser() {
        // Only the id of the context user is used below, so the returned data comes from the
        // stored record and not from the context object.
        Optional<UserInfo> loggedInUser = auth.getContextUser();
        checkCondition(loggedInUser.isPresent(), NotFound, "Couldn't find a logged in user");

        // The try-with-resources closes the read-only block on every exit, whether the method
        // returns normally or throws.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            String id = loggedInUser.get().getId();
            // readOne yields an empty Optional when no UserInfo row has this id, for example if
            // the user was removed after the context was set up.
            Optional<UserInfo> userInfoOpt = dataStore.readOne(UserInfo.class, UserInfo.Field.ID.isEqualTo(id));
            checkCondition(userInfoOpt.isPresent(), NotFound, "User not found! " + id);
            // The translation runs while the read-only block is still open.
            return translator.translate(userInfoOpt.get());
        }
    }
}
