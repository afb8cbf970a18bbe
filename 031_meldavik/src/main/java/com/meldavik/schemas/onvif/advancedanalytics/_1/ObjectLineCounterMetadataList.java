package com.meldavik.schemas.onvif.advancedanalytics._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The line counters an analytics metadata frame carries in its ObjectLineCounters element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectLineCounterMetadataList", propOrder = {"objectLineCounterMetadata"})
@XmlRootElement(name = "ObjectLineCounters")
public class ObjectLineCounterMetadataList {

    @XmlElement(name = "ObjectLineCounter")
    protected List<ObjectLineCounterMetadata> objectLineCounterMetadata;

    public List<ObjectLineCounterMetadata> getObjectLineCounterMetadata() {
        if (objectLineCounterMetadata == null) {
            objectLineCounterMetadata = new ArrayList<>();
        }
        return objectLineCounterMetadata;
    }
}
