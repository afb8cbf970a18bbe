package com.meldavik.vms.http.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes JSON bodies (any json or +json media type) with the default mapper of
 * ObjectMapperFactory, on servers and clients alike. The mapper is also given out as the
 * ObjectMapper context, so that modules registered on it apply to every body.
 */
@Provider
public class JsonJacksonProvider extends JacksonJsonProvider implements ContextResolver<ObjectMapper>
{
	private final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

	public JsonJacksonProvider()
	{
		setMapper(mapper);
	}

	@Override
	public ObjectMapper getContext(Class<?> type)
	{
		return mapper;
	}
}
