// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.lm.net;

import com.flexnet.lm.FlxException;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * The channel to a licence server at a URL. No licence server can be reached through the
 * stand-in: a host that can't be resolved fails as "Http error: Unknown host", as the real client
 * reports it, and any other server refuses the request.
 */
public class Comm {

    private final String url;

    private Comm(String url) {
        this.url = url;
    }

    public static Comm getHttpInstance(String url) {
        return new Comm(url);
    }

    /**
     * Sends a binary message (a capability request) and would return the server's answer; here it
     * always fails.
     */
    public byte[] sendBinaryMessage(byte[] message) throws FlxException {
        String host;
        try {
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        if (host == null) {
            throw new FlxException("Http error: Unknown host");
        }
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new FlxException("Http error: Unknown host");
        }
        throw new FlxException("Http error: the licence server " + url + " refused the request");
    }
}
