@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:analytics:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
