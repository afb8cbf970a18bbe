/*
 * Converts analytics detection zones in both directions between the camera's ONVIF-style ZoneList
 * and the application's gRPC AnalyticRulesConfiguration. The public methods walk every zone and
 * copy its name, id, sensitivity, severity and enabled flag directly. The private overloads of
 * getAnalyticType and getPolygon translate the object type and the point list. Point coordinates
 * are copied unchanged in both directions, so no scaling between coordinate systems happens here.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.schemas.onvif.advancedanalytics._1.DetectionZone;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectType;
import com.meldavik.schemas.onvif.advancedanalytics._1.ZoneList;
import com.meldavik.vms.pelcotools.grpc.AnalyticObjectType;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration;
import com.meldavik.vms.pelcotools.grpc.ObjectInZone;
import com.meldavik.vms.pelcotools.grpc.Point;
import com.meldavik.vms.pelcotools.grpc.Polygon;
import com.meldavik.vms.pelcotools.grpc.Resolution;

import org.onvif.ver10.schema.Vector;

public class AnalyticsMapper {
    private AnalyticsMapper() {

    }

    /**
     * Appends one ObjectInZone per camera zone to the caller's builder without clearing zones
     * already there, so calling it twice on the same builder duplicates them. Every zone gets the
     * same coordinate system, with width taken from xSize and height from ySize.
     */
    public static void mapCameraDataToAppData(ZoneList zoneList, Integer xSize, Integer ySize,
                                              AnalyticRulesConfiguration.Builder analyticRulesConfigBuilder) {

        zoneList.getDetectionZone().forEach(detectionZone -> {
            analyticRulesConfigBuilder.addDetectionZones(
                    ObjectInZone.newBuilder()
                            .setName(detectionZone.getFriendlyName())
                            .setId(detectionZone.getId())
                            .setType(getAnalyticType(detectionZone.getObjectType()))
                            .setSensitivity(detectionZone.getSensitivity())
                            .setEventSeverity(detectionZone.getSeverity())
                            .setEnabled(detectionZone.isEnabled())
                            .setPolygon(getPolygon(detectionZone.getPolygon()))
                            .setCoordinateSystem(Resolution.newBuilder()
                                    .setHeight(ySize)
                                    .setWidth(xSize)
                                    .build())
                            .build()
            );
        });

    }

    public static ZoneList mapAppDataToCameraData(AnalyticRulesConfigRequest analyticRulesConfigRequest) {
        ZoneList zones = new ZoneList();
        // Without a config the request yields an empty ZoneList rather than null.
        if (analyticRulesConfigRequest.hasConfig()) {
            analyticRulesConfigRequest.getConfig().getDetectionZonesList().forEach(objectInZone -> {
                DetectionZone detectionZone = new DetectionZone();
                detectionZone.setEnabled(objectInZone.getEnabled());
                detectionZone.setFriendlyName(objectInZone.getName());
                detectionZone.setId(objectInZone.getId());
                detectionZone.setSensitivity(objectInZone.getSensitivity());
                detectionZone.setSeverity(objectInZone.getEventSeverity());
                // PERSON and VEHICLE carry over; any other type is stored as a null object type,
                // because the reverse getAnalyticType returns null for it.
                detectionZone.setObjectType(getAnalyticType(objectInZone.getType()));
                detectionZone.setPolygon(getPolygon(objectInZone.getPolygon()));
                zones.getDetectionZone().add(detectionZone);
            });

        }

        return zones;
    }

    /**
     * Camera VEHICLE and PERSON map to the matching gRPC constant; any other object type becomes
     * UNKNOWN.
     */
    private static AnalyticObjectType getAnalyticType(ObjectType zoneType) {
        switch (zoneType) {
            case VEHICLE:
                return AnalyticObjectType.VEHICLE;
            case PERSON:
                return AnalyticObjectType.PERSON;
            default:
                return AnalyticObjectType.UNKNOWN;
        }
    }

    /**
     * Unlike the camera-to-app direction, there is no unknown fallback here: UNKNOWN or any other
     * value returns null.
     */
    private static ObjectType getAnalyticType(AnalyticObjectType zoneType) {
        switch (zoneType) {
            case VEHICLE:
                return ObjectType.VEHICLE;
            case PERSON:
                return ObjectType.PERSON;
            default:
                return null;
        }

    }

    private static Polygon getPolygon(org.onvif.ver10.schema.Polygon polygon) {
        Polygon.Builder polygonBuilder = Polygon.newBuilder();
        // Points are added in list order, so vertex order is kept; for example, a three-vertex
        // triangle yields three points in the same sequence.
        polygon.getPoint().forEach(vector -> polygonBuilder.addPoints(
                Point.newBuilder()
                        .setX(vector.getX())
                        .setY(vector.getY())
                        .build()
        ));
        return polygonBuilder.build();
    }

    private static org.onvif.ver10.schema.Polygon getPolygon(Polygon polygon) {
        org.onvif.ver10.schema.Polygon onvifPolygon = new org.onvif.ver10.schema.Polygon();

        // Each gRPC Point becomes a new Vector, appended to the list returned by getPoint(); an
        // empty points list yields a polygon with no points.
        polygon.getPointsList().forEach(point -> {
            Vector vector = new Vector();
            vector.setX(point.getX());
            vector.setY(point.getY());
            onvifPolygon.getPoint().add(vector);
        });

        return onvifPolygon;
    }
}
