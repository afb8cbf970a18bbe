/*
 * Serves site-level requests: it starts and cancels monitoring of one site at a time, and builds
 * Serenity clients for stored sites. monitorSiteRequest creates a MonitorSiteRequestHandler for
 * the request id and publishes it in activeRequestHandler. It then aborts whatever handler was
 * published before and runs the new one. abortMonitorSiteRequest takes the published handler out
 * and aborts it. getClientForSite decrypts the stored credentials, connects, and negotiates the
 * API version before handing the client back.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteRequest;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.exceptional.Transaction;

import io.grpc.stub.StreamObserver;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SiteRequestService implements SiteRequestManager {

    private static final Logger LOG = LoggerFactory.getLogger(SiteRequestService.class);
    private DataStoreManager datastoreMgr;
    private EventsSubscriptionManager eventsSubscriptionManager;

    private SerenityClientBuilder clientBuilder;
    private DeviceMatchingService deviceMatcher;
    private DataStore dataStore;

    // Only one site monitor runs at a time; a new request aborts the previous one.
    private AtomicReference<MonitorSiteRequestHandler> activeRequestHandler = new AtomicReference<>();

    @Inject
    public SiteRequestService(SerenityClientBuilder clientBuilder, DataStoreManager datastoreMgr,
            DataStore dataStore, EventsSubscriptionManager eventsSubscriptionManager,
            DeviceMatchingService deviceMatcher) {
        super();
        this.clientBuilder = clientBuilder;
        this.datastoreMgr = datastoreMgr;
        this.dataStore = dataStore;
        this.eventsSubscriptionManager = eventsSubscriptionManager;
        this.deviceMatcher = deviceMatcher;
    }

    @Override
    public void monitorSiteRequest(MonitorSiteRequest request, StreamObserver<MonitorSiteResponse> responseObserver) {
        MonitorSiteRequestHandler monitorSiteHandler = new MonitorSiteRequestHandler(clientBuilder, datastoreMgr,
                dataStore, eventsSubscriptionManager, request.getId(), responseObserver, deviceMatcher);

        // getAndSet publishes the new handler and fetches the old one in a single atomic step, so
        // when two requests overlap, the later one always sees and aborts the earlier.
        MonitorSiteRequestHandler previous = activeRequestHandler.getAndSet(monitorSiteHandler);
        if (previous != null) {
            previous.abort();
        }
        monitorSiteHandler.monitor();
        // Clears the slot only if it still holds this handler; if a newer request or
        // abortMonitorSiteRequest has already replaced it, that value is left in place.
        activeRequestHandler.compareAndSet(monitorSiteHandler, null);
    }

    @Override
    public SerenityClient getClientForSite(SiteDbObject site) {
        // The stored password is encrypted and is decrypted through the CryptoService singleton on
        // every call.
        String password = CryptoService.INSTANCE.getDecryptedPassword(site.getPassword());
        String user = site.getUserName();

        // tx.end() is reached only when connecting and version negotiation succeed; an exception
        // skips it, and try-with-resources closes the transaction without it.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            SerenityClient client = clientBuilder.target(site.getHost().toString(), site.getPort(), true)
                    .credentials(user, password, "LOCAL").build();

            // Prefer 5.11 if the site supports it, otherwise fall back to the site's current version.
            Versions versions = client.requestUri("/system/versions").get(Versions.class);
            // The check is an exact string match on "5.11" in the supported list.
            if (versions.getSupportedVersions().contains("5.11")) {
                client.setVersion("5.11");
            } else {
                String currentVersion = versions.getCurrentVersion();
                // For example, a current version "3.9" that Comparables reports below "4.0" sets
                // tooLow and logs a warning with "lower".
                boolean tooLow = Comparables.lessThan(currentVersion, "4.0");
                boolean tooHigh = Comparables.greaterThan(currentVersion, "5.11");
                if (tooHigh || tooLow) {
                    LOG.warn("Attempting to communicate with Serenity implementation at a {} version {}",
                            tooHigh ? "higher" : "lower", currentVersion);
                }
                // Out-of-range versions are still used; the warning above is their only effect.
                client.setVersion(currentVersion);
            }

            tx.end();
            return client;
        }
    }

    @Override
    public Optional<SerenityClient> getClientForSite(Long siteId) {
        // Returns an empty Optional when no site is stored under the id, which is looked up as a
        // string; a null siteId throws from toString().
        return datastoreMgr.getSite(siteId.toString()).map(site -> {
            return getClientForSite(site);
        });
    }

    @Override
    public void abortMonitorSiteRequest() {
        // Clearing the slot first means the running monitorSiteRequest's later compareAndSet finds
        // null and does nothing.
        MonitorSiteRequestHandler abortMe = activeRequestHandler.getAndSet(null);
        if (abortMe != null) {
            abortMe.abort();
        }
    }
}
