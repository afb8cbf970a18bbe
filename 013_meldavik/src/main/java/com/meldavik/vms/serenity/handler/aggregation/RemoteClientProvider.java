package com.meldavik.vms.serenity.handler.aggregation;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityClientBuilderProvider;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.function.Function;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs requests of the aggregation handlers on a member system: a client is built for the member
 * from its stored host, port and credentials, acting for the user of the request, and closed when
 * the request is done. A member that can't be found or reached answers REMOTE_SYSTEM_UNREACHABLE.
 */
@Component
public class RemoteClientProvider {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteClientProvider.class);

    /**
     * No priority: the member's default applies.
     */
    private static final int NO_PRIORITY = -1;

    private final DataStore dataStore;
    private final Authorization auth;
    private final SerenityClientBuilderProvider clientBuilderProvider;

    @Inject
    public RemoteClientProvider(DataStore dataStore, Authorization auth,
            SerenityClientBuilderProvider clientBuilderProvider) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.clientBuilderProvider = clientBuilderProvider;
    }

    /**
     * The user the member is asked to act for: the run-as user of this request, else the user
     * making it.
     */
    public String getRunAsUpnFromAuth() {
        return auth.getRunAsUser()
                .orElseGet(() -> auth.getContextUser().map(UserUtil::makeUpn).orElse(null));
    }

    public <R> R proxyRequest(String remoteSystemId, Function<SerenityClient, R> request) {
        return proxyRequest(remoteSystemId, getRunAsUpnFromAuth(), NO_PRIORITY, request);
    }

    /**
     * @param priority the caller's priority on the member (PTZ control)
     */
    public <R> R proxyRequest(String remoteSystemId, int priority, Function<SerenityClient, R> request) {
        return proxyRequest(remoteSystemId, getRunAsUpnFromAuth(), priority, request);
    }

    /**
     * @param runAsUpn the user the member acts for; null for the member's own account
     * @param priority the caller's priority on the member, or -1 for none
     */
    public <R> R proxyRequest(String remoteSystemId, String runAsUpn, int priority,
            Function<SerenityClient, R> request) {
        MemberInfo member = findMember(remoteSystemId);
        SerenityClientBuilder builder = clientBuilderProvider.get()
                .target(member.getHostName().toString(), member.getPort(), true)
                .credentials(member.getUsername(), CryptoUtil.decryptString(member.getPassword()), null);
        if (runAsUpn != null) {
            builder = priority == NO_PRIORITY ? builder.as(runAsUpn) : builder.as(runAsUpn, priority);
        }
        try (SerenityClient client = builder.build()) {
            return request.apply(client);
        } catch (ProcessingException e) {
            LOG.warn("Request to remote site {} failed", remoteSystemId, e);
            throw unreachable(remoteSystemId);
        }
    }

    private MemberInfo findMember(String remoteSystemId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            return dataStore.readOne(MemberInfo.class,
                    MemberInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(remoteSystemId)))
                    .orElseThrow(() -> {
                        LOG.warn("No member for remote site {}", remoteSystemId);
                        return unreachable(remoteSystemId);
                    });
        }
    }

    private static WebApplicationException unreachable(String remoteSystemId) {
        return new WebApplicationException(ErrorResponse.buildErrorResponse(
                SerenityCode.REMOTE_SYSTEM_UNREACHABLE, "Remote site " + remoteSystemId + " is unreachable"));
    }
}
