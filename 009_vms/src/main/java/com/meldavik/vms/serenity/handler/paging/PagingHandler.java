/*
 * REST endpoint and in-memory store for paging sessions. Factories register sessions with
 * addSession under the session's random id. Clients then GET the next-page link that pagingUri
 * builds. getPage looks the session up, asks it for the next page and drops it once it reports no
 * more pages.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.BaseParam;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@Component(service = {PagingHandler.class, RestSingleton.class})
@Path(PagingHandler.PATH)
public class PagingHandler implements RestSingleton {

    static final String PATH = "/system/paging/{id}";

    private static final Logger LOG = LoggerFactory.getLogger(PagingHandler.class);

    public static URI pagingUri(String sessionId) {
        return UriBuilder.fromPath(PATH)
            .build(sessionId);
    }

    // Sessions expire a day after their last access, and at most 10000 are held; the listener runs
    // on every kind of removal, whether expiry, size eviction or invalidation, and closes the
    // session.
    private Cache<String, PagingSession> sessionManager = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .maximumSize(10000)
            .removalListener(this::removalListener)
            .build();

    private void removalListener(RemovalNotification<String, PagingSession> notification) {
        notification.getValue().close();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getPage(
            @PathParam("id") String sessionId, @QueryParam("count") final IntParam count) {

        // Make sure it exists first
        PagingSession<?> pagingSession =
            Preconditions.checkNotNull(sessionManager.getIfPresent(sessionId),
                Preconditions.NotFound,
                "Paging session expired");

        // Without a count parameter the whole rest of the collection is asked for in one page; a
        // count of 0 passes the check and yields an empty page with its header.
        final Integer actualCount = BaseParam.optionalOf(count).orElse(Integer.MAX_VALUE);
        Preconditions.checkCondition(actualCount >= 0, Preconditions.BadRequest, "Invalid count: " + actualCount);

        LOG.debug("Getting {} entries of next page of {}", actualCount, sessionId);
        SerenityResource ret = pagingSession.getNextPage(actualCount);

        // Invalidation fires the removal listener, so the finished session is closed here.
        if (!pagingSession.hasNextPage()) {
            sessionManager.invalidate(sessionId);
        }

        return ret;
    }

    public void addSession(PagingSession<?> pager) {
        sessionManager.put(pager.getId(), pager);
    }
}
