/*
 * Serves site monitoring requests and builds API clients for stored sites. Each monitor request
 * gets its own handler, which becomes the single active handler, and any handler it displaces is
 * aborted before the new one runs. When monitor() returns, the slot is cleared only if it still
 * holds that same handler, so a newer request's handler is never dropped. abortMonitorSiteRequest
 * removes and aborts whichever handler is active. getClientForSite decrypts the stored password,
 * builds the client, and chooses the protocol version from the site's /system/versions reply.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteRequest;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.osgi.ConfigUtil;

import io.grpc.stub.StreamObserver;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class SiteRequestService implements SiteRequestManager {
    private static final Logger LOG = LoggerFactory.getLogger(SiteRequestService.class);
    private DataStoreManager datastoreMgr;
    private EventsSubscriptionManager eventsSubscriptionManager;
    private SerenityClientBuilder clientBuilder;
    private DeviceMatchingService deviceMatcher;
    private DataStore dataStore;


    /**
     * Shared by all calls and holds at most one handler. The atomic swaps let concurrent requests
     * agree on which handler each one displaced.
     */
    private AtomicReference<MonitorSiteRequestHandler> activeRequestHandler = new AtomicReference<>();

    @Inject
    public SiteRequestService(SerenityClientBuilder clientBuilder, DataStoreManager datastoreMgr, DataStore dataStore,
                              EventsSubscriptionManager eventsSubscriptionManager, DeviceMatchingService deviceMatcher) {
        this.clientBuilder = clientBuilder;
        this.datastoreMgr = datastoreMgr;
        this.dataStore = dataStore;
        this.eventsSubscriptionManager = eventsSubscriptionManager;
        this.deviceMatcher = deviceMatcher;
    }

    @Override
    public void monitorSiteRequest(MonitorSiteRequest request, StreamObserver<MonitorSiteResponse> responseObserver) {
        MonitorSiteRequestHandler monitorSiteHandler = new MonitorSiteRequestHandler(clientBuilder, datastoreMgr,
                dataStore, eventsSubscriptionManager, request.getId(), responseObserver,deviceMatcher);
        // getAndSet hands a given earlier handler to exactly one caller, so each displaced handler
        // is aborted by a single request.
        MonitorSiteRequestHandler previous = activeRequestHandler.getAndSet(monitorSiteHandler);
        if(previous != null) {
            previous.abort();
        }
        monitorSiteHandler.monitor();
        // compareAndSet clears the slot only if it still holds this handler. If a newer request or
        // abortMonitorSiteRequest has already replaced it, nothing changes.
        activeRequestHandler.compareAndSet(monitorSiteHandler, null);
    }

    @Override
    public SerenityClient getClientForSite(SiteDbObject site) {
        String password = CryptoService.INSTANCE.getDecryptedPassword(site.getPassword());
        String user = site.getUserName();
        // tx.end() runs only when the version has been chosen. Any exception from building the
        // client or querying versions leaves the block without reaching it.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            SerenityClient client = clientBuilder.target(site.getHost().toString(), site.getPort(), true).
                    credentials(user, password, "LOCAL").build();

            // Prefer 5.5 when supported, otherwise fall back to the system's current version
            Versions versions = client.<Versions>requestUri("/system/versions").get(Versions.class);

            // Version 5.5 wins whenever the supported list contains it, even if the current
            // version differs. For example, supported [5.4, 5.5] with current 5.4 gives 5.5.
            if(versions.getSupportedVersions().contains("5.5")) {
                client.setVersion("5.5");
            } else {
                String currentVersion = versions.getCurrentVersion();
                boolean tooLow = Comparables.lessThan(currentVersion, "4.0");
                boolean tooHigh = Comparables.greaterThan(currentVersion, "5.5");

                // An out-of-range version only causes a warning. For example, current "3.9" logs
                // "lower", and the client still uses 3.9.
                if(tooHigh || tooLow) {
                    LOG.warn("Attempting to communicate with Serenity implementation at a {} version {}",
                            (tooHigh) ? "higher" : "lower", currentVersion);
                }
                client.setVersion(currentVersion);
            }

            tx.end();
            return client;
        }
    }

    @Override
    public Optional<SerenityClient> getClientForSite(Long siteId) {
        // The numeric id is used as a string key. An unknown id gives an empty Optional, and no
        // client is built.
        return datastoreMgr.getSite(siteId.toString()).map(site -> getClientForSite(site));
    }

    @Override
    public void abortMonitorSiteRequest() {
        // Clearing the slot here turns the aborted handler's later compareAndSet in
        // monitorSiteRequest into a no-op.
        MonitorSiteRequestHandler abortMe = activeRequestHandler.getAndSet(null);
        if(abortMe != null) {
            abortMe.abort();
        }
    }
}
