/*
 * Launch screen that initializes startup state, requires a network connection, loads app settings
 * from the server and then routes the user. With a stored client id and key it builds the app
 * environment and opens the home screen; otherwise it opens the login screen. Each step is logged
 * and shown in lblProgress, including steps Startup posts through handlerShowProgress.
 */
package ca.pelvoria.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ca.pelvoria.R;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class ActivitySplashScreen extends AppCompatActivity {

    TextView lblProgress;

    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The application context is used so Startup does not keep a reference to this short-lived
        // activity.
        _context = getApplicationContext();

        lblProgress = findViewById(R.id.lblProgress);

        showProgress(Lang.START_INITIALIZING, true);
        // Startup.Init runs before the network check and before any server call, since later steps
        // depend on the state it sets up.
        Startup.Init(_context);
        showProgress(Lang.START_CHECKING_INTERNET, true);
        if (Network.isConnected()){
            FireBase_Analytics.setScreen(this, "Splash", getClass().getSimpleName());
            // The thread-pool executor runs this task in parallel instead of queueing it behind
            // other AsyncTasks on the default serial executor.
            new getAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            Utils.showDialog(ActivitySplashScreen.this, Lang.GEN_INTERNETREQUIRED.replace("%@", App.Name), Lang.GEN_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Utils.ExitApp();
                }
            }, "", null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every phrase is logged; it replaces the on-screen text only when showOnScreen is true.
     */
    protected void showProgress(String phrase, Boolean showOnScreen)
    {
        Logging.logInfo("ActivitySplashScreen", phrase);
        if (showOnScreen) lblProgress.setText(phrase);
    }

    private class getAppSettings extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            showProgress(Lang.START_APP_SETTING, true);
        }
        @Override
        protected Void doInBackground(Void... params) {
            AppSettings.updateFromServer();
            return null;
        }
        @Override
        protected void onPostExecute(final Void result)
        {
            // An empty reseller id after the update means the settings could not be loaded, and
            // the app exits once the dialog is dismissed.
            if (AppSettings.ResellerId.isEmpty()) {
              Utils.showDialog(ActivitySplashScreen.this, Lang.GEN_INVALID_SERVER_RESPONSE, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);

            } else {
                // A user counts as logged in only when both the client id and the client key are
                // non-empty; otherwise the login screen replaces this one.
                if (!UserPref.getClientId().equals("") && !UserPref.getClientKey().equals("")) {
                    showProgress(Lang.START_USER_INFO, true);
                    new taskSetApplication().execute();
                } else {
                    Logging.logInfo("ActivitySplashScreen.getAppSettings.onPostExecute", "User not logged in, seding to login");
                    Intent i = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    private class taskSetApplication extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params) {
            return Startup.setApplicationEnvironment(handlerShowProgress);
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            // 1 opens the home screen. -1 sends the user to the login screen after OK, so a failed
            // setup can be retried with a fresh activation. Any other value exits the app.
            if (result == 1) {
                Logging.logInfo("ActivitySplashScreen.taskSetApplication.onPostExecute", "Starting Home Activity");
                Intent i = new Intent(ActivitySplashScreen.this, ActivityHome.class);
                startActivity(i);
                finish();
            }
            else if (result == -1) {
                Utils.showDialog(ActivitySplashScreen.this, Lang.LOGIN_MSG_CALLSETUPREQFAILED, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                        startActivity(i);
                        dialog.dismiss();
                        finish();
                    }
                }, "", null);
            }
            else {
                Utils.showDialog(ActivitySplashScreen.this, Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handlerShowProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String progress = msg.getData().getString("Progress");
            showProgress(progress, true);
        }
    };
}
