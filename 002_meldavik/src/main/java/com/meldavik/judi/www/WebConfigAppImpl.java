package com.meldavik.judi.www;

import com.google.inject.Inject;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class WebConfigAppImpl {

	private static final Logger LOG = LoggerFactory.getLogger(WebConfigAppImpl.class);

	private static final String HTTP_ROOT = "/webconfig/*";

	private static final String RESOURCEPATH = "resources/www/";

	private HttpContentHost httpService;

	@Inject
	public void bindHttpContentHost(HttpContentHost httpService) {
		this.httpService = httpService;
	}

	@Activate
	protected synchronized void start() throws Exception {
		// bindHttpContentHost must have run before activation, or httpService is still null here.
		httpService.addStaticContent(HTTP_ROOT, RESOURCEPATH);
        LOG.info("WebConfig servlet registered at {} using {}", HTTP_ROOT, RESOURCEPATH);
	}
}
