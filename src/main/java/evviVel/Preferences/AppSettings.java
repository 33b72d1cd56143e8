/*
 * Holds server-configurable settings in static fields, cached in a private SharedPreferences file.
 * Init loads the cache into the fields and then initializes MobileAPI. updateFromServer fetches
 * the settings as XML, writes every value in one editor commit, reloads the fields, and refreshes
 * language and interface resources when their version strings have changed; updateInBackground
 * runs it on a new thread when the network is up. NewerAppVersionAvailable compares App.version
 * with the LatestVersion from the server.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

/**
 * Contains Application Data Final / Settings that need to be set through the application
 */
public class AppSettings {

    public static Boolean AllowFreeCall;

    /**
     * Imp App Links
     */
    public static String WebSite;
    public static String CS_Email;
    public static String CS_Phone;
    public static String ResellerId;
    public static String AboutText;
    public static String AppDescription;
    public static String CopyRight;
    public static String InterfaceColorsVer;
    public static String LangResourcesVer;
    public static String LatestVersion;
    public static String ShowAddFunds;
    public static String API_Url;
    public static String API_Folder;

    static String AppSignature;

    /**
     * Fixed when the class is first loaded, from whatever App.PackageName holds then; App.Init
     * sets it before calling Init, so the name is the package name followed by ".app.pref".
     */
    private static String prefFileName = App.PackageName + ".app.pref";

    public static void Init() {
        LoadFromPrefrences();
        MobileAPI.Init();
    }

    private AppSettings() {
        // Constructor disabled
    }

    /**
     * Each field falls back to a default when its key is absent, so a first run before any server
     * update still has usable values.
     */
    private static void LoadFromPrefrences() {
        Logging.logDebug("AppSettings.LoadFromPrefrences", "Loading app settings from Shared Preferences...");
        SharedPreferences pref = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

        ResellerId = pref.getString("ResellerId", "");
        AppDescription = pref.getString("AppDescription", "");
        WebSite = pref.getString("WebSite", "");
        CopyRight = pref.getString("CopyRight", "");
        AboutText = pref.getString("AboutText", "");
        CS_Email = pref.getString("CS_Email", "");
        CS_Phone = pref.getString("CS_Phone", "");
        LangResourcesVer = pref.getString("LangResourcesVer", "20160101"); // Setting 2016-01-01 as default
        InterfaceColorsVer = pref.getString("InterfaceColorsVer", "20160101"); // Setting 2016-01-01 as default
        LatestVersion = pref.getString("LatestVersion", "1.0.0");
        API_Url = pref.getString("ApiUrl", ("sampleco".toLowerCase().equals("sampleco")) ? "https://bizapi.sampleco.example" : "https://api.sampleco.example");
        API_Folder = pref.getString("ApiFolder", ("sampleco".toLowerCase().equals("sampleco")) ? "/mobi/BizApp/" : "/mobi/Oye/");
        ShowAddFunds = pref.getString("ShowAddFunds", "true");
        AllowFreeCall = pref.getBoolean("AllowFreeCall", false);
        AppSignature = pref.getString("AppSignature", "");
    }

    /**
     * Without a connection nothing runs; otherwise the update does its network work off the
     * calling thread.
     */
    public static void updateInBackground() {
        if (Network.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateFromServer();
                }
            }).start();
        }
    }

    /**
     * The prior version strings are kept so the finally block can tell whether language or
     * interface resources changed.
     */
    public static void updateFromServer() {
        Logging.logDebug("AppSettings.updateFromServer", "Updating app settings from Server...");

        String prevLangRV = LangResourcesVer;
        String prevUiVer = InterfaceColorsVer;

        try {
            String response = MobileAPI.getAppSettings();
            Logging.logDebug("AppSettings.updateFromServer", "Response Received: " + response);

            Document xml = Utils.getXmlDocument(response);

            // A null document skips writing, but the finally block still reloads and refreshes.
            if (xml != null) {
                // Save the data in shared preferences
                SharedPreferences pref = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = pref.edit();

                // Every tag must be present: a missing one makes item(0) null, the call throws,
                // and because commit comes last none of the values are saved.
                edt.putString("ResellerId", xml.getElementsByTagName("ResellerId").item(0).getTextContent());
                edt.putString("AppDescription", xml.getElementsByTagName("AppDescription").item(0).getTextContent());
                edt.putString("ApiUrl", xml.getElementsByTagName("ApiUrl").item(0).getTextContent());
                edt.putString("ApiFolder", xml.getElementsByTagName("ApiFolder").item(0).getTextContent());
                edt.putString("WebSite", xml.getElementsByTagName("WebSite").item(0).getTextContent());
                edt.putString("CopyRight", xml.getElementsByTagName("CopyRight").item(0).getTextContent());
                edt.putString("AboutText", xml.getElementsByTagName("AboutText").item(0).getTextContent());
                edt.putString("CS_Email", xml.getElementsByTagName("CS_Email").item(0).getTextContent());
                edt.putString("CS_Phone", xml.getElementsByTagName("CS_Phone").item(0).getTextContent());
                // Three XML tags differ from their keys: ResourcesVer, InterfaceVer and
                // LatestAndroidVersion map to LangResourcesVer, InterfaceColorsVer and
                // LatestVersion.
                edt.putString("LangResourcesVer", xml.getElementsByTagName("ResourcesVer").item(0).getTextContent());
                edt.putString("InterfaceColorsVer", xml.getElementsByTagName("InterfaceVer").item(0).getTextContent());
                edt.putString("LatestVersion", xml.getElementsByTagName("LatestAndroidVersion").item(0).getTextContent());
                edt.putString("ShowAddFunds", xml.getElementsByTagName("ShowAddFunds").item(0).getTextContent());
                // Boolean.valueOf is true only for "true" in any letter case; any other text
                // stores false.
                edt.putBoolean("AllowFreeCall", Boolean.valueOf(xml.getElementsByTagName("AllowFreeCall").item(0).getTextContent()));
                edt.putString("AppSignature", xml.getElementsByTagName("AppSignature").item(0).getTextContent());
                edt.commit();
            }
        } catch (Exception e) {
            Logging.logError("AppSettings.updateFromServer", e);
        } finally {
            // reload the settings
            LoadFromPrefrences();

            // Check if language has updated!
            if (!prevLangRV.equals(LangResourcesVer)) {
                // The finally block runs on success and failure alike, so the fields are reloaded
                // from storage before this comparison; language is fetched only when its version
                // string changed.
                Logging.logDebug("AppSettings.updateFromServer", "Updating Language from Server");
                Lang.updateFromServer();
            }

            // update the ui components from saved preferences
            UiColors.Init();

            // check if ui components has updated
            if (!prevUiVer.equals(InterfaceColorsVer)) {
                // UiColors.Init above has already run from stored values on every update; this
                // fetch happens only when the interface version changed.
                Logging.logDebug("AppSettings.updateFromServer", "Updating resources from Server");
                UiColors.updateFromServer();
            }
        }
    }

    /**
     * Example: installed "2.1.15" and latest "2.1.16" share Major, so Minor 16 over 15 gives true;
     * equal versions give false. An installed version that failed to parse stays at 0.0.0, so any
     * parsed latest version above that counts as newer.
     */
    public static boolean NewerAppVersionAvailable() {
        // get installed major and minor version number
        AppVersion installed = new AppVersion(App.version);
        AppVersion latest = new AppVersion(LatestVersion);

        // check if latest version > installed version...
        boolean newAv = latest.IsNewerThan(installed);

        Logging.logInfo("Startup.AppVersionCheck", (newAv ? "New version available." : "Latest version installed")
                + "  Installed ver: " + installed.ver
                + "    Latest ver: " + latest.ver);

        return newAv;
    }

    /**
     * Parses "2.1.15" into Major 2.1, held as 2 in the high 32 bits and 1 in the low ones so that
     * 2.10 comes after 2.9, and Minor 15. If parsing fails, fields set so far are kept and the rest
     * stay 0.
     */
    static class AppVersion {
        long Major;
        long Minor;
        String ver;

        public AppVersion(String version) {
            try {
                this.ver = version;

                // split into major (first two parts) and minor (third part)
                String[] sp = this.ver.split("\\.");

                this.Major = (Long.parseLong(sp[0]) << 32) + Long.parseLong(sp[1]);
                this.Minor = Long.parseLong(sp[2]);
            } catch (Exception e) {
            }
        }

        /**
         * A different Major decides; with the same Major the result depends on Minor.
         */
        public boolean IsNewerThan(AppVersion compareWith) {

            // If new major number then newer version, if older major number then older
            if (this.Major != compareWith.Major)
                return this.Major > compareWith.Major;

            // else newer or older depends on compare minor version
            return (this.Minor > compareWith.Minor);

        }
    }
}
