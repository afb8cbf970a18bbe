/*
 * Keeps one event web socket per site id and routes its events into a per-site
 * EventsMessageHandler. subscribe builds a SerenityClientRequestProcessor from the stored site,
 * registers a listener with it and records the returned client in eventListenerMap; unSubscribe
 * removes and closes that client. The map is the only record of subscriptions: the reconnect loop
 * started on disconnect runs only while the site's key is present, and isSubscribed reads the same
 * map. The class is annotated to depend on ConfigUtil.configExists for GrpcConfig.CONFIG_NAME.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.ParallelUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class EventsSubscriptionService implements EventsSubscriptionManager {
    private static final Logger LOG = LoggerFactory.getLogger(EventsSubscriptionService.class);

    /**
     * A ConcurrentHashMap, because the reconnect task replaces entries on another thread while
     * subscribe and unSubscribe run on their callers' threads.
     */
    private Map<String, SerenityWebSocketClient> eventListenerMap = new ConcurrentHashMap<>();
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
        this.clientBuilder = clientBuilder;
        this.dataStoreManager = dataStoreManager;
        this.dataStore = dataStore;
        this.deviceMatcher = deviceMatcher;
        this.driverManager = driverManager;
        this.driverControlbox = driverControlbox;
    }

    @Override
    public void subscribe(String siteId) {
        // An unknown site id returns without subscribing and without logging.
        Optional<SiteDbObject> siteDbObject = dataStoreManager.getSite(siteId);
        if (siteDbObject.isPresent()) {
            SiteDbObject cachedSiteDbObject = siteDbObject.get();
            SerenityClientRequestProcessor serenityRequestProcessor =
                new SerenityClientRequestProcessor(clientBuilder, cachedSiteDbObject);

            // Throws IllegalStateException, before any listener is registered, if the processor
            // failed to initialise.
            Preconditions.checkState(serenityRequestProcessor.isInitialized(), "Falied to initialize the Serenity " +
                "client request processor");

            // getSiteId() returns an Optional that is unwrapped with get(), so a stored site
            // without a site id throws before any listener is registered.
            EventsMessageHandler eventsMessageManager = new EventsMessageHandler(siteId, siteDbObject.get().getSiteId
                ().get(), dataStoreManager, dataStore, driverManager, driverControlbox, serenityRequestProcessor,
                deviceMatcher);
            SerenityWebSocketClient client =
                serenityRequestProcessor.registerNotification(new SerenityWebSocketClient.MessageListener() {
                    @Override
                    public void onEvents(Events events) {
                        eventsMessageManager.onEvents(events);
                    }

                    @Override
                    public void onError(Throwable t) {
                        LOG.warn("Problem with wss connection to {}", siteId, t);
                    }

                    @Override
                    public void onDisconnect() {
                        // Reconnection runs asynchronously and reuses this same listener, so the
                        // new socket keeps feeding the same handler. A failed attempt waits five
                        // seconds before the next one.
                        ParallelUtil.doAsynchronous(() -> {
                            // The key is checked before each attempt, so an unSubscribe ends the
                            // loop at the next retry.
                            while (eventListenerMap.containsKey(siteId)) {
                                try {
                                    SerenityWebSocketClient replacement =
                                        serenityRequestProcessor.registerNotification(this);
                                    // The old socket is swapped out and closed. If unSubscribe
                                    // happened between the check and the swap, the new socket is
                                    // closed instead.
                                    SerenityWebSocketClient old = eventListenerMap.replace(siteId, replacement);
                                    if (old != null) {
                                        old.close();
                                        return; // Done :-)
                                    }
                                    replacement.close();
                                    break;
                                } catch (Exception ex) {
                                    LOG.warn("Failed to resubscribe to site {}", siteId);
                                    LOG.debug("Resubscribe exception for site {}", siteId, ex);
                                    SleepUtil.sleepForSeconds(5);
                                }
                            }
                            // No longer subscribed to the site; stop processing its events.
                            eventsMessageManager.shutdown();
                        });
                    }
                });

            try {
                LOG.info("Connecting web socket to {}", siteId);
                // Putting the client in the map is what isSubscribed and the reconnect loop test
                // for.
                eventListenerMap.put(siteId, client);
            } catch (Exception e) {
                LOG.warn("Event Subsription failed {}", e);
            }
        }
    }

    @Override
    public void unSubscribe(String siteId) {
        // Removing the entry before closing means a running reconnect loop sees the site as gone
        // at its next check.
        SerenityWebSocketClient socket = eventListenerMap.remove(siteId);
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
        // Iterators of a ConcurrentHashMap key set do not throw ConcurrentModificationException,
        // so each unSubscribe can remove its own key while forEach continues.
        eventListenerMap.keySet().forEach(this::unSubscribe);
    }

    @Override
    public boolean isSubscribed(String siteId) {
        return eventListenerMap.containsKey(siteId);
    }
}
