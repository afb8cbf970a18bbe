/*
 * Reads the interface settings on activation and exposes the optional local address through
 * InterfaceConfig. start must run before the getter is used; before that the getter returns null
 * rather than an empty Optional.
 */
package com.meldavik.vms.http;

import com.google.common.base.Preconditions;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Present only when a configuration under CONFIG_NAME exists.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = InterfaceConfigImpl.CONFIG_NAME)
public class InterfaceConfigImpl implements InterfaceConfig {

    static final String CONFIG_NAME = "com.meldavik.vms.interface";

    private final static Logger LOG = LoggerFactory.getLogger(InterfaceConfigImpl.class);

    private Optional<String> address;

    @Activate
    public void start() throws IOException {
        LOG.info("Loading interface configuration");
        // The default handed to readConfig is built with no address set.
        InterfaceConfiguration conf = ConfigUtil.readConfig(CONFIG_NAME, InterfaceConfiguration.class,
                InterfaceConfiguration.builder().build());
        Preconditions.checkNotNull(conf);
        // Stores the Optional as returned, empty when no address is configured. JettyEmbedder then
        // sets no host on its connectors.
        address = conf.getInterfaceAddress();
    }

    @Override
    public Optional<String> getConfiguredLocalAddress() {
        return address;
    }
}
