package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.Polygon;

/**
 * One object-in-zone detection zone of the camera's analytics: a polygon watched for objects of
 * one type, with its sensitivity and the severity of the events it raises.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DetectionZone", propOrder = {"polygon", "objectType", "sensitivity", "severity"})
public class DetectionZone {

    @XmlElement(name = "Polygon", required = true)
    protected Polygon polygon;
    @XmlElement(name = "ObjectType")
    protected ObjectType objectType;
    @XmlElement(name = "Sensitivity")
    protected int sensitivity;
    @XmlElement(name = "Severity")
    protected int severity;
    @XmlAttribute(name = "Id", required = true)
    protected String id;
    @XmlAttribute(name = "FriendlyName")
    protected String friendlyName;
    @XmlAttribute(name = "Enabled")
    protected boolean enabled;

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon value) {
        this.polygon = value;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType value) {
        this.objectType = value;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int value) {
        this.sensitivity = value;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int value) {
        this.severity = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String value) {
        this.friendlyName = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
