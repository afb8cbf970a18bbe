/*
 * Implements the licensing contract for non-Windows hosts without enforcing licenses.
 * Commissioning is kept as a flag on DeviceInfo records in the DataStore, and most other queries
 * return fixed, permissive answers. Both injected collaborators must be bound before start runs.
 * start marks the local device (productInfo's device id) commissioned, and isSystemLicensed reads
 * that flag back. The bulk commission and decommission methods call the single-device versions
 * once per element, so each element gets its own read-write transaction.
 */
package com.meldavik.vms.licensing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.javkit.AVKit;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(method = "isLinux")
public class LinuxLicensingImpl implements Licensing {

	private static final Logger LOG = LoggerFactory.getLogger(LinuxLicensingImpl.class);
	private DataStore dataStore;
	private ProductInformation productInfo;

	public static boolean isLinux() {
		return !SystemUtils.IS_WINDOWS;
	}

	@Inject
	public void bindDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	@Inject
	public void bindProductInformation(ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	@Activate
	public void start() {
		// Any Throwable here, including the IllegalStateException from checkState on Windows or a
		// failure in the device update, ends the process with exit code -1 rather than leaving it
		// running uncommissioned.
		try {
			// double check we are not running windows
			Preconditions.checkState(!SystemUtils.IS_WINDOWS);
			AVKit.GetFastH264DecoderOptions();
			// mark this system commissioned
			dataStore.update(DeviceInfo.class, DeviceInfo.Field.ID.isEqualTo(productInfo.getDeviceId()),
					DeviceInfo.Field.COMMISSIONED.set(true));
		} catch (Throwable t) {
			LOG.error("Invalid licensing configuration", t);
			// bring down the vxs
			System.exit(-1);
		}
	}

	@Override
	public boolean isSystemLicensed() {
		// A device id with no stored record counts as unlicensed rather than throwing.
		return dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).map(DeviceInfo::isCommissioned)
				.orElse(false);
	}

	@Override
	public boolean isMajorUpgradeOk() {
		return true;
	}

	@Override
	public String createActivation(String softwareKey, int numNeeded) {
		LOG.info("Requested to create activation {} {}", softwareKey, numNeeded);
		// The software key is returned unchanged as the activation id; numNeeded is only logged.
		return softwareKey;
	}

	@Override
	public byte[] getCapabilityRequest(String activationId) {
		// A null activationId throws NullPointerException here.
		return activationId.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Set<String> autoActivate(String feature, int number, URI fnoHost) {
		return Collections.singleton("P2-1C-ADD");
	}

	@Override
	public Set<String> addLicense(byte[] license) {
		return Collections.singleton("P2-1C-ADD");
	}

	@Override
	public CommissionResponseEnum commission(String deviceId) {
		// Setters on d run inside the transaction, and only the success path reaches commit; a
		// missing or deleted device returns early without committing.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DeviceInfo d = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
			if (d == null || d.isDeleted()) {
				return CommissionResponseEnum.FAIL_NO_SUCH_DEVICE;
			}
			d.setCommissioned(true).setLastModified(DateTime.now());
			tx.commit();
		}
		return CommissionResponseEnum.OK;
	}

	@Override
	public boolean decommission(String deviceId) {
		// The local device can never be decommissioned through this path, so start's commissioning
		// of it is not undone.
		if (deviceId.equals(productInfo.getDeviceId())) {
			return false;
		}
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DeviceInfo d = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
			// Unlike commission, a deleted device is not rejected here; it is simply marked
			// uncommissioned.
			if (d == null) {
				return false;
			}
			d.setCommissioned(false).setLastModified(DateTime.now());
			tx.commit();
		}
		return true;
	}

	@Override
	public Set<String> getAllCommissionedDeviceIds() {
		// Collected into a Set, so repeated ids collapse to one entry.
		return dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)).stream()
				.map(DeviceInfo::getId).collect(Collectors.toSet());
	}

	@Override
	public void refresh() {
		// ignore on linux
	}

	@Override
	public void expire(String featureName) {
		// ignore on linux
	}

	@Override
	public boolean allowEnableChannel(DataSourceInfo camera) {
		return true;
	}

	@Override
	public int getClusterMaxSize() {
		// Caps the cluster at a single node.
		return 1;
	}

    @Override
    public LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(ImmutableList<ResourceRef> refs){
        // Collectors.toMap throws IllegalStateException if refs contains two equal ResourceRefs.
        // Each ref is commissioned in its own transaction, so a failure partway through leaves
        // earlier refs committed.
        return new LinkedHashMap<>(refs.stream().collect(Collectors.toMap(Function.identity(), ref->this.commission(ref.getResourceRefId())))); 
    }

    @Override
    public List<String> decommission(Collection<String> ids){
        // Only the ids decommissioned are returned; the local device and unknown ids are refused.
        return ids.stream().filter(this::decommission).collect(ImmutableList.toImmutableList());
    }

    @Override
    public void recordSupEvent(double value, SupEventTypeEnum eventType){
        //NO-OP
    }

    @Override
    public boolean hasActiveTrafficXpertLicense() {
        return true; // on linux, commercial features are always enabled
    }
    
    @Override
    public void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded(){
        //NO-OP
    }
    
    @Override
    public void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded(){
        //NO-OP
    }

    @Override
    public LicenseSup getLicenseSup(Function<LicenseSupEventInfo,LicenseSupEvent> translate) {
        // The values are fixed, and the expiration is recomputed on every call as one year from
        // the current time. The translate function is never applied.
        return LicenseSup.builder()
                .currentBalance(10.0)
                .catchUpCount(0)
                .extension1YCount(0)
                .expiration(DateTime.now().plusYears(1))
                .build();
    }
    
    @Override
    public Map<String, Integer> getSupUsedCount(){
        // A new mutable empty map is returned on each call, so callers can modify it without
        // affecting later results.
        return new HashMap<>();
    }

    @Override
    public CommissionResponseEnum addedNode(){
        return CommissionResponseEnum.OK;
    }

    @Override
    public void removedNode(){
        //NO-OP
    }

    @Override
    public void linkDeviceToFeature(ResourceRef deviceRef, String featureName) throws LicensingException {
        //NO-OP
    }

    @Override
    public void unlinkDeviceFromFeature(ResourceRef deviceRef, String featureName) {
        //NO-OP
    }
}
