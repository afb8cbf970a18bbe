package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data of an ObjectInZone analytics event: which zone, the object type, whether the zone is
 * now occupied, and the severity configured for the zone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectInZoneEvent", propOrder = {"objectType", "isZoneOccupied", "severity"})
@XmlRootElement(name = "ObjectInZoneEvent")
public class ObjectInZoneEvent {

    @XmlElement(name = "ObjectType")
    protected ObjectType objectType;
    @XmlElement(name = "IsZoneOccupied")
    protected boolean isZoneOccupied;
    @XmlElement(name = "Severity")
    protected int severity;
    @XmlAttribute(name = "Id")
    protected String id;
    @XmlAttribute(name = "FriendlyName")
    protected String friendlyName;

    public ObjectType getObjectType() {
        return objectType;
    }

    public boolean getIsZoneOccupied() {
        return isZoneOccupied;
    }

    public int getSeverity() {
        return severity;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
