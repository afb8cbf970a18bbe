package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Distinguishers", propOrder = {"fixed", "ptz", "dome", "viewobject"})
public class Distinguishers {
    @XmlElement(name = "Fixed")
    protected Integer fixed;
    @XmlElement(name = "Ptz")
    protected Integer ptz;
    @XmlElement(name = "Dome")
    protected Integer dome;
    @XmlElement(name = "Viewobject")
    protected Integer viewobject;

    public Integer getFixed() {
        return fixed;
    }

    public void setFixed(Integer value) {
        this.fixed = value;
    }

    public Integer getPtz() {
        return ptz;
    }

    public void setPtz(Integer value) {
        this.ptz = value;
    }

    public Integer getDome() {
        return dome;
    }

    public void setDome(Integer value) {
        this.dome = value;
    }

    public Integer getViewobject() {
        return viewobject;
    }
}
