/*
 * Value object that describes an event filter by its source only: a situation type, a service
 * reference, a source device id and an optional qualifier. The constructor normalises its input. A
 * null service becomes the NONE wildcard, and a missing device id is taken from a DEVICE service
 * or else becomes empty. equals and hashCode use all four fields, so instances built from
 * equivalent input compare equal.
 */
package com.meldavik.vms.domain.experts.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Objects;
import java.util.Optional;

/**
 * This represents the 'filtering' that is driven by the source of the EVENT
 * only. It does not include other criteria like position.
 */
public class EventSourceDescription {
    
	/**
	 * isSourceFilteringConfigured tests only the NONE type, never the "*" id.
	 */
	public final static ResourceRef NO_SERVICE_FILTER = new ResourceRef("*", ResourceTypeEnum.NONE);
	
    private final ResourceRef service;
    private final String situationType;
    private String sourceDeviceId;
    private String qualifier;
    
    public EventSourceDescription(String situationType, ResourceRef service) {
    	// Passing null for the device id lets the constructor copy it from a DEVICE service.
    	this(situationType, service, null, null);
    }
    
    public EventSourceDescription(String situationType, ResourceRef service, String sourceDeviceId, String qualifier) {
    	this.qualifier = qualifier;
    	// A null situation type fails at construction.
    	this.situationType = Preconditions.checkNotNull(situationType);
    	if(service == null) {
    	  this.service = NO_SERVICE_FILTER;
    	} else {
    	  this.service = service;
    	}
    	// For example, a null id with service ("cam1", DEVICE) yields "cam1"; an empty string is
    	// kept because it is not null.
    	if(sourceDeviceId == null && this.service.getType() == ResourceTypeEnum.DEVICE) {
    		this.sourceDeviceId = this.service.getId();
    	} else {
    		// This branch turns a null id into "".
    		this.sourceDeviceId = Strings.nullToEmpty(sourceDeviceId);
    	}
    }
    
    public ResourceRef getService() {
        return service;
    }

    /**
     * An explicitly passed NONE-typed reference also counts as unconfigured.
     */
    public boolean isSourceFilteringConfigured() {
    	return service.getType() != ResourceTypeEnum.NONE;
    }
    
	public String getSituationType() {
		return situationType;
	}

	public String getSourceDeviceId() {
		return sourceDeviceId;
	}
	
	public Optional<String> getQualifier() {
		return Optional.ofNullable(qualifier);
	}

    @Override
    public String toString() {
        // omitNullValues drops the qualifier from the output when it is null.
        return MoreObjects.toStringHelper(EventSourceDescription.class)
         .add("service", service)
         .add("situation", situationType)
         .add("sourceDeviceId", sourceDeviceId)
         .add("qualifier", qualifier)
         .omitNullValues()
         .toString();
    }

    @Override
    public boolean equals(Object obj) {
    	if(this == obj) {
    		return true;
    	}
    	
    	if(!(obj instanceof EventSourceDescription)) {
    		return false;
    	}
    	
    	EventSourceDescription that = (EventSourceDescription) obj;
    	// Because null and "" device ids are normalised alike, they compare equal.
    	return Objects.equals(this.service, that.service)
    	 && Objects.equals(this.situationType, that.situationType)
    	 && Objects.equals(this.sourceDeviceId, that.sourceDeviceId)
    	 && Objects.equals(this.qualifier, that.qualifier);
    }
    
    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the two consistent.
        return Objects.hash(service, situationType, sourceDeviceId, qualifier);
    }
    
	public EventSourceDescription withSituationType(String situationType) {
		// Reuses the already normalised device id, so the copy matches the original except for its
		// type.
		return new EventSourceDescription(situationType, service, sourceDeviceId, qualifier);
	}
}
