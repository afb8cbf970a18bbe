@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:media:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.media._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
