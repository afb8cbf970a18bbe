package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.namespace.QName;

/**
 * The SoftwareUpdate service of a Meldavik device; its namespace is the service type listed in the device description.
 */
public class SoftwareUpdate {
    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:SoftwareUpdate:1", "SoftwareUpdate");
}
