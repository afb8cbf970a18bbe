package com.meldavik.vms.db.api;

import java.sql.Time;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalTime;

/**
 * Stores a time of day as an SQL time, to the second.
 */
@Converter
public class LocalTimeConverter implements AttributeConverter<LocalTime, Time> {

    @Override
    public Time convertToDatabaseColumn(LocalTime localTime) {
        return localTime != null ? Time.valueOf(localTime.toString("HH:mm:ss")) : null;
    }

    @Override
    public LocalTime convertToEntityAttribute(Time time) {
        return time != null ? LocalTime.parse(time.toString()) : null;
    }
}
