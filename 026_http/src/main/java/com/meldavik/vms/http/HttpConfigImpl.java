/*
 * Loads the HTTP settings once on activation, checks the port values and copies them into plain
 * fields that the HttpConfig getters return. start must run before any getter is used; until then
 * both ports read 0 and HTTPS reads false.
 */
package com.meldavik.vms.http;

import com.google.common.base.Preconditions;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Present only when a configuration under CONFIG_NAME exists; without one the component is left
 * out.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = HttpConfigImpl.CONFIG_NAME)
public class HttpConfigImpl implements HttpConfig {

    private static final int MAX_PORT = 65535;
    static final String CONFIG_NAME = "com.meldavik.vms.http";

    private final static Logger LOG = LoggerFactory.getLogger(HttpConfigImpl.class);

    private int httpPort;
    private int httpsPort;
    private boolean httpsEnabled;

    @Activate
    public void start() throws IOException {
        LOG.info("Loading http configuration");
        // The default handed to readConfig is built by the Builder, so it carries the Builder's
        // port and HTTPS values.
        HttpConfiguration conf = ConfigUtil.readConfig(CONFIG_NAME, HttpConfiguration.class,
                HttpConfiguration.builder().build());
        Preconditions.checkNotNull(conf);

        // Ports must lie in 1..65535; a value such as 0 or 70000 makes checkArgument throw
        // IllegalArgumentException, and activation fails.
        Preconditions.checkArgument(conf.getHttpPort() > 0 && conf.getHttpPort() <= MAX_PORT);
        // The HTTPS port is range-checked only when HTTPS is enabled. With enableHttps false, a
        // value such as -1 passes and is still stored in httpsPort.
        Preconditions.checkArgument(!conf.isEnableHttps() || (conf.getHttpsPort() > 0 && conf.getHttpsPort() <= MAX_PORT));

        httpPort = conf.getHttpPort();
        httpsPort = conf.getHttpsPort();
        httpsEnabled = conf.isEnableHttps();
        LOG.info("Configured http server {}", conf);
    }

    @Override
    public int getHttpPort() {
        return httpPort;
    }

    @Override
    public int getHttpsPort() {
        return httpsPort;
    }

    @Override
    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }
}
