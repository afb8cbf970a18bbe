@XmlSchema(namespace = "urn:schemas-meldavik-com:service:PelcoConfiguration:1")
package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlSchema;
