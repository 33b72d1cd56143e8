/*
 * Drives the app's start-up from ActivitySplashScreen under Robolectric and checks where it leads.
 * A new user reaches the login screen styled with the server's phrases and colours, and a stored
 * login reaches the home screen after the client number, balance and access number are fetched
 * again. A missing network, or a settings reply without a reseller id, ends in an alert dialog
 * instead. Each test sets up the server or device state first, then builds the splash activity,
 * then waits through launch or dialogText for what it starts or shows.
 */
package ca.pelvoria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivityLogin;
import ca.pelvoria.Activities.ActivitySplashScreen;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The launch, from ActivitySplashScreen. */
public class LaunchTest extends AppTestBase
{
    private Intent launch() throws Exception
    {
        // setup() takes the activity through create, start and resume, so the splash's start-up
        // work begins here.
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // A one-slot array lets the lambda hand back the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition keeps the one it
        // found instead of asking twice.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    private String dialogText() throws Exception
    {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newUserGetsLoginWithServerSettingsPhrasesAndColors() throws Exception
    {
        // The launch can replace this static phrase with the server's, so it is saved here and put
        // back in finally to keep the changed text out of later tests.
        String activate = Lang.LOGIN_BTN_ACTIVATE;
        server.setPhrase("LOGIN_BTN_ACTIVATE", "Send my code");
        server.setColor("LoginButton", "#123456");
        try
        {
            Intent next = launch();
            assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
            // The reseller id from the server's settings reply is kept in AppSettings once the
            // launch has run.
            assertEquals("7", AppSettings.ResellerId);
            // The login activity is built from the intent the splash started, so any extras the
            // splash put on it reach the screen.
            Button btn = Robolectric.buildActivity(ActivityLogin.class, next).setup().get().findViewById(R.id.btnLogin);
            assertEquals("Send my code", btn.getText().toString());
            // The colour is checked on the drawn button and in UiColors, so the stored colour and
            // the view must agree.
            assertEquals(Color.parseColor("#123456"), ((ColorDrawable) btn.getBackground()).getColor());
            assertEquals(Color.parseColor("#123456"), UiColors.getColor(UiColors.LOGIN_BUTTON));
        }
        finally
        {
            Lang.LOGIN_BTN_ACTIVATE = activate;
        }
    }

    @Test
    public void storedClientLogsInGetsLineAndAccessNumberThenHome() throws Exception
    {
        loginNewUser("4165550101");
        // What the launch must fetch again: the login's client number, the line's balance, the access number
        UserPref.setClientNo("");
        UserPref.setDefaultAccessNo("");
        server.setBalance("4165550101", "7.25");
        Intent next = launch();
        assertEquals(ActivityHome.class.getName(), next.getComponent().getClassName());
        assertEquals("4165550101", UserPref.getClientNo());
        assertEquals("7.25", UserPref.getLineBalance());
        // Only the access number's presence is checked, because its value comes from the server.
        assertFalse(UserPref.getDefaultAccessNo().isEmpty());
    }

    @Test
    public void noNetworkShowsInternetRequired() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        // The phrase's %@ placeholder is filled with the app name, so the expected text is built
        // the same way.
        assertEquals(Lang.GEN_INTERNETREQUIRED.replace("%@", App.Name), dialogText());
    }

    @Test
    public void settingsWithoutResellerIdShowInvalidResponse() throws Exception
    {
        // Without a reseller id the settings reply is treated as invalid, and the launch stops at
        // the alert.
        server.setResellerId(null);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertEquals(Lang.GEN_INVALID_SERVER_RESPONSE, dialogText());
    }
}
