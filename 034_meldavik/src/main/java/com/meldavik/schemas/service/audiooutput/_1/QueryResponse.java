package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamCatalog"})
@XmlRootElement(name = "QueryResponse")
public class QueryResponse {
    @XmlElement(name = "StreamCatalog")
    protected StreamCatalog streamCatalog;

    public StreamCatalog getStreamCatalog() {
        return streamCatalog;
    }
}
