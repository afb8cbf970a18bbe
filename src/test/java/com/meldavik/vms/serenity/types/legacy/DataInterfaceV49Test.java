package com.meldavik.vms.serenity.types.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;

import java.net.URI;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Data interfaces as the data source translator and the clips handlers build them (the stream
 * address only as the endpoint link) and in the form clients of API 4.9 read (the address in the
 * endpoint field).
 */
class DataInterfaceV49Test {

    private static final URI RTSP = URI.create("rtsp://10.0.0.5:554/live/ds1?di=1");

    private static DataInterface linkOnly() {
        return DataInterface.builder()
                .protocol(StreamProtocolEnum.RTSP_RTP)
                .multicast(false)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, RTSP)
                .build();
    }

    @Test
    void newerInterfaceHasOnlyTheLinkAndTheOlderFormGetsTheField() {
        DataInterface newer = linkOnly();
        assertNull(newer.getEndpoint());

        DataInterface older = DataInterfaceV49.buildCompatible(newer);
        assertEquals(RTSP.toString(), older.getEndpoint());
        assertEquals(RTSP, older.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).get());
    }

    @Test
    void clipForOlderClientsCarriesOlderInterfaces() {
        Clip clip = Clip.builder()
                .dataSourceId("ds1")
                .startTime(new DateTime(2026, 1, 1, 0, 0))
                .endTime(new DateTime(2026, 1, 1, 1, 0))
                .event(RecordType.TIMED)
                .priority(RetentionPriority.LOW)
                .type("video/h264")
                .dataInterfaces(ImmutableList.of(linkOnly()))
                .build();

        Clip older = ClipV49.convertForCompatibility(clip);
        assertEquals(RTSP.toString(), older.getDataInterfaces().get().get(0).getEndpoint());
        assertEquals("ds1", older.getDataSourceId());
    }
}
