package org.miberel.schemas.soap.envelope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The detail of a SOAP 1.1 fault: any elements, as JAXB objects where their classes are known,
 * else as DOM elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "detail")
public class Detail {

    @XmlAnyElement(lax = true)
    protected List<Object> any = new ArrayList<>();

    public List<Object> getAny() {
        return any;
    }
}
