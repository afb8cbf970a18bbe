package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.MessageOrBuilder;

/**
 * Shared read view of a built WrongWayZone and its Builder. The has methods report presence only
 * for the message fields, because the angle uses 0 to mean unset.
 */
public interface WrongWayZoneOrBuilder extends
    // @@protoc_insertion_point(interface_extends:pelcotools.WrongWayZone)
    MessageOrBuilder {

  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  boolean hasDirectionalVector();
  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  DirectionalVector getDirectionalVector();
  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  DirectionalVectorOrBuilder getDirectionalVectorOrBuilder();

  /**
   * <code>optional uint32 min_trigger_angle = 2;</code>
   */
  int getMinTriggerAngle();

  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  boolean hasPolygon();
  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  Polygon getPolygon();
  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  PolygonOrBuilder getPolygonOrBuilder();
}
