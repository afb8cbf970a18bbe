/*
 * Runs device discovery for the local server and keeps its progress in the discovery status row
 * that belongs to the local device. A request either starts a multicast search or an add-by-IP
 * search. In a multicast search, the selected protocol plugins run on their own threads and push
 * batches of responses through a blocking queue to the calling thread. That thread groups the
 * responses by IP and hands each IP to a worker pool, which asks the discovery helper to add the
 * device. In an add-by-IP search, the requested hosts are walked one at a time, either through a
 * named driver or through each plugin's per-IP probe. Shared atomic counters feed the status row
 * writes at start, on an interval and at completion. start() has to run first because it loads the
 * config, the timeouts and the local device that every status write is keyed on.
 */
package com.meldavik.vms.server.manager.discovery;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.api.DiscoveredDeviceCallback;
import com.meldavik.vms.discovery.api.DiscoveryProcessor;
import com.meldavik.vms.discovery.onvif.ONVIFDeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.ssdp.SSDPDeviceDiscoveryPlugin;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceSearch;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.DiscoveryProtocolEnum;
import com.meldavik.vms.serenity.types.DiscoveryRequest;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InitializationStatusReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.DiscoveryStatusInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds all discovery state, so every request on it shares the counters, the response
 * map and the ignore set.
 */
@Component
public class DiscoveryProcessorImpl implements DiscoveryProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryProcessorImpl.class);

    /**
     * Looked up by the plugin's exact runtime class. A plugin class not listed here maps to null
     * and is never selected by the protocol filter in runDiscovery.
     */
    private static final Map<Class<?>, DiscoveryProtocolEnum> protocolMap = new HashMap<>();
    static {
        protocolMap.put(SSDPDeviceDiscoveryPlugin.class, DiscoveryProtocolEnum.SSDP);
        protocolMap.put(ONVIFDeviceDiscoveryPlugin.class, DiscoveryProtocolEnum.WSDISCOVERY);
    }

    private Set<DeviceDiscoveryPlugin> plugins;
    private DataStore datastore;
    private DiscoveryHelper discoveryHelper;
    private ConfigStore configStore;
    private EventReporting eventReporter;
    private ProductInformation productInformation;
    private DiscoveryProcessorConfig discoveryConfig;
    /**
     * Counts the plugins that have reported completion in the current multicast run;
     * DiscoveryCallback compares it with numDiscoveryPlugins.
     */
    private AtomicInteger discoveryComplete = new AtomicInteger(0);
    private ExecutorService discoveryProcessor;
    private CoreDeviceStateChangeNotifier deviceDbHook;
    /**
     * Replaced by the configured value in start(); it sizes the worker pool that handles
     * discovered IPs.
     */
    private int discoveryThreadPoolSize = 25;
    private int discoveryTimeoutMs;
    /**
     * Set per request to the number of selected plugins. It is also the number of
     * distinct-protocol responses an IP needs before it is submitted, and the thread count of the
     * multicast search pool.
     */
    private int numDiscoveryPlugins;
    /**
     * Unbounded queue of response batches from the plugin threads; an empty list is the
     * end-of-search marker.
     */
    private BlockingQueue<List<DiscoveredDevice>> discoveredDeviceInfosQueue;
    /**
     * Empty until an add-by-IP probe without a driver sets them. After that they stay set and are
     * passed on by every later handleDiscoveryAtHost call.
     */
    private Optional<String> username;
    private Optional<String> password;
    /**
     * IPs that must not be submitted again: online devices from the database plus IPs already
     * handed to workers in this run. getExistingDeviceIpsToIgnore replaces the initial empty set
     * before any responses are evaluated.
     */
    private Set<InetAddress> ignoreIpSet;
    /**
     * Responses waiting for the remaining plugins, keyed by responding IP;
     * evaluateDiscoveryResponse keeps at most one per protocol per IP.
     */
    private ListMultimap<InetAddress, DiscoveredDevice> ipResponseListMap;
    /**
     * IPs or hosts counted as new devices. It is raised on submission and lowered again when the
     * helper reports the device as not supported or a duplicate.
     */
    private AtomicInteger newUniqueResponses;
    /**
     * Handlers currently running; the interval update subtracts it so in-flight devices are not
     * reported as initialized.
     */
    private AtomicInteger processingResponses;
    private AtomicInteger processedResponses;
    private AtomicInteger initializedResponses;
    /**
     * Failures seen in memory; getErrorCount may raise it to the number of failed devices found in
     * the database.
     */
    private AtomicInteger errorResponses;
    /**
     * True from updateDbOnStartingInitialization until the final completion update. While true, a
     * new multicast run reuses the existing worker pool and keeps the current ignore set.
     */
    private boolean initializing;

    /**
     * Used when the request names no protocols.
     */
    private ImmutableList<DiscoveryProtocolEnum> defaultProtocols = ImmutableList.of(
            DiscoveryProtocolEnum.SSDP,
            DiscoveryProtocolEnum.WSDISCOVERY);

    /**
     * Plugins chosen by the latest request; the add-by-IP probes reuse this list.
     */
    private List<DeviceDiscoveryPlugin> discoveryProtocols;
    private DeviceInfo localDevice;
    /**
     * Start of the current counting run. getErrorCount counts only devices discovered at or after
     * this time, and it is kept unchanged when a run joins an initialization that is still going.
     */
    private DateTime discoveryInitiated;

    @Inject
    public DiscoveryProcessorImpl(DataStore datastore, DiscoveryHelper discoveryHelper, Set<DeviceDiscoveryPlugin> plugins, ConfigStore configStore, EventReporting eventReporter, ProductInformation productInformation) {
        this.username = Optional.empty();
        this.password = Optional.empty();
        // This immutable empty set is never added to; the first multicast run swaps in a set built
        // from the database.
        this.ignoreIpSet = Collections.emptySet();
        this.discoveredDeviceInfosQueue = new LinkedBlockingQueue<>();
        this.newUniqueResponses = new AtomicInteger(0);
        this.processingResponses = new AtomicInteger(0);
        this.processedResponses = new AtomicInteger(0);
        this.initializedResponses = new AtomicInteger(0);
        this.errorResponses = new AtomicInteger(0);
        this.ipResponseListMap = ArrayListMultimap.create();
        this.initializing = false;

        this.datastore = datastore;
        this.discoveryHelper = discoveryHelper;
        this.plugins = plugins;
        this.configStore = configStore;
        this.eventReporter = eventReporter;
        this.productInformation = productInformation;
    }

    @Activate
    public void start() {
        // The builder's defaults are the fallback value when no stored config exists.
        discoveryConfig = configStore.getConfig(DiscoveryProcessorConfig.class.getName(),
                DiscoveryProcessorConfig.builder().build(), true);
        discoveryThreadPoolSize = discoveryConfig.getDiscoverThreadPoolSize();
        discoveryTimeoutMs = discoveryConfig.getDiscoveryTimeoutMs();
        // The hook is registered for DeviceInfo changes here and removed again in stop().
        deviceDbHook = new CoreDeviceStateChangeNotifier(this, datastore);
        datastore.registerDbHook(DeviceInfo.class, deviceDbHook);

        // Activation fails with IllegalStateException when the local device row cannot be found,
        // because every status write below is keyed on it.
        localDevice = datastore.getById(DeviceInfo.class, productInformation.getDeviceId()).orElseThrow(IllegalStateException::new);

        // Clears flags left behind by a run that did not finish before the server stopped.
        resetIfNecessary(localDevice);
    }

    @Deactivate
    public void stop() {
        Suppressor.start()
                .doSuppressed(() -> discoveryProcessor.shutdownNow())
                .doSuppressed(deviceDbHook::stop)
                .doSuppressed(() -> datastore.unregisterDbHook(DeviceInfo.class, deviceDbHook));
    }

    /**
     * Runs inside one read-write transaction. If the device's status row still shows discovering
     * or initializing, it clears both flags. It also turns every device still marked INITIALIZING
     * into an unknown-type device that failed to initialize, with SERVER_OFFLINE as the reason.
     */
    public void resetIfNecessary(DeviceInfo device) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DiscoveryStatusInfo discoveryStatus = datastore.readOne(DiscoveryStatusInfo.class, DiscoveryStatusInfo.Field.DEVICE.isEqualTo(device)).orElse(null);
            if (discoveryStatus != null && (discoveryStatus.isDiscovering() || discoveryStatus.isInitializing())) {
                LOG.info("Reset discovery status");
                discoveryStatus.setDiscovering(false).setInitializing(false);
                // The status is replaced by a one-element set, so any other statuses those devices
                // had are dropped.
                datastore.readAll(DeviceInfo.class, DeviceInfo.Field.STATUS.contains(DeviceStatusEnum.INITIALIZING))
                        .forEach(d -> d.setType(DeviceTypeEnum.UNKNOWN)
                                .setStatus(Set.of(DeviceStatusEnum.FAILED_TO_INITIALIZE))
                                .setInitializationStatusReason(InitializationStatusReasonEnum.SERVER_OFFLINE));
            }
            tx.commitAndClose();
        }
    }

    /**
     * Blocks the calling thread until the whole run, discovery and initialization, has finished
     * and its final counts are written.
     */
    public void runDiscovery(DiscoveryRequest discoveryRequest) {
        // Has to run before any counter is touched, because it decides whether the counters are
        // reset or carried over from an initialization still in progress.
        updateInitialDiscoveryFields();

        ImmutableList<DiscoveryProtocolEnum> protocols = discoveryRequest.getProtocols().orElse(defaultProtocols);
        // A plugin is kept only when its protocol was requested and it supports multicast. The
        // add-by-IP probes use this same list, so a plugin without multicast support is not used
        // for them either.
        this.discoveryProtocols = plugins.stream()
                .filter(p -> protocols.contains(protocolMap.get(p.getClass())))
                .filter(DeviceDiscoveryPlugin::supportsMulticastDiscovery)
                .collect(Collectors.toList());
        numDiscoveryPlugins = discoveryProtocols.size();

        // The multicast search is chosen only when the search list is absent. A present but empty
        // list goes to the add-by-IP branch, which sends the start event, walks no hosts and then
        // writes the final completion.
        if (discoveryRequest.getSearchAt().isEmpty()) {
            AlwaysLogger.log("Request to perform multicast discovery");
            runMulticastDiscovery(discoveryProtocols);
        }
        else {
            AlwaysLogger.log("Request to perform add-by-IP discovery");
            List<DeviceSearch> devicesToSearchFor = discoveryRequest.getSearchAt().get();
            // IP column of every non-deleted device that has an id; requested hosts already in
            // this list are skipped.
            List<Ip> currentIps = datastore.selectAll(
                    new SelectOperation(DeviceInfo.Field.IP, Ip.class, SelectOperation.SelectOp.COLUMN),
                    Query.and(DeviceInfo.Field.ID.exists(), DeviceInfo.Field.DELETED.isEqualTo(false)));
            // Duplicate search entries are removed using DeviceSearch equality, so the same host
            // listed twice is probed once.
            List<DeviceSearch> devices = devicesToSearchFor.stream().distinct().collect(Collectors.toList());
            // i is the 1-based position of the current entry. It advances before the skip checks,
            // so skipped entries still count toward reaching size.
            int i = 0;
            int size = devices.size();
            sendEvent(InternalSituationTypeEnum.SYSTEM_DISCOVERY_STARTED, DateTime.now());

            for (DeviceSearch device : devices) {
                i++;

                if (device.getHost().isEmpty()) {
                    LOG.info("Host is empty for discover-by-IP request");
                    continue;
                }

                Host host = device.getHost().get();

                if (currentIps.contains(host.toIp())) {
                    LOG.info("Device at [{}] exists in the system", host);
                    continue;
                }

                Optional<Integer> port = device.getPort();
                Optional<String> user = device.getUsername();
                Optional<String> pass = device.getPassword();

                if (device.getDriverType().isPresent()) {
                    LOG.info("Request to discover device at [{}] with driver {} provided", host, device.getDriverType());
                    // The initializing flag is raised here only when the first entry in the list
                    // uses a driver. If the first entry is skipped, a later driver entry does not
                    // raise it on this path.
                    if (i == 1) {
                        updateDbOnStartingInitialization();
                    }

                    List<DeviceInfo> foundDevices = List.of();
                    try {
                        LOG.info("Driver type [{}] for potential device at {}", device.getDriverType(), host);
                        // A driver type that is not a valid UUID makes UUID.fromString throw, and
                        // that lands in the catch below like any other driver failure.
                        foundDevices = discoveryHelper.discoverDeviceViaDriver(
                                host,
                                port,
                                UUID.fromString(device.getDriverType().get()),
                                user,
                                pass);
                    } catch (Exception e) {
                        LOG.warn("Threw while attempting to discover device [{}] with driver [{}]", host, e);
                        // On failure, the host is recorded as failed in the database. Either a
                        // placeholder device is inserted, or the newest existing device at that
                        // host is marked as failed.
                        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                            List<DeviceInfo> persistedDevices = datastore.readAll(DeviceInfo.class,
                                            Query.and(DeviceUtil.buildHostQuery(host),
                                                    DeviceInfo.Field.SYSTEM.doesNotExist(),
                                                    DeviceInfo.Field.DELETED.isEqualTo(false))
                                    .orderDesc(DeviceInfo.Field.DISCOVERED));

                            // No non-system, non-deleted device matches the host. An offline,
                            // unknown-type placeholder that failed to initialize is stored with
                            // the request's port and credentials, and a device-added event is
                            // reported for it.
                            if (persistedDevices.isEmpty()) {
                                String id = UUID.randomUUID().toString();
                                Ip ip = host.toIp();
                                String name = "UnknownDevice";
                                datastore.insert(DeviceInfo.builder()
                                        .ip(ip)
                                        .id(id)
                                        .port(port.orElse(null))
                                        .username(user.orElse(null))
                                        .password(pass.orElse(null))
                                        .type(DeviceTypeEnum.UNKNOWN)
                                        .state(DeviceStateEnum.OFFLINE)
                                        .addStatus(DeviceStatusEnum.FAILED_TO_INITIALIZE)
                                        .initializationStatusReason(InitializationStatusReasonEnum.UNKNOWN)
                                        .model("")
                                        .vendor("")
                                        .version("")
                                        .name(name)
                                        .discovered(DateTime.now())
                                        .build());

                                Map<EventPropertyKey, Object> eventProps = new HashMap<>();
                                eventProps.put(EventPropertyKey.DEVICE_ID, id);
                                eventProps.put(EventPropertyKey.DEVICE_IP, ip);
                                eventProps.put(EventPropertyKey.DEVICE_NAME, name);
                                eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, eventProps);
                            } else {
                                // The newest match by discovery time is marked failed, and its
                                // INITIALIZING status is removed.
                                DeviceInfo temp = persistedDevices.get(0);
                                DeviceUtil.addStatusIfMissing(temp, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                                DeviceUtil.removeStatusIfPresent(temp, DeviceStatusEnum.INITIALIZING);
                                temp.setInitializationStatusReason(InitializationStatusReasonEnum.UNKNOWN);

                                // Only this branch counts the failed host as new and processed;
                                // the placeholder branch adds only the error below.
                                newUniqueResponses.getAndIncrement();
                                processedResponses.getAndIncrement();
                            }
                            tx.commitAndClose();
                        }

                        // Each failing host adds exactly one error, whichever branch ran.
                        errorResponses.getAndIncrement();
                        continue;
                    }

                    // The result is judged from the first returned device only. A CONNECT_FAILED
                    // reason on it counts one error, and nothing is added to the new or processed
                    // counts.
                    if (foundDevices.get(0).getInitializationStatusReason().isPresent()
                            && foundDevices.get(0).getInitializationStatusReason().get() == InitializationStatusReasonEnum.CONNECT_FAILED) {
                        errorResponses.getAndIncrement();
                    }
                    else {
                        // Success attempting to add the device via driver
                        int foundSize = foundDevices.size();
                        // Every returned device counts as new and processed, but only the first
                        // decides the single initialized-or-error increment. For example, three
                        // devices returned with the first initialized give +3 new, +3 processed
                        // and +1 initialized.
                        newUniqueResponses.addAndGet(foundSize);
                        processedResponses.addAndGet(foundSize);

                        // Count the device as an error if it failed to initialize
                        if (foundDevices.get(0).getStatus().contains(DeviceStatusEnum.FAILED_TO_INITIALIZE)) {
                            errorResponses.getAndIncrement();
                        } else {
                            initializedResponses.getAndIncrement();
                        }
                    }

                }
                else {
                    LOG.info("Request to discover device at [{}] with no driver provided", host);
                    // With no driver given, each selected plugin probes the host directly.
                    discoverDeviceAtHost(host, port, user, pass);
                }

                // The last entry writes the discovery-completed update and event. Earlier entries
                // write an interval snapshot that reports initializedResponses directly.
                if (size == 1 || i == size) {
                    updateDbOnCompletingDiscovery();
                }
                else {
                    updateDbOnInterval(true);
                }
            }

            i = 0;
            // Clears both flags and writes the final counts, using initializedResponses as the
            // initialized total.
            updateDbOnCompletingDiscoveryAndInitialization(true);
        }
    }

    /**
     * Prepares the status rows for a new run in one transaction, and resets or keeps the in-memory
     * counters depending on whether an initialization is still running.
     */
    private void updateInitialDiscoveryFields() {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<DiscoveryStatusInfo> discoveryInfos = datastore.readAll(DiscoveryStatusInfo.class);
            // Every status row that is neither discovering nor initializing, including the local
            // one, has its initiated time and counts cleared.
            discoveryInfos.stream()
                    .filter(d -> !d.isDiscovering() && !d.isInitializing())
                    .forEach(d -> d.setInitiated(null)
                            .setDiscovered(0)
                            .setInitialized(0)
                            .setInitializationErrors(0));

            DiscoveryStatusInfo localDiscoveryStatusInfo = discoveryInfos.stream()
                    .filter(d -> localDevice.equals(d.getDevice().orElse(null)))
                    .findFirst()
                    .orElse(null);

            // The first run for this device creates its row. The in-memory counters are not reset
            // on this path, only the start time.
            if (localDiscoveryStatusInfo == null) {
                discoveryInitiated = DateTime.now();
                localDiscoveryStatusInfo = DiscoveryStatusInfo.builder()
                        .initiated(discoveryInitiated)
                        .discovering(true)
                        .device(localDevice)
                        .build();
                datastore.insert(localDiscoveryStatusInfo);
            }
            else if (!localDiscoveryStatusInfo.isInitializing()){
                LOG.info("No running initialization phase right now -- reset counters");
                discoveryInitiated = DateTime.now();
                newUniqueResponses.set(0);
                processingResponses.set(0);
                processedResponses.set(0);
                errorResponses.set(0);
                initializedResponses.set(0);

                localDiscoveryStatusInfo.setInitiated(discoveryInitiated)
                        .setDiscovering(true)
                        .setDiscovered(0)
                        .setInitialized(0)
                        .setInitializationErrors(0);
            }
            else {
                // An initialization from a run that has not finished is still active. Its counters
                // and start time are kept so its totals and this run's totals add up.
                localDiscoveryStatusInfo.setDiscovering(true);

                LOG.info("There is an initializing phase going on -- so DON'T reset counts");
                LOG.info("Discovered {} processing {} processed {} errors {} errorCount {}",
                        newUniqueResponses.get(),
                        processingResponses.get(),
                        processedResponses.get(),
                        errorResponses.get(),
                        getErrorCount());
            }

            tx.commitAndClose();
        }
    }

    /**
     * Runs each selected plugin's search on its own thread, then drains the responses on this
     * thread until all plugins report completion.
     */
    private void runMulticastDiscovery(List<DeviceDiscoveryPlugin> protocols) {
        sendEvent(InternalSituationTypeEnum.SYSTEM_DISCOVERY_STARTED, DateTime.now());

        // Built before the plugins start, so their responses are checked against the database's
        // online devices from the beginning.
        ignoreIpSet = getExistingDeviceIpsToIgnore();
        // Reset so that the end marker is queued once per run, when the last plugin completes.
        discoveryComplete.set(0);
        ExecutorService discoveryExecutor = Executors.newFixedThreadPool(numDiscoveryPlugins);

        protocols.forEach(p -> discoveryExecutor.execute((RunnableWithCatch) () ->
                p.discoverDevices(discoveryTimeoutMs, TimeUnit.MILLISECONDS, new DiscoveryCallback())));
        // Stops new submissions; the searches already submitted keep running.
        discoveryExecutor.shutdown();

        // Returns only after the end marker has arrived and the worker pool has finished or the
        // wait has timed out.
        processDiscoveryResponses();
        // Interrupts any plugin thread that is still running after processing is over.
        discoveryExecutor.shutdownNow();
    }

    /**
     * Consumes the queued batches and submits complete IPs to the worker pool. It then submits
     * partial IPs, waits for the workers while writing interval counts, and finally writes the
     * completed state.
     */
    private void processDiscoveryResponses() {
        // A run that is still initializing keeps its pool, so its pending handlers and the new
        // ones share the same workers.
        if (!initializing) {
            discoveryProcessor = Executors.newFixedThreadPool(discoveryThreadPoolSize);
        }
        try {
            List<DiscoveredDevice> discoveryResponses = null;
            if (!initializing) {
                updateDbOnStartingInitialization();
            }

            // An empty list in the queue marks that all plugins have completed
            do {
                // Blocks until a plugin pushes a batch or the end marker arrives.
                discoveryResponses = discoveredDeviceInfosQueue.take();
                // All batches are evaluated on this thread, which is the only place
                // ipResponseListMap grows.
                discoveryResponses.forEach(this::evaluateDiscoveryResponse);

            } while (!discoveryResponses.isEmpty());

            // IPs that did not get an answer from every plugin are submitted now with whatever
            // responses they have.
            submitAllPartialIpResponses();
            // Marks discovery as done while initialization continues in the workers.
            updateDbOnCompletingDiscovery();
            discoveryProcessor.shutdown();

            // The wait is capped at one hour. Every two seconds without termination, a progress
            // line and an interval update are written.
            Timer timeout = Timer.createStarted(1, TimeUnit.HOURS);
            while (!discoveryProcessor.awaitTermination(2, TimeUnit.SECONDS) && !timeout.hasExpired()) {
                LOG.info("Discovery progress report: {} new, {} processing, {} processed",
                        newUniqueResponses.get(),
                        processingResponses.get(),
                        processedResponses.get());

                updateDbOnInterval(false);
            }
        }
        catch (InterruptedException e) {
            LOG.warn("Processing discovery responses from a multicast search was interrupted", e);
            // Interruption stops the workers and records completion with whatever counts exist at
            // that point.
            discoveryProcessor.shutdownNow();
            updateDbOnCompletingDiscoveryAndInitialization(false);
        }
        finally {
            LOG.info("Completed both discovery and initialization process [{}] new, [{}] processed",
                    newUniqueResponses.get(),
                    processedResponses.get());

            // Runs after both normal completion and interruption, clearing the initializing flag
            // and writing the final counts.
            discoveryProcessor.shutdownNow();
            updateDbOnCompletingDiscoveryAndInitialization(false);
        }
    }

    /**
     * Runs on the queue-draining thread. It drops IPs in the ignore set and drops a second
     * response from the same protocol, then stores the response until each plugin has answered for
     * the IP.
     */
    private void evaluateDiscoveryResponse(DiscoveredDevice discoveredDevice) {
        InetAddress ip = discoveredDevice.getHost().toAddress();
        if (!ignoreIpSet.contains(ip)) {
            List<DiscoveredDevice> responsesForIp = ipResponseListMap.get(ip);
            boolean ignoreResponse = responsesForIp.stream().anyMatch(
                    response -> response.getDiscoveryProtocol() == discoveredDevice.getDiscoveryProtocol()
            );
            LOG.debug("{} response at IP [{}]",  ignoreResponse ? "Ignoring" : "Not ignoring", ip);
            if (!ignoreResponse) {
                LOG.debug("Not ignoring response for [{}]", ip);
                responsesForIp.add(discoveredDevice);

                // Once every plugin has answered for this IP, hand it off for processing
                if (responsesForIp.size() == numDiscoveryPlugins) {
                    LOG.debug("Adding {} to ignoreIpSet", ip);
                    // Added before submission so that later responses and the partial-response
                    // pass skip this IP.
                    ignoreIpSet.add(ip);

                    // Copied because removeAll below empties the live list that the map returned.
                    List<DiscoveredDevice> responseCopy = ImmutableList.copyOf(responsesForIp);
                    newUniqueResponses.incrementAndGet();
                    discoveryProcessor.execute(() -> handleDiscoveryAtHost(responseCopy, discoveredDevice.getHost(), Optional.empty()));

                    ipResponseListMap.removeAll(ip);
                }
            }
            else {
                LOG.debug("This is a duplicate response for : {}", ip);
            }
        }
        else {
            LOG.debug("Ignoring [{}] cause it's already present in the set", ip);
        }
    }

    /**
     * Runs on a worker thread for multicast, and on the calling thread for add-by-IP. Success
     * gives +1 initialized and +1 processed. Not supported and duplicate undo the new count and
     * return without counting the device as processed. Unavailable and any other failure add one
     * error and still go on to the cleanup below.
     */
    private void handleDiscoveryAtHost(List<DiscoveredDevice> responsesForIp, Host host, Optional<Integer> port) {
        processingResponses.incrementAndGet();

        try {
            LOG.info("Attempting to add discovered device at [{}]", host);

            discoveryHelper.onDiscoveryForDeviceAtHost(responsesForIp, host, port, username, password);
            initializedResponses.getAndIncrement();
        }
        catch (DeviceNotSupportedException e) {
            LOG.info("Not accounting for NSM member at [{}]", host);
            // The device is dropped from the totals entirely, so the earlier increment on
            // submission is undone.
            newUniqueResponses.decrementAndGet();
            processingResponses.getAndDecrement();

            return;
        }
        catch(DuplicateDeviceException e) {
            LOG.info("Not accounting for duplicate device at [{}]", host);
            newUniqueResponses.decrementAndGet();
            processingResponses.getAndDecrement();

            return;
        }
        catch (DeviceNotAvailableException e) {
            // An unavailable device counts as an error. The unique count was already raised when it
            // was submitted.
            errorResponses.getAndIncrement();
        }
        catch (Exception e) {
            errorResponses.getAndIncrement();
            LOG.warn("Exception caught attempting to spin up drivers for device at [{}]", host, e);
        }

        // Whatever the outcome, the device stored at this IP has its INITIALIZING status removed,
        // so it is not left looking in progress.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<DeviceInfo> potentialFailedDevice = datastore.readOne(DeviceInfo.class,
                    DeviceInfo.Field.IP.isEqualTo(host.toIp()));

            if (potentialFailedDevice.isPresent()) {
                DeviceUtil.removeStatusIfPresent(potentialFailedDevice.get(), DeviceStatusEnum.INITIALIZING);
            }
            tx.commit();
        }
        // The processed count rises only after the database cleanup, so the interval update's
        // processing count covers the cleanup time too.
        processedResponses.incrementAndGet();
        processingResponses.getAndDecrement();
    }

    /**
     * Collects the IPs of online, non-deleted, non-system devices. During an initialization still
     * in progress, the previous ignore set is merged in; otherwise that set is emptied first.
     */
    private Set<InetAddress> getExistingDeviceIpsToIgnore() {
        Set<InetAddress> ignoreSetFromDb = datastore.selectAll(
                    new SelectOperation<>(DeviceInfo.Field.IP, Ip.class, SelectOperation.SelectOp.COLUMN),
                    Query.and(
                            DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                            DeviceInfo.Field.DELETED.isEqualTo(false),
                            DeviceInfo.Field.SYSTEM.doesNotExist()
                    )
            ).stream()
            .map(Ip::toAddress)
            .collect(Collectors.toSet());

        if (!initializing) {
            ignoreIpSet.clear();
        }
        ignoreSetFromDb.addAll(ignoreIpSet);
        return ignoreSetFromDb;
    }

    /**
     * Synchronized like the status updates. It submits each IP that still has stored responses and
     * is not ignored, then forgets all stored responses.
     */
    private synchronized void submitAllPartialIpResponses() {
        ipResponseListMap.keySet().forEach(ip -> {
            List<DiscoveredDevice> partialIpResponses = ipResponseListMap.get(ip);
            if (!partialIpResponses.isEmpty() && !ignoreIpSet.contains(ip)) {
                List<DiscoveredDevice> responseCopy = ImmutableList.copyOf(partialIpResponses);
                newUniqueResponses.incrementAndGet();
                ignoreIpSet.add(ip);
                // Wrapped in RunnableWithCatch, unlike the full-response submission in
                // evaluateDiscoveryResponse.
                discoveryProcessor.execute((RunnableWithCatch) () ->
                        handleDiscoveryAtHost(responseCopy, new Host(ip), Optional.empty()));
            }
        });
        // Cleared after the loop so the key set is not changed while it is being iterated.
        ipResponseListMap.clear();
    }

    /**
     * Probes one host with every selected plugin and handles the result on the calling thread. The
     * credentials are stored in fields because handleDiscoveryAtHost reads them from there.
     */
    private void discoverDeviceAtHost(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password) {
        this.username = username;
        this.password = password;

        InetAddress hostAddress = host.toAddress();
        // A plugin may return responses from addresses other than the probed one.
        List<DiscoveredDevice> responses = discoveryProtocols.stream()
                .flatMap(p -> p.discoverDevicesAtIP(hostAddress, port, discoveryTimeoutMs, TimeUnit.MILLISECONDS).stream())
                .collect(Collectors.toList());

        // Responses are grouped by responding address so that only the probed address is handled
        // below.
        ListMultimap<InetAddress, DiscoveredDevice> responsesByIp = responses.stream()
                .collect(Multimaps.toMultimap(
                        this::toAddress,
                        Function.identity(),
                        ArrayListMultimap::create));

        if (responsesByIp.keySet().size() > 1) {
            LOG.warn("Discovered multiple devices when discovering by IP {}", responsesByIp.keySet());
        }

        // Counted as new before handling; handleDiscoveryAtHost undoes it for unsupported or
        // duplicate devices.
        newUniqueResponses.getAndIncrement();
        // Each host probed without a driver raises the initializing flag and sends another
        // initialization-started event.
        updateDbOnStartingInitialization();
        // Only responses from the requested address are passed on. If none came from it, the list
        // is empty.
        handleDiscoveryAtHost(responsesByIp.get(hostAddress), host, port);
    }

    private InetAddress toAddress(DiscoveredDevice response) {
        return response.getHost().toAddress();
    }

    /**
     * Ends the discovery phase only: clears the discovering flag and stores the number of new
     * devices so far.
     */
    private synchronized void updateDbOnCompletingDiscovery() {
        LOG.info("UPDATING db after discovery: uniqueResponses [{}] errors [{}]", newUniqueResponses.get(), errorResponses.get());
        datastore.update(DiscoveryStatusInfo.class,
                DiscoveryStatusInfo.Field.DEVICE.isEqualTo(localDevice),
                List.of(
                        DiscoveryStatusInfo.Field.DISCOVERING.set(false),
                        DiscoveryStatusInfo.Field.DISCOVERED.set(newUniqueResponses.get())
                ));
        sendEvent(InternalSituationTypeEnum.SYSTEM_DISCOVERY_COMPLETED, DateTime.now());
    }

    private synchronized void updateDbOnStartingInitialization() {
        // Called for the log line, but it also writes the reconciled error count back into
        // errorResponses.
        int errors = getErrorCount();
        LOG.info("UPDATING db on starting initialization: uniqueResponses [{}] errors [{}]", newUniqueResponses.get(), errors);
        datastore.update(DiscoveryStatusInfo.class,
                DiscoveryStatusInfo.Field.DEVICE.isEqualTo(localDevice),
                DiscoveryStatusInfo.Field.INITIALIZING.set(true));
        sendEvent(InternalSituationTypeEnum.SYSTEM_DISCOVERY_INITIALIZATION_STARTED, DateTime.now());
        initializing = true;
    }

    /**
     * Writes the final state. Add-by-IP reports initializedResponses. Multicast reports new minus
     * errors, for example 10 new and 3 errors give 7 initialized.
     */
    private synchronized void updateDbOnCompletingDiscoveryAndInitialization(boolean discoverByIp) {
        initializing = false;
        int errors = getErrorCount();
        int initialized = discoverByIp ? initializedResponses.get() : (newUniqueResponses.get() - errors);

        LOG.info("UPDATING db after discovery+initialization: uniqueResponses [{}] initialized [{}] errors [{}]",
                newUniqueResponses.get(),
                initialized,
                errors);

        datastore.update(DiscoveryStatusInfo.class,
                DiscoveryStatusInfo.Field.DEVICE.isEqualTo(localDevice),
                List.of(
                        DiscoveryStatusInfo.Field.DISCOVERING.set(false),
                        DiscoveryStatusInfo.Field.DISCOVERED.set(newUniqueResponses.get()),
                        DiscoveryStatusInfo.Field.INITIALIZING.set(false),
                        DiscoveryStatusInfo.Field.INITIALIZED.set(initialized),
                        DiscoveryStatusInfo.Field.INITIALIZATION_ERRORS.set(errors)));
        sendEvent(InternalSituationTypeEnum.SYSTEM_DISCOVERY_INITIALIZATION_COMPLETED, DateTime.now());
    }

    private synchronized void updateDbOnInterval(boolean discoverByIp) {
        int errors = getErrorCount();
        // For multicast, running handlers are also subtracted: 10 new, 2 errors and 3 processing
        // report 5 initialized.
        int initialized = discoverByIp ? initializedResponses.get() : (newUniqueResponses.get() - errors - processingResponses.get());

        LOG.info("UPDATING db on an interval: uniqueResponses [{}] initialized [{}] errors [{}]",
                newUniqueResponses.get(),
                initialized,
                errors);

        datastore.update(DiscoveryStatusInfo.class,
                DiscoveryStatusInfo.Field.DEVICE.isEqualTo(localDevice),
                List.of(
                        DiscoveryStatusInfo.Field.DISCOVERED.set(newUniqueResponses.get()),
                        DiscoveryStatusInfo.Field.INITIALIZED.set(initialized),
                        DiscoveryStatusInfo.Field.INITIALIZATION_ERRORS.set(errors)));
    }

    private void sendEvent(InternalSituationTypeEnum situation, DateTime time) {
        eventReporter.report(situation, Map.of(EventPropertyKey.TIME, time));
    }

    /**
     * Takes the larger of the in-memory error count and the stored count of devices discovered
     * since discoveryInitiated that carry an initialization status reason. The result is written
     * back, so the counter never drops below the stored count; for example, 2 in memory and 5
     * stored give 5.
     */
    private int getErrorCount() {
        int errors = errorResponses.get();
        Optional<Long> countFailed = datastore.select(
                DeviceInfo.Field.ID.count(),
                Query.and(
                                DeviceInfo.Field.DISCOVERED.greaterThanOrEqual(discoveryInitiated),
                                DeviceInfo.Field.INITIALIZATION_STATUS_REASON.exists()
                        )
        );

        // Prefer the persisted failure count when it exceeds the in-memory one
        if (countFailed.isPresent() && countFailed.get() > errorResponses.get()) {
            errors = countFailed.get().intValue();
        }
        errorResponses.set(errors);

        return errors;
    }

    /**
     * Called from the plugin threads. It hands response batches to the queue and puts the end
     * marker there once each plugin has reported completion.
     */
    private class DiscoveryCallback implements DiscoveredDeviceCallback {
        public void discoveryComplete(boolean success, String errorMessage) {
            if (!success) {
                LOG.warn("Discovery error: {}", errorMessage);
            }

            // Only the call that brings the count to the plugin total goes on. For example, with
            // two plugins the first call reaches 1 and returns, and the second reaches 2 and
            // queues the marker.
            if (discoveryComplete.incrementAndGet() != numDiscoveryPlugins) {
                return;
            }

            try {
                LOG.info("Received complete callback from all discovery plugins");

                // The empty list is the end marker that stops the loop in
                // processDiscoveryResponses.
                discoveredDeviceInfosQueue.put(new ArrayList<>());
            }
            catch (InterruptedException e) {
                LOG.warn("Addition of discovery responses was interrupted", e);
            }
        }

        public void processDiscoveredDevices(List<DiscoveredDevice> discoveredDeviceInfos) {
            // Empty batches are dropped so that they cannot be taken for the end marker.
            if (discoveredDeviceInfos == null || discoveredDeviceInfos.isEmpty()) {
                return;
            }
            // The queue is an unbounded LinkedBlockingQueue, so offer never rejects the batch for
            // lack of space.
            discoveredDeviceInfosQueue.offer(discoveredDeviceInfos);
        }
    }
}
