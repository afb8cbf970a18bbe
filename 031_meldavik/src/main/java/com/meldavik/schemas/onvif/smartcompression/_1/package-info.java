@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:smartcompression:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
