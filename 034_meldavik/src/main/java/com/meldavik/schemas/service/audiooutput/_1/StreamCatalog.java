package com.meldavik.schemas.service.audiooutput._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamCatalog", propOrder = {"entries"})
public class StreamCatalog {
    @XmlElement(name = "Entries")
    protected StreamCatalog.Entries entries;

    public StreamCatalog.Entries getEntries() {
        return entries;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"streamParameters"})
    public static class Entries {
        @XmlElement(name = "StreamParameters")
        protected List<StreamParameters> streamParameters;

        public List<StreamParameters> getStreamParameters() {
            if (streamParameters == null) {
                streamParameters = new ArrayList<>();
            }
            return streamParameters;
        }
    }
}
