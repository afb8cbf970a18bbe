/*
 * Builds Serenity clients fluently without ever mutating a builder. Each setter returns a new
 * ClientBuilderImpl that holds a freshly built SerenityClientConfig plus the API version and
 * default accept type. with() makes every config change by copying the current config into a
 * Builder, applying one edit and building again. build() turns the final config into a
 * SerenityClient and wraps it in a SerenityClientImpl.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Function;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class ClientBuilderImpl implements SerenityClientBuilder {

    private SerenityClientConfig config;

    private String version = "4.3";

    private String defaultAccept = "application/vnd.meldavik.resource+json";

    /**
     * Starts from the config builder's defaults (30-second timeouts, no credentials or endpoint)
     * but switches request entity buffering on.
     */
    public ClientBuilderImpl() {
        this.config = SerenityClientConfig.builder().bufferingEntities(true).build();
    }

    private ClientBuilderImpl(final SerenityClientConfig config, final String version, final String defaultAccept) {
        this.config = config;
        this.version = version;
        this.defaultAccept = defaultAccept;
    }

    /**
     * An edit that leaves a required field null, such as a null TimeUnit passed to timeout, fails
     * here with NullPointerException from the config constructor.
     */
    private ClientBuilderImpl with(Function<SerenityClientConfig.Builder, SerenityClientConfig.Builder> consumer) {
        return new ClientBuilderImpl(consumer.apply(SerenityClientConfig.builder(config)).build(), version,
            defaultAccept);
    }

    @Override
    public SerenityClientBuilder credentials(String user, String password, String domain) {
        // The values are stored raw; SerenityClient Base64-encodes them when build() creates it.
        return with(builder -> builder.username(user).password(password).domain(domain));
    }

    @Override
    public SerenityClientBuilder authToken(String authToken) {
        return with(builder -> builder.authToken(authToken));
    }

    @Override
    public SerenityClientBuilder as(String alternativeUser) {
        return with(builder -> builder.runAsUser(alternativeUser));
    }

    @Override
    public SerenityClientBuilder timeout(int connectTimeout, int readTimeout, TimeUnit timeUnit) {
        return with(builder -> builder.connectTimeout(connectTimeout).readTimeout(readTimeout).timeoutUnit(timeUnit));
    }

    @Override
    public SerenityClientBuilder target(URI path) {
        return with(builder -> builder.endpoint(path));
    }

    @Override
    public SerenityClientBuilder version(String version) {
        return new ClientBuilderImpl(this.config, version, this.defaultAccept);
    }

    @Override
    public SerenityClientBuilder accept(String acceptType) {
        return new ClientBuilderImpl(this.config, this.version, acceptType);
    }

    @Override
    public com.meldavik.vms.serenity.client.api.SerenityClient build() {
        return new SerenityClientImpl(new SerenityClient(config), version, defaultAccept);
    }

}
