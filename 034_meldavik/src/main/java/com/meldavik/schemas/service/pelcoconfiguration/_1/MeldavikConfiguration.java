package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.namespace.QName;

/**
 * The device configuration service of a Meldavik device; its namespace is the service type listed in the device
 * description.
 */
public class MeldavikConfiguration {
    public static final QName SERVICE =
            new QName("urn:schemas-meldavik-com:service:PelcoConfiguration:1", "MeldavikConfiguration");
}
