/*
 * Translates analytic rule zones in both directions between the camera driver's ONVIF analytics
 * classes and the gRPC messages the app uses. mapCameraDataToAppData walks the zones read from a
 * camera, fills the fields shared by every zone, then lets setZoneTypeFields add the detection,
 * wrong-way or line-counter part. mapAppDataToCameraData goes the other way, creating the matching
 * camera zone subclass from each message's analytic type and then copying the shared fields. The
 * private overloads convert polygons, points, direction vectors, line-counter types and event
 * triggers, one overload for each direction.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.protobuf.Duration;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.schemas.onvif.advancedanalytics._1.BaseZone;
import com.meldavik.schemas.onvif.advancedanalytics._1.CounterEventTrigger;
import com.meldavik.schemas.onvif.advancedanalytics._1.DetectionZone;
import com.meldavik.schemas.onvif.advancedanalytics._1.DirectionalVector;
import com.meldavik.schemas.onvif.advancedanalytics._1.LineCounterType;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectLineCounter;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectType;
import com.meldavik.schemas.onvif.advancedanalytics._1.Quadrilateral;
import com.meldavik.schemas.onvif.advancedanalytics._1.WrongWayZone;
import com.meldavik.vms.pelcotools.grpc.AnalyticObject;
import com.meldavik.vms.pelcotools.grpc.AnalyticObjectType;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration;
import com.meldavik.vms.pelcotools.grpc.AnalyticType;
import com.meldavik.vms.pelcotools.grpc.EventTrigger;
import com.meldavik.vms.pelcotools.grpc.Line;
import com.meldavik.vms.pelcotools.grpc.ObjectInZone;
import com.meldavik.vms.pelcotools.grpc.Point;
import com.meldavik.vms.pelcotools.grpc.Polygon;
import com.meldavik.vms.pelcotools.grpc.Resolution;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.Vector;

public class AnalyticsMapper {

    private static final int DEFAULT_SENSITIVITY = 50;

    private AnalyticsMapper() { }

    /**
     * Appends one AnalyticObject per camera zone to the caller's configuration builder, in the
     * zone list's order; an empty zone list adds nothing. Resolution, PTZ preset and minimum
     * confidence come from the zones container, so every object built in one call carries the same
     * values for them.
     */
    public static void mapCameraDataToAppData(AdvancedAnalyticZones analyticZones,
            AnalyticRulesConfiguration.Builder analyticRulesConfigBuilder) {
        int xSize = analyticZones.getXSize();
        int ySize = analyticZones.getYSize();
        // A zone set with no PTZ preset token is sent as an empty string.
        String ptzPreset = analyticZones.getPtzPresetToken().orElse("");
        List<BaseZone> zoneList = analyticZones.getAnalyticObjectList();

        // One builder serves every zone; each build() call takes a snapshot, and the shared
        // setters below overwrite their fields on every pass.
        AnalyticObject.Builder analyticZoneBuilder = AnalyticObject.newBuilder();
        zoneList.forEach(zone -> {
            analyticZoneBuilder.setName(zone.getFriendlyName())
                    .setId(zone.getId())
                    .setType(getAnalyticType(zone.getObjectType()))
                    .setEventSeverity(zone.getSeverity())
                    .setEnabled(zone.isEnabled())
                    .setPtzPreset(ptzPreset)
                    .setMinimumConfidence(analyticZones.getMinimumConfidence())
                    .setCoordinateSystem(Resolution.newBuilder().setHeight(ySize).setWidth(xSize));
            // Adds the analytic type and the type-specific sub-message, so it has to run before
            // build().
            setZoneTypeFields(zone, analyticZoneBuilder);

            analyticRulesConfigBuilder.addAnalyticObjects(analyticZoneBuilder.build());
        });
    }

    /**
     * Picks the branch with an instanceof chain. A zone that is none of the three subclasses gets
     * no analytic type or sub-message from here, only the shared fields set by the caller.
     */
    private static void setZoneTypeFields(BaseZone zone, AnalyticObject.Builder analyticZoneBuilder) {
        if (zone instanceof DetectionZone) {
            DetectionZone detectionZone = (DetectionZone) zone;
            analyticZoneBuilder.setAnalyticType(AnalyticType.OBJECT_IN_ZONE);
            ObjectInZone.Builder objectInZoneBuilder = ObjectInZone.newBuilder();
            objectInZoneBuilder.setPolygon(getPolygon(detectionZone.getPolygon()));
            objectInZoneBuilder.setSensitivity(detectionZone.getSensitivity());

            analyticZoneBuilder.setObjectInZone(objectInZoneBuilder.build());
        } else if (zone instanceof WrongWayZone) {
            WrongWayZone wrongWayZone = (WrongWayZone) zone;
            analyticZoneBuilder.setAnalyticType(AnalyticType.WRONG_WAY_ZONE);
            com.meldavik.vms.pelcotools.grpc.WrongWayZone.Builder wrongWayZoneBuilder
                    = com.meldavik.vms.pelcotools.grpc.WrongWayZone.newBuilder();
            wrongWayZoneBuilder.setDirectionalVector(getDirection(wrongWayZone.getDirection()));
            // The wrong-way area is kept on the camera as a Quadrilateral and is sent to the app
            // as a general Polygon with the same points in the same order.
            wrongWayZoneBuilder.setPolygon(getPolygon(wrongWayZone.getQuadrilateral()));
            wrongWayZoneBuilder.setMinTriggerAngle(wrongWayZone.getMinTriggerAngle());

            analyticZoneBuilder.setWrongWayZone(wrongWayZoneBuilder.build());
        } else if (zone instanceof ObjectLineCounter) {
            ObjectLineCounter objectLineCounter = (ObjectLineCounter) zone;
            analyticZoneBuilder.setAnalyticType(AnalyticType.OBJECT_LINE_COUNTER);
            com.meldavik.vms.pelcotools.grpc.ObjectLineCounter.Builder lineCounterBuilder
                    = com.meldavik.vms.pelcotools.grpc.ObjectLineCounter.newBuilder();
            lineCounterBuilder.setDetectionLine(getLine(objectLineCounter.getStartPoint(),
                    objectLineCounter.getEndPoint()));
            lineCounterBuilder.setLineCounterType(getLineCounterType(objectLineCounter.getType()));
            lineCounterBuilder.setEventTrigger(getEventTrigger(objectLineCounter.getEventTrigger()));

            // Generated protobuf setters throw NullPointerException on null, so a label is set
            // only when the camera provides one.
            if (objectLineCounter.getLeftLabel() != null) {
                lineCounterBuilder.setLeftLabel(objectLineCounter.getLeftLabel());
            }
            if (objectLineCounter.getRightLabel() != null) {
                lineCounterBuilder.setRightLabel(objectLineCounter.getRightLabel());
            }

            analyticZoneBuilder.setObjectLineCounter(lineCounterBuilder.build());
        }
    }

    /**
     * Returns a new list of camera zones with at most one zone per app object, keeping the input
     * order. Objects whose analytic type matches no case are left out.
     */
    public static List<BaseZone> mapAppDataToCameraData(List<AnalyticObject> analyticZoneList) {
        List<BaseZone> zones = new ArrayList<>();
        analyticZoneList.forEach(analyticZone -> {
            // Stays null for analytic types no case handles, and the null check below then skips
            // the object.
            BaseZone zone = null;
            switch (analyticZone.getAnalyticType()) {
                case OBJECT_IN_ZONE:
                    // Sensitivity is taken from the app message.
                    zone = new DetectionZone();
                    ((DetectionZone) zone).setSensitivity(analyticZone.getObjectInZone().getSensitivity());
                    ((DetectionZone) zone).setPolygon(getPolygon(analyticZone.getObjectInZone().getPolygon()));
                    break;

                case WRONG_WAY_ZONE:
                    // The polygon's points are copied as they are, with no check that there are
                    // four. The minimum trigger angle is taken from the app message.
                    zone = new WrongWayZone();
                    ((WrongWayZone) zone).setQuadrilateral(getQuadrilateral(analyticZone.getWrongWayZone().getPolygon()));
                    ((WrongWayZone) zone).setDirection(getDirection(analyticZone.getWrongWayZone().getDirectionalVector()));
                    ((WrongWayZone) zone).setMinTriggerAngle(analyticZone.getWrongWayZone().getMinTriggerAngle());
                    break;

                case OBJECT_LINE_COUNTER:
                    zone = new ObjectLineCounter();
                    ((ObjectLineCounter) zone).setStartPoint(getVector(
                            analyticZone.getObjectLineCounter().getDetectionLine().getStartPoint()));
                    ((ObjectLineCounter) zone).setEndPoint(getVector(
                            analyticZone.getObjectLineCounter().getDetectionLine().getEndPoint()));
                    ((ObjectLineCounter) zone).setLeftLabel(
                            analyticZone.getObjectLineCounter().getLeftLabel());
                    ((ObjectLineCounter) zone).setRightLabel(
                            analyticZone.getObjectLineCounter().getRightLabel());
                    ((ObjectLineCounter) zone).setType(getLineCounterType(
                            analyticZone.getObjectLineCounter().getLineCounterTypeValue()));
                    ((ObjectLineCounter) zone).setEventTrigger(getEventTrigger(
                            analyticZone.getObjectLineCounter().getEventTrigger()));
                    break;
                default:
                    break;
            }

            // These fields are shared by every zone subclass, so they are set once after the
            // switch.
            if (zone != null) {
                zone.setEnabled(analyticZone.getEnabled());
                zone.setFriendlyName(analyticZone.getName());
                zone.setId(analyticZone.getId());
                zone.setSeverity(analyticZone.getEventSeverity());
                // App object types other than PERSON and VEHICLE become a null object type.
                zone.setObjectType(getAnalyticType(analyticZone.getType()));
                zones.add(zone);
            }
        });
        return zones;
    }

    /**
     * Camera-to-app mapping; any value other than PERSON and VEHICLE becomes UNKNOWN.
     */
    private static AnalyticObjectType getAnalyticType(ObjectType zoneType) {
        switch (zoneType) {
            case PERSON:
                return AnalyticObjectType.PERSON;
            case VEHICLE:
                return AnalyticObjectType.VEHICLE;
            default:
                return AnalyticObjectType.UNKNOWN;
        }
    }

    /**
     * App-to-camera mapping; any value other than PERSON and VEHICLE gives null, not a default.
     */
    private static ObjectType getAnalyticType(AnalyticObjectType zoneType) {
        switch (zoneType) {
            case PERSON:
                return ObjectType.PERSON;
            case VEHICLE:
                return ObjectType.VEHICLE;
            default:
                return null;
        }
    }

    /**
     * Copies each ONVIF vector into an app Point, keeping the order, so an empty polygon gives a
     * polygon with no points.
     */
    private static Polygon getPolygon(org.onvif.ver10.schema.Polygon polygon) {
        Polygon.Builder polygonBuilder = Polygon.newBuilder();
        polygon.getPoint().forEach(vector ->
                polygonBuilder.addPoints(Point.newBuilder().setX(vector.getX()).setY(vector.getY()).build())
        );

        return polygonBuilder.build();
    }

    /**
     * Does the same as the Polygon overload above, for the Quadrilateral the wrong-way zone
     * stores.
     */
    private static Polygon getPolygon(Quadrilateral quadrilateral) {
        Polygon.Builder polygonBuilder = Polygon.newBuilder();
        quadrilateral.getPoint().forEach(vector ->
                polygonBuilder.addPoints(Point.newBuilder().setX(vector.getX()).setY(vector.getY()).build())
        );

        return polygonBuilder.build();
    }

    /**
     * Builds a new ONVIF polygon by adding a Vector for each app point to the list that getPoint()
     * returns.
     */
    private static org.onvif.ver10.schema.Polygon getPolygon(Polygon polygon) {
        org.onvif.ver10.schema.Polygon onvifPolygon = new org.onvif.ver10.schema.Polygon();
        polygon.getPointsList().forEach(point -> {
            Vector vector = new Vector();
            vector.setX(point.getX());
            vector.setY(point.getY());
            onvifPolygon.getPoint().add(vector);
        });

        return onvifPolygon;
    }

    /**
     * Adds every point to the quadrilateral whatever the count, so a five-point polygon gives a
     * five-point quadrilateral.
     */
    private static Quadrilateral getQuadrilateral(Polygon polygon) {
        Quadrilateral quadrilateral = new Quadrilateral();
        polygon.getPointsList().forEach(point -> {
            Vector vector = new Vector();
            vector.setX(point.getX());
            vector.setY(point.getY());
            quadrilateral.getPoint().add(vector);
        });

        return quadrilateral;
    }

    /**
     * Copies x, y and angle unchanged from the app direction into a new camera DirectionalVector.
     */
    private static DirectionalVector getDirection(com.meldavik.vms.pelcotools.grpc.DirectionalVector grpcVector) {
        DirectionalVector direction = new DirectionalVector();
        direction.setX(grpcVector.getX());
        direction.setY(grpcVector.getY());
        direction.setAngle(grpcVector.getAngle());

        return direction;
    }

    /**
     * Does the reverse of the overload above, building the app direction from a camera
     * DirectionalVector.
     */
    private static com.meldavik.vms.pelcotools.grpc.DirectionalVector getDirection(DirectionalVector vector) {
        com.meldavik.vms.pelcotools.grpc.DirectionalVector.Builder direction
                = com.meldavik.vms.pelcotools.grpc.DirectionalVector.newBuilder();
        direction.setX(vector.getX());
        direction.setY(vector.getY());
        direction.setAngle(vector.getAngle());

        return direction.build();
    }

    private static Vector getVector(Point point) {
        Vector vector = new Vector();
        vector.setX(point.getX());
        vector.setY(point.getY());

        return vector;
    }

    /**
     * The line counter keeps its endpoints as two separate vectors, and the app uses one Line
     * message that holds both points.
     */
    private static Line getLine(Vector start, Vector end) {
        Point.Builder startPoint = Point.newBuilder();
        Point.Builder endPoint = Point.newBuilder();
        Line.Builder line = Line.newBuilder();
        startPoint.setX(start.getX());
        startPoint.setY(start.getY());
        endPoint.setX(end.getX());
        endPoint.setY(end.getY());

        line.setStartPoint(startPoint.build());
        line.setEndPoint(endPoint.build());

        return line.build();
    }

    private static LineCounterType getLineCounterType(int type) {
        // Picks the enum constant whose position equals the number; for example, 1 gives the
        // second constant. A number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return LineCounterType.values()[type];
    }

    private static com.meldavik.vms.pelcotools.grpc.LineCounterType
            getLineCounterType(LineCounterType lineCounterType) {
        // The camera enum's ordinal is used as the protobuf number, so both enums must list their
        // values in the same order. forNumber returns null for a number the proto enum does not
        // define.
        return com.meldavik.vms.pelcotools.grpc.LineCounterType.forNumber(lineCounterType.ordinal());
    }

    /**
     * A trigger without a time interval leaves the event window unset. Otherwise only whole
     * seconds are kept: the duration's nanos are dropped and the long is cast to int, so 90.5 s
     * becomes 90.
     */
    private static CounterEventTrigger getEventTrigger(EventTrigger eventTrigger) {
        CounterEventTrigger counterEventTrigger = new CounterEventTrigger();
        counterEventTrigger.setEnabled(eventTrigger.getEnabled());
        counterEventTrigger.setMaximumCountThreshold(eventTrigger.getMaximumThreshold());

        if (eventTrigger.hasTimeIntervalDuration()) {
            counterEventTrigger.setEventWindowSeconds((int) eventTrigger.getTimeIntervalDuration().getSeconds());
        }

        return counterEventTrigger;
    }

    private static EventTrigger getEventTrigger(CounterEventTrigger counterEventTrigger) {
        EventTrigger.Builder eventTriggerBuilder = EventTrigger.newBuilder();
        eventTriggerBuilder.setEnabled(counterEventTrigger.isEnabled());

        // The window is a nullable wrapper; the duration is set only when a window exists, so the
        // app can tell a missing window by hasTimeIntervalDuration().
        if (counterEventTrigger.getEventWindowSeconds() != null) {
            Duration.Builder durationBuilder = Duration.newBuilder();
            durationBuilder.setSeconds(counterEventTrigger.getEventWindowSeconds());
            eventTriggerBuilder.setTimeIntervalDuration(durationBuilder.build());
        }

        eventTriggerBuilder.setMaximumThreshold(counterEventTrigger.getMaximumCountThreshold());

        return eventTriggerBuilder.build();
    }
}
