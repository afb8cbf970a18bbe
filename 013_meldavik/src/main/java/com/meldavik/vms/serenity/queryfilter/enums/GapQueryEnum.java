package com.meldavik.vms.serenity.queryfilter.enums;

/**
 * The query parameters of a data source's gaps (the recording gaps found in a time range, paged
 * by count), by their names in lower case; the aggregation handlers forward these to the member
 * that records the data source.
 */
public enum GapQueryEnum {
    SEARCH_START_TIME,
    SEARCH_END_TIME,
    COUNT,
    ;
}
