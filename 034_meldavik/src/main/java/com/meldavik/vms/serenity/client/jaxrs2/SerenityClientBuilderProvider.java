/*
 * Lifecycle component that owns one SSL-capable JAX-RS client and a single ClientBuilderImpl
 * wrapping it. start() must run before get() or setUserAgent(). Every get() returns the same
 * builder, and stop() closes the shared client that the clients built from it use.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.inject.Provider;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SerenityClientBuilderProvider implements Provider<SerenityClientBuilder> {
	private static final Logger LOG = LoggerFactory.getLogger(SerenityClientBuilderProvider.class);
	private ClientBuilderImpl clientBuilder;
	private Client client;
	
	@Activate
	public void start() {
		client = new HttpClientBuilder().withSslSupport().build();
		clientBuilder = new ClientBuilderImpl(this.client);
	}
	
	@Deactivate
	public void stop() {
		this.client.close();
		LOG.info("Closing shared Serenity client");
	}

	@Override
	public SerenityClientBuilder get() {
		return clientBuilder;
	}
	
	/**
	 * Changes the shared builder in place, so only clients built after the call carry the new
	 * User-Agent.
	 */
	public void setUserAgent(String newUserAgent) {
	    clientBuilder.userAgent(newUserAgent);
	}
	
	
}
