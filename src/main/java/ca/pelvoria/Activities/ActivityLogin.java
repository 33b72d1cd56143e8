/*
 * Signs a user in with a phone number and a numeric passcode, then prepares the app and opens the
 * home screen. The login button works in two modes, chosen by whether the passcode field is
 * visible. First it sends only the number through taskClientSetup; a server reply of "2" reveals
 * the passcode field and starts the SMS Retriever, and the next press sends the number and
 * passcode together. A reply of "1" stores the returned credentials and runs taskSetApplication,
 * which builds the app environment while the shared progDialog shows steps posted to
 * handlerShowProgress. A callback button can ask the server for the passcode instead, at most
 * twice.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.pelvoria.R;
import ca.pelvoria.receivers.SmsListener;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class ActivityLogin extends AppCompatActivity {

    /**
     * Set to the most recently created login screen so code outside the activity can reach its
     * public methods, such as SmsReceived.
     */
    public static ActivityLogin loginInstance;
    private ProgressDialog progDialog;
    private TextInputLayout tlMobileNumber;
    private TextInputEditText txtMobileNumber;
    private TextInputLayout tlPassCode;
    private TextInputEditText txtPassCode;
    private Button btnLogin;
    private TextView lblVersion;
    private TextView lblCopyRight;
    private LinearLayout ll_main;
    private Button btnPinCallBack;
    /**
     * Counts every request sent by the login button, both number-only and number-with-passcode, so
     * passcode attempts also move it toward the limit that locks the number field.
     */
    private int passcodeCount = 0;
    /**
     * Counts presses of the callback button; once it passes 1 the button stays hidden, in both its
     * own click handler and togglePasscodeView.
     */
    private int callbackCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginInstance = this;
        // Views must be bound before togglePasscodeView and setListeners use them, or those calls
        // would hit null fields.
        setLayoutElements();
        togglePasscodeView(false);
        setListeners();
        FireBase_Analytics.setScreen(this, "Login", getClass().getSimpleName());
    }

    @SuppressWarnings("deprecation")
    protected void setLayoutElements() {
        ll_main = findViewById(R.id.ll_main);
        btnLogin = findViewById(R.id.btnLogin);
        tlMobileNumber = findViewById(R.id.tlMobileNumber);
        txtMobileNumber = findViewById(R.id.txtMobileNumber);
        tlPassCode = findViewById(R.id.tlPassCode);
        txtPassCode = findViewById(R.id.txtPassCode);
        btnPinCallBack = findViewById(R.id.btnPinCallBack);
        lblVersion = findViewById(R.id.lblVersion);
        lblCopyRight = findViewById(R.id.lblCopyRight);

        ll_main.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        btnLogin.setBackgroundColor(UiColors.getColor(UiColors.LOGIN_BUTTON));
        btnLogin.setText(Lang.LOGIN_BTN_LOGIN);
        tlMobileNumber.setHint(Lang.LOGIN_LBL_ENTERMOBILE);
        tlPassCode.setHint(Lang.LOGIN_LBL_ENTER_CODE_SENT);
        lblVersion.setText(App.version);
        lblCopyRight.setText(AppSettings.CopyRight.replace("&copy;","\u00a9"));

        // With the permission already granted, the number is filled in at once. Otherwise an
        // explanation dialog is shown first when Android says one is due, and the request is made
        // only if the user taps OK; without a due explanation the request is made straight away.
        if (AppPermissions.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            txtMobileNumber.setText(Network.getSimPhoneNo());
        } else {
            if (AppPermissions.shouldShowPermissionReason(this, Manifest.permission.READ_PHONE_STATE)) {
                Utils.showDialog(this, "For your convenience, " + App.Name +  " will try to read your phone number from your SIM.\nIt will need you to allow reading your Phone State.", Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPhoneStatePermission();
                    }
                }, Lang.GEN_DISMISS, null);
            } else {
                requestPhoneStatePermission();
            }
        }
    }

    private void requestPhoneStatePermission() {
        AppPermissions.requestPermission(this, Manifest.permission.READ_PHONE_STATE, AppPermissions.REQUEST_READ_PHONE_STATE);
    }

    private void requestSmsRead() {
        AppPermissions.requestPermission(this, Manifest.permission.READ_SMS, AppPermissions.REQUEST_READ_SMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, since each request asks for a single permission.
        // Both request codes fill the number from the SIM, and a denial leaves the field as it is.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case AppPermissions.REQUEST_READ_PHONE_STATE:
                    txtMobileNumber.setText(Network.getSimPhoneNo());
                    break;
                case AppPermissions.REQUEST_READ_SMS:
                    txtMobileNumber.setText(Network.getSimPhoneNo());
                    break;
            }
        }
    }

    /**
     * true switches to the passcode step: the field is cleared, enabled and focused, and the
     * button reads LOGIN. false returns to the number step: the field is hidden and disabled and
     * the button reads ACTIVATE. The login button's click handler relies on the field's visibility
     * to tell the two steps apart.
     */
    protected void togglePasscodeView(Boolean visible) {
        if (visible) {
            txtPassCode.setVisibility(View.VISIBLE);
            txtPassCode.setText("");
            txtPassCode.setEnabled(true);
            txtPassCode.requestFocus();
            txtPassCode.setImeActionLabel(Lang.LOGIN_BTN_LOGIN, EditorInfo.IME_ACTION_DONE);
            btnLogin.setText(Lang.LOGIN_BTN_LOGIN);
            // The callback button reappears only while fewer than two callbacks have been asked
            // for.
            if (callbackCount < 2) {
                btnPinCallBack.setVisibility(View.VISIBLE);
            }
        } else {
            txtPassCode.setVisibility(View.GONE);
            txtPassCode.setEnabled(false);
            txtPassCode.setText("");
            txtMobileNumber.setImeActionLabel(Lang.LOGIN_BTN_ACTIVATE, EditorInfo.IME_ACTION_DONE);
            btnLogin.setText(Lang.LOGIN_BTN_ACTIVATE);
            btnPinCallBack.setVisibility(View.GONE);
        }
    }

    protected void setListeners() {

        txtMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the number after a passcode was requested drops back to the number step,
                // so a passcode is never sent with a number other than the one it was requested
                // for. Clearing the passcode field does not fire this watcher, since the watcher
                // is on the number field.
                if (txtPassCode.isEnabled()) {
                    togglePasscodeView(false);
                }
            }
        });

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done key on either field behaves exactly like pressing the
                    // login button.
                    btnLogin.performClick();
                    return true;
                }
                return false;
            }
        };

        txtMobileNumber.setOnEditorActionListener(editorActionListener);
        txtPassCode.setOnEditorActionListener(editorActionListener);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Network.isConnected()) {
                    // A hidden passcode field means the number step, which sends the number with
                    // an empty passcode; a visible one means the passcode step.
                    if (txtPassCode.getVisibility() == View.GONE) {
                        // Accepts an optional 1, then ten digits whose first and fourth are 2 to
                        // 9, or any run of nine or more digits. For example, 12025550123 matches
                        // the first form, 123456789 matches the second, and 12345 fails both.
                        Pattern p = Pattern.compile("^(1?([2-9][0-9]{2}[2-9][0-9]{6})|(([0-9]{9})([0-9])*))$");
                        Matcher m = p.matcher(txtMobileNumber.getText());
                        if (m.matches()) {
                            passcodeCount++;
                            new taskClientSetup().execute(txtMobileNumber.getText().toString().trim(), "");
                            // The count rises before this check, so the number field locks on the
                            // third request. For example, counts 1, 2, 3 leave it editable,
                            // editable, then locked; passcode submissions add to the same count.
                            if (passcodeCount > 2) txtMobileNumber.setEnabled(false);
                        } else {
                            txtMobileNumber.setError(Lang.LOGIN_PHONENO_INVLID);
                        }
                    } else {

                        // The passcode must be 4 to 8 digits only: 1234 passes, while 123 and 12a4
                        // fail.
                        Pattern p = Pattern.compile("^[0-9]{4,8}$");
                        Matcher m = p.matcher(txtPassCode.getText());
                        if (m.matches()) {
                            passcodeCount++;
                            new taskClientSetup().execute(txtMobileNumber.getText().toString().trim(), txtPassCode.getText().toString().trim());
                        } else {
                            txtPassCode.setError(Lang.LOGIN_MSG_ENTERPASSCODE);
                        }
                    }
                } else {
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NETWORKNOTAVAILABLE, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, "", null);
                }
            }
        });

        btnPinCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Network.isConnected()) {
                    // The count rises whether or not the request succeeds, so the second press
                    // hides the button for good.
                    new taskPinByCallBack().execute(txtMobileNumber.getText().toString().trim());
                    callbackCount++;
                    if (callbackCount > 1) btnPinCallBack.setVisibility(View.GONE);
                } else {
                    Utils.showToast(Lang.GEN_NETWORKNOTAVAILABLE);
                }
            }
        });
    }

    /**
     * Turns the SmsListener receiver on or off in the package manager. It is enabled only when
     * READ_SMS is already granted, and disabled only when it is currently explicitly enabled.
     * DONT_KILL_APP keeps the app process running through the change.
     */
    protected void setSmsListnerState(Boolean enabled) {
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, SmsListener.class);
        if (enabled) {
            if (AppPermissions.hasPermission(Manifest.permission.READ_SMS)) {
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } else {
            if (pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Asks Google Play services to watch for the verification SMS. Both outcomes are only logged;
     * a failure leaves the user to type the passcode by hand.
     */
    protected void startSmsRetriever() {
        Logging.logDebug("ActivityLogin.SmsRetriever", "Starting Retriever");
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logging.logDebug("ActivityLogin.SmsRetriever.addOnSuccessListener", "Listening for SMS started successfully");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logging.logError("ActivityLogin.SmsRetriever.addOnFailureListener", e);
            }
        });
    }

    // The passcode is the text between the first pair of double quotes in the SMS
    public void SmsReceived(String message) {
        // For example, "Your code is \"4821\"" leaves 4821" after the first quote, and cutting at
        // the next quote gives 4821.
        String smsText = message.substring(message.indexOf("\"") + 1);
        String passcode = smsText.substring(0, smsText.indexOf("\""));
        Logging.logDebug("ActivityLogin.SmsReceived", "PIN found");
        txtPassCode.setText(passcode);

        // After 150 ms the login button is clicked for the user. The TimerTask runs on a Timer
        // thread, so the toast and the click must go through runOnUiThread; the timer is then
        // cancelled so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(Lang.LOGIN_MSG_PASSCODE_RECEIVED);
                        btnLogin.performClick();
                    }
                });
            }
        }, 150);
    }

    @SuppressLint("HandlerLeak")
    private Handler handlerShowProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String progress = msg.getData().getString("Progress");
            // This assumes progDialog was already set by taskSetApplication.onPreExecute before
            // Startup posts any message.
            progDialog.setMessage(progress);
            Logging.logDebug("ActivityLogin.handlerShowProgress", progress);
        }
    };

    /**
     * Sends the number and passcode (empty in the number step) with the device token and turns the
     * XML reply into a result array. The array is {ResultId, Result} when ResultId is present,
     * {"-1"} when the reply is not XML, {"-2"} when the XML lacks ResultId, and {"0"} on any
     * exception.
     */
    private class taskClientSetup extends AsyncTask<String, Void, String[]>
    {
        @Override
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }

        @Override
        protected String[] doInBackground(String... params) {
            try {
                String res = MobileAPI.ClientSetup(params[0], params[1], UserPref.getGcmDeviceToken());
                Logging.logDebug("ActivityLogin.taskClientSetup.doInBackground", "Server Response received");
                Document doc = Utils.getXmlDocument(res);
                if (doc != null) {
                    // A parsed document without ResultId falls out of this block to the final
                    // {"-2"} return.
                    if (doc.getElementsByTagName("ResultId").getLength() > 0) {
                        String resultId = doc.getElementsByTagName("ResultId").item(0).getTextContent();
                        String resultStr = doc.getElementsByTagName("Result").item(0).getTextContent();
                        // Only a successful reply stores the number, passcode and server-issued
                        // username, password and line number. Those stored values are what
                        // taskSetApplication goes on to use.
                        if (resultId.equals("1")) {
                            UserPref.setRegisteredNo(params[0]);
                            UserPref.setLoginPin(params[1]);
                            UserPref.setUserName(doc.getElementsByTagName("Username").item(0).getTextContent());
                            UserPref.setUserPwd(doc.getElementsByTagName("Password").item(0).getTextContent());
                            UserPref.setLineNo(doc.getElementsByTagName("LineNo").item(0).getTextContent());
                            FireBase_Analytics.sendLogin(params[0]);
                        }
                        return new String[]{resultId, resultStr};
                    }
                }
                else {
                    return new String[]{"-1"};
                }
            } catch (Exception e) {
                Logging.logError("ActivityLogin.taskClientSetup.doInBackground", e);
                return new String[]{"0"};
            }
            return new String[]{"-2"};
        }

        @Override
        protected void onPostExecute(String[] result)
        {
            // progDialog is shared by all three tasks, and each onPreExecute replaces it, so this
            // dismisses the dialog this task opened.
            progDialog.dismiss();
            // Only the one-element results "-1", "0" and "-2" lack result[1], and each has its own
            // case, so the default case never reads past the array.
            switch (result[0]) {
                case "1":
                    new taskSetApplication().execute();
                    break;
                case "2":
                    Utils.showToast(ActivityLogin.this, result[1] );
                    togglePasscodeView(true);
                    // The passcode field is revealed before listening starts, so SmsReceived
                    // always has a visible field to fill.
                    startSmsRetriever();
                    break;
                case "4":
                    Utils.showDialog(ActivityLogin.this, result[1]);
                    break;
                case "-1":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET);
                    break;
                // "0" carries no server text: the reply could not be read
                case "0":
                case "-2":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_INVALID_SERVER_RESPONSE);
                    break;
                default:
                    // Codes other than these are shown to the user as the server's own result
                    // text.
                    Utils.showDialog(ActivityLogin.this, result[1]);
            }
        }
    }

    /**
     * Asks the server to deliver the passcode by phone call. Any failure — no XML, no ResultId, or
     * an exception — collapses to {"-1"}; otherwise the server's ResultStr is shown whatever the
     * ResultId.
     */
    private class taskPinByCallBack extends AsyncTask<String, Void, String[]>
    {
        @Override
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }
        @Override
        protected String[] doInBackground(String... params) {
            try {
                String res = MobileAPI.GetPinByCallback(params[0]);
                Logging.logDebug("ActivityLogin.taskPinByCallBack.doInBackground", "Server Response: " + res);
                Document doc = Utils.getXmlDocument(res);
                if (doc != null) {
                    if (doc.getElementsByTagName("ResultId").getLength() > 0) {
                        String resultId = doc.getElementsByTagName("ResultId").item(0).getTextContent();
                        String resultStr = doc.getElementsByTagName("ResultStr").item(0).getTextContent();
                        return new String[]{resultId, resultStr};
                    }
                    else {
                        return new String[]{"-1"};
                    }
                } else {
                    return new String[]{"-1"};
                }
            } catch (Exception e) {
                Logging.logError("ActivityLogin.taskPinByCallBack.doInBackground", e);
                return new String[]{"-1"};
            }
        }
        @Override
        protected void onPostExecute(String[] result)
        {
            progDialog.dismiss();

            switch (result[0]) {
                case "-1":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET);
                    break;
                default:
                    Utils.showDialog(ActivityLogin.this, result[1]);
                    break;
            }
        }
    }

    private class taskSetApplication extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a background thread, and Startup reports its steps through
            // handlerShowProgress into the progress dialog.
            return Startup.setApplicationEnvironment(handlerShowProgress);
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            progDialog.dismiss();
            // 1 opens the home screen and finishes this activity so Back cannot return to login.
            // -1 reports a failed setup request and keeps the user here. Any other value ends the
            // app once the user taps OK.
            if (result == 1) {
                Logging.logInfo("ActivitySplashScreen.processSetApplication.onPostExecute", "Starting Home Activity");
                Intent i = new Intent(ActivityLogin.this, ActivityHome.class);
                startActivity(i);
                finish();
            }
            else if (result == -1) {
                Utils.showDialog(ActivityLogin.this, Lang.LOGIN_MSG_CALLSETUPREQFAILED);
            }
            else {
                Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);
            }
        }
    }
}
