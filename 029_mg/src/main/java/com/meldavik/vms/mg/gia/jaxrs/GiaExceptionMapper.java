/*
 * JAX-RS provider that turns any RuntimeException escaping a resource into an empty 500 response,
 * first logging the exception and its stack trace at error level.
 */
package com.meldavik.vms.mg.gia.jaxrs;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class GiaExceptionMapper implements ExceptionMapper<RuntimeException> {
	private static final Logger LOG = LoggerFactory.getLogger(GiaExceptionMapper.class);

	@Override
	public Response toResponse(RuntimeException exception) {
		LOG.error("A 500 was returned", exception);
		return Response.serverError().build();
	}

}
