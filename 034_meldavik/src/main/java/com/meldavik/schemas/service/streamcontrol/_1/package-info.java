@XmlSchema(namespace = "urn:schemas-meldavik-com:service:StreamControl:1")
package com.meldavik.schemas.service.streamcontrol._1;

import javax.xml.bind.annotation.XmlSchema;
