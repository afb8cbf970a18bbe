package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The capabilities of the smart compression service.
 * The registry (ObjectFactory) names it; no code reads its content, so it maps no elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCompressionCapabilities")
public class SmartCompressionCapabilities {
}
