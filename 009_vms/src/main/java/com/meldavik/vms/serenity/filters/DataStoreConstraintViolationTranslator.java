/*
 * Maps a data store constraint violation to an error response built by ErrorResponse with the
 * CONFLICT code. The exception's message is not passed to the client.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.types.SerenityCode;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = RestSingleton.class)
public class DataStoreConstraintViolationTranslator implements ExceptionMapper<DataStoreConstraintViolationException>, RestSingleton  {

    private static final Logger LOG = LoggerFactory.getLogger(DataStoreConstraintViolationTranslator.class);

    @Override
    public Response toResponse(DataStoreConstraintViolationException exception) {
        // The stack trace is logged at debug level only.
        LOG.debug("Constraint violated:", exception);
        return ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT);
    }
}
