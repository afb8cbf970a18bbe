/*
 * Provides a process-wide service locator: one ServiceRuntime holds a Guice injector built by
 * GuiceScr over a root package, and the static locate methods resolve services through it. The
 * first static call runs initRuntimeIfNeeded, which copies runtime.properties into system
 * properties, may start a sigterm file watcher, and builds the runtime; the constructor binds
 * itself into the shared reference, and a JVM shutdown hook is then installed. softRestart shuts
 * down the lifecycle and rebuilds the injector on a background task, and awaitReady blocks until
 * that task finishes. If construction fails, the reference stays empty and getRuntime returns
 * null.
 */
package com.meldavik.vms.serviceruntime;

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
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple service locator backed by a Guice injector
 */
public class ServiceRuntime {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceRuntime.class);

	/**
	 * Filled only by the constructor's bind call, so it stays empty when construction throws; main
	 * then exits, and locate(Class) returns an empty list.
	 */
	private static DynamicReference<ServiceRuntime> instance = new DynamicReference();
	private static boolean singletonInitialized = false;
	/**
	 * Static methods are synchronized on the class, and Java monitors are reentrant, so a call
	 * back into initRuntimeIfNeeded from the same thread during construction would re-enter; this
	 * flag makes that call throw instead.
	 */
	private static boolean initializing = false;
	private static Path propertiesPath = Paths.get("runtime.properties");

	protected Injector injector;
	/**
	 * Starts as an already completed future, so the first restart passes its state check and
	 * awaitReady returns at once.
	 */
	private Future<?> restartFuture = Futures.immediateFuture(1);
	private String rootPackage;

	protected ServiceRuntime(String rootPackage) {
		this.rootPackage = rootPackage;
		LOG.info("ServiceRuntime instance registered in non-OSGi environment with features [{}]",
				System.getProperty("features", ""));
		injector = Guice.createInjector(new GuiceScr(rootPackage));
		instance.bind(this);
	}

	protected void shutdown() {
		injector.getInstance(LifecycleModule.class).shutdownCleanly();
	}

	private void restart() {
		// A second restart while one is still running throws IllegalStateException.
		Preconditions.checkState(restartFuture.isDone());
		restartFuture = ParallelUtil.doAsynchronous(() -> {
			shutdown();
			// The field is replaced only after shutdown completes, so callers in the meantime
			// still resolve services from the old injector.
			injector = Guice.createInjector(new GuiceScr(rootPackage));
		});
	}

	static synchronized ServiceRuntime getRuntime() {
		initRuntimeIfNeeded();
		return instance.get().orElse(null);
	}

	/**
	 * @param clazz the class of the desired service
	 * @param name  the specific service name to locate
	 * @return the desired service
	 * @throws RuntimeException if the service cannot be located.
	 */
	public static <T> T locate(Class<T> clazz, String name) {
		return getRuntime().injector.getInstance(Key.get(clazz, Names.named(name)));
	}

	/**
	 * Retrieves the instances of the desired service
	 *
	 * @param clazz the class of api to locate
	 * @return the located instances, empty if the runtime is unavailable
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> locate(Class<T> clazz) {
		ServiceRuntime runtime = getRuntime();
		if (runtime == null) {
			return Collections.EMPTY_LIST;
		}
		// With optional set, the Optional<T> binding gives a list of zero or one element; with
		// multiple, the Set<T> multibinding is copied into an immutable list. Without the
		// annotation, or with neither flag, one instance is returned.
		Cardinality cardinality = clazz.getAnnotation(Cardinality.class);
		if (cardinality != null) {
			if (cardinality.optional()) {
				Type type = Types.newParameterizedType(Optional.class, clazz);
				Key<Optional<T>> key = (Key<Optional<T>>) Key.get(type);
				return Streams.stream(runtime.injector.getInstance(key)).collect(Collectors.toList());
			} else if (cardinality.multiple()) {
				Type type = Types.setOf(clazz);
				Key<Set<T>> key = (Key<Set<T>>) Key.get(type);
				return ImmutableList.copyOf((Collection<T>) runtime.injector.getInstance(key));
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
		ServiceRuntime.initRuntimeIfNeeded();

		if (!instance.isPresent()) {
			LOG.error(
					"Failed to start. Exiting in the hope that NSSM will restart us and get better results next time.");
			System.exit(-1);
		}
	}

	public static synchronized void initRuntimeIfNeeded() {
		if (!singletonInitialized) {
			Preconditions.checkState(!initializing);
			initializing = true;
			try {
				// The relative default path resolves against the working directory, and a missing
				// file skips all property handling.
				if (propertiesPath.toFile().exists()) {
					Properties runtimeProperties = new Properties();
					try (InputStream is = Files.newInputStream(propertiesPath, StandardOpenOption.READ)) {
						runtimeProperties.load(is);
					} catch (Exception ex) {
						LOG.warn("Failed to load properties", ex);
					}

					// If loading fails partway, whatever entries were read are still applied, and
					// the values are set globally before the injector is built.
					runtimeProperties.forEach((k, v) -> System.setProperty(k.toString(), v.toString()));

					// Hack: java.library.path is only read once per JVM. Clearing the cached
					// sys_paths makes the class loader read the new value
					if (runtimeProperties.containsKey("java.library.path")) {
						try {
							Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");
							sysPaths.setAccessible(true);
							sysPaths.set(null, null);
						} catch (Throwable t) {
							LOG.warn("Failed to apply java.library.path", t);
						}
					}
				}

				// The watcher reads this same property to find the file it watches.
				if (System.getProperty("sigterm.file") != null) {
					// shut down when the configured sigterm file is created
					new SigtermFileWatcher().startAsync();
				}

				// The root.package property, possibly set from runtime.properties just above,
				// selects what GuiceScr scans; it defaults to com.meldavik.
				ServiceRuntime runtime = new ServiceRuntime(System.getProperty("root.package", "com.meldavik"));
				runtime.installShutdownHook();
			} catch (Throwable ex) {
				LOG.warn("Failed to init runtime", ex);
			}
			// Set outside the try, so a failed start is logged once and never retried in this JVM.
			singletonInitialized = true;
		}
	}

	public void installShutdownHook() {
		RunnableWithCatch shutdown = () -> {
			LOG.info("Stopping");
			shutdown();
		};

		Runtime.getRuntime().addShutdownHook(new Thread(shutdown));
	}

	public void list() {
		OutputTable table = OutputTable.builder().title("ServiceRuntime services").column("Class").column("Source")
				.build();

		// Adds one row per binding, showing its type and where it was declared.
		injector.getAllBindings().forEach((k, v) -> {
			table.addRow(k.getTypeLiteral(), v.getSource());
		});

		table.print();
	}
}
