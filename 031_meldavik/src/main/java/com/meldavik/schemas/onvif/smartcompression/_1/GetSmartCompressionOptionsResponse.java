package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"overall"})
@XmlRootElement(name = "GetSmartCompressionOptionsResponse")
public class GetSmartCompressionOptionsResponse {

    @XmlElement(name = "Overall", required = true)
    protected OverallCompressionOptions overall;

    public OverallCompressionOptions getOverall() {
        return overall;
    }
}
