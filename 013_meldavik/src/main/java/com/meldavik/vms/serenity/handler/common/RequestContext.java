/*
 * Holds per-request settings in a ThreadLocal: the client kind, the API version, the request
 * UriInfo and the host name to return to the client. Static getters read them anywhere on the
 * request thread. Instance setters change only their own object, which the static getters see only
 * if it came from getContext or was installed with setThreadContext. clearContext makes the next
 * access create a fresh default object.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;

import java.util.Optional;

import javax.ws.rs.core.UriInfo;

public class RequestContext {

    public static final String LOCAL_HOST = "__override_local_host";

    private static final ThreadLocal<RequestContext> tlContext = ThreadLocal.withInitial(RequestContext::new);

    private boolean isOpsCenterClient = false;
    private SerenityVersion version = SerenityVersion.V4_8;
    private String localHostname = "127.0.0.1";
    private UriInfo uriInfo;

    public static boolean isOpsCenterClient() {
        return getContext().isOpsCenterClient;
    }

    public void setOpsCenterIsClient(final boolean isOpsCenter) {
        isOpsCenterClient = isOpsCenter;
    }

    public static SerenityVersion getVersion() {
        return getContext().version;
    }

    public void setVersion(final SerenityVersion version) {
        this.version = version;
    }

    public void setUriInfo(final UriInfo uriInfo) {
        this.localHostname = Optional.ofNullable(uriInfo.getQueryParameters().getFirst(LOCAL_HOST))
                .orElse(uriInfo.getRequestUri().getHost());

        // strip the brackets around an IPv6 literal host
        if (this.localHostname.startsWith("[")) {
            this.localHostname = this.localHostname.substring(1, this.localHostname.length() - 1);
        }

        this.uriInfo = uriInfo;
    }

    public static String getLocalHostnameForReturnToClient() {
        return tlContext.get().localHostname;
    }

    public static UriInfo getUriInfo() {
        return tlContext.get().uriInfo;
    }

    public static RequestContext getContext() {
        return tlContext.get();
    }

    public static void clearContext() {
        tlContext.remove();
    }

    public void setThreadContext() {
        tlContext.set(this);
    }

    /**
     * Returns true when the thread's version orders before the given one.
     */
    public static boolean isVersionLessThan(final SerenityVersion version) {
        return Comparables.lessThan(RequestContext.getVersion(), version);
    }

}
