@XmlSchema(namespace = "urn:schemas-meldavik-com:service:StreamConfiguration:1")
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlSchema;
