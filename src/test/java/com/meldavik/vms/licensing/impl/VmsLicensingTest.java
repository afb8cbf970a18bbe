package com.meldavik.vms.licensing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.licensing.api.ActivationConflictException;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicenseMeta;
import com.meldavik.vms.licensing.api.LicenseSystemType;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;
import com.meldavik.vms.licensing.api.LicensingEventHandler;
import com.meldavik.vms.licensing.api.NoEligibleFeatureFoundForDevicesException;
import com.meldavik.vms.licensing.api.VmsLicensing;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Pro licensing as DefaultLicensingFactory wires it, over an in-memory store. Activation goes
 * through the FlexNet client stand-in, whose server side refuses everything; the other cases
 * start from features already in the store.
 */
class VmsLicensingTest {

    private static final Instant NOW = Instant.now();

    private final MemoryDao dao = new MemoryDao();
    private final List<String> events = new ArrayList<>();
    private final VmsLicensing licensing = DefaultLicensingFactory.buildForPro(dao, "system-1",
            LicenseableVmsType.PRO_SW, recordingHandler(events), (action, devices) -> { });

    @Test
    void activationIsRefusedAndLeavesOnlyPendingRequests() throws Exception {
        License request = licensing.createCapabilityRequest("ACT-1", 2);
        assertTrue(request.isPending());
        assertTrue(request.getRequestBinary().isPresent());
        assertThrows(ActivationConflictException.class, () -> licensing.createCapabilityRequest("ACT-1", 2));

        assertThrows(RuntimeException.class,
                () -> licensing.applyLicense(null, "ACTIVATION_ID=ACT-1".getBytes(StandardCharsets.UTF_8)));
        assertThrows(FnoHostNotFoundException.class,
                () -> licensing.onlineAutoActivation(null, URI.create("https://activation.invalid/request"), "ACT-2", 1));
        assertThrows(FnoOperationFailedException.class,
                () -> licensing.onlineAutoActivation(null, URI.create("http://127.0.0.1:9/request"), "ACT-3", 1));

        assertEquals(3, dao.getLicenses().size());
        assertTrue(dao.getLicenses().stream().allMatch(License::isPending));
        assertTrue(dao.getLicenses().stream().allMatch(l -> l.getFeatures().isEmpty()));
        assertEquals(LicenseSystemType.unlicensed, licensing.getSystemType());
    }

    @Test
    void featurePastItsDateExpiresAndItsDevicesMoveOrAreDecommissioned() throws Exception {
        dao.ticks = (int) (Duration.ofDays(30).getSeconds() / 300);
        dao.addFeature("old", FeatureName.P2_1C_ADD, 4, NOW.minus(Duration.ofDays(1)));
        dao.addFeature("new", FeatureName.P2_1C_ADD, 4, NOW.plus(Duration.ofDays(1)));
        dao.addCamera("cam-1", 1, "old");

        licensing.processExpiredFeatures();
        assertEquals(Map.of("cam-1", 1), dao.features.get("new").devices);
        assertTrue(dao.features.get("old").devices.isEmpty());
        assertEquals(List.of("expired old"), events);

        // With no other feature left, the device loses its licence.
        dao.features.remove("new");
        dao.addFeature("old-2", FeatureName.P2_1C_ADD, 4, NOW.minus(Duration.ofHours(1)));
        dao.addCamera("cam-2", 1, "old-2");
        licensing.processExpiredFeatures();
        assertFalse(dao.devices.get("cam-2").isCommissioned());
        assertEquals(List.of("expired old", "decommissioned cam-2", "expired old-2"), events);
    }

    @Test
    void wallClockPastExpiryIsNotEnoughWhileTrackedRunTimeIsShort() {
        dao.ticks = 0;
        dao.addFeature("old", FeatureName.P2_1C_ADD, 4, NOW.minus(Duration.ofDays(1)));
        dao.addCamera("cam-1", 1, "old");

        licensing.processExpiredFeatures();
        assertEquals(Map.of("cam-1", 1), dao.features.get("old").devices);
        assertTrue(events.isEmpty());
    }

    @Test
    void paidFeatureWithRoomIsUsedBeforeTheEvaluation() throws Exception {
        dao.addFeature("eval", FeatureName.P2_EVAL, 0, null);
        dao.addFeature("paid", FeatureName.P2_1C_ADD, 2, null);

        licensing.commissionDevice(null, dao.addCamera("cam-1", 2, null));
        assertEquals(Map.of("cam-1", 2), dao.features.get("paid").devices);

        // The paid feature is full now, so the next camera takes the evaluation.
        licensing.commissionDevice(null, dao.addCamera("cam-2", 1, null));
        assertEquals(Map.of("cam-2", 1), dao.features.get("eval").devices);

        dao.features.remove("eval");
        LicensingDevice cam3 = dao.addCamera("cam-3", 1, null);
        assertThrows(NoEligibleFeatureFoundForDevicesException.class, () -> licensing.commissionDevice(null, cam3));
        assertFalse(dao.devices.get("cam-3").isCommissioned());
    }

    private static LicensingEventHandler recordingHandler(List<String> events) {
        return new LicensingEventHandler() {
            public void licenseAdded(String licenseId, String companyName, String activationId) { }
            public void licenseAdded(String companyName, String activationId) { }
            public void licenseExpired(String featureId, String featureName) { events.add("expired " + featureId); }
            public void licenseFailure(String licenseId, String companyName, String activationId) { }
            public void licenseFailure(String companyName, String activationId) { }
            public void deviceCommissioned(String companyName, String slug) { }
            public void deviceCommissioned(String slug) { }
            public void deviceDecommissioned(String slug) { events.add("decommissioned " + slug); }
            public void deviceDecommissioned(String companyName, String slug) { events.add("decommissioned " + slug); }
            public void deviceModified(String slug) { }
            public void deviceModified(String slug, String property) { }
        };
    }

    /** Stored feature state; read back as FeatureImpl the way a store translates its rows. */
    private static class StoredFeature {
        final String id;
        final FeatureName name;
        final int count;
        Instant expiration;
        final Map<String, Integer> devices = new LinkedHashMap<>();

        StoredFeature(String id, FeatureName name, int count, Instant expiration) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.expiration = expiration;
        }

        Feature toFeature() {
            int used = devices.values().stream().mapToInt(Integer::intValue).sum();
            return new FeatureImpl(id, count, NOW.minus(Duration.ofDays(30)), expiration, name, used, devices, "1.0");
        }
    }

    private static class MemoryDao implements LicensingDao {
        final Map<String, License> licenses = new LinkedHashMap<>();
        final Map<String, StoredFeature> features = new LinkedHashMap<>();
        final Map<String, LicensingDevice> devices = new HashMap<>();
        int ticks;
        String companyName;

        void addFeature(String id, FeatureName name, int count, Instant expiration) {
            features.put(id, new StoredFeature(id, name, count, expiration));
        }

        LicensingDevice addCamera(String id, int videoSources, String featureId) {
            LicensingDevice device = new LicensingDeviceImpl(id, featureId != null, LicensingDeviceType.camera, false, videoSources);
            devices.put(id, device);
            if (featureId != null) {
                features.get(featureId).devices.put(id, videoSources);
            }
            return device;
        }

        private void setCommissioned(LicensingDevice device, boolean commissioned) {
            devices.put(device.getId(), new LicensingDeviceImpl(device.getId(), commissioned,
                    device.getLicensingDeviceType().orElse(null), device.isMeldavikHardware(), device.getVideoDataSourceCount()));
        }

        @Override
        public Set<License> getLicenses() {
            Set<License> all = licenses.values().stream().collect(Collectors.toSet());
            Set<Feature> stored = features.values().stream().map(StoredFeature::toFeature).collect(Collectors.toSet());
            if (!stored.isEmpty()) {
                all.add(new LicenseImpl("stored", "stored", false, null, new byte[] {1}, stored, 1));
            }
            return all;
        }

        @Override
        public void installLicense(License license) {
            licenses.put(license.getId(), license);
        }

        @Override
        public Optional<License> getLicenseWithActivationId(String activationId) {
            return licenses.values().stream().filter(l -> l.getActivationId().equals(activationId)).findFirst();
        }

        @Override
        public Optional<License> getLicense(String licenseId) {
            return Optional.ofNullable(licenses.get(licenseId));
        }

        @Override
        public void fulfillPendingLicense(String licenseId, byte[] licenseData, Set<Feature> newFeatures) {
            License pending = licenses.get(licenseId);
            licenses.put(licenseId, new LicenseImpl(licenseId, pending.getActivationId(), false,
                    pending.getRequestBinary().orElse(null), licenseData, newFeatures, pending.getRequestedCount()));
        }

        @Override
        public Set<LicensingDevice> getDevices(Set<String> deviceIds) {
            return deviceIds.stream().map(devices::get).collect(Collectors.toSet());
        }

        @Override
        public void updateExpiration(String featureId, Instant expires) {
            features.get(featureId).expiration = expires;
        }

        @Override
        public void move(String fromId, String toId, String deviceId, int count) {
            features.get(fromId).devices.remove(deviceId);
            features.get(toId).devices.put(deviceId, count);
        }

        @Override
        public Set<Feature> getActiveFeaturesForName(FeatureName name) {
            return features.values().stream()
                    .filter(f -> f.name == name && (f.expiration == null || f.expiration.isAfter(Instant.now())))
                    .map(StoredFeature::toFeature)
                    .collect(Collectors.toSet());
        }

        @Override
        public Set<Feature> getActiveFeaturesNotCommissioningGivenDevice(FeatureName name, String deviceId) {
            return getActiveFeaturesForName(name).stream()
                    .filter(f -> !f.getDeviceToCount().containsKey(deviceId))
                    .collect(Collectors.toSet());
        }

        @Override
        public boolean commissionDevice(LicensingDevice device, String featureId, int count) {
            if (featureId != null) {
                features.get(featureId).devices.put(device.getId(), count);
            }
            setCommissioned(device, true);
            return true;
        }

        @Override
        public void decommissionDevice(LicensingDevice device) {
            features.values().forEach(f -> f.devices.remove(device.getId()));
            setCommissioned(device, false);
        }

        @Override
        public void tick(int increment) {
            ticks += increment;
        }

        @Override
        public LicenseMeta getLicenseMeta() {
            return new LicenseMetaImpl(0, true, NOW.minus(Duration.ofDays(30)), ticks);
        }

        @Override
        public Optional<String> getCompanyName() {
            return Optional.ofNullable(companyName);
        }

        @Override
        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }
    }
}
