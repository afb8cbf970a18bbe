package com.meldavik.vms.serenity.handler.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A date-time request parameter in ISO-8601, e.g. 2017-03-01T12:00:00.000Z, kept in UTC.
 */
public class DateTimeParam extends BaseParam<DateTime> {

    public DateTimeParam(String input) {
        super(input);
    }

    @Override
    protected DateTime parse(String input) {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(input.trim())
                .withZone(DateTimeZone.UTC);
    }
}
