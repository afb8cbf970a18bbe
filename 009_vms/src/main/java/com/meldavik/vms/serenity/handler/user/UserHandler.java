/*
 * Returns the logged-in user as a User resource at /system/current_user. It takes the id of the
 * context user from Authorization, reads that user again inside a read-only block, and translates
 * the stored record with the bound UserTranslator. The request answers not found when there is no
 * context user and when no stored user has that id. The three bind methods store the services this
 * handler needs before requests arrive.
 */
package com.meldavik.vms.serenity.handler.user;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized(ResourceTypeEnum.USER)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_USER)
@Path(UserHandler.PATH)
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class UserHandler implements RestSingleton {

    public static final String PATH = "/system/current_user";

    private static final Logger LOG = LoggerFactory.getLogger(UserHandler.class);

    private Authorization auth;
    private UserTranslator translator;
    private DataStore dataStore;

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindUserTranslator(UserTranslator userTranslator) {
        LOG.debug("Binding user translator");
        this.translator = userTranslator;
    }

    @GET
    public User getUser() {
        Optional<UserInfo> loggedInUser = auth.getContextUser();

        // This is a not-found response rather than an authorization failure when nobody is logged
        // in.
        Preconditions.checkCondition(loggedInUser.isPresent(), Preconditions.NotFound, "Couldn't find a logged in user");

        try (Resource block = dataStore.beginReadOnlyBlock()) {
            String id = loggedInUser.get().getId();
            // The user is read again by id, so the response reflects the stored record rather than
            // the context user object.
            Optional<UserInfo> userInfoOpt = dataStore.readOne(UserInfo.class, UserInfo.Field.ID.isEqualTo(id));

            Preconditions.checkCondition(userInfoOpt.isPresent(), Preconditions.NotFound, "User not found! " + id);

            // The translator's result is unwrapped with Optional.get, so an empty translation
            // throws NoSuchElementException instead of giving a not-found response.
            return translator.translate(userInfoOpt.get()).get();
        }
    }
}
