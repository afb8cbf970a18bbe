// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

@XmlSchema(namespace = "http://www.onvif.org/ver10/deviceIO/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.deviceio.wsdl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
