@XmlSchema(namespace = "urn:schemas-meldavik-com:service:VideoOutput:1")
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlSchema;
