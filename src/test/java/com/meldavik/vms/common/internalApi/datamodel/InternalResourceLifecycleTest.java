package com.meldavik.vms.common.internalApi.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.common.datamodel.serenity.DataSourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import org.junit.jupiter.api.Test;

/**
 * The internal API resources: set up unfrozen, read only once frozen, and frozen at once when
 * read from JSON.
 */
class InternalResourceLifecycleTest {

    private final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    @Test
    void settersBeforeFreezeGettersAfter() {
        InternalDataSourceV1 dataSource = new InternalDataSourceV1();
        dataSource.setId("ds1");
        dataSource.setDeviceStateEnum(DeviceStateEnum.ONLINE);
        assertThrows(IllegalStateException.class, dataSource::getId);

        // A missing type fails the freeze and leaves the object open for the missing value.
        assertThrows(NullPointerException.class, dataSource::freeze);
        dataSource.setDataSourceTypeEnum(DataSourceTypeEnum.VIDEO);
        dataSource.freeze();

        assertEquals("ds1", dataSource.getId());
        assertEquals(0, dataSource.getRtspDataInterfaces().size());
        assertThrows(IllegalStateException.class, () -> dataSource.setName("late"));
    }

    @Test
    void readFromJsonFrozenWithItsStreamingInterfaces() throws Exception {
        InternalDataSourceV1 dataSource = mapper.readValue("{\"id\":\"ds1\",\"state\":\"online\",\"type\":\"video\","
                + "\"rtsp_data_interfaces\":[[{\"endpoint\":\"rtsp://a/1\",\"state\":\"online\"}],"
                + "[{\"endpoint\":\"rtsp://b/1\",\"state\":\"offline\"}]]}", InternalDataSourceV1.class);
        assertThrows(IllegalStateException.class, () -> dataSource.setName("late"));
        InternalDataInterfaceV1 alternate = dataSource.getRtspDataInterfaces().get(1).get(0);
        assertEquals("rtsp://b/1", alternate.getEndpoint());
        assertEquals(DeviceStateEnum.OFFLINE, alternate.getState());

        assertEquals("10.1.1.1", mapper.readValue("{\"core_vip\":\"10.1.1.1\"}", InternalClusterConfigV1.class).getCoreVip().get());
        assertFalse(mapper.readValue("{}", InternalClusterConfigV1.class).getCoreVip().isPresent());
    }
}
