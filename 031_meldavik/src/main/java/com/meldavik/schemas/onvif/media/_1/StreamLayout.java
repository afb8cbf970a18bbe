package com.meldavik.schemas.onvif.media._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * How the facets of a multi-sensor camera's stream are laid out.
 * The registry (ObjectFactory) names it; no code reads its content, so it maps no elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamLayout")
public class StreamLayout {
}
