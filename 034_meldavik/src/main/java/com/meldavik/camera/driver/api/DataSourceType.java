package com.meldavik.camera.driver.api;

/**
 * The kind of stream a data source delivers. The lower-case name is the suffix of a data source id
 * ("cam1:video").
 */
public enum DataSourceType {
    VIDEO,
    AUDIO,
    METADATA
}
