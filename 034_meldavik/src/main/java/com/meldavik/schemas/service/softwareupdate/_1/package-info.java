@XmlSchema(namespace = "urn:schemas-meldavik-com:service:SoftwareUpdate:1")
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlSchema;
