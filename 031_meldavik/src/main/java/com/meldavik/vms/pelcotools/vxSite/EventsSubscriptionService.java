/*
 * Keeps one web-socket client per subscribed site id in a concurrent map, and being in that map is
 * what counts as subscribed. subscribe builds a request processor and an EventsMessageHandler for
 * a cached site, then registers a listener that forwards event batches to the handler. When the
 * socket drops, a background task re-registers the same listener until it succeeds or the site
 * leaves the map. It swaps the new client in and closes the old one. unSubscribe removes and
 * closes the client, which also ends any reconnect loop and, through it, shuts the handler down.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.threading.ParallelUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the web-socket subscriptions of sites for receiving vxSite events.
 */
@Component
public class EventsSubscriptionService implements EventsSubscriptionManager {

    private static final Logger LOG = LoggerFactory.getLogger(EventsSubscriptionService.class);

    /**
     * Site id to its current client; the reconnect loop polls this map to decide whether to keep
     * trying.
     */
    private Map<String, SerenityWebSocketClient> eventListenerMap;

    private DataStoreManager dataStoreManager;
    private DeviceMatchingService deviceMatcher;
    private DriverManagerControl driverManager;
    private SerenityClientBuilder clientBuilder;
    private DataStore dataStore;

    private DriverControlbox driverControlbox;

    @Inject
    public EventsSubscriptionService(SerenityClientBuilder clientBuilder, DataStoreManager dataStoreManager,
                                     DataStore dataStore, DeviceMatchingService deviceMatcher,
                                     DriverManagerControl driverManager, DriverControlbox driverControlbox) {
        this.eventListenerMap = new ConcurrentHashMap<>();

        this.clientBuilder = clientBuilder;
        this.dataStoreManager = dataStoreManager;
        this.dataStore = dataStore;
        this.deviceMatcher = deviceMatcher;
        this.driverManager = driverManager;
        this.driverControlbox = driverControlbox;
    }

    @Override
    public void subscribe(final String siteId) {
        // A site id that isn't cached does nothing: no client, no map entry and no exception.
        Optional<SiteDbObject> siteDbObject = dataStoreManager.getSite(siteId);
        if (siteDbObject.isPresent()) {
            SiteDbObject cachedSiteDbObject = siteDbObject.get();
            SerenityClientRequestProcessor serenityRequestProcessor = new SerenityClientRequestProcessor(clientBuilder,
                    cachedSiteDbObject);
            // Throws IllegalStateException when the processor isn't initialized, so no handler or
            // socket is created.
            Preconditions.checkState(serenityRequestProcessor.isInitialized(),
                    "Falied to initialize the Serenity client request processor");

            // prepare to handle events
            EventsMessageHandler eventsMessageManager = new EventsMessageHandler(siteId,
                    siteDbObject.get().getSiteId().get(), dataStoreManager, dataStore, driverManager,
                    driverControlbox, serenityRequestProcessor, deviceMatcher);

            // Connect
            SerenityWebSocketClient client = serenityRequestProcessor.registerNotification(
                    new SerenityWebSocketClient.EventsListener() {
                @Override
                public void onEvents(final Events events) {
                    eventsMessageManager.onEvents(events);
                }
                @Override
                public void onError(final Throwable t) {
                    LOG.warn("Problem with wss connection to {}", siteId, t);
                }
                @Override
                public void onDisconnect() {
                    // Reconnection runs asynchronously, so the disconnect callback returns at once
                    // while the retries go on elsewhere.
                    ParallelUtil.doAsynchronous(() -> {
                        // keep trying while still subscribed to the site
                        while (eventListenerMap.containsKey(siteId)) {
                            try {
                                // Registers this same listener again, so events keep going to the
                                // same handler after a reconnect.
                                SerenityWebSocketClient replacement = serenityRequestProcessor.registerNotification(this);
                                // Swaps in the new socket and closes the previous one, so only one
                                // open client per site is kept in the map. If the site was
                                // unsubscribed meanwhile, the new socket is closed instead.
                                SerenityWebSocketClient old = eventListenerMap.replace(siteId, replacement);
                                // A non-null result means the site is still subscribed; the old
                                // client is closed and the task returns without shutting down the
                                // handler, which stays in use.
                                if (old != null) {
                                    old.close();
                                    return;
                                }
                                // A null result means the site was unsubscribed between the loop
                                // check and the replace, so the fresh socket is closed and the
                                // handler is shut down after the loop.
                                replacement.close();
                                break;
                            } catch (Exception ex) {
                                LOG.warn("Failed to resubscribe to site {}", siteId);
                                LOG.debug("Resubscribe exception for site {}", siteId, ex);
                                // Failed attempts are retried every 5 seconds for as long as the
                                // site stays in the map.
                                SleepUtil.sleepForSeconds(5);
                            }
                        }
                        // stop the event handlers
                        eventsMessageManager.shutdown();
                    });
                }
            });
            try {
                LOG.info("Connecting web socket to {}", siteId);
                // Storing the client is what isSubscribed and the reconnect loop check.
                this.eventListenerMap.put(siteId, client);
            } catch (Exception e) {
                LOG.warn("Event Subsription failed {}", e);
            }
        }
    }

    @Override
    public void unSubscribe(final String siteId) {
        // Removing before closing means a reconnect loop for this site sees it gone and stops.
        SerenityWebSocketClient socket = this.eventListenerMap.remove(siteId);
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                LOG.warn("Exception occured while stopping the webSocket client for siteID {} {}", siteId, e);
            }
        }
    }

    @Override
    public void unSubscribeAll() {
        // ConcurrentHashMap's key-set iteration tolerates removal by unSubscribe during the loop.
        this.eventListenerMap.keySet().forEach(this::unSubscribe);
    }

    @Override
    public boolean isSubscribed(final String siteId) {
        return this.eventListenerMap.containsKey(siteId);
    }
}
