/*
 * Static helpers over the support library's runtime permission calls. Grant checks run against
 * App.context, so App.onCreate must have run first. Requests are asynchronous: the codes below go
 * in as requestId and come back to the activity's permission result callback, where the caller
 * tells requests apart. The five-argument requestPermission first shows a rationale dialog when
 * the platform asks for one and, on OK, falls through to the three-argument form, which skips the
 * request if the permission is already held.
 */
package evviVel.Objects;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class AppPermissions {

    /**
     * Request codes; each value must stay distinct so results can be matched to their request.
     */
    public final static int REQUEST_READ_SMS = 1;
    public final static int REQUEST_WRITE_CONTACTS = 2;
    public final static int REQUEST_USE_SIP = 3;
    public final static int REQUEST_CONTACTS_AND_SIP = 4;
    public final static int REQUEST_READ_CONTACTS = 5;
    public final static int REQUEST_READ_CONTACTS_CONT = 6;
    public final static int REQUEST_READ_CONTACTS_INVITE = 7;
    public final static int REQUEST_CALL_PHONE = 8;
    public final static int REQUEST_RECORD_AUDIO = 9;
    public final static int REQUEST_WRITE_EXT_STORAGE = 10;
    public final static int REQUEST_READ_PHONE_STATE = 11;

    /**
     * Returns true only when READ_SMS is already granted; otherwise it starts a request and
     * returns false before the user answers, so callers must wait for the result callback.
     */
    public static boolean getReadSms(Activity activity, int requestId) {

        // Check if SMS read permission is not granted yet
        if (!hasPermission(Manifest.permission.READ_SMS)) {

            // Execution comes here if the user has previously denied this Permission
            // Therefore to show a reason for the Permission here
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS))
                Utils.showToast(activity, "Permission is required to read your Phone Number from your SIM and authentication PIN from your SMS so you do not have to enter it manually.");

            // Requesting permission
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, requestId);

            return false;
        }

        // Return true if already granted!
        return true;
    }

    public static boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(App.context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A null activity gives false, so callers go straight to requesting.
     */
    public static boolean shouldShowPermissionReason(Activity activity, String permission) {
        if (activity != null)
            // Execution comes here if the user has previously denied this Permission so will show a reason for the Permission
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        else
            return false;
    }

    /**
     * Does nothing when the activity is null or the permission is already granted.
     */
    public static void requestPermission(Activity activity, String permission, int requestId) {
        if (activity != null && !hasPermission(permission)) {
            Logging.logDebug("AppPermissions.requestPermission", permission + " permission unavailable, requesting permission");
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }

    /**
     * Unlike the single form, this passes the array straight through with no null or
     * already-granted check.
     */
    public static void requestPermissions(Activity activity, String[] permission, int requestId) {
        ActivityCompat.requestPermissions(activity, permission, requestId);
    }

    /**
     * The dialog title is App.Name, a space and mainMessage; messageTag only changes the log tag.
     * Dismiss has no listener, so choosing it requests nothing.
     */
    public static void requestPermission(final Activity permissionRequestingActivity, final String permissionName, final int permissionRequestCode, String mainMessage, String messageTag) {
        // Check if the permission requires permission reason to be shown first
        if (AppPermissions.shouldShowPermissionReason(permissionRequestingActivity, permissionName)) {
            Logging.logDebug("AppPermissions.requestPermission." + messageTag, permissionName + " requires permission reason, reasoning with user");

            // Requesting to show the Reason for the permission
            Utils.showDialog(permissionRequestingActivity,
                    App.Name + " " + mainMessage,
                    Lang.GEN_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logging.logDebug("AppPermissions.requestPermission.Dialog", "Permission Reasoning, user pressed OK for " + permissionName);
                            // This form rechecks the grant, so a permission granted in the
                            // meantime is not requested again.
                            requestPermission(permissionRequestingActivity, permissionName, permissionRequestCode);
                        }
                    },
                    Lang.GEN_DISMISS, null,
                    android.R.drawable.ic_dialog_info
            );
        } else {
            // Just requesting the permission
            AppPermissions.requestPermission(permissionRequestingActivity, permissionName, permissionRequestCode);
        }
    }
}
