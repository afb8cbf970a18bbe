/*
 * Loads the bandwidth configuration when the component is activated and exposes its address, its
 * operating mode and a bandwidth pool sized from its Mbps limits. start() must run before the
 * other methods, since conf and bwPool stay null until then. withHost makes per-host copies that
 * share one pool.
 */
package com.meldavik.vms.vxs.config;

import com.meldavik.stargate.media.BitUnit;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

@Component
public class JudiConfigurationImpl implements InterfaceConfig, Supplier<SharedBandwidthPool> {

	private JudiConfig conf;

	private SharedBandwidthPool bwPool;
	
	@Activate
	public void start() throws IOException {
		Class<JudiConfigurationImpl> clazz = JudiConfigurationImpl.class;
		String thisPid = clazz.getName();
		// Reads the config under this class's name as PID and passes a config built from the
		// Builder defaults as the default argument.
		this.conf = ConfigUtil.readConfig(thisPid, JudiConfig.class, JudiConfig.builder().build());
		this.bwPool = new SharedBandwidthPool(BitUnit.MEGABITS.toBits(conf.getMaxOutgoingMbps()), BitUnit.MEGABITS.toBits(conf.getMinPlaybackMbps()));
	}
	
	public JudiConfigurationImpl withHost(String hostBinding) {
		JudiConfigurationImpl copy = new JudiConfigurationImpl();
		copy.conf = JudiConfig.builder(conf).interfaceAddress(hostBinding).build();
		// The copy reuses this pool object instead of making a new one, so every copy returns the
		// same SharedBandwidthPool from get().
		copy.bwPool = this.bwPool;
		return copy;
	}

	@Override
	public Optional<String> getConfiguredLocalAddress() {
		return conf.getInterfaceAddress();
	}

	@Override
	public OperatingMode getOperatingMode() {
    return OperatingMode.fromString(conf.getMode());
	}

	@Override
	public SharedBandwidthPool get() {
		return bwPool;
	}

}
