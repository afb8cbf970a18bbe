// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupFile", propOrder = {"name", "data"})
public class BackupFile {

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Data")
    protected AttachmentData data;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public AttachmentData getData() {
        return data;
    }

    public void setData(AttachmentData value) {
        this.data = value;
    }

}
