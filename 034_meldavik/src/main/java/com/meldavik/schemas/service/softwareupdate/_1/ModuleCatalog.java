package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleCatalog", propOrder = {"packageVersion"})
public class ModuleCatalog {
    @XmlElement(name = "PackageVersion")
    protected String packageVersion;

    public String getPackageVersion() {
        return packageVersion;
    }
}
