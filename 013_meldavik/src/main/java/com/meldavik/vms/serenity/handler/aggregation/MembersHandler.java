/*
 * Serves the REST collection /system/{version}/members, which manages remote systems linked to
 * this one as members. Each member is stored as a MemberInfo that holds a SystemInfo, and
 * translate turns it into the Member representation, adding action links only when the caller has
 * permission. Adding a member validates the body, checks permission, resolves the host, rejects a
 * duplicate host and port, then connects to the remote site to learn its system id before
 * inserting the system and then the member. Update and delete change the stored row inside a
 * read-write transaction and report an admin event after committing.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_MEMBER;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_MEMBERS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_REFRESH;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_VALIDATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;

import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.MemberQueryEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Member;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.MemberValidationCredentials;
import com.meldavik.vms.serenity.types.Members;
import com.meldavik.vms.serenity.types.NewMember;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.RtspCapabilityEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(MembersHandler.PATH)
@Authorized(ResourceTypeEnum.MEMBER)
@SystemLink(MELDAVIK_REL_MEMBERS)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class MembersHandler implements RestSingleton {
    /**
     * Fallback display name for a remote system that reports no name, used both in responses and
     * in event properties.
     */
    private static final String MEMBER_NAME_IF_REMOTE_SYSTEM_UNNAMED = "Unnamed Remote System";
    static final String PATH = "/system/{version}/members";
    private static final String VALIDATION_PATH = "/validation";
    private static final Logger LOG = LoggerFactory.getLogger(MembersHandler.class);
    private DataStore dataStore;
    private EventReporting eventReporting;
    private Authorization auth;
    private SerenityPagingHelper.Factory<Member, MemberInfo> pagingFactory;
    /**
     * Builds the change and reverse-patch maps used in the update event, producing members through
     * translate and running no permission check of its own.
     */
    private ModPropertiesUtil<MemberInfo, Member> modUtil =
            ModPropertiesUtil.createWithNoAuthCheck(Member.FieldEnum.class, this::translate);
    private Aggregation aggregation;


    @Inject
    public MembersHandler(
            DataStore dataStore,
            EventReporting eventReporting,
            Authorization auth,
            SerenityPagingHelper pagingHelper,
            ConfigStore configStore,
            Aggregation aggregation) {
        this.dataStore = dataStore;
        this.eventReporting = eventReporting;
        this.auth = auth;
        // Pages are ordered or keyed by MEMBER_ID, and query filters come from MemberQueryEnum.
        pagingFactory = pagingHelper.newFactory(
                MemberInfo.class,
                MemberInfo.Field.MEMBER_ID,
                Member.FieldEnum.class,
                MemberQueryEnum.class
        );
        this.aggregation = aggregation;
    }

    @GET
    public Members getMembers(@Context UriInfo uri) {
        // The pager reads the paging and filter parameters from the request URI and fetches one
        // page for the current user.
        SerenityPagingHelper.Instance<Member, MemberInfo> pager = pagingFactory.newInstance(uri, auth.getContextUser());
        Members.Builder builder = Members.builder();
        pager.getResults().stream().map(this::translate).forEach(builder::addMembers);

        // Both links are built from PATH with the request's version filled in, and the validate
        // link appends /validation; they appear only for callers allowed to create members.
        if (auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.CREATE)) {
            URI addMemberUri = UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
            URI validateMemberUri = UriBuilder.fromPath(PATH).path(VALIDATION_PATH).build(RequestContext.getVersion());
            builder
                    .addLinks(MELDAVIK_REL_VALIDATE, validateMemberUri)
                    .addLinks(MELDAVIK_REL_ADD_MEMBER, addMemberUri);
        }

        return builder.collectionHeader(pager.buildHeader()).build();
    }

    public Member translate(MemberInfo memberInfo) {
        return translate(memberInfo, auth);
    }

    /**
     * Static so it can be used with any Authorization. The member's id field is the remote system
     * id, while the self link uses the local member id; for example, member id 7 yields
     * /system/{version}/members/7 with the request's version substituted.
     */
    public static Member translate(MemberInfo memberInfo, Authorization auth) {
        URI selfLink = buildMemberLink(memberInfo);
        Member.Builder memberBuilder = Member.builder()
                .bandwidth(memberInfo.getBandwidthInKbps())
                .host(memberInfo.getHostName())
                .id(memberInfo.getSystem().getId())
                .name(memberInfo.getSystem().getName().orElse(MEMBER_NAME_IF_REMOTE_SYSTEM_UNNAMED))
                .port(memberInfo.getPort())
                .username(memberInfo.getUsername())
                .rtspCapability(memberInfo.getRtspCapabilityEnum().orElse(null))
                .state(memberInfo.getMemberStateEnum())
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SELF, selfLink);
        // Edit, refresh and delete all point at the self link, and all three depend on UPDATE
        // permission.
        if (auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.UPDATE)) {
            memberBuilder.addLinks(EDIT, selfLink)
                    .addLinks(MELDAVIK_REL_REFRESH, selfLink)
                    .addLinks(MELDAVIK_REL_DELETE, selfLink);
        }

        return memberBuilder.build();
    }

    public static URI buildMemberLink(MemberInfo member) {
        // Calls get() on the member id, so the member must already have been stored and given an
        // id.
        URI selfLink = UriBuilder.fromPath(PATH).path("/{id}")
                .build(RequestContext.getVersion(), member.getMemberId().get());
        return selfLink;
    }

    @POST
    public Response addMember(NewMember newMember) throws UnknownHostException {
        // Checks run in a fixed order: null body, field validation, RTSP value, and only then
        // authorization, so a malformed body fails with BadRequest even for a caller without
        // permission.
        SerenityPreconditions.checkNotNull(newMember, BadRequest, "Must provide NewMember");
        newMember.validate();
        // An absent capability stands in as TCP for this check only and passes; only an explicit
        // __INVALID value is rejected.
        SerenityPreconditions.checkCondition(
                newMember.getRtspCapability().orElse(RtspCapabilityEnum.TCP) != RtspCapabilityEnum.__INVALID,
                BadRequest,
                "No such RTSP capability"
        );

        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.CREATE));

        // Resolving the host comes before the duplicate check, so an unresolvable host fails with
        // INVALID_VALUE even if it is already registered.
        validateHostName(newMember.getHost().toString());

        Query<MemberInfo> mCountquery = Query.and(
            MemberInfo.Field.HOST.isEqualTo(newMember.getHost()),
            MemberInfo.Field.PORT.isEqualTo(newMember.getPort())
        );
        // Counts stored members with the same host and port, with no result counted as 0. Any
        // match ends the request with CONFLICT before the remote site is contacted.
        long count = dataStore.select(MemberInfo.Field.HOST.count(), mCountquery).orElse(0L);
        SerenityPreconditions.check(
            count == 0,
            SerenityCode.CONFLICT,
            "A member with the given host and port already exists"
        );

        String systemId = "";
        // The unsaved MemberInfo is built first because the connection check needs its host, port
        // and credentials.
        MemberInfo memberInfo = getMemberInfo(newMember);
        try {
            // Connects to the remote site and obtains its system id.
            systemId = aggregation.verifyConnectionToRemoteSite(memberInfo);
        } catch (SerenityClientException ex) {
            // Returns normally when the exception carries no error body; the failure is then
            // raised here so no member is inserted.
            throwProxyResponseException(ex);
            throw new WebApplicationException(ex);
        }

        // The remote site's id replaces the random UUID set in getMemberInfo. The system row is
        // inserted before the member that refers to it.
        memberInfo.getSystem().setId(systemId);
        dataStore.insert(memberInfo.getSystem());
        dataStore.insert(memberInfo);

        Map<EventPropertyKey, Object> props = getMemberEventProperties(memberInfo);
        AlwaysLogger.log("Added aggregated site {}", props);

        eventReporting.report(InternalSituationTypeEnum.ADMIN_MEMBER_ADDED, props);

        // Responds 201 Created with a Location header for the new member; building that link
        // depends on the insert having assigned the member id.
        return Response.created(buildMemberLink(memberInfo)).build();
    }

    /**
     * Rewrites remote authorization failures: UNAUTHORIZED becomes NOT_READY_UNAUTHORIZED, and
     * UNAUTHENTICATED or AUTH_EXPIRED become NOT_READY_UNAUTHENTICATED. Any other code passes
     * through unchanged, and the resulting error response is thrown.
     */
    private void throwProxyResponseException(SerenityClientException ex) {
        SerenityError serenityError = ex.getError().orElse(null);

        if (serenityError != null) {
            if (serenityError.getCode() == SerenityCode.UNAUTHORIZED) {
                serenityError = SerenityError.builder(serenityError)
                        .code(SerenityCode.NOT_READY_UNAUTHORIZED)
                        .build();
            } else if (serenityError.getCode() == SerenityCode.UNAUTHENTICATED ||
                    serenityError.getCode() == SerenityCode.AUTH_EXPIRED) {
                serenityError = SerenityError.builder(serenityError)
                        .code(SerenityCode.NOT_READY_UNAUTHENTICATED)
                        .build();
            }
            Response response = ErrorResponse.buildErrorResponse(serenityError);
            throw new WebApplicationException(response);
        }
    }

    /**
     * Builds an unsaved, non-local member in PENDING state with a random UUID as its system id.
     * The password is encrypted with CryptoUtil before it is stored on the object.
     */
    private MemberInfo getMemberInfo(NewMember newMember) {
        SystemInfo systemInfo = SystemInfo.builder()
                .id(UUID.randomUUID().toString())
                .local(false)
                .build();
        MemberInfo memberInfo = MemberInfo.builder()
                .system(systemInfo)
                .hostName(newMember.getHost())
                .port(newMember.getPort())
                .username(newMember.getUsername())
                .password(CryptoUtil.encryptString(newMember.getPassword()))
                .bandwidthInKbps(newMember.getBandwidth())
                .memberStateEnum(MemberStateEnum.PENDING)
                .rtspCapabilityEnum(newMember.getRtspCapability().orElse(null))
                .build();
        return memberInfo;
    }

    /**
     * Succeeds if DNS can resolve the name. An unknown host is logged with the caller's name,
     * which assumes a context user is present, and then fails the request as INVALID_VALUE on the
     * host field.
     */
    private void validateHostName(String host) {
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            LOG.warn("Attempt to add remote site using unknown host {} by {}", host, auth.getContextUser().get().getName());
            throw new WebApplicationException(ErrorResponse.buildErrorResponse(
                    SerenityCode.INVALID_VALUE,
                    "Cannot resolve host",
                    "host"));
        }
    }

    /**
     * MEMBER_ID here is the system id rather than the local member row id.
     */
    private Map<EventPropertyKey, Object> getMemberEventProperties(MemberInfo member) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(EventPropertyKey.MEMBER_ID, member.getSystem().getId());
        props.put(
                EventPropertyKey.MEMBER_NAME,
                member.getSystem().getName().orElse(MEMBER_NAME_IF_REMOTE_SYSTEM_UNNAMED));
        return props;
    }

    /**
     * Runs the same checks as addMember, minus the duplicate check, then attempts a connection and
     * returns true or false; nothing is stored. An unresolvable host still fails the request
     * rather than returning false.
     */
    @POST
    @Path(VALIDATION_PATH)
    public ResourceBoolean checkMemberCredentials(MemberValidationCredentials memberValidationCredentials) {
        SerenityPreconditions.checkNotNull(
                memberValidationCredentials, BadRequest, "Must provide Member.ValidationCredentials");
        memberValidationCredentials.validate();

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.CREATE));

        validateHostName(memberValidationCredentials.getHost().toString());

        // Bandwidth is fixed at 0 because only the connection details matter for this check.
        NewMember newMember = NewMember.builder()
                .host(memberValidationCredentials.getHost())
                .port(memberValidationCredentials.getPort())
                .username(memberValidationCredentials.getUsername())
                .password(memberValidationCredentials.getPassword())
                .username(memberValidationCredentials.getUsername())
                .bandwidth(0)
                .build();

        MemberInfo memberInfo = getMemberInfo(newMember);

        boolean verified = true;
        try {
            // Any failure to connect means the credentials are not valid.
            aggregation.verifyConnectionToRemoteSite(memberInfo);
        } catch (Exception ex) {
            verified = false;
        }

        return ResourceBoolean.builder()
                .value(verified)
                .build();
    }

    @GET
    @Path("/{id}")
    public Member getMember(@PathParam("id") Long memberId) {
        // Returns 404 when no row has this member id.
        MemberInfo member = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)),
                NotFound
        );

        return translate(member);
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateMember(
            @PathParam("id") Long memberId,
            @PatchReader.Validate(Member.FieldEnum.class) Member.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide NewMember");
        patch.validate();
        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.UPDATE));

        // The read, the field changes and the commit all happen in one read-write transaction.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MemberInfo memberInfo = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)),
                NotFound
            );

            // These properties are gathered before any setter runs, so MOD_ORIGINAL captures the
            // pre-patch values.
            Map<EventPropertyKey, Object> props = getMemberEventProperties(memberInfo);
            props.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(memberInfo, patch));

            patch.getBandwidth().asOptional().ifPresent(memberInfo::setBandwidthInKbps);
            // A new host is resolved before it is applied; if it fails, the exception is thrown
            // before the commit is reached.
            patch.getHost().asOptional().ifPresent(host -> {
                validateHostName(host.toString());
                memberInfo.setHostName(host);
            });
            patch.getPort().asOptional().ifPresent(memberInfo::setPort);
            patch.getUsername().asOptional().ifPresent(memberInfo::setUsername);
            patch.getPassword().asOptional().ifPresent(password -> {
                memberInfo.setPassword(CryptoUtil.encryptString(password));
            });

            // Checks whether the field was sent at all, so an explicit null clears the capability
            // while an omitted field leaves it unchanged.
            if (patch.isRtspCapabilitySet()) {
                RtspCapabilityEnum rtspCapabilities = patch.getRtspCapability().orElseNull();
                SerenityPreconditions.checkValid(rtspCapabilities != RtspCapabilityEnum.__INVALID, "rtsp_capability");
                memberInfo.setRtspCapabilityEnum(rtspCapabilities);
            }

            // The event is reported only after the commit succeeds.
            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_MEMBER_MODIFIED, props);
        }
    }

    @POST
    @Path("/{id}")
    public void refreshMember(@PathParam("id") Long memberId) {
        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.UPDATE));
        MemberInfo memberInfo = SerenityPreconditions.checkIsPresent(
                dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)),
                NotFound
        );
        // Refresh is handed to the aggregation service without a transaction or any change to the
        // row here.
        aggregation.requestMemberRefresh(memberInfo);
    }

    @DELETE
    @Path("/{id}")
    public void deleteMember(@PathParam("id") Long memberId) {
        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.MEMBER, CrudOperationEnum.DELETE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MemberInfo memberInfo = SerenityPreconditions.checkIsPresent(
                    dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)),
                    NotFound
            );
            // Deletion only flags the row and moves it to REMOVING; nothing in this method removes
            // the record.
            memberInfo.setDeleteInProgress(true);
            memberInfo.setMemberStateEnum(MemberStateEnum.REMOVING);

            tx.commitAndClose();

            // Uses the in-memory member after the commit to report the removal event.
            eventReporting.report(
                    InternalSituationTypeEnum.ADMIN_MEMBER_REMOVED,
                    getMemberEventProperties(memberInfo));
        }

    }
}
