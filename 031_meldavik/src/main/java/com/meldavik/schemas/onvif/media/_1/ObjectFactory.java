/*
 * Registers a JAXB factory whose creators hand the XML binding fresh, empty StreamFacet and
 * StreamLayout objects.
 */
package com.meldavik.schemas.onvif.media._1;

import javax.xml.bind.annotation.XmlRegistry;


@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public StreamFacet createStreamFacet() {
        return new StreamFacet();
    }

    public StreamLayout createStreamLayout() {
        return new StreamLayout();
    }

}
