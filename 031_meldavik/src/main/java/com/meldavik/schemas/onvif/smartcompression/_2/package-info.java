@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:smartcompression:2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.smartcompression._2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
