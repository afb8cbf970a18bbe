@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:deviceIO:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.deviceio._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
