/*
 * Base for Robolectric tests of the app. Before each test it starts a local server that accepts
 * the app's API credentials and registers a contacts provider. It also saves the server's URL as
 * "ApiUrl" and reinitialises the preference singletons, so values from earlier tests do not carry
 * over. Helpers drive the main looper, tap dialer keys, activate and log in a number through
 * MobileAPI, and open Home. After each test it waits out Home's delayed update and then stops the
 * server.
 */
package ca.pelvoria;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ca.pelvoria.Activities.ActivityHome;
import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Utils;
import stubs.contacts.StandInContactsProvider;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the stand-in server on 127.0.0.1, the stand-in contacts store,
 * and the saved "ApiUrl" pointing the app at the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Indexed by digit value, so KEYS[3] is btnThree; dial depends on this order.
     */
    protected static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    protected StandInServer server;

    @Before
    public void startHost() throws Exception
    {
        // The server takes the same credentials the app reads from its string resources, so the
        // app's requests are accepted.
        server = new StandInServer(App.getAppString(R.string.apiUser), App.getAppString(R.string.apiPwd));
        server.start();
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        // Written before AppSettings.Init below reads the app preferences. Mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.PackageName + ".app.pref", 0).edit()
                .putString("ApiUrl", server.url()).commit();
        // Statics outlive the application of the previous test: open this test's preferences.
        Field instance = UserPref.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clears the private static _instance so that no object from the previous test remains
        // when UserPref.Init runs.
        instance.set(null, null);
        UserPref.Init();
        AppSettings.Init();
        UiColors.Init();
    }

    @After
    public void stopHost() throws Exception
    {
        // Home updates its call type 2 s after its first resume: let that run in this test, not the next.
        if (ActivityHome._instance != null)
        {
            // Sleeps just over the 2 s delay, then idles, so the posted update runs while this
            // test's server is still up.
            Thread.sleep(2100);
            idle();
            // Cleared so the next test only waits when it has opened Home itself.
            ActivityHome._instance = null;
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Allows 15000 ms and polls every 20 ms. Each pass idles the main looper first so that
        // posted UI work runs before the check.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // fail throws AssertionError, which ends the test.
        fail("condition not met in time");
    }

    /** A tap: the dialer's keys act on touch. */
    protected void touch(View view)
    {
        // Times, coordinates and meta state are all 0; the key handlers only need the down and up
        // actions.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Clears Home's dialer, types the number on its keys and presses Dial. */
    protected void dial(ActivityHome home, String phoneNo)
    {
        idle();
        home.findViewById(R.id.btnBackSpace).performLongClick();
        for (char c : phoneNo.toCharArray())
            touch(home.findViewById(KEYS[c - '0']));
        home.findViewById(R.id.btnDial).performClick();
    }

    protected void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates phoneNo on the server and stores its credentials as the login screen does, then logs in. */
    protected void loginNewUser(String phoneNo)
    {
        // The first call, with an empty passcode, makes the server send an SMS; its reply is not
        // used.
        MobileAPI.ClientSetup(phoneNo, "", UserPref.getGcmDeviceToken());
        // Keeps every digit in the last SMS. For example, "Code: 12-34" gives "1234".
        String passcode = server.lastSms().replaceAll("\\D", "");
        // The second call, with the passcode, returns XML holding the Username, Password and
        // LineNo read below. A null document would throw at the first lookup.
        Document doc = Utils.getXmlDocument(MobileAPI.ClientSetup(phoneNo, passcode, UserPref.getGcmDeviceToken()));
        UserPref.setRegisteredNo(phoneNo);
        UserPref.setLoginPin(passcode);
        UserPref.setUserName(doc.getElementsByTagName("Username").item(0).getTextContent());
        UserPref.setUserPwd(doc.getElementsByTagName("Password").item(0).getTextContent());
        UserPref.setLineNo(doc.getElementsByTagName("LineNo").item(0).getTextContent());
        // The test requires setApplicationEnvironment to return 1 once the credentials are stored.
        assertEquals(Integer.valueOf(1), Startup.setApplicationEnvironment(null));
    }

    /** A logged-in user's Home screen, created, started and resumed. */
    protected ActivityHome startHome(String phoneNo) throws Exception
    {
        // Fetches the app settings before logging in, so login works with the server's settings.
        AppSettings.updateFromServer();
        loginNewUser(phoneNo);
        // setup drives the activity through create, start and resume.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Runs the work Home posted while starting before the test uses it.
        idle();
        return home;
    }
}
