package com.meldavik.schemas.onvif.deviceio._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"storageOutputs"})
@XmlRootElement(name = "GetStorageOutputsResponse")
public class GetStorageOutputsResponse {

    @XmlElement(name = "StorageOutputs")
    protected List<StorageOutput> storageOutputs;

    public List<StorageOutput> getStorageOutputs() {
        if (storageOutputs == null) {
            storageOutputs = new ArrayList<>();
        }
        return storageOutputs;
    }

}
