/*
 * Reads connectivity, the Wi-Fi signal and the SIM number from system services through
 * App.context, so that context must be set first. Every call queries the services afresh; nothing
 * is cached.
 */
package evviVel.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import evviVel.Preferences.App;

/**
 * The device's network state, read from the application context.
 */
public class Network
{
    private Network()
    {
    }

    public static boolean isConnected()
    {
        NetworkInfo info = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network at all, for example in
        // airplane mode.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only TYPE_WIFI counts; being connected over mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The Wi-Fi signal as a level from 0 to levels - 1; 0 when not on Wi-Fi.
     */
    public static int getWifiStrength(int levels)
    {
        if (!isWifiConnected())
            return 0;
        WifiManager wifi = (WifiManager) App.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // calculateSignalLevel maps the RSSI onto the range; for example, levels of 5 gives 0 to
        // 4.
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), levels);
    }

    /**
     * The SIM's line number, or "" when unknown or not allowed.
     */
    public static String getSimPhoneNo()
    {
        try
        {
            String number = ((TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            // getLine1Number can return null when the SIM does not hold the number.
            return number == null ? "" : number;
        }
        catch (SecurityException ex)
        {
            Logging.logError("Network.getSimPhoneNo", ex);
            return "";
        }
    }
}
