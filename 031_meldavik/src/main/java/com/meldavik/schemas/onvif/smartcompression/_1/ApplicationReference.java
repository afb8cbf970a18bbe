package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Names the configuration a smart compression setting applies to: its type (e.g.
 * tt:VideoEncoderConfiguration) and token.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationReference")
public class ApplicationReference {

    @XmlAttribute(name = "Type", required = true)
    protected QName type;
    @XmlAttribute(name = "Token", required = true)
    protected String token;

    public QName getType() {
        return type;
    }

    public void setType(QName value) {
        this.type = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
