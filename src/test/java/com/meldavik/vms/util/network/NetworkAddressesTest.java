package com.meldavik.vms.util.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class NetworkAddressesTest {

    @Test
    void hostKeepsNamesAndCanonicalIpLiterals() {
        Host v6 = new Host("[0:0:0:0:0:0:0:1]");
        assertEquals("::1", v6.toString());
        assertTrue(v6.isIp());
        assertEquals("[::1]", v6.getUriSafeHostString());
        assertEquals(Optional.empty(), v6.toHostname(false));
        assertEquals(new Ip("::1"), v6.toIp());

        Host name = new Host("Camera-12.example.com");
        assertTrue(name.isHostName());
        assertEquals("Camera-12.example.com", name.getUriSafeHostString());
        assertEquals(new Host("camera-12.EXAMPLE.com"), name);
        assertEquals(Optional.of(new Hostname("camera-12.example.com")), name.toHostname(false));
        assertEquals(new Host("10.0.0.7"), new Ip("10.0.0.7").toHost());

        assertThrows(IllegalArgumentException.class, () -> new Host("not a host"));
        assertThrows(IllegalArgumentException.class, () -> new Hostname("10.0.0.7"));
    }

    @Test
    void addressesTravelAsJsonStrings() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("\"fe80::1\"", mapper.writeValueAsString(new Ip("fe80:0:0:0:0:0:0:1")));
        assertEquals(new Host("nvr-1"), mapper.readValue("\"nvr-1\"", Host.class));

        IpAndPrefix iface = mapper.readValue("\"192.168.4.20/22\"", IpAndPrefix.class);
        assertEquals(new Ip("192.168.4.20"), iface.getIp());
        assertEquals(22, iface.getPrefixLength());
        assertEquals("\"192.168.4.20/22\"", mapper.writeValueAsString(iface));
        assertThrows(IllegalArgumentException.class, () -> IpAndPrefix.fromString("10.0.0.1/33"));
    }

    @Test
    void picksTheInterfaceOnTheTargetsSubnetThenTheLongestMatch() {
        IpAndPrefix office = IpAndPrefix.fromString("10.1.0.5/16");
        IpAndPrefix cameras = IpAndPrefix.fromString("192.168.7.2/24");
        ImmutableSet<IpAndPrefix> both = ImmutableSet.of(office, cameras);

        assertEquals(cameras.getIp(), NetworkUtil.pickBestAddressToCommunicateWith(new Ip("192.168.7.99"), both));
        assertEquals(office.getIp(), NetworkUtil.pickBestAddressToCommunicateWith(new Ip("10.1.200.1"), both));
        // Outside both subnets: 192.168.9.1 shares 20 leading bits with the camera interface.
        assertEquals(cameras.getIp(), NetworkUtil.pickBestAddressToCommunicateWith(new Ip("192.168.9.1"), both));
    }

    @Test
    void embeddedUrisAreDecodedOnlyWhileStillEncoded() {
        String plain = "rtsp://10.0.0.9:554/live?a=1+2";
        assertEquals(plain, UriEmbedUtil.decodeUriIfNeeded(plain));
        assertEquals(plain, UriEmbedUtil.decodeUriIfNeeded("rtsp%3A%2F%2F10.0.0.9%3A554%2Flive%3Fa%3D1+2"));
        assertEquals(plain, UriEmbedUtil.decodeUriIfNeeded("rtsp%253A%252F%252F10.0.0.9%253A554%252Flive%253Fa%253D1+2"));
        // Percent signs inside an already decoded URI stay as they are.
        assertEquals("rtsp://h/a%20b", UriEmbedUtil.decodeUriIfNeeded("rtsp://h/a%20b"));
    }

    @Test
    void onlyAbsoluteHttpUrisAreValid() {
        assertTrue(NetworkUtil.validateURI("https://10.0.0.1:443/onvif/device_service"));
        assertFalse(NetworkUtil.validateURI("rtsp://10.0.0.1/stream"));
        assertFalse(NetworkUtil.validateURI("/relative/path"));
    }
}
