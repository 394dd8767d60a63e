/*
 * Answers whether the machine has any active network interface, and counts every lookup failure as
 * offline.
 */
package com.telnoria.happy_asmara_full_album;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when some network interface is up. Loopback counts, because the album may be served by
     * this machine.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, so the loop guards against
            // it; the first interface that is up ends the search.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to ask
        }
        return false;
    }
}
