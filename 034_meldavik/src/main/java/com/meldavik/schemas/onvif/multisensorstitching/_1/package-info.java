@XmlSchema(namespace = "urn:schemas-meldavik-com:onvif:multisensorstitching:1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.schemas.onvif.multisensorstitching._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
