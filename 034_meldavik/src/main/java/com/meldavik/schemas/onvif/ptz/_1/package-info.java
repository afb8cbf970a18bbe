@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:ptz:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.ptz._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
