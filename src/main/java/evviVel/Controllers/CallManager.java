/*
 * Routes an outgoing call to one of three paths: VoIP through an in-app call screen, local access,
 * where a server returns an access number that the phone dialer then calls, or a server callback.
 * doCall checks the number and picks a call type on a background thread. It takes the requested
 * type, or derives one from the user's preference, Wi-Fi and SIP registration, then dispatches on
 * the main thread. Static fields hold state across calls: the requesting activity, one shared
 * progress dialog, the access number, and a number waiting on a permission grant. dialLocalAccess
 * and resumeVoipCall are public so a call can go on later from that stored state.
 */
package evviVel.Controllers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivityVoipCall;

import org.w3c.dom.Document;

import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class CallManager {

    /**
     * The single progress dialog used by doCall and the local-access and callback tasks; each step
     * dismisses any showing one before replacing it, so only the latest is referenced.
     */
    private static ProgressDialog callDialog;
    private static Activity mRequestingActivity;
    /**
     * The access number from the last successful local-access setup, kept here because
     * dialLocalAccess takes no argument and dials whatever is stored.
     */
    private static String AccessNo;
    /**
     * The number waiting on RECORD_AUDIO permission; resumeVoipCall does nothing while it is
     * empty.
     */
    private static String voipPermissionDialedNo;

    /**
     * The VoipManager instance last fetched by isVoipReady.
     */
    private static VoipManager mVoipManager;

    /***
     * Initiate a call
     * @param mCallType - The type of dialing (call over VoIP, Local access, Callback)
     */
    public static void doCall(Activity RequestingActivity, String DialedNo, final Integer mCallType) {

        // Stored statically because the async callbacks and the permission steps show dialogs and
        // start activities on this activity after doCall has returned.
        mRequestingActivity = RequestingActivity;
        // Cleared on each new call so a VoIP permission request left from an earlier call cannot
        // be resumed with an old number.
        voipPermissionDialedNo = "";

        // Make sure we have network connection before dialing
        if (!Network.isConnected()){
            Utils.showDialog(RequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
            return;
        }

        // Clean up the dialed number
        final String mDialedNo = Utils.cleanPhoneNo(DialedNo);

        // Only all-digit numbers longer than eight characters go on; for example "12345678" is
        // rejected and "123456789" is accepted.
        if (mDialedNo.length() > 8 && mDialedNo.matches("\\d+")) {

            // Remember the dialed number, without the 999 prefix
            UserPref.setLastDialedNo(mDialedNo.replaceFirst("^999", ""));

            // Work out the call type off the UI thread
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                    callDialog = Utils.showProgress(mRequestingActivity);
                }

                @Override
                protected Integer doInBackground(Void... params) {

                    // A null or zero type means automatic choice; calculateCallType may block for
                    // up to five seconds in isVoipReady, which is why this runs in doInBackground.
                    if (mCallType == null || mCallType == 0) {
                        return calculateCallType();
                    }
                    else {

                        // if Voip selected and media isn't connected, cancel the call
                        if (mCallType == UserPref.CALL_TYPE_VOIP && isVoipReady() == false) {
                            return -1;
                        }
                        else {
                            return mCallType;
                        }
                    }
                }


                @Override
                protected void onPostExecute(Integer FinalCallType) {

                    // Closes the progress dialog whatever the outcome, before the local access
                    // and callback tasks show their own in it.
                    if (callDialog != null && callDialog.isShowing())
                        callDialog.dismiss();

                    // A 0 from calculateCallType (no network, or VoIP preferred but not ready) and
                    // any unknown explicit type fall to the default connection message.
                    switch (FinalCallType) {
                        case UserPref.CALL_TYPE_LOCALACCESS:
                            callLocalAccess(mDialedNo);
                            break;
                        case UserPref.CALL_TYPE_VOIP:
                            initiateVoipCall(mDialedNo);
                            break;
                        case UserPref.CALL_TYPE_CALLBACK:
                            requestCallBack(mDialedNo);
                            break;
                        case -1:
                            // Could not launch VoIP
                            Utils.showDialog(mRequestingActivity, Lang.VOIP_COULDNT_INITIALIZE);
                            break;
                        default:
                            // There is something wrong, just bounce back
                            Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                            break;
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // User performed invalid dial
            Utils.showDialog(RequestingActivity, Lang.LOGIN_PHONENO_INVLID);
        }

    }

    public static int calculateCallType(){

        Logging.logDebug("CallManager.calculateCallType", "Calculating Call Type");

        // 0 means no type could be chosen; doCall reports it as a connection problem.
        if(!Network.isConnected())
            return 0;

        int ret = 0;

        int pref = UserPref.getCallType();
        Boolean VoipOk = false;

        // VoIP is only considered when this returns true; otherwise VoipOk stays false, so a
        // local-access preference stays local access and a VoIP preference yields 0.
        if (VoipManager.EnablingSipRequired(false)){

            VoipOk = isVoipReady();

            // With a weak Wifi signal and VoIP not the preferred type, don't use VoIP
            if (Network.getWifiStrength(4) < 2 && pref != UserPref.CALL_TYPE_VOIP)
                VoipOk = false;
        }

        // Callback preference always gives callback. Local-access preference switches to VoIP only
        // with Wi-Fi calling enabled, Wi-Fi connected and VoIP ready. VoIP preference gives VoIP
        // or 0, with no fallback. Any other preference value gives 0.
        if (pref == UserPref.CALL_TYPE_CALLBACK) {
            // Server Callback
            ret = UserPref.CALL_TYPE_CALLBACK;
        } else if (pref == UserPref.CALL_TYPE_LOCALACCESS) {
            // Local Access
            if (UserPref.getUseWifiCalling() && Network.isWifiConnected() && VoipOk ) {
                ret = UserPref.CALL_TYPE_VOIP;
            } else {
                ret = UserPref.CALL_TYPE_LOCALACCESS;
            }
        } else if (pref == UserPref.CALL_TYPE_VOIP) {
            // VoIP Only
            if(VoipOk){
                ret = UserPref.CALL_TYPE_VOIP;
            }
        }

        Logging.logDebug("CallManager.calculateCallType", "Original CallType: " + pref + "    Calculated CallType: " + ret);

        return ret;
    }

    public static Boolean isVoipReady(){

        // Returns at once, without waiting, when SIP is unsupported or USE_SIP is not granted.
        if(!VoipManager.isSipSupported() || !AppPermissions.hasPermission(Manifest.permission.USE_SIP))
            return false;

        mVoipManager = VoipManager.getInstance();
        // Blocks the calling thread for up to 5000 ms while waiting for registration, then reads
        // the registration state once, so callers must be off the UI thread.
        mVoipManager.WaitForRegistration(5000L);
        return mVoipManager.isRegistered();
    }

    /**
     * Asks the server for an access number tied to the dialed number, then has the phone dial that
     * access number rather than the dialed number itself.
     */
    private static void callLocalAccess(final String PhoneNo) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                Logging.logDebug("CallManager.callLocalAccess.onPreExecute", "Initiating Call to: " + PhoneNo);

                // Set UI Call dialog
                if (callDialog != null && callDialog.isShowing())
                    callDialog.dismiss();

                FireBase_Analytics.setCall("CallSetup", "LocalAccess", UserPref.CALL_TYPE_LOCALACCESS, PhoneNo, "");

                callDialog = ProgressDialog.show(mRequestingActivity, "", "Initiating Call...", false, true);

            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    Logging.logInfo("CallManager.callLocalAccess.doInBackground", "Setting call to: " + PhoneNo);

                    String strDialed = MobileAPI.DirectDialSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                            UserPref.getRegisteredNo(), PhoneNo, "", "ADD");

                    // The reply is parsed as XML: a DirectDial element marks success and the first
                    // AccessNumber element supplies the number.
                    Document doc = Utils.getXmlDocument(strDialed);

                    // An empty string means no usable answer; onPostExecute then shows the
                    // not-connected message.
                    if (doc == null)
                        return "";

                    if (doc.getElementsByTagName("DirectDial").getLength() > 0) {
                        // A DirectDial element without an AccessNumber makes item(0) return null,
                        // and the exception that follows is handled by the catch below.
                        return doc.getElementsByTagName("AccessNumber").item(0).getTextContent();
                    }

                    return "";

                } catch (Exception ex) {
                    callDialog.dismiss();
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    Logging.logError("CallManager.callLocalAccess.doInBackground", ex);
                }

                // Reached only after an exception has already been reported; null tells
                // onPostExecute to return without showing anything more.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                if (result == null)
                    return;

                callDialog.dismiss();
                AccessNo = Utils.cleanPhoneNo(result);

                try {
                    // The cleaned access number must be longer than seven characters; for example
                    // a seven-digit result counts as a failure and is recorded as CallFailed with
                    // code 3.
                    if (!AccessNo.isEmpty() && AccessNo.length() > 7) {
                        FireBase_Analytics.setCall("Dial", "LocalAccess", UserPref.CALL_TYPE_LOCALACCESS, PhoneNo, AccessNo);
                        dialLocalAccess();
                    } else {
                        // app error
                        Utils.showDialog(mRequestingActivity, Lang.GEN_NOTCONNECTTOSERVER);
                        FireBase_Analytics.setCall("CallFailed", "LocalAccess", 3, PhoneNo, AccessNo);
                    }
                } catch (Exception ex) {
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    Logging.logError("CallManager.callLocalAccess.onPostExecute", ex);
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Dials the stored AccessNo with ACTION_CALL, which needs CALL_PHONE. Without that permission
     * it only requests it from ActivityHome._instance with REQUEST_CALL_PHONE, and no call is
     * placed in this pass.
     */
    public static void dialLocalAccess(){

        if(AppPermissions.hasPermission(Manifest.permission.CALL_PHONE)) {

            try {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AccessNo));
                mRequestingActivity.startActivity(intent);

            } catch (SecurityException ex) {
                // Should not happen, but we stop if no permission exists
                Logging.logError("CallManager.dialLocalAccess", ex);
            }
        }else {

            Logging.logDebug("CallManager.dialLocalAccess", "CALL_PHONE permission unavailable, Requesting");

            // When a rationale should be shown, the request is made only after the user presses OK
            // in the explanation dialog; pressing Dismiss leaves the permission ungranted and the
            // call unplaced.
            if(AppPermissions.shouldShowPermissionReason (ActivityHome._instance, Manifest.permission.CALL_PHONE)) {

                Utils.showDialog(ActivityHome._instance, App.Name + " needs to access your phone dialer in order to complete the requested call", Lang.GEN_OK, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logging.logDebug("CallManager.dialLocalAccess", "Permission Reasoning, user pressed OK");
                        AppPermissions.requestPermission(ActivityHome._instance,Manifest.permission.CALL_PHONE, AppPermissions.REQUEST_CALL_PHONE);}
                },Lang.GEN_DISMISS, null);
            }else{
                AppPermissions.requestPermission(ActivityHome._instance,Manifest.permission.CALL_PHONE, AppPermissions.REQUEST_CALL_PHONE);
            }
        }
    }

    /**
     * Asks the server to call the user back. The task yields a pair {ResultID, ResultStr}, {"-1",
     * message} for an unparsable reply, or null after an exception.
     */
    private static void requestCallBack(final String PhoneNo) {

        // Started with execute(), the serial executor, while the other tasks in this class use the
        // thread pool.
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                if (callDialog != null && callDialog.isShowing())
                    callDialog.dismiss();

                callDialog = ProgressDialog.show(mRequestingActivity, "", "Requesting Callback...", false, true);
                FireBase_Analytics.setCall("CallSetup", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, "");
            }

            @Override
            protected String[] doInBackground(Void... params) {

                try {

                    String strAPI = MobileAPI.CallMeBack(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                            UserPref.getRegisteredNo(), PhoneNo);

                    Document doc = Utils.getXmlDocument(strAPI);

                    if (doc == null)
                        return new String[]{"-1", "Invalid server response"};

                    // If ResultID or ResultStr is missing, item(0) returns null and the exception
                    // is handled by the catch below.
                    return new String[]{doc.getElementsByTagName("ResultID").item(0).getTextContent(), doc.getElementsByTagName("ResultStr").item(0).getTextContent()};

                } catch (Exception ex) {
                    callDialog.dismiss();
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    Logging.logError("CallManager.requestCallBack.doInBackground", ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String[] result) {

                if (result == null)
                    return;

                callDialog.dismiss();

                try {
                    // ResultID "0" means success, and the server's ResultStr is shown as-is. Any
                    // other ID, including "-1" for an unparsable reply, is shown as "Call failed:
                    // [text]".
                    if (result[0].equals("0")) {
                        Utils.showDialog(mRequestingActivity, result[1]);
                        FireBase_Analytics.setCall("Dial", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, result[1]);
                    } else {
                        Utils.showDialog(mRequestingActivity, "Call failed: [" + result[1] + "]");
                        FireBase_Analytics.setCall("CallFailed", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, result[1]);
                    }
                } catch (Exception ex) {
                    Logging.logError("CallManager.requestCallBack.onPostExecute", ex);
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                }
            }

        }.execute();

    }

    /**
     * With RECORD_AUDIO granted, opens ActivityVoipCall with the action "CallOut" and the number
     * in the "PhoneNo" extra. Otherwise it keeps the number and requests the permission so
     * resumeVoipCall can retry later.
     */
    private static void initiateVoipCall(final String voipPermissionDialedNo){

        Logging.logInfo("CallManager.initiateVoipCall", "Initiating VoIP call for:" + voipPermissionDialedNo);
        if(AppPermissions.hasPermission (Manifest.permission.RECORD_AUDIO)){

            FireBase_Analytics.setCall("CallSetup", "VoIP", UserPref.CALL_TYPE_VOIP, voipPermissionDialedNo, "");

            Intent intent = new Intent(mRequestingActivity, ActivityVoipCall.class);
            intent.setAction("CallOut");
            intent.putExtra("PhoneNo", voipPermissionDialedNo);

            // close the dialog before dialing
            if (callDialog != null && callDialog.isShowing())
                callDialog.dismiss();

            mRequestingActivity.startActivity(intent);

        }else{

            // Qualified with the class name because the parameter shadows the static field;
            // resumeVoipCall reads this value.
            CallManager.voipPermissionDialedNo = voipPermissionDialedNo;
            Logging.logDebug("CallManager.initiateVoipCall","RECORD_AUDIO permission unavailable, Requesting");

            if(AppPermissions.shouldShowPermissionReason (ActivityHome._instance, Manifest.permission.RECORD_AUDIO)) {

                Utils.showDialog(ActivityHome._instance, App.Name + " needs to access your micriphone in order to make VoIP calls", Lang.GEN_OK, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logging.logDebug("CallManager.initiateVoipCall", "Permission Reasoning, user pressed OK");
                        AppPermissions.requestPermission (ActivityHome._instance,Manifest.permission.RECORD_AUDIO, AppPermissions.REQUEST_RECORD_AUDIO);}
                },Lang.GEN_DISMISS, null);
            }else {
                AppPermissions.requestPermission(ActivityHome._instance, Manifest.permission.RECORD_AUDIO, AppPermissions.REQUEST_RECORD_AUDIO);
            }
        }
    }

    /**
     * Retries the VoIP call held by initiateVoipCall, which requests the permission again if it is
     * still missing. The field is not cleared here, so calling this twice retries the same number.
     */
    public static void resumeVoipCall(){
        if(!voipPermissionDialedNo.isEmpty())
            initiateVoipCall(voipPermissionDialedNo);
    }

}
