package com.meldavik.stargate.media.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Utilities class for some targeted networking tasks.
 */
public final class NetworkUtils {

    /** Prevent construction */
    private NetworkUtils() {};

    /**
     * find a network interface that can reach the multicast group.
     * @param groupAddress the address of the multicast group that needs to be reachable
     * @return the network interface that can reach that group
     * @throws IOException
     */
    public static NetworkInterface findMulticastInterface(String groupAddress) throws IOException {
        return findMulticastInterface(InetAddress.getByName(groupAddress));
    }

    public static NetworkInterface findMulticastInterface(InetAddress groupAddress) throws IOException {
        // Anything other than a multicast address is rejected with IllegalArgumentException before
        // a socket opens.
        Preconditions.checkArgument(groupAddress.isMulticastAddress());
        
        // The socket is closed by try-with-resources, even if joining or leaving throws.
        try (MulticastSocket multicastSocket = new MulticastSocket()) {
            multicastSocket.joinGroup(groupAddress);
            // Read while the group is joined, giving the interface the socket is using for it.
            NetworkInterface multicastNic = multicastSocket.getNetworkInterface();
            multicastSocket.leaveGroup(groupAddress);
            
            return multicastNic;
        }
    }
}
