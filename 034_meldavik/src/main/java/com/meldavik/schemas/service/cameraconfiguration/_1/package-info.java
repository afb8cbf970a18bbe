@XmlSchema(namespace = "urn:schemas-meldavik-com:service:CameraConfiguration:1")
package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlSchema;
