/*
 * Registers every injected RestSingleton instance with the RestServlet when it is constructed;
 * each instance that is new to the servlet's set signals a reload.
 */
package com.meldavik.vms.http;

import com.google.inject.Inject;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class RestSingletonRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(RestSingletonRegistrar.class);

    @Inject
    public RestSingletonRegistrar(RestServlet restlet, Set<RestSingleton> singletons) {
        LOG.info("Registering singletons {}", singletons);
        singletons.forEach(restlet::registerHandler);
    }
}
