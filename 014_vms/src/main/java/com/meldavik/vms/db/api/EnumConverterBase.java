package com.meldavik.vms.db.api;

import com.meldavik.vms.util.serialization.EnumUtil;

import javax.persistence.AttributeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores an enum constant as its toString value, the same text the REST API uses. A stored text
 * that names no constant, for example one written by a newer version, reads as the given
 * fallback constant instead of failing the whole row.
 *
 * @param <E> the enum type
 */
public abstract class EnumConverterBase<E extends Enum<E>> implements AttributeConverter<E, String> {

    private static final Logger LOG = LoggerFactory.getLogger(EnumConverterBase.class);

    private final EnumUtil<E> util;
    private final E unknownValue;

    protected EnumConverterBase(EnumUtil<E> util, E unknownValue) {
        this.util = util;
        this.unknownValue = unknownValue;
    }

    @Override
    public String convertToDatabaseColumn(E value) {
        return value != null ? value.toString() : null;
    }

    @Override
    public E convertToEntityAttribute(String dbValue) {
        if (dbValue == null) {
            return null;
        }
        return util.toEnum(dbValue).orElseGet(() -> {
            LOG.warn("Unknown value {} stored for {}, read as {}", dbValue, unknownValue.getDeclaringClass().getSimpleName(), unknownValue);
            return unknownValue;
        });
    }
}
