@XmlSchema(namespace = "urn:schemas-meldavik-com:service:RelayArrayConfiguration:1")
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlSchema;
