/*
 * Turns a JAX-RS BadRequestException into a 400 response. The JSON SerenityError body carries the
 * INVALID_VALUE code and the exception's message.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = RestSingleton.class)
public class BadRequestTranslator implements ExceptionMapper<BadRequestException>, RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(BadRequestTranslator.class);


    @Override
    public Response toResponse(BadRequestException exception) {

        // Passing the exception as the last argument makes SLF4J log its stack trace, but only at
        // debug level.
        LOG.debug("Bad request:", exception);
        return Response.status(Status.BAD_REQUEST)
            .header("Content-Type", MediaType.APPLICATION_JSON)
            .entity(SerenityError.builder()
                .code(SerenityCode.INVALID_VALUE)
                .message(exception.getMessage())
                .build()
            )
            .build();
    }
}
