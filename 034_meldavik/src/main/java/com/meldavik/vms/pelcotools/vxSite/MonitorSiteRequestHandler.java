/*
 * Copies the devices of one site's remote system into the local data store and reports the outcome
 * on a gRPC response stream. monitor looks up the site, connects through
 * SerenityClientRequestProcessor, resets event subscriptions, then pages through remote devices
 * and merges or inserts each one on a thread pool. Devices cached for the site that no remote
 * device matched are removed afterwards, and then the stream is completed; any exception ends the
 * stream with ABORTED instead. abort and the work share an abort flag and the runner thread: abort
 * sets the flag, interrupts the runner and waits for monitor to finish.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.pelcotools.utils.SerenityToDbObjectConverter;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorSiteRequestHandler {

	private static final Logger LOG = LoggerFactory.getLogger(MonitorSiteRequestHandler.class);

	private DataStoreManager dataStoreMgr;
	private String siteID;
	private StreamObserver<MonitorSiteResponse> responseObserver;
	private EventsSubscriptionManager eventsSubscriptionManager;
	private DeviceMatchingService deviceMatcher;
	private SerenityClientBuilder clientBuilder;
	private DataStore dataStore;
	private SerenityToDbObjectConverter serenityDbObjectHelper;
	/**
	 * Holds the thread that constructed the handler; monitor clears it in its finally, which is
	 * the signal abort waits for.
	 */
	private AtomicReference<Thread> runner  = new AtomicReference<>();
	/**
	 * Set only by abort and checked at fixed points (before starting, between phases, per page and
	 * per device task), so an abort takes effect at the next check, not immediately.
	 */
	private AtomicBoolean abort = new AtomicBoolean(false);

	public MonitorSiteRequestHandler(SerenityClientBuilder clientBuilder,
			DataStoreManager dataStoreMgr, DataStore dataStore, EventsSubscriptionManager eventsSubscriptionManager,
			String siteID, StreamObserver<MonitorSiteResponse> responseObserver, DeviceMatchingService deviceMatcher) {
		this.clientBuilder = clientBuilder;
		this.dataStoreMgr = dataStoreMgr;
		this.dataStore = dataStore;
		this.eventsSubscriptionManager = eventsSubscriptionManager;
		this.siteID = siteID;

		this.responseObserver = responseObserver;
		this.deviceMatcher = deviceMatcher;
		serenityDbObjectHelper = new SerenityToDbObjectConverter(dataStoreMgr);
		// The constructing thread is taken as the one that will run monitor, so abort interrupts
		// this thread.
		runner.set(Thread.currentThread());
	}


	public void monitor() {
		try {
			// An early abort returns here without sending anything on the response stream.
			if(abort.get()) {
				LOG.warn("Aborted monitor before it even began");
				return;
			}
			monitorInternal();
			// An abort that arrived while monitorInternal ran surfaces to the caller as
			// IllegalStateException; the finally still clears runner, so abort's wait loop ends
			// either way.
			com.google.common.base.Preconditions.checkState(!abort.get(), "Request has been aborted");
		} finally {
			runner.set(null);
		}

	}

	private void monitorInternal() {

		Optional<SiteDbObject> siteDbObject = getSiteObject(siteID);
		if (siteDbObject.isPresent()) {
			try {
				LOG.info("Monitor site request received for site at ip {}", siteDbObject.get().getHost());
				Long sitePk = siteDbObject.get().getSiteId().get();
				// Devices already stored for this site, keyed by id in a concurrent map because
				// pool threads remove matched entries in parallel; whatever is left after syncing
				// is deleted.
				Map<String, DeviceDbObject> previouslyCachedDevices = dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.SITE_ID.isEqualTo(sitePk))
						.stream().collect(Collectors.toConcurrentMap(DeviceDbObject::getId, Function.identity()));

				SiteDbObject siteDbobject = siteDbObject.get();

				// Existing event subscriptions are dropped before connecting, and this site's
				// subscription is added back only once the connection and duplicate-site cleanup
				// have succeeded.
				eventsSubscriptionManager.unSubscribeAll();

				SerenityClientRequestProcessor serenityRequestProcessor = new SerenityClientRequestProcessor(clientBuilder, siteDbobject);

				if(serenityRequestProcessor.isInitialized()) {
					String sysId = serenityRequestProcessor.getSystemId();
					removeDuplicateSites(siteDbobject, sysId);

					com.google.common.base.Preconditions.checkState(!abort.get());
					eventsSubscriptionManager.subscribe(siteID);

					Long siteIDLong =Long.valueOf(siteID);
					// A fresh pool sized to the processor count for this request only, shut down
					// below.
					ExecutorService processingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
					Set<String> deletePendingSystems = serenityRequestProcessor.getDeletePendingSystemIds();
					try {
						// The handler runs on this thread once per page and only submits tasks, so
						// later pages are fetched while earlier devices still sync; a failed abort
						// check throws out of getSerenityDevices into the outer catch.
						serenityRequestProcessor.getSerenityDevices(devices->{
							//Assume if the site was killed we want the processing to end
							com.google.common.base.Preconditions.checkState(!abort.get(), "Monitor site request aborted");
							LOG.info("Retrieved {} devices from the Vx site", devices.size() );
							// Devices belonging to a member system that is being removed are
							// skipped.
							devices.stream()
							.filter(d -> !deletePendingSystems.contains(d.getSystemId().orElse("")))
							.forEach(d -> processingPool.submit((RunnableWithCatch)()-> {
								syncDeviceFromSite(previouslyCachedDevices, siteIDLong, d);
							}));
						});
					} finally {
						// Shutting down in the finally lets submitted tasks finish and stops new
						// ones even when paging throws; awaitTermination then waits up to five
						// hours.
						processingPool.shutdown();
					}
					processingPool.awaitTermination(5, TimeUnit.HOURS);

					com.google.common.base.Preconditions.checkState(!abort.get());
					LOG.info("Removing {} cached devices", previouslyCachedDevices.size());
					// Leftover ids are re-read and removed in one transaction; for example, with
					// A, B and C cached and only A and C matched, only B is removed.
					try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
						dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.ID.isIn(previouslyCachedDevices.keySet()))
						.forEach(dev -> dataStoreMgr.removeDevice(dev, false));
						tx.commit();
					}

					// Success is a single empty default response followed by completion.
					responseObserver.onNext(MonitorSiteResponse.getDefaultInstance());
					responseObserver.onCompleted();
				} else {
					responseObserver.onError(
							Status.ABORTED.withDescription("Error when making the system serenity call").asException());
				}
			} catch(Exception ex) {
				LOG.warn("Exception occurred while monitoring site {}", siteID, ex);
				// Every exception here, including the abort checks, ends the stream with ABORTED
				// and the exception's message.
				responseObserver.onError(Status.ABORTED.withDescription(ex.getMessage()).asException());
			}
		} else {
			responseObserver.onError(
					Status.ABORTED.withDescription("SiteID is Invalid").asException());
		}
	}
	/**
	 * Runs on a pool thread with its own read-write transaction per device, so one device's
	 * failure does not roll back the others.
	 */
	private void syncDeviceFromSite(Map<String, DeviceDbObject> previouslyCachedDevices, Long siteIDLong, Device d ) {
		if(abort.get()) {
			return;
		}
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			Optional<DeviceDbObject> matchingDevice = deviceMatcher.findMatchingDeviceForSite(d, siteIDLong);
			DeviceDbObject newDeviceObject = null;
			if (matchingDevice.isPresent()) {
				LOG.info("Found matching device for {}", d.getIp());
				newDeviceObject = serenityDbObjectHelper.mergeDevices(matchingDevice.get(), d);
				newDeviceObject.setSiteId(siteIDLong);
				//matched devices leave the map; whatever is left in it is removed afterwards
				previouslyCachedDevices.remove(matchingDevice.get().getId());
			}
			else {
				LOG.info("Adding new device {}", d.getIp());
				newDeviceObject = SerenityToDbObjectConverter.createNewDevice(d);
				// The device row is inserted first with this site's id, then each of its access
				// points, alarm inputs, data sources and relay outputs in the same transaction.
				dataStore.insert(newDeviceObject.setSiteId(siteIDLong));
				newDeviceObject.getAccessPoints().forEach(dataStore::insert);
				newDeviceObject.getAlarmInputs().forEach(dataStore::insert);
				newDeviceObject.getDataSources().forEach(dataStore::insert);
				newDeviceObject.getRelayOutputs().forEach(dataStore::insert);
			}

			tx.commit();

		}
	}

	/**
	 * Only a non-null, non-empty system id triggers removal of other sites sharing that id,
	 * storing the id on this site and refreshing the site cache.
	 */
	private void removeDuplicateSites(SiteDbObject siteDbobject, String systemId) {
		if ( systemId != null && !systemId.isEmpty()) {
			dataStoreMgr.removeDuplicateSites(systemId, siteDbobject);
			siteDbobject.setSystemId(systemId);
			dataStoreMgr.updateSiteInfoCache(siteDbobject);
		}

	}

	private Optional<SiteDbObject> getSiteObject(String siteID) {
		return dataStoreMgr.getSite(siteID);
	}
	
	/**
	 * Blocks the caller, polling every 50 ms, until monitor's finally has cleared runner.
	 */
	public void abort() {
		abort.set(true);
		Optional.ofNullable(runner.get()).ifPresent(Thread::interrupt);
		while(runner.get() != null) {
			SleepUtil.sleepForMillis(50);
		}
		
	}
}
