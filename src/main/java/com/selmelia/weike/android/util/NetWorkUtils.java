/*
 * Reports the device's current connection as a short lowercase label, and the name of the
 * connected Wi-Fi network, both read through system services from the application context.
 * getNetType goes from the active NetworkInfo to a transport check. Only for mobile data does it
 * then map the radio subtype to a generation label. getSSID reduces what WifiManager reports to a
 * bare name or an empty string. Neither method keeps state between calls.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 网络信息
 */
public class NetWorkUtils {

    private static final String NET_TYPE_NONE = "none";
    private static final String NET_TYPE_WIFI = "wifi";
    private static final String NET_TYPE_2G = "2g";
    private static final String NET_TYPE_3G = "3g";
    private static final String NET_TYPE_4G = "4g";
    private static final String NET_TYPE_5G = "5g";
    private static final String NET_TYPE_UNKNOWN = "unknown";

    /** 系统取不到WiFi名称时返回的值 */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * 当前网络类型：wifi、2g、3g、4g、5g、unknown，无网络时为none
     */
    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the method
        // returns "none" instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is still connecting, or has disconnected, also counts as none.
        if (info == null || !info.isConnected()) {
            return NET_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NET_TYPE_WIFI;
        }
        // Only mobile connections carry a telephony subtype that means something here. Any other
        // transport, such as ethernet or Bluetooth, stops here as unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NET_TYPE_UNKNOWN;
        }
        // Each subtype constant is grouped by radio generation. For example, NETWORK_TYPE_HSPAP
        // returns "3g", while any subtype not listed here lands in default and returns "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NET_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NET_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, which carries cellular traffic over Wi-Fi, is reported as 4g together with
            // LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NET_TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NET_TYPE_5G;
            default:
                return NET_TYPE_UNKNOWN;
        }
    }

    /**
     * 当前连接的WiFi名称（去掉两边的引号），未连接时为""
     */
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager gives the same empty string as not being connected.
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        // The system returns the UNKNOWN_SSID placeholder when it cannot reveal the name. That
        // placeholder maps to the same empty string as not being connected.
        if (UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Named networks are reported wrapped in double quotes, so "\"Office\"" becomes Office,
        // and an unquoted name is returned unchanged. The length check stops a single quote
        // character, which both starts and ends with a quote, from reaching substring(1, 0), which
        // would throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
