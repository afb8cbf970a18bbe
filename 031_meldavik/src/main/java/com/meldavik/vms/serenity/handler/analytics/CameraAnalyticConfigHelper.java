/*
 * Converts stored analytic settings into the camera driver's advanced analytic zone model and
 * pushes them to the camera. Zones are keyed by PTZ preset and behaviors inside a zone by id. Each
 * write resolves the camera from the config's data source and its parent device, then reads the
 * camera's current zones through AnalyticsHelper.optimizedZoneList. It edits the matching entry in
 * that list and sends the whole list back with configureAnalytics. Behavior records become
 * detection, wrong-way or line-counter shapes through buildNewBaseZone. On products other than
 * VXCORE and VXPRO most public calls return empty or do nothing, but isLineCounterResetSupported
 * runs regardless.
 */
package com.meldavik.vms.serenity.handler.analytics;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.AnalyticCapability;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.schemas.onvif.advancedanalytics._1.BaseZone;
import com.meldavik.schemas.onvif.advancedanalytics._1.CounterEventTrigger;
import com.meldavik.schemas.onvif.advancedanalytics._1.DetectionZone;
import com.meldavik.schemas.onvif.advancedanalytics._1.DirectionalVector;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectLineCounter;
import com.meldavik.schemas.onvif.advancedanalytics._1.Quadrilateral;
import com.meldavik.schemas.onvif.advancedanalytics._1.WrongWayZone;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.business.api.LicensingFailureCode;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.types.AnalyticBehaviorTypeEnum;
import com.meldavik.vms.serenity.types.AnalyticCapabilityEnum;
import com.meldavik.vms.serenity.types.LineCounterTypeEnum;
import com.meldavik.vms.serenity.types.Point;
import com.meldavik.vms.serenity.types.Vector;
import com.meldavik.vms.server.common.drivers.AnalyticsHelper;
import com.meldavik.vms.util.AnalyticConfigConverter;
import com.meldavik.vms.util.AnalyticsUtil;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ObjectInZoneDbType;
import com.meldavik.vms.vxs.db.types.ObjectLineCounterDbType;
import com.meldavik.vms.vxs.db.types.ObjectWrongWayZoneDbType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import javax.activation.UnsupportedDataTypeException;
import javax.inject.Inject;

import org.onvif.ver10.schema.Polygon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class CameraAnalyticConfigHelper {

    private final static Logger LOG = LoggerFactory.getLogger(CameraAnalyticConfigHelper.class);

    /**
     * Consulted by isVxServer before nearly every operation to decide whether the camera is
     * touched at all.
     */
    private final ProductInformation productInfo;

    /**
     * Resolves camera and device drivers from device and data source ids.
     */
    private final DriverUtil driverUtil;

    /**
     * Applied to every new detection zone, since the stored object-in-zone record supplies no
     * sensitivity.
     */
    private static final int DEFAULT_SENSITIVITY = 50;
    /**
     * Used when a line counter record has no maximum count threshold.
     */
    private static final int DEFAULT_MAX_THRESHOLD = 1;


    @Inject
    public CameraAnalyticConfigHelper(ProductInformation productInfo, DriverUtil driverUtil) {
        this.productInfo = productInfo;
        this.driverUtil = driverUtil;
    }

    /**
     * Returns the behavior types the camera supports and also appends to the caller's
     * analyticCapabilities list as a second output. On a non-server product or an unavailable
     * camera it returns an empty list and leaves analyticCapabilities untouched.
     */
    public List<AnalyticBehaviorTypeEnum> getAllAvailableBehaviorTypes(String deviceId, String dataSourceId,
                                                                       List<AnalyticCapabilityEnum> analyticCapabilities) {
        if (!isVxServer()) {
            return new ArrayList<>();
        }
        CameraDevice cameraDevice = driverUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
        if (cameraDevice == null) return new ArrayList<>();
        // Passed into getSupportedAnalytics and read afterwards, so whatever the driver places
        // here is what gets converted and appended to the caller's list.
        List<AnalyticCapability> capabilities = new ArrayList<>();
        List<AnalyticBehaviorTypeEnum> analyticBehaviorTypes = cameraDevice.getSupportedAnalytics(capabilities)
                .stream()
                .map(AnalyticConfigConverter::convertFrom)
                .collect(Collectors.toList());
        // Capabilities that convert to __INVALID are dropped, but behavior types are returned
        // unfiltered.
        analyticCapabilities.addAll(capabilities.stream()
                .map(AnalyticConfigConverter::convertFrom)
                .filter(c -> c != AnalyticCapabilityEnum.__INVALID)
                .collect(Collectors.toList()));
        return analyticBehaviorTypes;
    }

    /**
     * Rebuilds zone-level settings (preset token, resolution, minimum confidence) for zones whose
     * preset token equals the config's preset name. Each rebuilt zone keeps the behaviors of the
     * zone it replaces. With no zones on the camera nothing is sent.
     */
    public void updateCameraAnalyticConfig(AnalyticConfigInfo configInfo) {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        List<AdvancedAnalyticZones> advancedAnalyticZones =
                AnalyticsHelper.optimizedZoneList(cameraDevice.getAnalyticsConfig());
        if (advancedAnalyticZones.size() <= 0) {
            return;
        }
        // The stream runs over a copy while replacements go into the original list, located by
        // indexOf. If several zones are equal, each replacement lands on the first equal one.
        List<AdvancedAnalyticZones> zones = new ArrayList<>(advancedAnalyticZones);
        zones.stream()
                .filter(z -> z.getPtzPresetToken().equals(configInfo.getPtzPresetName()))
                .forEach(z -> advancedAnalyticZones.set(advancedAnalyticZones.indexOf(z),
                        buildNewAnalyticZone(configInfo, Optional.of(z)))
                );
        LOG.debug("Patching analytic zone for camera: {}", cameraDevice.getId());
        // The full list is sent, so the camera ends up with exactly these zones, not just the
        // changed one.
        cameraDevice.configureAnalytics(List.copyOf(advancedAnalyticZones));
    }

    /**
     * Replaces one behavior inside its zone, or adds it when no zone under this preset holds its
     * id. Trial licence activation is attempted before either path, and a failed activation throws
     * LicensingException before anything is sent to the camera.
     */
    public void updateCameraAnalyticConfig(AnalyticConfigInfo configInfo, AnalyticBehaviorInfo behaviorInfo)
            throws NotFoundException, UnsupportedDataTypeException, LicensingException {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        List<AdvancedAnalyticZones> advancedAnalyticZones =
                AnalyticsHelper.optimizedZoneList(cameraDevice.getAnalyticsConfig());
        AdvancedAnalyticZones correctZone = getCorrectZone(configInfo, behaviorInfo, advancedAnalyticZones);
        if (!activateTrialLicense(configInfo)) {
            String errMsg = "Error saving analytic settings to device " + cameraDevice.getId() +
                    ". Valid trial license found but failed to activate.";
            throw new LicensingException(LicensingFailureCode.DEVICE_OPERATION_FAILED, errMsg);
        }
        // This is an add
        if (correctZone == null) {
            // addBehavior looks up the camera and reads its zones again rather than reusing the
            // list read above.
            addBehavior(configInfo, behaviorInfo);
            return;
        }
        BaseZone baseZone = getBaseZone(correctZone, behaviorInfo);
        int zoneIndex = advancedAnalyticZones.indexOf(correctZone);
        // The new shape is set at the old behavior's position in the zone's own object list, so
        // the behavior order on the camera is preserved.
        correctZone.getAnalyticObjectList()
                .set(correctZone.getAnalyticObjectList().indexOf(baseZone), buildNewBaseZone(behaviorInfo));
        advancedAnalyticZones.set(zoneIndex, correctZone);
        LOG.debug("Patching analytic behavior for camera: {}", cameraDevice.getId());
        cameraDevice.configureAnalytics(List.copyOf(advancedAnalyticZones));
    }

    /**
     * Removes every zone whose preset matches, together with all behaviors in those zones. The
     * list is pushed even when nothing matched.
     */
    public void deleteConfig(AnalyticConfigInfo configInfo) {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        List<AdvancedAnalyticZones> advancedAnalyticZones =
                AnalyticsHelper.optimizedZoneList(cameraDevice.getAnalyticsConfig());
        // Iterating over a copy lets remove change the original list during the loop.
        // remove(Object) drops the first equal element each time.
        List<AdvancedAnalyticZones> zones = new ArrayList<>(advancedAnalyticZones);
        zones.stream()
                .filter(z -> z.getPtzPresetToken().equals(configInfo.getPtzPresetName()))
                .forEach(advancedAnalyticZones::remove);
        LOG.debug("Removing analytic zone for camera: {}", cameraDevice.getId());
        cameraDevice.configureAnalytics(List.copyOf(advancedAnalyticZones));
    }

    /**
     * Removes a single behavior by id from the zone that holds it under this preset. If no such
     * zone exists, it returns without contacting the camera again.
     */
    public void deleteBehavior(AnalyticConfigInfo configInfo, AnalyticBehaviorInfo behaviorInfo) {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        List<AdvancedAnalyticZones> advancedAnalyticZones =
                AnalyticsHelper.optimizedZoneList(cameraDevice.getAnalyticsConfig());
        AdvancedAnalyticZones correctZone = getCorrectZone(configInfo, behaviorInfo, advancedAnalyticZones);
        if (correctZone == null) return;
        int zoneIndex = advancedAnalyticZones.indexOf(correctZone);
        BaseZone baseZone = getBaseZone(correctZone, behaviorInfo);
        correctZone.getAnalyticObjectList().remove(baseZone);
        advancedAnalyticZones.set(zoneIndex, correctZone);
        LOG.debug("Removing analytic behavior for camera: {}", cameraDevice.getId());
        cameraDevice.configureAnalytics(List.copyOf(advancedAnalyticZones));
    }

    /**
     * Passes the behavior id straight to the driver; no zone lookup is needed for a reset.
     */
    public void resetLineCounter(AnalyticConfigInfo configInfo, String behaviorId) throws NotFoundException {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        cameraDevice.resetLineCounter(behaviorId);
    }

    /**
     * Unlike the other public methods, this does not check the product type first.
     */
    public boolean isLineCounterResetSupported(AnalyticConfigInfo configInfo) {
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        return cameraDevice.isLineCounterResetSupported();
    }

    /**
     * Appends a new behavior to the zone for the config's preset. If no zone has that preset, a
     * new zone is built from the config with an empty behavior list, added at the end, and then
     * receives the behavior.
     */
    private void addBehavior(AnalyticConfigInfo configInfo, AnalyticBehaviorInfo behaviorInfo)
            throws NotFoundException, UnsupportedDataTypeException {
        if (!isVxServer()) {
            return;
        }
        CameraDevice cameraDevice = getCameraDeviceFromAnalyticConfig(configInfo);
        List<AdvancedAnalyticZones> advancedAnalyticZones =
                AnalyticsHelper.optimizedZoneList(cameraDevice.getAnalyticsConfig());
        List<AdvancedAnalyticZones> zones = new ArrayList<>(advancedAnalyticZones);
        AdvancedAnalyticZones correctZone = zones.stream()
                .filter(z -> z.getPtzPresetToken().equals(configInfo.getPtzPresetName()))
                .findAny().orElse(null);
        if (correctZone == null) {
            correctZone = buildNewAnalyticZone(configInfo, Optional.empty());
            advancedAnalyticZones.add(correctZone);
        }
        // For a newly added zone, indexOf finds the element just appended, so the set below writes
        // back the same object.
        int zoneIndex = advancedAnalyticZones.indexOf(correctZone);
        correctZone.getAnalyticObjectList().add(buildNewBaseZone(behaviorInfo));
        advancedAnalyticZones.set(zoneIndex, correctZone);
        LOG.debug("Creating analytic behavior for camera: {}", cameraDevice.getId());
        cameraDevice.configureAnalytics(List.copyOf(advancedAnalyticZones));
    }

    /**
     * A zone qualifies only if its preset token matches and its object list contains the
     * behavior's id. findAny means that if several zones qualify, which one is returned is not
     * fixed. Null means the behavior is new.
     */
    private AdvancedAnalyticZones getCorrectZone(AnalyticConfigInfo configInfo, AnalyticBehaviorInfo behaviorInfo,
                                                 List<AdvancedAnalyticZones> zones) {
        return zones.stream()
                .filter(z -> z.getPtzPresetToken().equals(configInfo.getPtzPresetName())
                        && z.getAnalyticObjectList().stream()
                        .anyMatch(b -> b.getId().equals(behaviorInfo.getId())))
                .findAny().orElse(null);
    }

    /**
     * Config values that are absent leave the builder's defaults in place. When an existing zone
     * is given, its behavior list is passed on so behaviors carry over. Otherwise the new zone
     * starts with an empty list.
     */
    private AdvancedAnalyticZones buildNewAnalyticZone(AnalyticConfigInfo config,
                                                       Optional<AdvancedAnalyticZones> z) {
        AdvancedAnalyticZones.Builder zoneBuilder = AdvancedAnalyticZones.builder();
        config.getPtzPresetName().ifPresent(zoneBuilder::ptzPresetToken);
        config.getResolution().ifPresent(r -> zoneBuilder.xSize(r.getWidth()).ySize(r.getHeight()));
        config.getMinConfidence().ifPresent(c -> zoneBuilder.minimumConfidence(c.floatValue()));
        z.ifPresentOrElse(
                zone -> zoneBuilder.analyticObjectList(zone.getAnalyticObjectList()),
                () -> zoneBuilder.analyticObjectList(new ArrayList<>()));
        return zoneBuilder.build();
    }

    /**
     * Chooses the driver shape from the behavior type. A type whose matching detail record is
     * missing throws NotFoundException, and any other type throws UnsupportedDataTypeException.
     * Enabled flag, id and object type are then set on every shape, while name and severity are
     * set only when present.
     */
    private BaseZone buildNewBaseZone(AnalyticBehaviorInfo behaviorInfo)
            throws UnsupportedDataTypeException, NotFoundException {
        BaseZone zone;
        switch (behaviorInfo.getType()) {
            case OBJECT_IN_ZONE:
                ObjectInZoneDbType oiz = behaviorInfo.getObjectInZone().orElse(null);
                if (oiz == null) {
                    throw new NotFoundException("No object in zone found in the behavior: "
                            + behaviorInfo.getName());
                }
                DetectionZone detectionZone = new DetectionZone();
                detectionZone.setPolygon(getPolygon(oiz.getVertices()));
                detectionZone.setSensitivity(DEFAULT_SENSITIVITY);
                zone = detectionZone;
                break;
            case OBJECT_WRONG_WAY:
                ObjectWrongWayZoneDbType wwz = behaviorInfo.getObjectWrongWayZone().orElse(null);
                if (wwz == null) {
                    throw new NotFoundException("No wrong way zone found in the behavior: "
                            + behaviorInfo.getName());
                }
                zone = createNewWrongWayZone(wwz);
                break;
            case OBJECT_LINE_COUNTER:
                ObjectLineCounterDbType olc = behaviorInfo.getObjectLineCounter().orElse(null);
                if (olc == null) {
                    throw new NotFoundException("No object line counter found in the behavior: "
                            + behaviorInfo.getName());
                }
                zone = createNewObjectLineCounter(olc);
                break;
            default:
                throw new UnsupportedDataTypeException();
        }
        zone.setEnabled(behaviorInfo.isEnabled());
        zone.setId(behaviorInfo.getId());
        zone.setObjectType(AnalyticConfigConverter.convertFrom(behaviorInfo.getObjectType()));
        behaviorInfo.getName().ifPresent(zone::setFriendlyName);
        behaviorInfo.getSeverity().ifPresent(zone::setSeverity);
        return zone;
    }

    /**
     * The minimum trigger angle is optional; the direction vector and quadrilateral are always
     * copied from the record.
     */
    private WrongWayZone createNewWrongWayZone(ObjectWrongWayZoneDbType wwz) {
        WrongWayZone wrongWayZone = new WrongWayZone();
        wwz.getMinTriggerAngle().ifPresent(wrongWayZone::setMinTriggerAngle);
        wrongWayZone.setDirection(getDirection(wwz.getVector()));
        wrongWayZone.setQuadrilateral(getQuadrilateral(wwz.getZone()));
        return wrongWayZone;
    }

    /**
     * Labels are set only when present. The event trigger, start point and end point are always
     * filled.
     */
    private ObjectLineCounter createNewObjectLineCounter(ObjectLineCounterDbType olc) {
        ObjectLineCounter objectLineCounter = new ObjectLineCounter();
        // The converter call is wrapped so any exception it throws surfaces as an unchecked
        // RuntimeException inside ifPresent.
        olc.getLineCounterType()
                .ifPresent(throwingConsumerWrapper(t ->
                                objectLineCounter.setType(AnalyticConfigConverter
                                        .convertFrom((LineCounterTypeEnum) t))));
        olc.getLeftCountLabel().ifPresent(objectLineCounter::setLeftLabel);
        olc.getRightCountLabel().ifPresent(objectLineCounter::setRightLabel);
        objectLineCounter.setEventTrigger(getEventTrigger(olc));
        objectLineCounter.setEndPoint(getVector(olc.getEndPoint()));
        objectLineCounter.setStartPoint(getVector(olc.getStartPoint()));
        return objectLineCounter;
    }

    /**
     * Absent values fall back as follows: events are disabled, the event window is null, and the
     * maximum count threshold is 1.
     */
    private CounterEventTrigger getEventTrigger(ObjectLineCounterDbType olc) {
        CounterEventTrigger eventTrigger = new CounterEventTrigger();
        eventTrigger.setEnabled(olc.getEventsEnabled().orElse(false));
        eventTrigger.setEventWindowSeconds(olc.getEventWindowSecs().orElse(null));
        eventTrigger.setMaximumCountThreshold(olc.getMaxCountThreshold().orElse(DEFAULT_MAX_THRESHOLD));
        return eventTrigger;
    }

    /**
     * Calls get() on the search result, which throws NoSuchElementException when no behavior with
     * that id exists. Both callers pass a zone chosen by getCorrectZone, which already required
     * that id to be present.
     */
    private BaseZone getBaseZone(AdvancedAnalyticZones zone, AnalyticBehaviorInfo behaviorInfo) {
        return zone.getAnalyticObjectList().stream()
                .filter(b -> b.getId().equals(behaviorInfo.getId()))
                .findAny().get();
    }

    /**
     * Points are added in the stored order, one ONVIF vector per vertex.
     */
    private Polygon getPolygon(ImmutableList<Point> vertices) {
        Polygon onvifPolygon = new Polygon();
        vertices.forEach(point -> onvifPolygon.getPoint().add(getVector(point)));
        return onvifPolygon;
    }

    /**
     * Copies every vertex in order, without checking that there are exactly four.
     */
    private Quadrilateral getQuadrilateral(ImmutableList<Point> vertices) {
        Quadrilateral quadrilateral = new Quadrilateral();
        vertices.forEach(point -> quadrilateral.getPoint().add(getVector(point)));
        return quadrilateral;
    }

    /**
     * Narrows x, y and angle to float for the schema type.
     */
    private DirectionalVector getDirection(Vector vector) {
        DirectionalVector direction = new DirectionalVector();
        direction.setX(vector.getX().floatValue());
        direction.setY(vector.getY().floatValue());
        direction.setAngle(vector.getAngle().floatValue());
        return direction;
    }

    /**
     * Converts only the x and y coordinates, narrowed to float.
     */
    private org.onvif.ver10.schema.Vector getVector(Point point) {
        org.onvif.ver10.schema.Vector vector = new org.onvif.ver10.schema.Vector();
        vector.setX(point.getX().floatValue());
        vector.setY(point.getY().floatValue());
        return vector;
    }

    /**
     * The camera is addressed by the data source's parent device id together with the data source
     * id.
     */
    private CameraDevice getCameraDeviceFromAnalyticConfig(AnalyticConfigInfo configInfo) {
        DataSourceInfo dataSourceInfo = configInfo.getAnalyticDataSource();
        DeviceInfo deviceInfo = dataSourceInfo.getParent();
        LOG.debug("Attempting to get camera: {}", dataSourceInfo.getId());
        return driverUtil.getCameraDeviceIfAvailable(deviceInfo.getId(), dataSourceInfo.getId());
    }

    /**
     * Only the VXCORE and VXPRO product types count as servers.
     */
    private boolean isVxServer() {
        return productInfo.getProductType() == ProductInformation.ProductType.VXCORE
                || productInfo.getProductType() == ProductInformation.ProductType.VXPRO;
    }

    /**
     * Adapts an Acceptor, whose accept may throw checked exceptions, into a standard Consumer by
     * rethrowing anything it throws as a RuntimeException with the original as its cause.
     */
    private <T> Consumer<T> throwingConsumerWrapper(
            Acceptor<T> throwingConsumer) {

        return value -> {
            try {
                throwingConsumer.accept(value);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
    }

    /**
     * Returns false only when AnalyticsUtil reports that activation failed. Any exception while
     * looking up the device or activating is logged and treated as success, so the update goes
     * ahead.
     */
    private boolean activateTrialLicense(AnalyticConfigInfo configInfo) {
        try {
            DeviceDriver deviceDriver = driverUtil.getDeviceIfAvailable(configInfo
                    .getAnalyticDataSource()
                    .getParent()
                    .getId());
            return AnalyticsUtil.activateTrialLicense(deviceDriver);
        } catch (Exception e) {
            LOG.warn("Unable to determine if we need to activate a camera trial license.", e);
            return true;
        }
    }
}
