/*
 * Runs device discovery through a set of plugins, either multicast across all of them or targeted
 * at one host, and hands grouped responses to the driver control box, which reports each added
 * device to the results handler. In multicast mode each plugin runs on its own thread and pushes
 * response lists into a blocking queue through DiscoveryCallback. The calling thread drains that
 * queue, groups responses by IP, and submits an IP to a worker pool once every plugin has answered
 * for it. The last plugin completion queues an empty list as an end marker; then IPs with partial
 * responses are submitted, the pool is drained for up to an hour, and onComplete is called.
 * Credentials set by the host-targeted call are reused by later managing.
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

public class DeviceDiscoveryProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceDiscoveryProcessor.class);

    private DataStoreManager dataStore;

    /**
     * Counts the plugins that have reported completion in the current multicast run; it is reset
     * at the start of each run.
     */
    private AtomicInteger discoveryComplete;

    private ExecutorService discoveryProcessor;

    private int discoveryThreadPoolSize;

    private int discoveryTimeoutMs;

    private int numDiscoveryPlugins;

    private Collection<DeviceDiscoveryPlugin> plugins;

    private DiscoveryResultsHandler resultsHandler;

    /**
     * Plugin threads add response lists here. An empty list is reserved as the end marker, which
     * is why processDiscoveredDevices drops empty lists.
     */
    private BlockingQueue<List<DiscoveredDevice>> discoveredDeviceInfosQueue = new LinkedBlockingQueue<>();

    private DriverControlbox driverControl;

    /**
     * Set by runDiscoverDeviceAtHost and passed to the driver for every managed device, including
     * devices found by later multicast runs.
     */
    private Optional<String> username = Optional.empty();

    private Optional<String> password = Optional.empty();

    /**
     * Replaced at each multicast run with the IPs of known online devices. IPs are added to it
     * once submitted, so later responses for them are dropped.
     */
    private Set<InetAddress> ignoreIpList = Collections.emptySet();

    //Used to store responses from all the discovery plugins for a particular IP.
    private ListMultimap<InetAddress, DiscoveredDevice> ipResponseListMap = ArrayListMultimap.create();

    /**
     * These three counters feed only the progress and summary logs.
     */
    private int newUniqueResponses = 0;

    private int processingResponses = 0;

    private int processedResponses = 0;

    public DeviceDiscoveryProcessor(Collection<DeviceDiscoveryPlugin> plugins, DataStoreManager dataStore, DriverControlbox driverControl, int discoveryThreadPoolSize, int discoveryTimeoutMs, DiscoveryResultsHandler resultsHandler) {

        this.plugins = plugins;

        this.driverControl = driverControl;

        this.numDiscoveryPlugins = plugins.size();

        this.dataStore = dataStore;

        this.resultsHandler = resultsHandler;

        discoveryComplete = new AtomicInteger(0);

        this.discoveryThreadPoolSize = discoveryThreadPoolSize;

        this.discoveryTimeoutMs = discoveryTimeoutMs;
    }

    /**
     * <p>Receives discovery callbacks from all the discovery plugins and queues them, until
     * all the plugins complete their discovery requests and callback with #discoveryComplete.</p>
     */
    private class DiscoveryCallback implements DiscoveredDeviceCallback {

        @Override
        public void discoveryComplete(boolean success, String errorMessage) {
            if (!success) {
                LOG.warn("Discovery error: {}", errorMessage);
            }

            // Only the call that brings the count to exactly the plugin count queues the marker;
            // for example, with 3 plugins the third completion does so and earlier ones return
            // here.
            if(discoveryComplete.incrementAndGet() != numDiscoveryPlugins) {
                return;
            }

            try {
                LOG.info("Received complete callback from all the discovery plugins");
                // The empty list ends the drain loop in processDiscoveryResponses.
                discoveredDeviceInfosQueue.put(new ArrayList<>());
            } catch (InterruptedException e) {
                LOG.warn("Adding the discovery responses was interrupted", e);
            }
        }

        @Override
        public void processDiscoveredDevices(List<DiscoveredDevice> discoveredDeviceInfos) {
            if(discoveredDeviceInfos == null || discoveredDeviceInfos.isEmpty()) {
                return;
            }
            // The queue is created without a capacity, so offer fails only once Integer.MAX_VALUE
            // lists are queued.
            discoveredDeviceInfosQueue.offer(discoveredDeviceInfos);
        }
    }

    private Set<InetAddress> getExistingDeviceIpsToIgnore() {
        // A device is ignored only if it is local, online, not ID_INCONSISTENT and has an IP;
        // every other device stays eligible for rediscovery.
        return dataStore.getAllDevices()
                .stream()
                .filter(device -> device.isLocal()
                        && !device.getStatus().contains(Device.Status.ID_INCONSISTENT)
                        && device.getState() == DeviceState.ONLINE
                        && device.getIp().isPresent())
                .map(d -> d.getIp().get())
                .collect(Collectors.toSet());
    }

    /**
     * The driver returns the devices it added, and each one is forwarded to the results handler.
     * Exceptions are logged and that host is skipped, so other tasks in the pool carry on.
     */
    private void manageDiscoveryResponse(List<DiscoveredDevice> responsesForIp, Host host, Optional<Integer> port) {
        processingResponses++;
        try {
            LOG.info("Adding device {}", host);
            driverControl.onDiscovery(responsesForIp, host, port, username, password)
                    .forEach(resultsHandler::onNewDeviceAdded);
        } catch (Exception e) {
            //Failures are logged and the device is skipped
            LOG.warn("Exception caught attempting to manage device at {}. Ignoring device.", host, e);
        }
        processedResponses++;
        processingResponses--;
    }

    public void runDiscoverDeviceAtHost(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password) {

        this.username = username;
        this.password = password;

        InetAddress hostAddress = host.toAddress();

        // The plugins are queried one after another on the calling thread, each with the full
        // timeout.
        List<DiscoveredDevice> responses = plugins
                .stream()
                .flatMap(p -> p.discoverDevicesAtIP(hostAddress, port, discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                        .stream())
                .collect(Collectors.toList());

        // Responses are grouped by the address each one reports, which can differ from the probed
        // host.
        ListMultimap<InetAddress, DiscoveredDevice> responsesByIp = responses.stream()
                .collect(Multimaps.toMultimap(DeviceDiscoveryProcessor::toAddress, Function.identity(), ArrayListMultimap::create));

        if(responsesByIp.keySet().size() > 1) {
            LOG.warn("Discovered multiple devices when discovering by ip {}", responsesByIp.keySet());
        }

        // Only responses for the requested address are passed on. If none match, get returns an
        // empty list and the driver is still called for the host.
        manageDiscoveryResponse(responsesByIp.get(hostAddress), host, port);

        // Completion is reported even when managing failed, because manageDiscoveryResponse
        // catches exceptions.
        resultsHandler.onComplete();
    }

    private static InetAddress toAddress(DiscoveredDevice response) {
        return response.getHost().toAddress();
    }

    public void runMulticastDiscovery() throws InterruptedException {

        //Collected before starting the discovery plugins so that already discovered devices are not re-considered.
        ignoreIpList = getExistingDeviceIpsToIgnore();

        discoveryComplete.set(0);

        // With no plugins, no callback would ever queue the end marker, so returning here avoids
        // blocking forever on take.
        if(numDiscoveryPlugins == 0) {
            resultsHandler.onComplete();
            return;
        }

        //Discover devices using discovery plugins asynchronously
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
        // shutdown lets the running plugin tasks finish but accepts no new ones.
        discoveryExecutor.shutdown();

        //Consumes the responses from the discovery plugins and handles responses from the same ip.
        //Blocks until all plugins have called discoveryComplete in DiscoveryCallback.
        processDiscoveryResponses();
        // Interrupts any plugin thread still running once processing has returned.
        discoveryExecutor.shutdownNow();
    }

    private void processDiscoveryResponses() {

        // A new pool is made per run, because the previous one is shut down at the end of
        // processing.
        discoveryProcessor = Executors.newFixedThreadPool(discoveryThreadPoolSize);

        List<DiscoveredDevice> discoveryResponses = null;

        try {
            do {
                // Blocks until a plugin delivers a list; the loop ends after the empty end marker
                // has been taken.
                discoveryResponses = discoveredDeviceInfosQueue.take();
                discoveryResponses.forEach(this::evaluateDiscoveryResponse);
            } while (!discoveryResponses.isEmpty());

            // Submit IPs that did not get a response from every plugin
            submitAllPartialIpResponses();

            //Wait for all in progress tasks to finish
            discoveryProcessor.shutdown();
            // Waits up to one hour in 5-second steps and logs progress at each step; the finally
            // block then forces shutdown of anything left.
            Timer timeout = Timer.createStarted(1, TimeUnit.HOURS);
            while (!discoveryProcessor.awaitTermination(5, TimeUnit.SECONDS) && !timeout.hasExpired()) {
                LOG.debug("Discovery progress report: {} new, {} processing, {} processed",
                        newUniqueResponses,
                        processingResponses,
                        processedResponses);
            }

            // Reached only on normal completion; an interrupt skips onComplete.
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

        if(ignoreIpList.contains(ip)) {
            return;
        }

        // Add response to list of responses for this IP
        List<DiscoveredDevice> responsesForIp = ipResponseListMap.get(ip);

        // Ignore multiple responses for the same driver on the same IP
        boolean ignoreResponse = responsesForIp.stream().anyMatch(r -> r.getDiscoveryProtocol().equals(discoveryInfo.getDiscoveryProtocol()));

        if(ignoreResponse) {
            LOG.debug("This is a duplicate response for : {}", ip);
            return;
        }

        responsesForIp.add(discoveryInfo);

        // If we have received a response from each plugin for this IP, its ready to process
        if(responsesForIp.size() == numDiscoveryPlugins) {
            // Prevents further responses for this IP in the same run from creating a second
            // submission.
            ignoreIpList.add(ip);

            // Copy of the list required as it is removed from the source list
            List<DiscoveredDevice> responseCopy = ImmutableList.copyOf(responsesForIp);

            newUniqueResponses++;
            // Host and port are taken from the response that completed the set.
            discoveryProcessor.execute(() -> manageDiscoveryResponse(responseCopy, discoveryInfo.getHost(), discoveryInfo.getPort()));

            // Remove this IP from the response map
            ipResponseListMap.removeAll(ip);
        }
    }

    private void submitAllPartialIpResponses() {

        // This runs after the end marker, so the only IPs left are those that missed at least one
        // plugin's response.
        ipResponseListMap.keySet().forEach(ip -> {

            List<DiscoveredDevice> partialIpResponses = ipResponseListMap.get(ip);

            // Guard against IPs without any responses
            if(partialIpResponses.isEmpty()) {
                return;
            }

            newUniqueResponses++;

            //The port of the first response is used
            DiscoveredDevice discoveryInfo = partialIpResponses.get(0);
            // The host is rebuilt from the IP, and the port comes from the first stored response.
            discoveryProcessor.execute((RunnableWithCatch) () -> manageDiscoveryResponse(partialIpResponses, new Host(ip), discoveryInfo.getPort()));
        });
    }
}
