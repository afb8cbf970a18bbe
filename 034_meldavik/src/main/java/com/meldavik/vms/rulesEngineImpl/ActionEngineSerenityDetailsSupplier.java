package com.meldavik.vms.rulesEngineImpl;

import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.impl.SerenityDetailsSupplier;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;

import java.net.MalformedURLException;
import java.net.URL;

@Component
public class ActionEngineSerenityDetailsSupplier implements SerenityDetailsSupplier {

    private SerenityClientBuilder builder;
    private HttpConfig httpConfig;
    private InterfaceConfig interfaceConfig;
    private ProductInformation productInfo;

    @Inject
    public ActionEngineSerenityDetailsSupplier(HttpConfig httpConfig, SerenityClientBuilder clientBuilder,
            InterfaceConfig interfaceConfig, ProductInformation productInfo) {
        builder = clientBuilder;
        this.httpConfig = httpConfig;
        this.interfaceConfig = interfaceConfig;
        this.productInfo = productInfo;
    }

    @Override
    public String getSerenityVersion() {
        return "5.5";
    }

    @Override
    public URL getSerenityUrl() {
        try {
            return new URL("https",
                    interfaceConfig.getConfiguredLocalAddress().orElse("127.0.0.1"),
                    httpConfig.getHttpsPort(), "/");
        } catch (MalformedURLException e) {
            // Rethrown unchecked, so callers of getSerenityUrl need not handle
            // MalformedURLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getSourceDeviceIdForEvents() {
        return productInfo.getDeviceId();
    }

    @Override
    public SerenityClientBuilder getSerenityClientBuilder() {
        // Uses the same host fallback and port as getSerenityUrl, so the client and the URL point
        // at one endpoint.
        return builder.target(interfaceConfig.getConfiguredLocalAddress().orElse("127.0.0.1"),
                httpConfig.getHttpsPort(), true);
    }
}
