package com.meldavik.schemas.onvif.licensing._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The names of the features a camera can be licensed for, carried as an extension of the
 * analytics service capabilities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"featureName"})
@XmlRootElement(name = "LicensableFeatures")
public class LicensableFeatures {

    @XmlElement(name = "FeatureName")
    protected List<String> featureName;

    public List<String> getFeatureName() {
        if (featureName == null) {
            featureName = new ArrayList<>();
        }
        return featureName;
    }
}
