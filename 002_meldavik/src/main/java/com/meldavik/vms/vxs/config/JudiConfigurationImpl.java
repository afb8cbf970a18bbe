/*
 * Serves the Judi settings to the rest of the system. On activation it reads a JudiConfig under
 * this class's name, with the builder defaults as the default, and registers a SharedBandwidthPool
 * sized from the maximum outgoing and minimum playback rates. Deactivation unregisters that pool.
 * The getters convert stored values: megabits to bits, and strings to a Path or an OperatingMode.
 */
package com.meldavik.vms.vxs.config;

import com.meldavik.stargate.media.BitUnit;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(immediate = true)
public class JudiConfigurationImpl implements JudiConfiguration, InterfaceConfig {

    /**
     * Set in start and read by every getter, so the getters depend on activation having run first.
     */
    private JudiConfig conf;

    private ServiceRegistration<SharedBandwidthPool> bwPoolReg;

    @Activate
    public void start(BundleContext context) throws IOException {
        conf = ConfigUtil.readConfig(JudiConfigurationImpl.class.getName(), JudiConfig.class, JudiConfig.builder().build());
        // Both limits are converted from megabits to bits before the pool receives them, and the
        // pool is registered with no service properties.
        bwPoolReg = context.registerService(SharedBandwidthPool.class, new SharedBandwidthPool(BitUnit.MEGABITS.toBits(conf.getMaxOutgoingMbps()), BitUnit.MEGABITS.toBits(conf.getMinPlaybackMbps())), null);
    }

    @Deactivate
    public void stop() {
        bwPoolReg.unregister();
    }

    public Optional<String> getConfiguredLocalAddress() {
        return conf.getInterfaceAddress();
    }

    public int getMaxRecordingBitrate() {
        // The converted bit count is cast down to int to match the return type.
        return (int) BitUnit.MEGABITS.toBits(conf.getMaxRecordingMbps());
    }

    public int getMaxRecordingStreams() {
        return conf.getMaxRecordingStreams();
    }

    //always record audio
    public Boolean recordAudio() {
        return true;
    }

    public Path getBinaryResourceLocation() {
        return Paths.get(conf.getBinaryResourceLocation());
    }

    @Override
    public Boolean sendEventOnError() {
        return conf.isSendEventOnError();
    }

    @Override
    public OperatingMode getOperatingMode() {
        // With the builder defaults, the string passed to fromString is vxs.
        return OperatingMode.fromString(conf.getMode());
    }
}
