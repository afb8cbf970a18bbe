package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by the message and its builder, so callers can read zones from either one
 * without building first.
 */
public interface AnalyticRulesConfigurationOrBuilder extends
        // @@protoc_insertion_point(interface_extends:pelcotools.AnalyticRulesConfiguration)
        MessageOrBuilder {

    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    List<ObjectInZone> 
		getDetectionZonesList();
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    ObjectInZone getDetectionZones(int index);
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    int getDetectionZonesCount();
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    List<? extends ObjectInZoneOrBuilder> 
		getDetectionZonesOrBuilderList();
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    ObjectInZoneOrBuilder getDetectionZonesOrBuilder(
            int index);
}
