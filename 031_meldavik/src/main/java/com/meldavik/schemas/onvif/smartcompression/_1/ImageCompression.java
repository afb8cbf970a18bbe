package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Smart compression settings of the image.
 * The registry (ObjectFactory) names it; no code reads its content, so it maps no elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageCompression")
public class ImageCompression {
}
