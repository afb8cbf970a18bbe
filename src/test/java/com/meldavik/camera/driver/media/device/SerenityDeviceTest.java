package com.meldavik.camera.driver.media.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityTarget;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.network.Ip;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The media-device driver's reads of a serenity device (a recorder or encoder that speaks the API).
 */
class SerenityDeviceTest {

    @Test
    void dataSourcesAreAskedForWithTheirVideoRelationsEmbedded() throws Exception {
        AtomicReference<URI> asked = new AtomicReference<>();
        SerenityTarget target = (SerenityTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SerenityTarget.class}, (proxy, method, args) -> DataSources.builder().build());
        SerenityClient client = (SerenityClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SerenityClient.class}, (proxy, method, args) -> {
                    asked.set((URI) args[0]);
                    return target;
                });
        Device device = Device.builder().id("d1").commissioned(true).ip(new Ip("10.0.4.1")).state(DeviceStateEnum.ONLINE)
                .type(DeviceTypeEnum.ENCODER)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, URI.create("/system/4.7/datasources?device_id=d1"))
                .build();

        new SerenityDevice(client).getDataSources(device);

        assertEquals("device_id=d1&embed=" + new EmbedParamBuilder()
                .embed(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, "linked", true).buildEncoded(), asked.get().getRawQuery());
    }
}
