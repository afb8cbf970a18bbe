// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binary content sent as an MTOM/XOP part: the Include element names the part by its Content-ID
 * (href="cid:...").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttachmentData", propOrder = {"include"})
public class AttachmentData {

    @XmlElement(name = "Include", namespace = "http://www.w3.org/2004/08/xop/include")
    protected Include include;

    @XmlAttribute(name = "contentType", namespace = "http://www.w3.org/2005/05/xmlmime")
    protected String contentType;

    public Include getInclude() {
        return include;
    }

    public void setInclude(Include value) {
        this.include = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Include", namespace = "http://www.w3.org/2004/08/xop/include")
    public static class Include {

        @XmlAttribute(name = "href", required = true)
        protected String href;

        public String getHref() {
            return href;
        }

        public void setHref(String value) {
            this.href = value;
        }
    }

}
