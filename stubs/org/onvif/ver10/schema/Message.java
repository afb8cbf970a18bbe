// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"source", "data"})
@XmlRootElement(name = "Message")
public class Message {

    @XmlElement(name = "Source")
    protected ItemList source;

    @XmlElement(name = "Data")
    protected ItemList data;

    @XmlAttribute(name = "UtcTime", required = true)
    protected XMLGregorianCalendar utcTime;

    @XmlAttribute(name = "PropertyOperation")
    protected PropertyOperation propertyOperation;

    public ItemList getSource() {
        return source;
    }

    public ItemList getData() {
        return data;
    }

    public XMLGregorianCalendar getUtcTime() {
        return utcTime;
    }

    public PropertyOperation getPropertyOperation() {
        return propertyOperation;
    }

}
