package com.meldavik.vms.http;

import com.google.inject.Inject;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.http.api.JsonJacksonProvider;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.http.client.MeldavikUriBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.SignalThread;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class RestServletImpl implements RestServlet {
    /**
     * Mounted as its own servlet, outside the reloaded container, so waiting clients are not
     * served by the resource model being rebuilt.
     */
    private static final String WAIT_PATH = "/wait";

    static {
        MeldavikUriBuilder.init();
    }

    private static final Logger LOG = LoggerFactory.getLogger(RestServletImpl.class);

    private URI rootUri;
    private ServletContainer servletContainer;
    /**
     * Concurrent-backed so registration calls can change the set while reload or the shell command
     * iterates it without a ConcurrentModificationException.
     */
    private Set<Class<?>> handlers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Set<Object> singletons = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Guarded by the synchronized start and stop, so a repeated start does not mount the servlets
     * twice.
     */
    private boolean isRegistered = false;
    /**
     * Runs reload off the caller's thread, configured with a one-second signal delay.
     */
    private SignalThread reloader = new SignalThread("RestServletLoader", this::reload).withSignalDelay(1, TimeUnit.SECONDS);
    private HttpContentHost jetty;

    /**
     * Static, because Jersey serves no instance of an inner class.
     */
    @Path("/")
    public static class WaitResource {
        private final RestServletImpl restServlet;

        WaitResource(RestServletImpl restServlet) {
            this.restServlet = restServlet;
        }

        @POST
        public void waitForHandlersHandler(List<String> handlerClassNames) throws InterruptedException, TimeoutException {
            if (handlerClassNames != null) {
                restServlet.waitForHandlers(handlerClassNames, 1, TimeUnit.MINUTES);
            } else {
                restServlet.waitForSettle(1, TimeUnit.MINUTES);
            }
        }
    }

    public static class UncaughtExceptionFilter implements ExceptionMapper<Throwable> {
        @Context
        private HttpServletRequest request;

        /**
         * A WebApplicationException already carries its intended response, such as a 404, so it is
         * returned as is. Anything else is logged with the request method and URI and answered
         * with a bare 500.
         */
        public Response toResponse(Throwable ex) {
            if (ex instanceof WebApplicationException) {
                return ((WebApplicationException) ex).getResponse();
            } else {
                LOG.warn("Failed to {} {}", request.getMethod(), request.getRequestURI(), ex);
                return Response.serverError().build();
            }
        }
    }

    @Inject
    public RestServletImpl(HttpContentHost jetty) {
        this.jetty = jetty;
        rootUri = URI.create("/");
    }

    @Activate
    public synchronized void start() {
        // Added on every start, before the registration check; the set ignores the duplicate.
        handlers.add(UncaughtExceptionFilter.class);
        if (!isRegistered) {
            servletContainer = new ServletContainer(getResourceConfig());
            jetty.addServlet("/*", servletContainer);

            // Holds only the wait resource and the JSON provider, which is needed to read the
            // List<String> body.
            ServletContainer waitContainer =
                    new ServletContainer(new ResourceConfig().register(new WaitResource(this)).register(JsonJacksonProvider.class));
            jetty.addServlet(WAIT_PATH, waitContainer);
            LOG.info("Servlet registered successfully");
            isRegistered = true;

            // start up the reloading thread
            reloader.startAsync().awaitRunning();

            // command registration
            CommandHandlerUtil.registerHandlers(this);
        }
    }

    @Deactivate
    public synchronized void stop() {
        if (isRegistered) {
            // A failure while stopping the reloader is logged as a warning rather than thrown.
            Suppressor.start()
                    .doSuppressed(reloader.stopAsync()::awaitTerminated)
                    .suppress(LOG::warn);
        }
    }

    private void reload() {
        try {
            LOG.info("Beginning servlet reload");
            // Replaces the whole resource model with one built from the current sets. Catching
            // Throwable means reload never throws into the reloader thread.
            servletContainer.reload(getResourceConfig());
            LOG.info("Servlet reloaded successfully with {} handlers and {} singletons", handlers.size(), singletons.size());
        } catch (Throwable t) {
            LOG.error("Failed to reload servlet", t);
        }
    }

    private ResourceConfig getResourceConfig() {
        // register our REST components with the jetty servlet
        ResourceConfig conf = new ResourceConfig();

        // register our providers
        for (Class<?> c : handlers) {
            // Ordering comes from @Priority, or Integer.MAX_VALUE when the annotation is absent.
            conf.register(c, getPriority(c));
        }

        for (Object s : singletons) {
            conf.register(s, getPriority(s.getClass()));
        }

        // Fixed providers go on every rebuild. The property turns off resolution of relative
        // Location headers, so relative URIs are sent as given.
        return conf
                .register(JsonJacksonProvider.class)
                .register(MultiPartFeature.class)
                .register(ContentEncodingFilter.class)
                .register(NoCompressFilter.class)
                .register(GZipEncoder.class)
                .register(DeflateEncoder.class)
                .property("jersey.config.server.headers.location.relative.resolution.disabled", Boolean.TRUE);
    }

    private int getPriority(Class<?> clazz) {
        if (clazz.isAnnotationPresent(Priority.class)) {
            return clazz.getAnnotation(Priority.class).value();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void registerHandler(Class<?> handler) {
        // Signals only when the class is new, so a duplicate registration causes no reload.
        if (handlers.add(handler)) {
            reloader.signal();
        }
    }

    @Override
    public void registerHandlers(Set<Class<?>> handlers) {
        if (this.handlers.addAll(handlers)) {
            reloader.signal();
        }
    }

    @Override
    public URI getWebRootPath() {
        return rootUri;
    }

    @Command(description = "Lists all REST handlers")
    public void handlers(ShellPrintWriter writer) {
        OutputTable table = OutputTable.builder()
            .columns("Name", "Path")
            .title("REST Handlers")
            .shellPrintWriter(writer)
            .build();

        for (Class<?> c : handlers) {
            String name = c.getName();
            // Classes without @Path, such as the exception mapper, are listed as "Filter".
            String path = c.isAnnotationPresent(Path.class) ?
                            c.getAnnotation(Path.class).value() :
                            "Filter";

            table.addRow(name, path);
        }

        for (Object s : singletons) {
            if (s.getClass().isAnnotationPresent(Path.class)) {
                table.addRow(s.getClass().getName(), s.getClass().getAnnotation(Path.class).value());
            } else {
                table.addRow(s.getClass().getName(), "Filter");
            }
        }

        table.sortByColumn(1);
        table.print();
    }

    @Override
    public void registerHandler(Object restHandler) {
        if (singletons.add(restHandler)) {
            reloader.signal();
        }
    }

    @Override
    public void unregisterHandler(Object restHandler) {
        if (singletons.remove(restHandler)) {
            reloader.signal();
        }
    }

    @Override
    public void unregisterHandler(Class<?> clazz) {
        if (handlers.remove(clazz)) {
            reloader.signal();
        }
    }

    @Override
    public void unregisterHandlers() {
        // Clears instance handlers only; class handlers stay. It signals even when the set was
        // already empty.
        singletons.clear();
        reloader.signal();
    }

    @Override
    public void waitForSettle(long time, TimeUnit unit) throws InterruptedException, TimeoutException {
        reloader.waitForCompletion(time, unit);
    }

    @Override
    public void waitForHandlers(List<String> handlerClassNames, int time, TimeUnit unit)
            throws InterruptedException, TimeoutException {

        // One timer bounds the whole call, so the total wait stays near the given time rather than
        // resetting on each loop. For example, with one minute, if the first settle takes 20 s,
        // later waits share the remaining 40 s.
        Timer waitTimer = Timer.createStarted(time, unit);
        waitForSettle(time, unit);
        // Polls once a second, then waits for settle with only the remaining milliseconds.
        while (!waitTimer.hasExpired() && !getHandlerClasses().containsAll(handlerClassNames)) {
            SleepUtil.sleepForSeconds(1);
            waitForSettle(waitTimer.remaining().getMillis(), TimeUnit.MILLISECONDS);
        }
        if (waitTimer.hasExpired()) {
            throw new TimeoutException("Timed out while waiting for handlers: " + handlerClassNames);
        }
    }

    private Set<String> getHandlerClasses() {
        // Simple names are used, so two handler classes with the same simple name in different
        // packages look identical to waitForHandlers.
        Set<String> handlerClasses = Stream.concat(handlers.stream(), singletons.stream().map(Object::getClass))
                .map(Class::getSimpleName)
                .collect(Collectors.toSet());

        return handlerClasses;
    }
}
