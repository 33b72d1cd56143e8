/*
 * Builds parameter Bundles for screen, call, login, purchase, payment-info and invite events and
 * hands them to FirebaseAnalytics. Every event except the screen goes through log, which uses the
 * application context. setScreen instead needs the calling activity, because the screen is
 * reported for that activity. The private constructor makes the class static-only.
 */
package evviVel.Controllers;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

/**
 * Reports screens, calls, logins and purchases to Firebase Analytics. Analytics never stops a job:
 * any failure is only logged.
 */
public class FireBase_Analytics
{
    private FireBase_Analytics()
    {
    }

    public static void setScreen(Activity activity, String screen, String className)
    {
        try
        {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screen, className);
        }
        catch (Exception ex)
        {
            Logging.logError("FireBase_Analytics.setScreen", ex);
        }
    }

    public static void setCall(String event, String callType, int callTypeId, String phoneNo, String accessNo)
    {
        Bundle params = new Bundle();
        params.putString("call_type", callType);
        params.putLong("call_type_id", callTypeId);
        params.putString("phone_no", phoneNo);
        params.putString("access_no", accessNo);
        log(event, params);
    }

    public static void sendLogin(String phoneNo)
    {
        Bundle params = new Bundle();
        // The login method is always reported as PhoneNo, whatever number is passed.
        params.putString(FirebaseAnalytics.Param.METHOD, "PhoneNo");
        params.putString("phone_no", phoneNo);
        log(FirebaseAnalytics.Event.LOGIN, params);
    }

    public static void sendPurchase(String item, String currency, String value, String tax)
    {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // Value and tax arrive as text and are converted to doubles; text that does not parse,
        // such as "12,50" or null, is reported as 0.
        params.putDouble(FirebaseAnalytics.Param.VALUE, parse(value));
        params.putDouble(FirebaseAnalytics.Param.TAX, parse(tax));
        log(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
    }

    public static void addPaymentInfo()
    {
        log(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, new Bundle());
    }

    public static void inviteFriends(String count)
    {
        Bundle params = new Bundle();
        // The count is sent as a string parameter, not as a number.
        params.putString("count", count);
        log("invite_friends", params);
    }

    private static double parse(String value)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    private static void log(String event, Bundle params)
    {
        try
        {
            FirebaseAnalytics.getInstance(App.context).logEvent(event, params);
        }
        catch (Exception ex)
        {
            // The event name goes into the log tag, so a failure shows which event was lost.
            Logging.logError("FireBase_Analytics." + event, ex);
        }
    }
}
