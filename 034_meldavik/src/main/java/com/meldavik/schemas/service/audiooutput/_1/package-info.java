@XmlSchema(namespace = "urn:schemas-meldavik-com:service:AudioOutput:1")
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlSchema;
