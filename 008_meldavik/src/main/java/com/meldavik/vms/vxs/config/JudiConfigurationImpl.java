/*
 * Loads the server's JudiConfig on activation and serves it through the interface-config and Judi
 * configuration APIs. It also owns the shared bandwidth pool, which it hands out as a Supplier.
 * The pool's maximum is the local storage's stored outbound bitrate, or the configured default,
 * scaled by 0.7. A data-store hook resets that throughput whenever the local storage's bitrate
 * changes. Until start runs, conf and bwPool are null.
 */
package com.meldavik.vms.vxs.config;

import com.google.inject.Inject;
import com.meldavik.stargate.media.BitUnit;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.assignment.AssignmentSettings;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.http.InterfaceConfigImpl;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(overrides = InterfaceConfigImpl.class)
public class JudiConfigurationImpl implements InterfaceConfig, JudiConfiguration, Supplier<SharedBandwidthPool> {

    private static final Logger LOG = LoggerFactory.getLogger(JudiConfigurationImpl.class);

    /**
     * Only 70% of the nominal outbound bitrate goes to the pool; for example 1000 Mbps becomes
     * 700.
     */
    public static final double MAX_OUTBOUND_BITRATE_ADJUSTMENT = 0.7;

    private JudiConfig conf;
    private DataStore dataStore;
    private SharedBandwidthPool bwPool;
    private final DataStorageDbHook dataStorageDbHook = new DataStorageDbHook();

    @Inject
    public JudiConfigurationImpl(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() throws IOException {
        // A JudiConfig built from the Builder defaults is passed along with the config name and
        // type.
        conf = ConfigUtil.readConfig(JudiConfigurationImpl.class.getName(),
                JudiConfig.class,
                JudiConfig.builder().build());
        // A bitrate stored on the local storage takes precedence over the configured
        // maxOutgoingMbps; either value is scaled before use.
        final int maxOutboundBitrate = getAdjustedMaxOutboundBitrate(dataStore
                .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(Boolean.TRUE))
                .flatMap(DataStorageInfo::getMaxOutboundBitrate)
                .orElse(conf.getMaxOutgoingMbps()));
        bwPool = new SharedBandwidthPool(
                BitUnit.MEGABITS.toBits(maxOutboundBitrate),
                BitUnit.MEGABITS.toBits(conf.getMinPlaybackMbps()));
        // Registered only after bwPool exists, because the hook calls setThroughput on it.
        dataStore.registerDbHook(DataStorageInfo.class, dataStorageDbHook);
    }

    /**
     * The copy differs only in interface address and shares the same pool object, so throughput
     * changes from the hook also reach it. It is never started and registers no hook of its own.
     */
    public JudiConfigurationImpl withHost(String hostBinding) {
        final JudiConfigurationImpl copy = new JudiConfigurationImpl(dataStore);
        copy.conf = JudiConfig.builder(conf)
                .interfaceAddress(hostBinding)
                .build();
        copy.bwPool = bwPool;
        return copy;
    }

    public Optional<String> getConfiguredLocalAddress() {
        return conf.getInterfaceAddress();
    }

    public OperatingMode getOperatingMode() {
        return OperatingMode.fromString(conf.getMode());
    }

    /**
     * The recording limits are the assignment settings (config com.meldavik.vms.assignment).
     */
    @Override
    public int getMaxRecordingBitrate() {
        // Assignment settings are read again on every call, so changes apply without a restart.
        return (int) BitUnit.MEGABITS.toBits(readAssignmentSettings().getMaxRecordingMbps());
    }

    @Override
    public int getMaxRecordingStreams() {
        return readAssignmentSettings().getMaxRecordingStreams();
    }

    private static AssignmentSettings readAssignmentSettings() {
        return ConfigUtil.readConfig("com.meldavik.vms.assignment", AssignmentSettings.class,
                AssignmentSettings.builder().build());
    }

    //always record audio
    @Override
    public Boolean recordAudio() {
        return true;
    }

    @Override
    public Path getBinaryResourceLocation() {
        return Paths.get(conf.getBinaryResourceLocation());
    }

    /**
     * Set by the system property sendEventOnError, which LogOutputConnector reads.
     */
    @Override
    public Boolean sendEventOnError() {
        // Boolean.getBoolean is true only when the property is set and equals "true", ignoring
        // case.
        return Boolean.getBoolean("sendEventOnError");
    }


    @Override
    public SharedBandwidthPool get() {
        return bwPool;
    }

    private int getAdjustedMaxOutboundBitrate(Integer bitrate) {
        // The cast truncates toward zero; for example 45 Mbps gives 31.5, stored as 31.
        return (int) (bitrate * MAX_OUTBOUND_BITRATE_ADJUSTMENT);
    }

    private class DataStorageDbHook implements DbHook<DataStorageInfo> {

        @Override
        public void postUpdate(final DataStorageInfo original, final DataStorageInfo modified) {
            // Aggregated updates are ignored and leave the pool unchanged.
            if (modified.isAggregated()) {
                return;
            }

            if (!original.isLocal()) {
                // Only the local storage's bitrate applies to this server's bandwidth pool
                return;
            }

            // Only a change to the bitrate field resets the pool; clearing it falls back to the
            // configured maxOutgoingMbps.
            if (modified.hasModifiedFields(DataStorageInfo.Field.MAX_OUTBOUND_BITRATE)){
                final Integer updatedValue = modified.getMaxOutboundBitrate().orElse(conf.getMaxOutgoingMbps());
                final int maxOutboundBitrate = getAdjustedMaxOutboundBitrate(updatedValue);
                LOG.info("Updating the maximum outbound bitrate to {} ({} after adjustment)", updatedValue, maxOutboundBitrate);
                bwPool.setThroughput(BitUnit.MEGABITS.toBits(maxOutboundBitrate),
                        BitUnit.MEGABITS.toBits(conf.getMinPlaybackMbps()));
            }
        }
    }
}
