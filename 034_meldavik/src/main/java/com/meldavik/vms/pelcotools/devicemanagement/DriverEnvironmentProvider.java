/*
 * Camera drivers get their shared runtime services from this OSGi component: a scheduled thread
 * pool, the host address, REST handler registration that returns an absolute http URI, and command
 * handler registrations. Activation reads the configured port and creates the executor, and
 * deactivation stops it. Calls that use the executor or the REST servlet assume that activation
 * and reference injection have already happened.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.meldavik.camera.driver.api.CommandHandlerRegistration;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With immediate set, the component activates as soon as its reference is satisfied rather than on
 * first lookup.
 */
@Component(immediate = true)
public class DriverEnvironmentProvider implements DriverEnvironment {

    private static final Logger LOG = LoggerFactory.getLogger(DriverEnvironmentProvider.class);

    private ScheduledExecutorService executor;
    private RestServlet restServlet;
    /**
     * Used only when building advertised URIs in registerWebServiceHandler; no socket is bound
     * here.
     */
    private int port;

    /**
     * Shared with the inner registration class, which adds itself on construction and removes
     * itself in unregister.
     */
    private List<CommandHandlerRegistration> commandHandlerRegistrations = new LinkedList<>();

    @ObjectClassDefinition
    public @interface Config {
        @AttributeDefinition(required = false)
        int port() default 31458;
    }

    @Activate
    protected void start(Config config) {
        LOG.info("Starting DriverEnvironmentProvider");

        port = config.port();

        // Five core threads are shared by every driver; before start runs, executor is null, so
        // getExecutor returns null.
        executor = Executors.newScheduledThreadPool(5);
    }

    @Deactivate
    protected void stop() {
        // shutdownNow interrupts running tasks and drops pending runs, including periodic
        // refreshes from scheduleRefresh.
        executor.shutdownNow();
    }

    @Reference
    protected void setRestServlet(RestServlet restServlet) {
        this.restServlet = restServlet;
    }

    public InetAddress getHostIp() {
        try {
            // orElse evaluates its argument eagerly, so the getLocalHost lookup, and any
            // UnknownHostException it raises, happens even when a primary address exists.
            return NetworkUtil.getLocalPrimaryAddress().orElse(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public URI registerWebServiceHandler(Object object) {
        restServlet.registerHandler(object);

        // The handler's class must carry @Path; without it pathAnnotation is null and value()
        // throws NullPointerException.
        Path pathAnnotation = object.getClass().getAnnotation(Path.class);

        return UriBuilder
                .fromUri(restServlet.getWebRootPath())
                .host(getHostIp().getHostAddress())
                .port(port)
                .path(pathAnnotation.value())
                .scheme("http")
                .build();
    }

    public void unregisterWebServiceHandler(Object object) {
        restServlet.unregisterHandler(object);
    }

    // TODO Not Implemented
    public void saveData(String key, String value) {
    }

    // TODO Not Implemented
    public Optional<String> getData(String key) {
        return Optional.empty();
    }

    @Override
    public ScheduledFuture<?> scheduleRefresh(RunnableWithCatch refreshMethod) {
        // The first run comes 60 seconds after scheduling and then every 60 seconds; an
        // overrunning run delays the next rather than overlapping it.
        return executor.scheduleAtFixedRate(refreshMethod, 60, 60, TimeUnit.SECONDS);
    }

    public CommandHandlerRegistration registerCommandHandler(Object handler, String scope, String... commands) {
        // Registration happens inside the constructor, so the returned object is already active.
        return new InternalCommandHandlerRegistration(handler, scope, commands);
    }

    private class InternalCommandHandlerRegistration implements CommandHandlerRegistration {

        private final Resource osgiHandlerRegistration;

        public InternalCommandHandlerRegistration(Object handler, String scope, String... commands) {
            commandHandlerRegistrations.add(this);
            osgiHandlerRegistration = CommandHandlerUtil.registerHandler(handler, scope, commands);
        }

        public void unregister() {
            // The OSGi registration is closed before the entry leaves the tracking list.
            osgiHandlerRegistration.close();
            commandHandlerRegistrations.remove(this);
        }

        public Consumer<String> getConsumer() {
            return System.out::println;
        }
    }
}
