/*
 * Static helpers used across the screens: alert, progress and toast dialogs worded through Lang;
 * phone-number cleaning and North American formatting; parsing server replies into DOM documents;
 * regexes and choice lists for the payment form; and app-wide navigation such as logout, the store
 * page and exit. Many helpers reach the system through App.context, so it must be set. The dialog
 * and toast helpers create views and belong on the main thread.
 */
package evviVel.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import ca.pelvoria.Activities.ActivityLogin;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

/**
 * Static helpers shared by the screens: dialogs, toasts, phone number and XML handling, and the
 * checks of the payment form.
 */
public class Utils
{
    /**
     * Only 13 to 19 digits pass, so spaces or dashes must be removed first. No checksum is
     * applied.
     */
    public static final String PATTERN_CREDIT_CARD = "^\\d{13,19}$";
    /**
     * Must start with a letter from any script, then letters, spaces, dots, apostrophes or
     * hyphens. For example, "O'Neil-Smith" passes and "J2" fails.
     */
    public static final String PATTERN_NAME = "^[\\p{L}][\\p{L} .'-]*$";
    /**
     * Must start with a letter or digit. After that, the listed punctuation is also allowed, so
     * "12 Main St., #4" passes.
     */
    public static final String PATTERN_ADDRESS = "^[\\p{L}\\d][\\p{L}\\d #.,'/-]*$";
    // Canadian "A1A 1A1" (space optional) or US "12345" / "12345-6789"
    public static final String PATTERN_POSTAL_ZIP = "^([A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d|\\d{5}(-\\d{4})?)$";
    public static final String PATTERN_EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

    /**
     * The fixed choices, in ascending order, that getAmountList filters by the line's limits.
     */
    private static final int[] PAYMENT_AMOUNTS = {5, 10, 15, 20, 25, 30, 40, 50, 75, 100, 150, 200, 250, 300, 400, 500};

    private Utils()
    {
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog.
     */
    public static void showDialog(Context context, String msg)
    {
        showDialog(context, msg, Lang.GEN_OK, null, "", null);
    }

    /**
     * An empty negative text shows the dialog with one button only.
     */
    public static void showDialog(Context context, String msg, String positive, DialogInterface.OnClickListener positiveListener,
                                  String negative, DialogInterface.OnClickListener negativeListener)
    {
        showDialog(context, msg, positive, positiveListener, negative, negativeListener, 0);
    }

    public static void showDialog(Context context, String msg, String positive, DialogInterface.OnClickListener positiveListener,
                                  String negative, DialogInterface.OnClickListener negativeListener, int iconRes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positive, positiveListener);
        // A null negative text is also treated as "no second button".
        if (negative != null && !negative.isEmpty())
            builder.setNegativeButton(negative, negativeListener);
        // 0 means no icon, since no resource id is 0.
        if (iconRes != 0)
            builder.setIcon(iconRes);
        builder.show();
    }

    public static ProgressDialog showProgress(Context context)
    {
        // The dialog is indeterminate and cannot be cancelled, so the caller must dismiss the
        // dialog that is returned.
        return ProgressDialog.show(context, "", Lang.GEN_PLEASE_WAIT, true, false);
    }

    public static void showToast(String msg)
    {
        // Uses the application context, so a toast can be shown without an activity.
        showToast(App.context, msg);
    }

    public static void showToast(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops spaces and the formatting characters +-(). and keeps everything else.
     */
    public static String cleanPhoneNo(String phoneNo)
    {
        // The class covers whitespace, +, -, parentheses and dot. For example, "+1 (416) 555-1234"
        // becomes "14165551234". Letters and other symbols are kept.
        return phoneNo == null ? "" : phoneNo.replaceAll("[\\s+\\-().]", "");
    }

    /**
     * North American numbers as "(416) 555-1234" or "1 (416) 555-1234"; others as they are.
     */
    public static String FormatPhoneNo(String phoneNo)
    {
        String no = cleanPhoneNo(phoneNo);
        // Matches exactly ten digits, or eleven digits starting with 1.
        if (no.matches("1?\\d{10}"))
        {
            String prefix = no.length() == 11 ? "1 " : "";
            // Keeps the last ten digits. For example, "14165551234" gives the prefix "1 " and
            // "4165551234", formatted as "1 (416) 555-1234".
            no = no.substring(no.length() - 10);
            return prefix + "(" + no.substring(0, 3) + ") " + no.substring(3, 6) + "-" + no.substring(6);
        }
        // Input that does not match comes back unchanged, original punctuation included. A null
        // input returns null, because cleanPhoneNo gives "", which does not match.
        return phoneNo;
    }

    /**
     * Null for null, empty or malformed text.
     */
    public static Document getXmlDocument(String xml)
    {
        if (xml == null || xml.trim().isEmpty())
            return null;
        try
        {
            // Encoding the text as UTF-8 bytes lets the parser decode it as XML. Parse errors and
            // encoding errors both end in the catch and give null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
        catch (Exception ex)
        {
            Logging.logError("Utils.getXmlDocument", ex);
            return null;
        }
    }

    public static String toCurrency(float amount)
    {
        // Rounds to two decimals in the default locale's format. For example, 5.5f gives "5.50",
        // and some locales use a comma as the separator.
        return String.format("%.2f", amount);
    }

    /**
     * Four-digit years from yearsBefore years ago to yearsAfter years ahead.
     */
    public static String[] getYearsList(int yearsBefore, int yearsAfter)
    {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Both ends are included. For example, 0 before and 10 after give 11 entries, from the
        // current year to ten years ahead.
        String[] years = new String[yearsBefore + yearsAfter + 1];
        for (int i = 0; i < years.length; i++)
            years[i] = String.valueOf(year - yearsBefore + i);
        return years;
    }

    /**
     * The payment amounts within the line's minimum and maximum payment.
     */
    public static String[] getAmountList()
    {
        // Float.parseFloat throws if the saved limit is not numeric, and the exception reaches the
        // caller. For example, a minimum of 10 and a maximum of 100 give "10.00" through "100.00",
        // both ends included.
        float min = Float.parseFloat(UserPref.getMinPayment());
        float max = Float.parseFloat(UserPref.getMaxPayment());
        List<String> amounts = new ArrayList<>();
        for (int amount : PAYMENT_AMOUNTS)
        {
            if (amount >= min && amount <= max)
                amounts.add(amount + ".00");
        }
        return amounts.toArray(new String[0]);
    }

    /**
     * Closes every task of the app.
     */
    public static void ExitApp()
    {
        ActivityManager manager = (ActivityManager) App.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks())
            task.finishAndRemoveTask();
    }

    public static void Logout(Activity activity)
    {
        // The user's preferences are cleared before the login screen starts, so it finds no saved
        // credentials.
        UserPref.clear();
        activity.startActivity(new Intent(activity, ActivityLogin.class));
        // Finishing this activity keeps the back key from returning to the logged-in screen.
        activity.finish();
    }

    public static void OpenPlayStorePage(AppCompatActivity activity)
    {
        try
        {
            // The market scheme needs a store app. When nothing handles it,
            // ActivityNotFoundException leads to the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.PackageName)));
        }
        catch (ActivityNotFoundException ex)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + App.PackageName)));
        }
    }

    public static void Sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag so code further up can see it. The sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Time since start as "mm:ss", or "h:mm:ss" past an hour.
     */
    public static String GetTimeDiffString(Date start)
    {
        // Integer division drops partial seconds. For example, 125 s gives "02:05" and 3725 s
        // gives "1:02:05".
        long seconds = (System.currentTimeMillis() - start.getTime()) / 1000;
        if (seconds >= 3600)
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The display name of the device owner's profile, or "" when there is none.
     */
    public static String getDeviceOwnerName()
    {
        String ownersName = "";
        try
        {
            Cursor c = App.context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            // A name is taken only when there is exactly one profile row; zero rows or several
            // leave "". A failed query is caught and logged below.
            if (c.moveToFirst() && c.getCount() == 1)
                ownersName = c.getString(0);
            c.close();
        }
        catch (Exception ex)
        {
            Logging.logError("Utils.getDeviceOwnerName", ex);
        }
        return ownersName;
    }
}
