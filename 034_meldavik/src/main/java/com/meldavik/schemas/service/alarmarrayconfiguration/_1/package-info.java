@XmlSchema(namespace = "urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1")
package com.meldavik.schemas.service.alarmarrayconfiguration._1;

import javax.xml.bind.annotation.XmlSchema;
