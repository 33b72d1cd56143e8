/*
 * Application subclass that, on startup, publishes the application context and this instance in
 * static fields, then fills static app and device details and builds the query fragment for API
 * calls before calling AppSettings.Init. Other classes read these statics, so they hold their
 * "_UNKNOWN" or null defaults until onCreate has run, and keep them for any step after a failure
 * in Init, which is only logged. Analytics calls work only after InitAnalytics has set the shared
 * tracker; before that the send methods do nothing.
 */
package evviVel.Preferences;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import ca.pelvoria.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.Locale;

import evviVel.Utilities.Logging;

/**
 * Stores Context for access in other classes
 */

public class App extends Application {
    public static Context context;

    public static String Name = "_UNKNOWN";
    public static String version = "_UNKNOWN";
    public static String PackageName = "_UNKNOWN";
    public static Locale locale;
    static PackageInfo _PackageInfo;
    public static DisplayMetrics DeviceDisplay;
    public static App thisInstance;
    public static String ApiBaseParams = "";
    private Resources _Resources;

    // Device Specific Variables
    String AndroidVersion = "_UNKNOWN";
    String DeviceManufacturer = "_UNKNOWN";
    String DeviceModel = "_UNKNOWN";
    String Platform = "_UNKNOWN";

    private String ApiUser = "_UNKNOWN";
    private String ApiPassword = "_UNKNOWN";

    @Override
    public void onCreate() {
        super.onCreate();
        Logging.logDebug("App.onCreate", "Application Created");
        // The context must be set before Init, which reads it throughout.
        App.context = getApplicationContext();
        thisInstance = this;
        Init();
    }

    /**
     * Order matters: PackageName is needed for the package lookups, _Resources for getAppString,
     * and AppSettings.Init comes after PackageName is set, since AppSettings builds its preference
     * file name from it when first loaded.
     */
    private void Init() {
        try {
            Logging.logDebug("App.Init", "Initializing Application Information");

            App.locale = App.context.getResources().getConfiguration().locale;

            App.PackageName = App.context.getPackageName();
            _PackageInfo = App.context.getPackageManager().getPackageInfo(PackageName, 0);

            App.Name = App.context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(PackageName, 0)).toString();

            // Example: versionName "2.1" and versionCode 15 give "2.1.15", the three-part form
            // AppSettings.AppVersion parses.
            App.version = _PackageInfo.versionName + "." + _PackageInfo.versionCode;

            AndroidVersion = Build.VERSION.RELEASE;
            DeviceManufacturer = Build.MANUFACTURER;
            DeviceModel = Build.MODEL;

            // Caret-separated, e.g. "Android^Maker^Model^7.0".
            Platform = "Android^" + DeviceManufacturer + "^" + DeviceModel + "^" + AndroidVersion;

            // Get resources instance
            _Resources = context.getResources();

            // Get API credentials from app string resources
            ApiUser = getAppString(R.string.apiUser);
            ApiPassword = getAppString(R.string.apiPwd);

            // Each value is URL-encoded as UTF-8 so spaces or ampersands in the app label cannot
            // break the query string.
            ApiBaseParams = "APIusr=" + URLEncoder.encode(ApiUser, "UTF-8") +
                    "&APIpwd=" + URLEncoder.encode(ApiPassword, "UTF-8") +
                    "&AppName=" + URLEncoder.encode(Name, "UTF-8") +
                    "&AppVer=" + URLEncoder.encode(version, "UTF-8");

            AppSettings.Init();

        } catch (Exception ex) {
            Logging.logError("App.Init", ex);
        }
    }

    /**
     * Relies on Init having set _Resources on the live instance.
     */
    public static String getAppString(int resourceId) {
        return thisInstance._Resources.getString(resourceId);
    }

    /**
     * Adds platform and locale, e.g. "&Lang=en_US", to the base parameters; on any exception the
     * base parameters alone are returned.
     */
    public static String getApiExtParams() {
        try {
            return App.ApiBaseParams + "&AppPlatform=" + URLEncoder.encode(thisInstance.Platform, "UTF-8") + "&Lang=" + App.locale.toString();
        } catch (Exception ex) {
            Logging.logError("App.getApiExtParams", ex);
            return App.ApiBaseParams;
        }
    }

    /**
     * The metrics are measured once from the first activity passed in and cached; later calls
     * ignore their argument.
     */
    public static DisplayMetrics getDisplayMetrics(AppCompatActivity activityContext) {
        if (DeviceDisplay == null) {
            DeviceDisplay = new DisplayMetrics();
            activityContext.getWindowManager().getDefaultDisplay().getMetrics(DeviceDisplay);
        }
        return DeviceDisplay;
    }

    /**
     * Shared tracker the send methods use; null until InitAnalytics runs.
     */
    static Tracker analyticsTracker;

    /**
     * Synchronized so concurrent first calls build only one tracker, which is then reused.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.string.global_tracker);
        }
        return mTracker;
    }

    /**
     * Must run before the send methods, which check the static tracker set here.
     */
    public static void InitAnalytics(Activity activity) {
        Logging.logInfo("GoogleAnalytics", "Initializing Analytics Tracker");
        analyticsTracker = thisInstance.getDefaultTracker();

        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    public static void sendAnalyticsScreen(String name) {
        if (analyticsTracker != null) {
            analyticsTracker.setScreenName(name);
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            Logging.logInfo("GoogleAnalytics", "Screen Name sent: " + name);
        } else
            Logging.logDebug("GoogleAnalytics", "Analytics Tracker not Available");
    }

    /**
     * Events sent before InitAnalytics are dropped silently.
     */
    public static void sendAnalyticsEvent(String action, String category) {
        if (analyticsTracker != null) {
            analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setAction(action)
                    .setCategory(category)
                    .build());
        }
    }

    public static void sendAnalyticsEvent(String action, String category, String label) {
        if (analyticsTracker != null) {
            analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setAction(action)
                    .setCategory(category)
                    .setLabel(label)
                    .build());
        }
    }

    public static void sendAnalyticsEvent(String action, String category, String label, Long value) {
        if (analyticsTracker != null) {
            analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setAction(action)
                    .setCategory(category)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    private Tracker mTracker;
}
