/*
 * Reads request bodies sent as the patch media type into SerenityPatch objects and rejects any
 * patch that names a read-only field. The JAX-RS runtime calls isReadable to pick this reader and
 * then readFrom, which deserializes the stream with a shared Jackson mapper. The patch keys are
 * checked first against the base field enum and then against every field enum named by a Validate
 * annotation on the handler parameter. Malformed JSON becomes a 400, and a read-only key becomes a
 * client error carrying the READ_ONLY_FIELD code.
 */
package com.meldavik.vms.serenity.filters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class PatchReader implements MessageBodyReader<SerenityPatch>, RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(PatchReader.class);

    /**
     * Created once and shared by every call to readFrom.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
    private static final MediaType PATCH = new MediaType("application", "vnd.meldavik.patch+json");

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Both conditions must hold: a compatible media type alone is not enough when the handler
        // parameter is not a SerenityPatch or subtype.
        return PATCH.isCompatible(mediaType) && SerenityPatch.class.isAssignableFrom(type);
    }

    @Override
    public SerenityPatch readFrom(Class<SerenityPatch> targetClass,
                                  Type targetTypeGeneric,
                                  Annotation[] annotationsOnHandlerParameter,
                                  MediaType consumesType,
                                  MultivaluedMap<String, String> httpHeaders,
                                  InputStream entityStream) {
        try {
            SerenityPatch json = mapper.readValue(entityStream, targetClass);

            // Base fields are checked for every patch, whether or not the handler parameter
            // carries a Validate annotation.
            validate(json.getPatchKeys(), SerenityResource.BaseFieldEnum.class);

            // Each Validate annotation on the handler parameter adds a check against its own field
            // enum, so a patch must pass every one of them.
            Arrays.stream(annotationsOnHandlerParameter)
                    .filter((a) -> a.annotationType().equals(Validate.class))
                    .map(Validate.class::cast)
                    .forEach((a) -> {
                        LOG.debug("Validating patch against {}", a.value().getName());
                        // shoddy quasi-validation on the given Validate class, callers really shouldn't be misusing this class
                        Preconditions.checkState(a.value().getDeclaringClass().equals(targetClass.getDeclaringClass()), "Mismatch of validation and target type!");
                        validate(json.getPatchKeys(), a.value());
                    });

            return json;
        } catch (IOException ex) {
            // Only IOException from deserialization is turned into a 400 here; the validation
            // exceptions propagate unchanged.
            throw new BadRequestException("Invalid patch supplied", ex);
        }
    }

    /**
     * Throws IllegalStateException when the class is not an enum; for an enum it reports only the
     * first read-only constant, in declaration order, whose name appears in the keys.
     */
    private void validate(Set<String> keys, Class<? extends SerenityField> fieldEnum) {
        Preconditions.checkState(fieldEnum.getEnumConstants() != null, "Given class is NOT an enum");
        for (SerenityField<?> e : fieldEnum.getEnumConstants()) {
            if (e.getReadWrite() == SerenityField.ReadWriteEnum.R && keys.contains(e.getName())) {
                throw new ClientErrorException(ErrorResponse.buildErrorResponse(SerenityCode.READ_ONLY_FIELD, "Read Only", e.getName()));
            }
        }
    }

    /**
     * Runtime retention is needed because readFrom finds this annotation by reflection in the
     * handler parameter's annotation array.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Validate {
        Class<? extends SerenityField<?>> value();
    }
}
