/*
 * Decides whether the device seems online by scanning Java's network interfaces, with no Android
 * connectivity service involved.
 */
package com.valdedex.bestsongnissasabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    // true when a network interface other than the loopback is up
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A failed query is printed and treated as offline.
            e.printStackTrace();
        }
        return false;
    }
}
