/*
 * Persists the user's account, SIP, line and payment settings as key-value pairs in one private
 * SharedPreferences file, exposed through static getter and setter pairs. Init must run before any
 * accessor, because the constructor it calls is what assigns the shared store and its single
 * editor; an accessor called earlier dereferences a null field. Every setter writes through that
 * same editor and commits synchronously, while clear applies in the background. Getters read the
 * store directly and fall back to a fixed default when a key is absent.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import evviVel.Utilities.Logging;

public class UserPref
{
    /**
     * Values stored under the CallType key; 1 is also what getCallType returns when nothing has
     * been stored yet.
     */
    public static final int CALL_TYPE_LOCALACCESS = 1;
    public static final int CALL_TYPE_VOIP = 2;
    public static final int CALL_TYPE_CALLBACK = 3;

    private static SharedPreferences userPrefs;
    /**
     * Created once in the constructor and shared by every setter; each setter commits its own put
     * at once.
     */
    private static SharedPreferences.Editor prefEditor;
    private static UserPref _instance;
    private static String _PrefrenceFileName;

    /**
     * Private so that only Init creates the instance; the file name is App.PackageName plus a
     * fixed ".user.pref" suffix.
     */
    private UserPref()
    {
        Logging.logDebug("UserPref", "Loading User Preferences");

        _PrefrenceFileName = App.PackageName + ".user.pref";
        userPrefs = App.context.getSharedPreferences(_PrefrenceFileName, Context.MODE_PRIVATE);
        prefEditor = userPrefs.edit();

        _instance = this;
    }

    public static void Init()
    {
        // The null guard makes repeat calls no-ops, so the store and editor are bound only once.
        if (_instance == null) {
            _instance = new UserPref();
        }
    }

    public static void clear()
    {
        // Removes every key through the shared editor; apply writes to disk in the background,
        // unlike the setters, which commit synchronously.
        prefEditor.clear().apply();
    }

    public static void setGcmDeviceToken(String value)
    {
        prefEditor.putString("GcmDeviceToken", value).commit();
    }

    public static String getGcmDeviceToken()
    {
        // The default "_UNKNOWN" rather than an empty string lets an unset token be told apart
        // from one stored as empty.
        return userPrefs.getString("GcmDeviceToken", "_UNKNOWN");
    }

    public static void setRegisteredNo(String value)
    {
        prefEditor.putString("RegisteredNo", value).commit();
    }

    public static String getRegisteredNo()
    {
        return userPrefs.getString("RegisteredNo", "");
    }

    public static void setLoginPin(String value)
    {
        prefEditor.putString("LoginPin", value).commit();
    }

    public static String getLoginPin()
    {
        return userPrefs.getString("LoginPin", "");
    }

    public static void setClientId(String value)
    {
        prefEditor.putString("ClientId", value).commit();
    }

    public static String getClientId()
    {
        return userPrefs.getString("ClientId", "");
    }

    public static void setClientNo(String value)
    {
        prefEditor.putString("ClientNo", value).commit();
    }

    public static String getClientNo()
    {
        return userPrefs.getString("ClientNo", "");
    }

    public static void setClientKey(String value)
    {
        prefEditor.putString("ClientKey", value).commit();
    }

    public static String getClientKey()
    {
        return userPrefs.getString("ClientKey", "");
    }

    public static void setClientName(String value)
    {
        prefEditor.putString("ClientName", value).commit();
    }

    public static String getClientName()
    {
        return userPrefs.getString("ClientName", "");
    }

    public static void setUserName(String value)
    {
        prefEditor.putString("UserName", value).commit();
    }

    public static String getUserName()
    {
        return userPrefs.getString("UserName", "");
    }

    public static void setUserPwd(String value)
    {
        prefEditor.putString("UserPwd", value).commit();
    }

    public static String getUserPwd()
    {
        return userPrefs.getString("UserPwd", "");
    }

    public static void setLineNo(String value)
    {
        prefEditor.putString("LineNo", value).commit();
    }

    public static String getLineNo()
    {
        return userPrefs.getString("LineNo", "");
    }

    public static void setSipUser(String value)
    {
        prefEditor.putString("SipUser", value).commit();
    }

    public static String getSipUser()
    {
        return userPrefs.getString("SipUser", "");
    }

    public static void setSipPwd(String value)
    {
        prefEditor.putString("SipPwd", value).commit();
    }

    public static String getSipPwd()
    {
        return userPrefs.getString("SipPwd", "");
    }

    public static void setSipProxy(String value)
    {
        prefEditor.putString("SipProxy", value).commit();
    }

    public static String getSipProxy()
    {
        return userPrefs.getString("SipProxy", "");
    }

    public static void setSipTimeOut(String value)
    {
        // The value arrives as text and is stored as an int; non-numeric or null text makes
        // Integer.parseInt throw NumberFormatException, and nothing is written.
        prefEditor.putInt("SipTimeOut", Integer.parseInt(value)).commit();
    }

    public static int getSipTimeOut()
    {
        // Defaults to 120 when no timeout has been stored.
        return userPrefs.getInt("SipTimeOut", 120);
    }

    public static void setSipUpdateTimeMs(Long timeMs)
    {
        // A null argument fails when it is unboxed to long, before putLong is reached.
        prefEditor.putLong("SipUpdateTime", timeMs).commit();
    }

    public static void setSipUpdateTimeMs()
    {
        prefEditor.putLong("SipUpdateTime", System.currentTimeMillis()).commit();
    }

    public static long getSipUpdateTimeMs()
    {
        return userPrefs.getLong("SipUpdateTime", 0);
    }

    public static long getSipUpdateMins()
    {
        // Whole minutes since the stored update time, truncated by integer division: a time
        // 150,000 ms ago gives 150000/1000 = 150 s, then 150/60 = 2. With no stored time, the
        // default 0 yields the minutes since the epoch.
        return (System.currentTimeMillis() - userPrefs.getLong("SipUpdateTime", 0)) / 1000 / 60;
    }

    public static void setDefaultAccessNo(String value)
    {
        prefEditor.putString("DefaultAccessNo", value).commit();
    }

    public static String getDefaultAccessNo()
    {
        return userPrefs.getString("DefaultAccessNo", "");
    }

    public static void setLineBalance(String value)
    {
        prefEditor.putString("LineBalance", value).commit();
    }

    public static String getLineBalance()
    {
        // The balance is stored as text and normalized to two decimals on read: "12.5" parses to
        // 12.5 and formats as "12.50", and an absent key reads as "0.00". Unparseable text throws
        // NumberFormatException, and String.format uses the default locale, so the decimal
        // separator may not be a dot.
        float balance = Float.parseFloat(userPrefs.getString("LineBalance", "0.00"));
        return String.format("%.2f", balance);
    }

    public static void setCallType(String value)
    {
        // Text overload for server-supplied values; Integer.parseInt throws on non-numeric text
        // before anything is stored.
        prefEditor.putInt("CallType", Integer.parseInt(value)).commit();
    }

    public static void setCallType(int callType)
    {
        prefEditor.putInt("CallType", callType).commit();
    }

    public static int getCallType()
    {
        return userPrefs.getInt("CallType", 1);
    }

    public static void setUseWifiCalling(Boolean useWifi)
    {
        prefEditor.putBoolean("UseWifiCalling", useWifi).commit();
    }

    public static Boolean getUseWifiCalling()
    {
        return userPrefs.getBoolean("UseWifiCalling", false);
    }

    public static void setAnnounceMin(boolean announce)
    {
        prefEditor.putBoolean("AnnounceMin", announce).commit();
    }

    public static boolean getAnnounceMin()
    {
        return userPrefs.getBoolean("AnnounceMin", false);
    }

    public static void setAnnounceBal(boolean announce)
    {
        prefEditor.putBoolean("AnnounceBal", announce).commit();
    }

    public static boolean getAnnounceBal()
    {
        return userPrefs.getBoolean("AnnounceBal", false);
    }

    public static void setLastDialedNo(String number)
    {
        prefEditor.putString("LastDialedNo", number).commit();
    }

    public static String getLastDialedNo()
    {
        return userPrefs.getString("LastDialedNo", "");
    }
    
    public static void setLastCdrId(String value)
    {
        prefEditor.putString("LastCdrId", value).commit();
    }

    public static String getLastCdrId()
    {
        return userPrefs.getString("LastCdrId", "0");
    }

    public static void setMinPayment(String minPayment)
    {
        prefEditor.putString("MinPayment", minPayment).commit();
    }

    public static String getMinPayment()
    {
        return userPrefs.getString("MinPayment", "0");
    }

    public static void setMaxPayment(String maxPayment)
    {
        prefEditor.putString("MaxPayment", maxPayment).commit();
    }

    public static String getMaxPayment()
    {
        // With no stored maximum the default is "100", while the minimum payment and last CDR id
        // default to "0".
        return userPrefs.getString("MaxPayment", "100");
    }
}
