package com.meldavik.vms.db.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.Converters;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * Converters that store values of the stored types as text: what is written reads back as the same value, an
 * absent value stays absent, and a stored enum text that names no constant reads as the converter's fallback.
 */
class ColumnConvertersTest {

    @Test
    void addressesHostsAndUrisReadBackAsWritten() {
        IpConverter ips = new IpConverter();
        assertEquals("fe80::1", ips.convertToDatabaseColumn(new Ip("fe80:0:0::1")));
        assertEquals(new Ip("10.0.0.7"), ips.convertToEntityAttribute(ips.convertToDatabaseColumn(new Ip("10.0.0.7"))));
        assertNull(ips.convertToEntityAttribute(null));

        HostConverter hosts = new HostConverter();
        Host name = new Host("camera-1.example.com");
        assertEquals(name, hosts.convertToEntityAttribute(hosts.convertToDatabaseColumn(name)));
        assertEquals(new Ip("10.0.0.7"), hosts.convertToEntityAttribute("10.0.0.7").toIp());
        assertNull(hosts.convertToDatabaseColumn(null));

        UriConverter uris = new UriConverter();
        URI rtsp = URI.create("rtsp://10.0.0.7:554/stream?profile=1");
        assertEquals(rtsp, uris.convertToEntityAttribute(uris.convertToDatabaseColumn(rtsp)));
    }

    @Test
    void enumsAreStoredAsTheirApiTextAndUnknownTextReadsAsTheFallback() {
        Converters.ConnectionStatusEnumConverter status = new Converters.ConnectionStatusEnumConverter();
        assertEquals(ConnectionStatusEnum.DISABLED_REMOTELY.toString(), status.convertToDatabaseColumn(ConnectionStatusEnum.DISABLED_REMOTELY));
        assertEquals(ConnectionStatusEnum.DISABLED_REMOTELY, status.convertToEntityAttribute(ConnectionStatusEnum.DISABLED_REMOTELY.toString()));
        assertEquals(ConnectionStatusEnum.FAILED, status.convertToEntityAttribute("written-by-a-newer-version"));
        assertNull(status.convertToEntityAttribute(null));
    }
}
