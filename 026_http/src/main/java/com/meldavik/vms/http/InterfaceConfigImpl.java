package com.meldavik.vms.http;

import com.google.common.base.Preconditions;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.util.Optional;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activated eagerly, and only once a configuration under CONFIG_NAME exists.
 */
@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true, configurationPid = InterfaceConfigImpl.CONFIG_NAME)
public class InterfaceConfigImpl implements InterfaceConfig {

    static final String CONFIG_NAME = "com.meldavik.vms.interface";

    private final static Logger LOG = LoggerFactory.getLogger(InterfaceConfigImpl.class);

    private Optional<String> address;

    @Activate
    public void start() throws IOException {
        LOG.info("Loading interface configuration");
        // The default passed here has no address, and the value read is checked for null before
        // use.
        InterfaceConfiguration conf = ConfigUtil.readConfig(CONFIG_NAME, InterfaceConfiguration.class,
                InterfaceConfiguration.builder().build());
        Preconditions.checkNotNull(conf);
        address = conf.getInterfaceAddress();
    }

    @Override
    public Optional<String> getConfiguredLocalAddress() {
        return address;
    }
}
