/*
 * Runs device discovery across a set of plugins, hands each discovered device to the driver
 * control and reports results through a handler. For multicast discovery, each plugin runs on its
 * own thread and pushes batches of responses into a blocking queue through a callback. The calling
 * thread drains that queue, groups responses by IP, and submits an IP to a worker pool once every
 * plugin has answered for it, or at the end with whatever answers arrived. An empty batch in the
 * queue marks that every plugin has finished. Single-host discovery instead queries each plugin
 * directly and handles the result on the caller's thread.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.api.DiscoveredDeviceCallback;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core functionality of device discovery
 */
public class DeviceDiscoveryProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceDiscoveryProcessor.class);

    private DataStoreManager dataStore;
    /**
     * Counts completed plugins across all callback instances of one multicast run; it is reset to
     * zero at the start of each run.
     */
    private AtomicInteger discoveryComplete;
    private ExecutorService discoveryProcessor;
    private int discoveryThreadPoolSize;
    private int discoveryTimeoutMs;
    private int numDiscoveryPlugins;
    private Collection<DeviceDiscoveryPlugin> plugins;
    private DiscoveryResultsHandler resultsHandler;

    /**
     * Holds batches of plugin responses; an empty list is the end-of-discovery marker that stops
     * the consuming loop.
     */
    private BlockingQueue<List<DiscoveredDevice>> discoveredDeviceInfosQueue = new LinkedBlockingQueue<>();
    private DriverControlbox driverControl;
    /**
     * Set by runDiscoverDeviceAtHost and kept afterwards, so later multicast runs pass the same
     * credentials to the driver control.
     */
    private Optional<String> username = Optional.empty(), password = Optional.empty();
    /**
     * IPs whose responses are skipped: online local devices from the data store, plus each IP
     * already submitted during this run.
     */
    private Set<InetAddress> ignoreIpList;
    /**
     * Collects responses per IP until every plugin has answered; only the thread running
     * processDiscoveryResponses reads or changes it.
     */
    private ListMultimap<InetAddress, DiscoveredDevice> ipResponseListMap;
    /**
     * Used only for progress and summary log lines.
     */
    private int newUniqueResponses, processingResponses, processedResponses;

    public DeviceDiscoveryProcessor(final Collection<DeviceDiscoveryPlugin> plugins, final DataStoreManager dataStore, final DriverControlbox driverControl, final int discoveryThreadPoolSize, final int discoveryTimeoutMs, final DiscoveryResultsHandler resultsHandler) {
        ignoreIpList = Collections.emptySet();
        ipResponseListMap = ArrayListMultimap.create();
        newUniqueResponses = processingResponses = processedResponses = 0;

        this.plugins = plugins;
        this.driverControl = driverControl;
        this.numDiscoveryPlugins = plugins.size();
        this.dataStore = dataStore;
        this.resultsHandler = resultsHandler;
        this.discoveryComplete = new AtomicInteger(0);
        this.discoveryThreadPoolSize = discoveryThreadPoolSize;
        this.discoveryTimeoutMs = discoveryTimeoutMs;
    }

    private class DiscoveryCallback implements DiscoveredDeviceCallback {

        @Override
        public void discoveryComplete(boolean success, String errorMessage) {
            if (!success) {
                LOG.warn("Discovery error: {}", errorMessage);
            }

            // Only the call that raises the count to the plugin count goes on to queue the end
            // marker, so it is queued once per run.
            if ( discoveryComplete.incrementAndGet() != numDiscoveryPlugins) {
                return;
            }

            try {
                LOG.info("Received complete callback from all the discovery plugins");
                // processDiscoveredDevices never queues an empty list, so this one can only mean
                // completion.
                discoveredDeviceInfosQueue.put(new ArrayList<>());
            } catch (InterruptedException e) {
                LOG.warn("Adding the discovery responses was interrupted", e);
            }
        }

        @Override
        public void processDiscoveredDevices(List<DiscoveredDevice> discoveredDeviceInfos) {
            // Dropping empty batches keeps them from being taken as the end marker.
            if ((discoveredDeviceInfos == null) || discoveredDeviceInfos.isEmpty()) {
                return;
            }

            discoveredDeviceInfosQueue.offer(discoveredDeviceInfos);
        }

    }

    /**
     * Local devices that are online and have a consistent ID are skipped; local devices that are
     * offline or flagged ID_INCONSISTENT are discovered again.
     */
    private Set<InetAddress> getExistingDeviceIpsToIgnore() {
        return dataStore.getAllDevices().stream()
                .filter(device -> device.isLocal() && !device.getStatus()
                        .contains(Device.Status.ID_INCONSISTENT) && device.getState() == DeviceState.ONLINE)
                .map(DeviceDbObject::getIp)
                .collect(Collectors.toSet());
    }

    /**
     * Runs on a worker thread during multicast discovery and on the caller's thread for
     * single-host discovery. A failure is logged and swallowed so one device cannot stop the
     * others, and the processed count still rises.
     */
    private void manageDiscoveryResponse(List<DiscoveredDevice> responsesForIp, final Host host, Optional<Integer> port) {
        ++processingResponses;
        try {
            LOG.info("Adding device {}", host);
            driverControl.onDiscovery(responsesForIp, host, port, username, password).forEach(resultsHandler::onNewDeviceAdded);
        }
        catch (Exception e) {
            LOG.warn("Exception caught attempting to manage device at {}. Ignoring device.", host, e);
        }
        ++processedResponses;
        --processingResponses;
    }

    /**
     * Asks every plugin synchronously about one address and ignores the ignore list. If no
     * response carries that address, an empty list is passed on, and onComplete is still called.
     */
    public void runDiscoverDeviceAtHost(final Host host, Optional<Integer> port, Optional<String> username, Optional<String> password) {
        this.username = username;
        this.password = password;

        InetAddress hostAddress = host.toAddress();
        List<DiscoveredDevice> responses = plugins.stream().flatMap(p ->
                p.discoverDevicesAtIP(hostAddress, port, discoveryTimeoutMs, TimeUnit.MILLISECONDS).stream())
                .collect(Collectors.toList());

        ListMultimap<InetAddress, DiscoveredDevice> responsesByIp = responses.stream().collect(Multimaps.toMultimap(DeviceDiscoveryProcessor::toAddress, Function.identity(), ArrayListMultimap::create));
        if (responsesByIp.keySet().size() > 1) {
            LOG.warn("Discovered multiple devices when discovering by ip {}", responsesByIp.keySet());
        }
        // This call is for a single ip, so only the responses for the requested address are used.
        manageDiscoveryResponse(responsesByIp.get(hostAddress), host, port);
        resultsHandler.onComplete();
    }

    private static InetAddress toAddress(DiscoveredDevice response) {
        return response.getHost().toAddress();
    }

    public void runMulticastDiscovery() throws InterruptedException {
        // Refreshed on each run so devices that came online since the last run are skipped.
        ignoreIpList = getExistingDeviceIpsToIgnore();

        discoveryComplete.set(0);
        // With no plugins no callback would ever queue the end marker, so completion is reported
        // here instead.
        if(numDiscoveryPlugins == 0) {
            resultsHandler.onComplete();
            return;
        }

        // One thread per plugin, so every plugin's discovery runs at the same time.
        ExecutorService discoveryExecutor = Executors.newFixedThreadPool(plugins.size());
        plugins.forEach(p -> discoveryExecutor.execute((RunnableWithCatch) () -> {
            DiscoveryCallback callback = new DiscoveryCallback();
            try {
                p.discoverDevices(discoveryTimeoutMs, TimeUnit.MILLISECONDS, callback);
            } catch (Throwable t) {
                // A plugin that throws never calls discoveryComplete; it is completed here so the
                // end marker is still queued once every plugin is done.
                callback.discoveryComplete(false, String.valueOf(t));
                throw t;
            }
        }));
        // Lets running plugins finish, while processDiscoveryResponses below blocks this thread
        // until the end marker arrives; shutdownNow then interrupts any plugin still running.
        discoveryExecutor.shutdown();
        processDiscoveryResponses();
        discoveryExecutor.shutdownNow();
    }

    private void processDiscoveryResponses() {
        discoveryProcessor = Executors.newFixedThreadPool(discoveryThreadPoolSize);
        List<DiscoveredDevice> discoveryResponses = null;

        try {
            do {
                // Blocks until a batch arrives; the loop ends after handling the empty end marker.
                discoveryResponses = discoveredDeviceInfosQueue.take();
                discoveryResponses.forEach(this::evaluateDiscoveryResponse);
            } while (!discoveryResponses.isEmpty());

            submitAllPartialIpResponses();

            discoveryProcessor.shutdown();
            // Waits at most one hour for submitted devices, logging progress every five seconds
            // until the pool terminates or the timer expires.
            Timer timeout = Timer.createStarted(1, TimeUnit.HOURS);
            while(!discoveryProcessor.awaitTermination(5, TimeUnit.SECONDS) && !timeout.hasExpired()) {
                LOG.warn("Discovery progress report: {} new, {} processing, {} processed", newUniqueResponses, processingResponses, processedResponses);
            }
            // Not reached when interrupted, so onComplete is skipped in that case.
            resultsHandler.onComplete();
        } catch (InterruptedException e) {
            LOG.warn("Processing the discovery responses was interrupted", e);
        } finally {
            LOG.info("Completed the discovery process {} new, {} processed", newUniqueResponses, processedResponses);
            discoveryProcessor.shutdownNow();
        }
    }

    private void evaluateDiscoveryResponse(DiscoveredDevice discoveryInfo) {
        InetAddress ip = discoveryInfo.getHost().toAddress();
        if (!ignoreIpList.contains(ip)) {
            List<DiscoveredDevice> responsesForIp = ipResponseListMap.get(ip);
            boolean ignoreResponse = responsesForIp.stream().anyMatch(r -> r.getDiscoveryProtocol().equals(discoveryInfo.getDiscoveryProtocol()));
            if (!ignoreResponse) {
                responsesForIp.add(discoveryInfo);
                // If we have all discovery responses for this IP, go ahead and process it
                if (responsesForIp.size() == numDiscoveryPlugins) {
                    ignoreIpList.add(ip);
                    // The copy is handed to the worker because the multimap entry is cleared right
                    // after.
                    List<DiscoveredDevice> responseCopy = ImmutableList.copyOf(responsesForIp);
                    newUniqueResponses++;
                    discoveryProcessor.execute(() -> manageDiscoveryResponse(responseCopy, discoveryInfo.getHost(), discoveryInfo.getPort()));
                    ipResponseListMap.removeAll(ip);
                }
            } else {
                LOG.debug("This is a duplicate response for : {}", ip);
            }

        }
    }

    /**
     * The batch is submitted with the port of the first stored response, and an IP is built from
     * the map key.
     */
    private void submitAllPartialIpResponses() {
        // Submit the responses of IPs that did not get a response from every discovery plugin.
        ipResponseListMap.keySet().forEach(ip -> {
            List<DiscoveredDevice> partialIpResponses = ipResponseListMap.get(ip);
            if (!partialIpResponses.isEmpty()) {
                newUniqueResponses++;
                DiscoveredDevice discoveryInfo = partialIpResponses.get(0);
                discoveryProcessor.execute((RunnableWithCatch) () -> manageDiscoveryResponse(partialIpResponses, new Host(ip), discoveryInfo.getPort()));
            }
        });
    }

}
