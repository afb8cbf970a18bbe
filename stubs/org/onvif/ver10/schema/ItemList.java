// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemList", propOrder = {"simpleItem", "elementItem"})
public class ItemList {

    @XmlElement(name = "SimpleItem")
    protected List<ItemList.SimpleItem> simpleItem;

    @XmlElement(name = "ElementItem")
    protected List<ItemList.ElementItem> elementItem;

    public List<ItemList.SimpleItem> getSimpleItem() {
        if (simpleItem == null) {
            simpleItem = new ArrayList<>();
        }
        return this.simpleItem;
    }

    public List<ItemList.ElementItem> getElementItem() {
        if (elementItem == null) {
            elementItem = new ArrayList<>();
        }
        return this.elementItem;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class SimpleItem {

        @XmlAttribute(name = "Name", required = true)
        protected String name;

        @XmlAttribute(name = "Value", required = true)
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class ElementItem {

        @XmlAnyElement(lax = true)
        protected Object any;

        @XmlAttribute(name = "Name", required = true)
        protected String name;

        public Object getAny() {
            return any;
        }

        public void setAny(Object value) {
            this.any = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

    }
}
