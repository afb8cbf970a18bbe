package com.meldavik.vms.pelcotools.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.AnalyticObjectType;
import com.meldavik.vms.pelcotools.grpc.AnalyticRuleResponseStatus;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.grpc.ObjectInZone;
import com.meldavik.vms.pelcotools.grpc.Point;
import com.meldavik.vms.pelcotools.grpc.Polygon;
import com.meldavik.vms.pelcotools.grpc.Resolution;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Analytic rules: SaveAnalyticRules hands the camera the zones in its own terms and
 * GetAnalyticRules reads them back in the app's; a device that is not a camera is NOT_FOUND.
 */
class AnalyticsConfigurationHandlerTest {

    private final AtomicReference<AdvancedAnalyticZones> onCamera = new AtomicReference<>();

    @Test
    void savedRulesAreReadBackFromTheCamera() throws Exception {
        AnalyticsConfigurationHandler handler = new AnalyticsConfigurationHandler(
                store(device("cam-1", Device.Type.CAMERA)), drivers("cam-1"));
        ObjectInZone zone = ObjectInZone.newBuilder().setId("z1").setName("Door").setType(AnalyticObjectType.PERSON)
                .setEnabled(true).setSensitivity(70).setEventSeverity(3)
                .setCoordinateSystem(Resolution.newBuilder().setWidth(640).setHeight(480))
                .setPolygon(Polygon.newBuilder().addPoints(Point.newBuilder().setX(1).setY(2)).addPoints(Point.newBuilder().setX(3).setY(4)))
                .build();

        Collected<AnalyticRulesConfigResponse> saved = new Collected<>();
        handler.saveAnalyticRules(AnalyticRulesConfigRequest.newBuilder().setDeviceId("cam-1")
                .setConfig(AnalyticRulesConfiguration.newBuilder().addDetectionZones(zone)).build(), saved);
        assertEquals(AnalyticRuleResponseStatus.OK, saved.values.get(0).getStatus());
        assertEquals(640, onCamera.get().getXSize());

        Collected<GetAnalyticRulesResponse> read = new Collected<>();
        handler.getAnalyticRules(GetAnalyticRulesRequest.newBuilder().setDeviceId("cam-1").build(), read);
        assertEquals(AnalyticRuleResponseStatus.OK, read.values.get(0).getStatus());
        assertEquals(List.of(zone), read.values.get(0).getConfig().getDetectionZonesList());
        assertTrue(read.completed);
    }

    @Test
    void deviceThatIsNoCameraIsNotFound() throws Exception {
        AnalyticsConfigurationHandler handler = new AnalyticsConfigurationHandler(
                store(device("enc-1", Device.Type.ENCODER)), drivers("enc-1"));
        Collected<GetAnalyticRulesResponse> read = new Collected<>();
        handler.getAnalyticRules(GetAnalyticRulesRequest.newBuilder().setDeviceId("enc-1").build(), read);
        assertEquals(List.of(), read.values);
        assertEquals(Status.Code.NOT_FOUND, Status.fromThrowable(read.error).getCode());
    }

    private static DeviceDbObject device(String id, Device.Type type) throws Exception {
        return DeviceDbObject.builder().id(id).ip(InetAddress.getByName("10.0.0.9")).type(type).state(DeviceState.ONLINE).build();
    }

    private static DataStoreManager store(DeviceDbObject device) {
        return proxy(DataStoreManager.class, (name, args) ->
                name.equals("getDevice") && device.getId().equals(args[0]) ? Optional.of(device) : Optional.empty());
    }

    /** One driver whose single camera keeps the zones it is given. */
    private DriverManager drivers(String id) {
        CameraDevice camera = proxy(CameraDevice.class, (name, args) -> {
            switch (name) {
                case "getId":
                    return id;
                case "setAdvancedAnalyticZones":
                    onCamera.set((AdvancedAnalyticZones) args[0]);
                    return null;
                case "getAdvancedAnalyticZones":
                    return Optional.ofNullable(onCamera.get());
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
        DeviceDriver driver = proxy(DeviceDriver.class, (name, args) -> {
            if (name.equals("getCameraDevices")) {
                return ImmutableList.of(camera);
            }
            throw new UnsupportedOperationException(name);
        });
        return proxy(DriverManager.class, (name, args) -> Optional.of(driver));
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answer.answer(m.getName(), a));
    }

    static class Collected<T> implements StreamObserver<T> {
        final List<T> values = new ArrayList<>();
        Throwable error;
        boolean completed;

        @Override
        public void onNext(T value) {
            values.add(value);
        }

        @Override
        public void onError(Throwable t) {
            error = t;
        }

        @Override
        public void onCompleted() {
            completed = true;
        }
    }
}
