@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:licensing:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.licensing._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
