/*
 * Builds one process-wide Guice injector and serves its bindings through static lookup methods.
 * initRuntimeIfNeeded runs once under the class lock. It copies runtime.properties and then the
 * "runtime" config into system properties, reconfiguring Logback when asked, and may start a
 * SigtermFileWatcher. It then constructs the runtime, which builds the injector from GuiceScr,
 * runs late bindings, publishes itself and registers shell command handlers. locate, softRestart
 * and awaitReady all go through getRuntime, so the first such call triggers initialization.
 * softRestart rebuilds the injector on a background task, and awaitReady blocks until that rebuild
 * completes.
 */
package com.meldavik.vms.serviceruntime;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.util.Types;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.scr.GuiceScr;
import com.meldavik.vms.scr.LateBindingModule;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRuntime {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceRuntime.class);

    /**
     * Stays empty when construction throws, and getRuntime then returns null.
     */
    private static DynamicReference<ServiceRuntime> instance = new DynamicReference<>();
    /**
     * Set to true even after a failed start, so initialization is attempted only once per process.
     */
    private static boolean singletonInitialized = false;
    /**
     * Synchronized methods are reentrant, so a call back into initRuntimeIfNeeded from the same
     * thread during startup passes the lock and is stopped here by checkState instead.
     */
    private static boolean initializing = false;

    private static Path propertiesPath = Paths.get("runtime.properties");

    protected Injector injector;
    /**
     * Starts as an already-completed future, so the first restart passes its state check and
     * awaitReady returns immediately before any restart.
     */
    private Future<?> restartFuture = Futures.immediateFuture(1);
    private String rootPackage;

    protected ServiceRuntime(String rootPackage) {
        this.rootPackage = rootPackage;

        LOG.info("ServiceRuntime instance registered in non-OSGi environment with features [{}]",
                System.getProperty("features", ""));

        injector = Guice.createInjector(
                new GuiceScr(rootPackage)
        );

        // Late bindings receive the finished injector, so they can only run after createInjector
        // returns and before the instance is published.
        injector.getInstance(LateBindingModule.class).doLateBindings(injector);
        instance.bind(this);
        CommandHandlerUtil.registerHandlers(this);
    }

    protected void shutdown() {
        injector.getInstance(LifecycleModule.class).shutdownCleanly();
    }

    private void restart() {
        // A second softRestart while one is still running throws IllegalStateException instead of
        // overlapping two rebuilds.
        Preconditions.checkState(restartFuture.isDone());
        // The instance reference and command handlers are not re-registered; the same object keeps
        // serving lookups with the injector assigned inside the task.
        restartFuture = ParallelUtil.doAsynchronous(() -> {
            shutdown();
            injector = Guice.createInjector(new GuiceScr(rootPackage));
            injector.getInstance(LateBindingModule.class).doLateBindings(injector);
        });
    }

    static synchronized ServiceRuntime getRuntime() {
        initRuntimeIfNeeded();
        return instance.get().orElse(null);
    }

    public static <T> T locate(Class<T> clazz, String name) {
        return getRuntime().injector.getInstance(Key.get(clazz, Names.named(name)));
    }

    public static <T> List<T> locate(Class<T> clazz) {
        ServiceRuntime runtime = getRuntime();
        if (runtime == null) {
            return Collections.emptyList();
        }

        // The optional flag is tested first, so it wins when both flags are set. An optional
        // binding yields an empty list or one element, a multiple binding yields a copy of the
        // bound Set, and anything else yields the single plain binding.
        Cardinality cardinality = clazz.getAnnotation(Cardinality.class);
        if (cardinality != null) {
            if (cardinality.optional()) {
                Type type = Types.newParameterizedType(Optional.class, clazz);
                @SuppressWarnings("unchecked")
                Key<Optional<T>> key = (Key<Optional<T>>) Key.get(type);
                return Streams.stream(runtime.injector.getInstance(key)).collect(Collectors.toList());
            } else if (cardinality.multiple()) {
                Type type = Types.setOf(clazz);
                @SuppressWarnings("unchecked")
                Key<Set<T>> key = (Key<Set<T>>) Key.get(type);
                return ImmutableList.copyOf(runtime.injector.getInstance(key));
            }
        }

        return Collections.singletonList(runtime.injector.getInstance(clazz));
    }

    public static void softRestart() {
        AlwaysLogger.log("Performing soft restart");
        getRuntime().restart();
    }

    public static void awaitReady() throws Exception {
        ServiceRuntime runtime = getRuntime();
        if (runtime != null) {
            runtime.restartFuture.get();
        }
    }

    public static void main(String[] args) throws Exception {
        initRuntimeIfNeeded();

        // An empty reference means construction failed, and the cause was already logged by
        // initRuntimeIfNeeded.
        if (!instance.isPresent()) {
            LOG.error("Failed to start. Exiting in the hope that NSSM will restart us and get better results next time.");
            System.exit(-1);
        }
    }

    public static synchronized void initRuntimeIfNeeded() {
        if (!singletonInitialized) {
            Preconditions.checkState(!initializing);
            initializing = true;

            try {
                // The file is applied before the config map, so a key present in both ends up with
                // the config value as its system property.
                if (propertiesPath.toFile().exists()) {
                    Properties runtimeProperties = new Properties();
                    try (InputStream is = Files.newInputStream(propertiesPath, StandardOpenOption.READ)) {
                        runtimeProperties.load(is);
                    } catch (Exception ex) {
                        LOG.warn("Failed to load properties", ex);
                    }

                    // Runs even when loading failed, applying whatever entries were read before
                    // the error.
                    processRuntimeProperties(runtimeProperties);
                }
                processRuntimeProperties(ConfigUtil.readConfig("runtime", Map.class, Collections.emptyMap()));

                if (System.getProperty("sigterm.file") != null) {
                    new SigtermFileWatcher().startAsync();
                }

                //use the root package given, or fall back to com.meldavik
                ServiceRuntime runtime = new ServiceRuntime(System.getProperty("root.package", "com.meldavik"));
                runtime.installShutdownHook();
            } catch (Throwable ex) {
                LOG.warn("Failed to init runtime", ex);
            }

            // Reached after any caught Throwable too, so a failed start is never retried.
            singletonInitialized = true;
        }
    }

    private static void processRuntimeProperties(Map<Object, Object> runtimeProperties) {
        String logbackCfg = (String) runtimeProperties.get("logback.configurationFile");
        if (logbackCfg != null) {
            LoggerContext ctx = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
            try {
                JoranConfigurator cfg = new JoranConfigurator();
                cfg.setContext(ctx);
                // The mere presence of this key, whatever its value, keeps the current Logback
                // setup and layers the new file on top; otherwise the context is reset first.
                if (!runtimeProperties.containsKey("logbackAppendConfig")) {
                    ctx.reset();
                }
                cfg.doConfigure(logbackCfg);
            } catch (Exception ex) {
                LOG.warn("Failed to process config {}", logbackCfg, ex);
            }

            StatusPrinter.printInCaseOfErrorsOrWarnings(ctx);
        }

        // Every entry, including the Logback keys, becomes a system property via toString.
        runtimeProperties.forEach((k, v) -> System.setProperty(k.toString(), v.toString()));
    }

    public void installShutdownHook() {
        RunnableWithCatch shutdown = () -> {
            LOG.info("Stopping");
            this.shutdown();
        };

        // At JVM exit the hook shuts down whichever injector is current at that moment.
        Runtime.getRuntime().addShutdownHook(new Thread(shutdown));
    }

    @Command(description = "List the runtime's bindings")
    public void list() {
        OutputTable table = OutputTable.builder()
                .title("ServiceRuntime services")
                .column("Class")
                .column("Source")
                .build();

        // Prints one row per binding, showing its type literal and the source that declared it.
        injector.getAllBindings().forEach((k, v) -> table.addRow(k.getTypeLiteral(), v.getSource()));

        table.print();
    }
}
