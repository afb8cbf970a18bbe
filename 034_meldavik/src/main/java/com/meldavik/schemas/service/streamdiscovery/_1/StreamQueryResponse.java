package com.meldavik.schemas.service.streamdiscovery._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"connectionList"})
@XmlRootElement(name = "StreamQueryResponse")
public class StreamQueryResponse {
    @XmlElement(name = "ConnectionList")
    protected StreamQueryResponse.ConnectionList connectionList;

    public StreamQueryResponse.ConnectionList getConnectionList() {
        return connectionList;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"connectionURL"})
    public static class ConnectionList {
        @XmlElement(name = "ConnectionURL")
        protected List<ConnectionURL> connectionURL;

        public List<ConnectionURL> getConnectionURL() {
            if (connectionURL == null) {
                connectionURL = new ArrayList<>();
            }
            return connectionURL;
        }
    }
}
