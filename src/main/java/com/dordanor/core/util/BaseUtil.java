/*
 * Two stateless helpers: an MD5 hex digest that never throws, and a check for an active, connected
 * network.
 */
package com.dordanor.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

/**
 * Small helpers: an MD5 hex digest (image cache keys and file names) and the network check.
 */
public class BaseUtil {

    /**
     * Lower-case hex MD5 of the UTF-8 text; "" for null or on failure.
     */
    public static String md5(String s) {
        if (s == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking to 0..255 and padding to two digits give 32 characters for the 16-byte
                // digest; the byte 0x0a prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as offline.
        return info != null && info.isConnected();
    }
}
