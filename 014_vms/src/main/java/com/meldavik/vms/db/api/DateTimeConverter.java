package com.meldavik.vms.db.api;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * Stores a DateTime as an SQL timestamp. Only the instant is kept, so a value read back is in the
 * default time zone.
 */
@Converter
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {

    @Override
    public Timestamp convertToDatabaseColumn(DateTime dateTime) {
        return dateTime != null ? new Timestamp(dateTime.getMillis()) : null;
    }

    @Override
    public DateTime convertToEntityAttribute(Timestamp timestamp) {
        return timestamp != null ? new DateTime(timestamp.getTime()) : null;
    }
}
