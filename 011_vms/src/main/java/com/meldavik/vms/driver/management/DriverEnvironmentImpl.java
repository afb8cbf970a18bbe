/*
 * Gives drivers a shared scheduled executor, a host address lookup, REST handler registration,
 * key-value storage under prefixed keys in the data store, and command handler registration. start
 * must run before getExecutor or scheduleRefresh hand out the executor. stop unregisters every
 * command handler still tracked and then shuts the executor down. The executor subclass rejects
 * the standard shutdown calls, so ending the pool goes through internalShutdown, which stop calls.
 */
package com.meldavik.vms.driver.management;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CommandHandlerRegistration;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

@Component
public class DriverEnvironmentImpl implements DriverEnvironment {
    private static final int CORE_POOL_SIZE = 5;

    private InternalExecutor executor;
    protected DataStore dataStore;
    private RestServlet restServlet;
    /**
     * Holds every registration not yet unregistered: each InternalCommandHandlerRegistration adds
     * itself when created and removes itself in unregister.
     */
    private List<CommandHandlerRegistration> commandHandlerRegistrations = new LinkedList<>();
    /**
     * Prepended to every key in saveData and getData, so a driver key "token" is stored as
     * "DE_token".
     */
    private static final String KEY_PREFIX = "DE_";
    private int httpPort;

    @Activate
    protected void start() throws IOException {
        executor = new InternalExecutor(CORE_POOL_SIZE);
    }

    @Deactivate
    protected void stop() {
        // Iterates over a copy because each unregister removes its own entry from this list;
        // looping over the list itself while it shrinks could throw
        // ConcurrentModificationException.
        new LinkedList<>(commandHandlerRegistrations).forEach(CommandHandlerRegistration::unregister);
        executor.internalShutdown();
    }

    @Inject
    protected void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    protected void setRestServlet(RestServlet restServlet) {
        this.restServlet = restServlet;
    }

    @Inject
    protected void setHttpConfig(HttpConfig httpConfig) {
        this.httpPort = httpConfig.getHttpPort();
    }

    @Override
    public InetAddress getHostIp() {
        try {
            // Prefers the primary address from NetworkUtil and falls back to the local host
            // address. A lookup failure is rethrown unchecked.
            return NetworkUtil.getLocalPrimaryAddress().orElse(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    @Override
    public URI registerWebServiceHandler(Object object) {
        // The handler's class must carry a JAX-RS Path annotation. Its value is appended to the
        // web root path in the returned http URI, which uses this host's address and the
        // configured HTTP port.
        restServlet.registerHandler(object);

        Path pathAnnotation = object.getClass().getAnnotation(Path.class);

        return UriBuilder.fromUri(restServlet.getWebRootPath())
                .host(getHostIp().getHostAddress())
                .port(httpPort)
                .path(pathAnnotation.value())
                .scheme("http")
                .build();
    }

    @Override
    public void unregisterWebServiceHandler(Object object) {
        restServlet.unregisterHandler(object);
    }

    @Override
    public void saveData(String key, String value) {
        key = KEY_PREFIX + key;
        // Updates the row whose name equals the prefixed key. A new property, with the key as its
        // id, is inserted only when update returns false.
        if (!dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key), PropertyInfo.Field.VALUE.set(value))) {
            PropertyInfo newProp = PropertyInfo.builder().id(key).value(value).build();
            dataStore.insert(newProp);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleRefresh(RunnableWithCatch refreshMethod) {
        // The first run comes 60 seconds after scheduling, then one every 60 seconds on the shared
        // pool.
        return executor.scheduleAtFixedRate(refreshMethod, 60, 60, TimeUnit.SECONDS);
    }

    @Override
    public Optional<String> getData(String key) {
        key = KEY_PREFIX + key;
        // Empty when no property has the prefixed name.
        Optional<PropertyInfo> prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key));
        return prop.map(PropertyInfo::getValue);
    }

    @Override
    public CommandHandlerRegistration registerCommandHandler(Object handler, String scope, String... commands) {
        return new InternalCommandHandlerRegistration(handler, scope, commands);
    }

    /**
     * Drivers receive this pool through getExecutor. The three shutdown-related methods throw
     * IllegalAccessError so drivers cannot end the pool or wait on its termination.
     * internalShutdown calls the superclass shutdown directly.
     */
    private class InternalExecutor extends ScheduledThreadPoolExecutor {
        InternalExecutor(int corePoolSize) {
            super(corePoolSize);
        }

        @Override
        public void shutdown() {
            throw new IllegalAccessError("Drivers should not call shutdown on the shared executor");
        }

        @Override
        public List<Runnable> shutdownNow() {
            throw new IllegalAccessError("Drivers should not call shutdownNow on the shared executor");
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            throw new IllegalAccessError("Drivers should not call awaitTermination on the shared executor");
        }

        public void internalShutdown() {
            super.shutdown();
        }
    }

    private class InternalCommandHandlerRegistration implements CommandHandlerRegistration {
        private final Resource osgiHandlerRegistration;

        /**
         * Adds itself to the tracking list before the handler is registered, so stop can find it.
         */
        public InternalCommandHandlerRegistration(Object handler, String scope, String... commands) {
            DriverEnvironmentImpl.this.commandHandlerRegistrations.add(this);
            this.osgiHandlerRegistration = CommandHandlerUtil.registerHandler(handler, scope, commands);
        }

        @Override
        public void unregister() {
            // Closes the handler registration first, then drops this entry from the tracking list.
            osgiHandlerRegistration.close();
            DriverEnvironmentImpl.this.commandHandlerRegistrations.remove(this);
        }

        @Override
        public Consumer<String> getConsumer() {
            // The consumer writes each string to standard output.
            return System.out::println;
        }
    }
}
