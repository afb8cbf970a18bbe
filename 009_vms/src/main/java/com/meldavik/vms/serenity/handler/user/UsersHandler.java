/*
 * REST resource for user accounts under /system/users. It lists users (all, members of a role,
 * users without a given tag), creates and reads single users, patches profile fields, deletes
 * users and sets new passwords. Dependencies arrive through the @Inject bind methods before
 * start() builds the paging factory, which every list endpoint needs. Each write loads and changes
 * a UserInfo inside a read-write transaction, commits, and then reports an admin event. The static
 * helpers build URIs for each endpoint so other resources can link here.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.auth.api.PasswordValidationResult;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.UserQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewPasswordRequest;
import com.meldavik.vms.serenity.types.NewUser;
import com.meldavik.vms.serenity.types.PhoneNumber;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.serenity.types.Users;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.PhoneNumberInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users resource
 */
@Path(UsersHandler.PATH)
@Authorized(ResourceTypeEnum.USER)
@SystemLink(value=SerenityRelationEnum.MELDAVIK_REL_USERS, modes=ProductInformation.ProductType.VXPRO)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component
public class UsersHandler implements RestSingleton {

    /**
     * Base path of the resource; every static URI helper below starts from it.
     */
    public static final String PATH = "/system/users";
    /**
     * Minimum password length, checked both on creation and on new-password requests, so a
     * 7-character password fails both and "secret12" (8 characters) passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Upper bound for the note field, applied both on creation and on patch.
     */
    private static final int MAX_NOTE_LENGTH = 1024;
    private static final Logger LOG = LoggerFactory.getLogger(UsersHandler.class);
    private static final String NEW_PASSWORD = "/{user_id}/new_password";
    private static final String USER_INFO = "/{user_id}/info";
    private static final String ROLE_USERS = "/role_users/{role_id}";
    private static final String NOT_TAGGED = "/not_tagged/{tag_id}";

    /**
     * Turns request query parameters into a Query<UserInfo>; each request takes a fresh Instance,
     * so the operations added per endpoint stay with that request.
     */
    private UltraFilter<User, UserInfo> filterFactory = UltraFilter.create(User.FieldEnum.class, UserQueryEnum.class);
    private UserTranslator translator;
    private Authorization auth;
    private Authentication authentication;
    private DataStore datastore;
    private EventReporting eventReporting;
    private PagingHandler pagingHandler;
    /**
     * Assigned only in start(), so every list endpoint depends on activation having run.
     */
    private AdvancedPagingSessionFactory<User, UserInfo> pagingFactory;

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    @Inject
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindUserTranslator(UserTranslator translator) {
        this.translator = translator;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    @Activate
    public void start() {
        // Built on activation, after every @Inject bind has run, since it captures datastore,
        // pagingHandler and translator.
        this.pagingFactory = AdvancedPagingSessionFactory.builder(UserInfo.Field.ID, translator::translateWithAuthCheck)
                .withDataStore(datastore, UserInfo.class)
                .withSessionManager(pagingHandler)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    // Normal requests get a users collection with an add-user link, others a plain resources collection
    private SerenityResource finalizeCollection(List<User> users, CollectionHeader header, Object normal) {
        // Compared by reference against the Boolean.TRUE constant; getUsers and getUsersForRole
        // pass Boolean.TRUE, while getUsersNotTagged passes Boolean.FALSE and so gets the plain
        // form.
        if (normal == Boolean.TRUE) {
            Users.Builder builder = Users.builder().addUsers(users).collectionHeader(header);

            // The add-user link is included only when the caller may create users.
            if (auth.isPermissible(ResourceTypeEnum.USER, CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_USER, createUriForUsers());
            }
            return builder.build();
        } else {
            // Plain form: the same page header and each user added as a generic resource, with no
            // add-user link.
            Resources.Builder builder = Resources.builder().collectionHeader(header);
            users.forEach(builder::addResources);
            return builder.build();
        }
    }

    @GET
    @Path(ROLE_USERS)
    public SerenityResource getUsersForRole(@Context UriInfo requestCtx,
                                            @PathParam("role_id") String roleId
                                           ) throws DataStoreException {

        // The filter starts from the client's query parameters, scoped to the calling user.
        UltraFilter<User, UserInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        Query<UserInfo> q = filter.getQuery();
        // An unknown role id ends in NotFound instead of an empty list, unlike an unknown tag in
        // getUsersNotTagged.
        RoleInfo role = Preconditions.checkIsPresent(datastore.getById(RoleInfo.class, roleId), Preconditions.NotFound);
        // The role condition is added on top of the client's own filter conditions.
        q.addOperation(UserInfo.Field.ROLES.contains(role));

        // Only the first page is built here; each UserInfo on it goes through
        // translateWithAuthCheck as configured in start().
        return pagingFactory.getFirstPage(filter,  Boolean.TRUE);
    }

    @GET
    public SerenityResource getUsers(@Context UriInfo requestCtx
                           ) throws DataStoreException  {
        UltraFilter<User, UserInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        return pagingFactory.getFirstPage(filter, Boolean.TRUE);
    }

    @GET
    @Path(NOT_TAGGED)
    public SerenityResource getUsersNotTagged(@Context UriInfo requestCtx,
                                              @PathParam("tag_id") String tagId
                                              ) throws DataStoreException {
        UltraFilter<User, UserInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        // An unknown tag id adds no condition, so the result is every user that matches the
        // client's filters.
        datastore.getById(TagInfo.class, tagId)
            .ifPresent(tag -> filter.getQuery().addOperation(UserInfo.Field.TAGS.doesNotContain(tag)));

        return pagingFactory.getFirstPage(filter, Boolean.FALSE);
    }

    @SuppressWarnings("null")
    @POST
    public Response postUser(NewUser user) throws DataStoreException {

        // Checks run in this order: license, then request body, then create permission, all before
        // the store is touched.
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));
        Preconditions.checkNotNull(user, Preconditions.BadRequest, "Must provide a NewUser");
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER, CrudOperationEnum.CREATE));

        final String username = user.getName().toString();
        String password = user.getPassword().toString();

        // Length is counted in Java chars.
        Preconditions.checkValid(password.length() >= MIN_PASSWORD_LENGTH, "password");
        // The name is lower-cased with Locale.US before the lookup, which avoids locale-specific
        // case mappings; the match is case-insensitive only for set entries stored in lower case.
        Preconditions.checkValid(!SerenityConstants.INTERNAL_USER_NAMES.contains(username.toLowerCase(Locale.US)), "name");
        // An absent phone list passes; a list of 17 numbers is rejected.
        Preconditions.checkCondition(user.getPhoneNumbers().map(p -> p.size() <= 16).orElse(true),
                Preconditions.BadRequest, "Too many phone numbers");
        Preconditions.checkLength(username, 64, "name");
        // Absent optional fields are handed to checkLength as null.
        Preconditions.checkLength(user.getDomain().orElse(null), 64, "domain");
        Preconditions.checkLength(user.getFirstName().orElse(null), 64, "first_name");
        Preconditions.checkLength(user.getLastName().orElse(null), 64, "last_name");
        Preconditions.checkLength(user.getNote().orElse(null), MAX_NOTE_LENGTH, "note");

        // The id is made before the transaction so the same value goes into the row, the Location
        // URI and the X-Resource-Id header.
        String id = UUID.randomUUID().toString();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            UserInfo.Builder builder = UserInfo.builder()
                    .name(username)
                    .upnInLowerCase(UserUtil.makeUpn(username, user.getDomain().orElse("LOCAL")).toLowerCase())
                    .firstName(user.getFirstName().orElse(null))
                    .lastName(user.getLastName().orElse(null))
                    .domain(user.getDomain().orElse("LOCAL"))
                    .note(user.getNote().orElse(null))
                    .employeeId(user.getEmployeeId().orElse(null))
                    .lastPasswordChanged(user.isChangePassword() ? new DateTime(0) : DateTime.now())
                    .id(id);
                // Password fields are set through the authentication on the builder; a password to
                // be changed at first login counts as changed long ago.
                authentication.setInitialUserInfo(builder, password, PasswordType.HASH_PBKDF2_512_100, false);
            // Phone numbers are attached after build() because each PhoneNumberInfo holds a
            // back-reference to the built userInfo.
            UserInfo userInfo = builder.build();

            user.getPhoneNumbers().ifPresent(pnl ->
                pnl.stream().forEach(pn -> userInfo.addPhoneNumbers(new PhoneNumberInfo(null, pn.getType(), pn.getNumber(), userInfo)))
            );

            // Commit follows insert; a constraint violation from either step, such as a name
            // already taken, is turned into a CONFLICT response on "name".
            datastore.insert(userInfo);
            tx.commitAndClose();
            // Restrictions are updated only after the user is committed.
            auth.updateRestrictions(ResourceTypeEnum.USER, userInfo);
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.USER_NAME, user.getName());
            user.getFirstName().ifPresent(name -> props.put(EventPropertyKey.FIRST_NAME, name));
            user.getLastName().ifPresent(name -> props.put(EventPropertyKey.LAST_NAME, name));
            // The event always carries the user name, and first and last name only when given.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_ADDED, props);
            // Answers 201 Created with Location /system/users/{id}, and repeats the id in
            // X-Resource-Id.
            return Response.created(createUriForSingleUser(id))
                           .header("X-Resource-Id", id).build();
        } catch (DataStoreConstraintViolationException ex) {
            throw new WebApplicationException(
                    ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT, "Name already in use", "name"));
        }
    }

    @GET
    @Path("/{user_id}")
    public User getUser(@PathParam("user_id") String id) throws DataStoreException {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // A missing user gives NotFound; an empty translation (the auth check failed) gives
            // UNAUTHORIZED.
            UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class,id), Preconditions.NotFound);
            return Preconditions.checkIsPresent(translator.translateWithAuthCheck(user),
                    Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
        }
    }

    /**
     * Permissions level is the same for both GETs
     */
    @GET
    @Path(USER_INFO)
    public com.meldavik.vms.serenity.types.UserInfo getUserInfo(@PathParam("user_id") String id) throws DataStoreException {
        try (Resource r = datastore.beginReadOnlyBlock() ) {
            UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class, id), Preconditions.NotFound);
            // Same pattern as getUser, but uses translateToInfo to return the info view.
            return Preconditions.checkIsPresent(translator.translateToInfo(user), Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
        }
    }

    @DELETE
    @Path("/{user_id}")
    public Response deleteUser(@PathParam("user_id") String id) throws DataStoreException {
        // Callers cannot delete their own account: the request is refused when the id equals the
        // context user's id.
        Preconditions.checkAuthorization(!auth.getContextUser().map(UserInfo::getId).orElse("").equals(id));

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class, id), Preconditions.NotFound);
            LOG.info("Removing user {}", user);

            // ensure that internal users are not deleted
            Preconditions.checkAuthorization(!SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName()));
            // Permission is checked against the loaded user and its id, after the internal-name
            // check.
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER, user, id, CrudOperationEnum.DELETE));
            // When remove reports false, the transaction is left without commit and control falls
            // to the NOT_FOUND response below.
            if (datastore.remove(user)){
                // Event properties are read from the user before commit.
                Map<EventPropertyKey,Object> props = new HashMap<>();
                props.put(EventPropertyKey.USER_NAME,user.getName());
                user.getFirstName().ifPresent(name -> props.put(EventPropertyKey.FIRST_NAME,name));
                user.getLastName().ifPresent(name -> props.put(EventPropertyKey.LAST_NAME, name));
                tx.commitAndClose();
                eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_REMOVED, props);
                // Cached permissions are invalidated after the removal is committed and reported.
                auth.invalidateCachedPermissions();
                return Response.noContent().header("X-Resource-Id", id).build();
            }
        }
        // Reached only when remove returned false.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @PATCH
    @Path("/{user_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchUser(@PathParam("user_id") String id,
                          @PatchReader.Validate(User.FieldEnum.class) User.Patch patch) throws DataStoreException {

        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(!SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName())); //can't modify internal users
            // Permission is checked per user, after the internal-name check.
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER, user, id, CrudOperationEnum.UPDATE));

            Map<EventPropertyKey, Object> props = new HashMap<>();

            props.put(EventPropertyKey.USER_NAME, user.getName());
            // The reverse patch is built before any setter runs, so MOD_ORIGINAL holds the values
            // as they were before the change; built after the setters, it would record the new
            // values.
            ReversePatchBuilder<UserInfo, User> rpb = ReversePatchBuilder.create(User.FieldEnum.class, translator::translateWithAuthCheck);
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(user, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            // Each field changes only when the patch sets it; a field set to null clears the
            // stored value, and the length limit applies to the new value.
            if (patch.isFirstNameSet()) {
                String value = patch.getFirstName().orElseNull();
                Preconditions.checkLength(value, 64, "first_name");
                user.setFirstName(value);
            }

            if (patch.isLastNameSet()) {
                String value = patch.getLastName().orElseNull();
                Preconditions.checkLength(value, 64, "last_name");
                user.setLastName(value);
            }

            if (patch.isNoteSet()) {
                String value = patch.getNote().orElseNull();
                Preconditions.checkLength(value, MAX_NOTE_LENGTH, "note");
                user.setNote(value);
            }

            if (patch.isEmployeeIdSet()) {
                String value = patch.getEmployeeId().orElseNull();
                Preconditions.checkLength(value, 64, "employee_id");
                user.setEmployeeId(value);
            }

            // Phone numbers are replaced as a whole: existing ones are cleared first, and an
            // absent list leaves none; a list of 17 fails the size check.
            if (patch.isPhoneNumbersSet()) {
                user.clearPhoneNumbers();
                ImmutableList<PhoneNumber> newPhoneNumbers = patch.getPhoneNumbers().orElse(ImmutableList.of());
                Preconditions.checkCondition(newPhoneNumbers.size() <= 16,
                        Preconditions.BadRequest, "Too many phone numbers");

                newPhoneNumbers
                        .stream()
                        .map(pn -> new PhoneNumberInfo(null, pn.getType(), pn.getNumber(), user))
                        .forEach(user::addPhoneNumbers);
            }

            // The modification time is stamped on every successful patch, even one that changes no
            // field.
            user.setLastModified(DateTime.now());
            tx.commitAndClose();
            // The event is reported only after the commit.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_MODIFIED, props);
        }
    }

    @POST
    @Path(NEW_PASSWORD)
    public Response requestNewPassword(@PathParam("user_id") String id, NewPasswordRequest req) throws DataStoreException {
        Preconditions.checkNotNull(req, Preconditions.BadRequest, "Must provide a NewPasswordRequest");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class, id), Preconditions.NotFound);

            // Setting a password needs UPDATE permission on that user.
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER, user, id, CrudOperationEnum.UPDATE));
            
            String password = req.getNewPassword().toString();
            // Short passwords fail with the specific PASSWORD_TOO_SHORT code instead of a generic
            // invalid-field error.
            Preconditions.check(password.length() >= MIN_PASSWORD_LENGTH, SerenityCode.PASSWORD_TOO_SHORT);
            // Rejects a new password that matches the user's current one.
            PasswordValidationResult result = authentication.updatePassword(user, password, true);
            // On failure, the code and message come from the authentication result.
            Preconditions.check(result.isSuccess(), result.getCode(), result.getMessage());

            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_NEW_PASSWORD,
                    EventPropertyKey.USER_NAME, user.getName());
            // The token expiry follows the commit and the event, so it happens only once the new
            // password is stored.
            authentication.expireAuthTokenForUser(user);
        }
        // Answers 204 with no body.
        return Response.noContent().build();
    }

    public static URI createUriForUsers(){
        // Relative URI "/system/users", used as the add-user link.
        return URI.create(PATH);
    }

    public static URI createUriForSingleUser(String id) {
        // For id "abc" this gives /system/users/abc; path() encodes the id as a path segment.
        return UriBuilder.fromPath(PATH).path(id).build();
    }

    public static URI createUriForUserInfo(String id) {
        // The {user_id} placeholder is filled with the id: "abc" gives /system/users/abc/info.
        return UriBuilder.fromPath(PATH).path(USER_INFO).build(id);
    }

    /**
     * A user known only by name and site: the users collection filtered by both.
     */
    public static URI createUriForUserInfoFromName(String userUpn, String systemId) {
        // Gives /system/users?name=<upn>&_system_id=<id>, a collection query instead of a
        // single-user path.
        return UriBuilder.fromPath(PATH).queryParam("name", userUpn).queryParam("_system_id", systemId).build();
    }

    public static URI createUriForNewPassword(String id) {
        // For id "abc" this gives /system/users/abc/new_password.
        return UriBuilder.fromPath(PATH).path(NEW_PASSWORD).build(id);
    }

    public static URI createUriForUsersOfRole(String roleId) {
        // For role id "r1" this gives /system/users/role_users/r1.
        return UriBuilder.fromPath(PATH).path(ROLE_USERS).build(roleId);
    }

    public static URI createUriForNotTagged(String tagId) {
        // For tag id "t1" this gives /system/users/not_tagged/t1.
        return UriBuilder.fromPath(PATH).path(NOT_TAGGED).build(tagId);
    }

}
