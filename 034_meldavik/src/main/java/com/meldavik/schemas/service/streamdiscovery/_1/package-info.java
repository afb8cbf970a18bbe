@XmlSchema(namespace = "urn:schemas-meldavik-com:service:StreamDiscovery:1")
package com.meldavik.schemas.service.streamdiscovery._1;

import javax.xml.bind.annotation.XmlSchema;
