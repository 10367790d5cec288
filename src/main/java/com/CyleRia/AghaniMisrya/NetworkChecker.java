/*
 * Scans every network interface and counts any that is up and not loopback, even one with no route
 * to the internet.
 */
package com.CyleRia.AghaniMisrya;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether the device has a network, without a Context. */
public class NetworkChecker {
    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // An enumeration error is logged and reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
