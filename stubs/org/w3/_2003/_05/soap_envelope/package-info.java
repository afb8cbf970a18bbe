// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

@XmlSchema(namespace = "http://www.w3.org/2003/05/soap-envelope", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
