package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.db.api.DataStoreContraintVolationException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.types.SerenityCode;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = RestSingleton.class)
public class DataStoreConstraintViolationTranslator implements ExceptionMapper<DataStoreContraintVolationException>, RestSingleton  {

    private static final Logger LOG = LoggerFactory.getLogger(DataStoreConstraintViolationTranslator.class);

    @Override
    public Response toResponse(DataStoreContraintVolationException exception) {
        LOG.debug("Constraint violated:", exception);
        return ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT);
    }
}
