/*
 * Logs HTTP requests and responses, but only for remote hosts on a whitelist that operators edit
 * through shell commands. start() registers the nested filter class with the REST servlet and the
 * filterLog and filterClear commands. stop() reverses both. The whitelist is static because the
 * filter instances are created by the REST framework from a class and have no reference to this
 * component. The shell commands and the filters therefore share state only through that map.
 */
package com.meldavik.vms.serenity.filters;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.shell.CommandHandlerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.io.IOUtils;
import org.apache.felix.service.command.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements HTTP logging filtered by IPs by hooking into the request/response filter hooks.
 */
@Component
public class LoggingFilter {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingFilter.class);
    /**
     * Only the keys matter, since every stored value is true. The key "*" turns on logging for
     * every host.
     */
    static private final Map<String, Boolean> loggingIpWhitelist = new ConcurrentHashMap<>();
    /**
     * A body is printed only when its content type is in this set.
     */
    private static final Set<String> PRINTABLE_CONTENT_TYPES = ImmutableSet.of(
        "application/vnd.meldavik.resource+json",
        "application/vnd.meldavik.patch+json");

    /**
     * Headers with these names are never printed.
     */
    private static final Set<String> HEADER_PRINT_BLACKLIST = ImmutableSet.of(
        "Cookie",
        "Set-Cookie",
        "X-Serenity-Password");

    private RestServlet rest;
    private Runnable cmds;

    @Inject
    public void bindRestServlet(RestServlet rest) {
        this.rest = rest;
    }


    @Activate
    public void start() {
        rest.registerHandler(LoggingFilterImpl.class);
        // Keep the returned Runnable: stop() runs it as the counterpart of this registration.
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "filterLog", "filterClear");
    }


    @Deactivate
    public void stop() {
        rest.unregisterHandler(LoggingFilterImpl.class);
        cmds.run();
    }


    @Descriptor("Filter HTTP logging to specific IP addresses")
    public void filterLog(@Descriptor("IP to log HTTP trafic for") String ip) {
        loggingIpWhitelist.put(ip, true);
    }


    @Descriptor("Print the current set of IPs whose traffic is being logged")
    public void filterLog() {
        System.out.println(loggingIpWhitelist.toString());
    }


    @Descriptor("Clear HTTP logging IP filters")
    public void filterClear() {
        loggingIpWhitelist.clear();
    }


    @PreMatching
    static class LoggingFilterImpl implements ContainerRequestFilter, ContainerResponseFilter {

        @Context
        private HttpServletRequest request;


        @Override
        public void filter(ContainerRequestContext req) throws IOException {
            // Whitelist entries must be written in the same form that getRemoteHost returns.
            String host = request.getRemoteHost();

            if (loggingIpWhitelist.containsKey(host) || loggingIpWhitelist.containsKey("*")) {
                StringWriter out = new StringWriter();
                PrintWriter pw = new PrintWriter(out);

                pw.printf("HTTP %s %s%n", req.getRequest().getMethod(), req.getUriInfo().getRequestUri());
                // Header names are compared to the blacklist ignoring case. Only the first value
                // of each header is printed.
                req.getHeaders().entrySet()
                    .stream()
                    .filter(e -> HEADER_PRINT_BLACKLIST.stream().noneMatch(h -> h.equalsIgnoreCase(e.getKey())))
                    .forEach(e -> pw.printf("%s: %s%n", e.getKey(), e.getValue().get(0)));

                /*
                 * Reading the entity consumes the stream, so it is replaced with
                 * a new stream over the same bytes for the rest of the chain.
                 */
                if (req.hasEntity() && PRINTABLE_CONTENT_TYPES.contains(req.getHeaderString(HttpHeaders.CONTENT_TYPE))) {
                    // The request's Content-Type must equal a listed type exactly. For example,
                    // "application/vnd.meldavik.patch+json; charset=UTF-8" does not match, so that
                    // body is not printed.
                    String entity_s = IOUtils.toString(req.getEntityStream(), StandardCharsets.UTF_8);

                    pw.print(entity_s);
                    // The new stream holds the UTF-8 bytes of the decoded string, so resource
                    // methods still receive the body after logging.
                    req.setEntityStream(new ByteArrayInputStream(entity_s.getBytes(StandardCharsets.UTF_8)));
                }
                LOG.info("Incoming: from {}\n{}", host, out.toString());
            }
        }


        @Override
        public void filter(ContainerRequestContext req, ContainerResponseContext resp) {
            String host = request.getRemoteHost();

            if (loggingIpWhitelist.containsKey(host) || loggingIpWhitelist.containsKey("*")) {
                StringWriter out = new StringWriter();
                PrintWriter pw = new PrintWriter(out);

                pw.printf("HTTP %d%n", resp.getStatus());
                // Only the first value of each header is printed, and headers named in the
                // blacklist are skipped.
                resp.getHeaders().entrySet()
                    .stream()
                    .filter(e -> !HEADER_PRINT_BLACKLIST.contains(e.getKey()))
                    .forEach(e -> pw.printf("%s: %s%n", e.getKey(), e.getValue().get(0)));

                // Anything after ";" is dropped before the lookup. For example,
                // "application/vnd.meldavik.resource+json;charset=UTF-8" matches. The entity is
                // printed using its toString(), not re-serialized.
                if (resp.hasEntity()
                    && PRINTABLE_CONTENT_TYPES.contains(resp.getHeaderString(HttpHeaders.CONTENT_TYPE).split(";")[0])) {
                    pw.print(resp.getEntity());
                }
                LOG.info("Outgoing: (from {}) {} on {}\n{}",
                    host, 
                    req.getMethod(),
                    req.getUriInfo().getRequestUri(),
                    out.toString());
            }
        }
    }
}
