package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"moduleCatalog"})
@XmlRootElement(name = "GetModulesResponse")
public class GetModulesResponse {
    @XmlElement(name = "ModuleCatalog")
    protected ModuleCatalog moduleCatalog;

    public ModuleCatalog getModuleCatalog() {
        return moduleCatalog;
    }
}
