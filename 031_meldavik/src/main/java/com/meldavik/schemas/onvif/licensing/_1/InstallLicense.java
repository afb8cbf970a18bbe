package com.meldavik.schemas.onvif.licensing._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"licenseFile"})
@XmlRootElement(name = "InstallLicense")
public class InstallLicense {

    @XmlElement(name = "LicenseFile", required = true)
    protected String licenseFile;

    public void setLicenseFile(String value) {
        this.licenseFile = value;
    }
}
