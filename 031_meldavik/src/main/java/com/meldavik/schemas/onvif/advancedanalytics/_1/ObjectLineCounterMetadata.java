package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The state of one line counter carried in an analytics metadata frame: a uni-directional counter
 * reports its total count, a bi-directional one its left and right counts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectLineCounterMetadata", propOrder = {"totalCount", "leftCount", "rightCount"})
public class ObjectLineCounterMetadata {

    @XmlElement(name = "TotalCount")
    protected ObjectLineCountType totalCount;

    @XmlElement(name = "LeftCount")
    protected ObjectLineCountType leftCount;

    @XmlElement(name = "RightCount")
    protected ObjectLineCountType rightCount;

    @XmlAttribute(name = "Id", required = true)
    protected String id;

    @XmlAttribute(name = "Type")
    protected LineCounterType type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LineCounterType getType() {
        return type;
    }

    public void setType(LineCounterType type) {
        this.type = type;
    }

    public ObjectLineCountType getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(ObjectLineCountType totalCount) {
        this.totalCount = totalCount;
    }

    public ObjectLineCountType getLeftCount() {
        return leftCount;
    }

    public void setLeftCount(ObjectLineCountType leftCount) {
        this.leftCount = leftCount;
    }

    public ObjectLineCountType getRightCount() {
        return rightCount;
    }

    public void setRightCount(ObjectLineCountType rightCount) {
        this.rightCount = rightCount;
    }
}
