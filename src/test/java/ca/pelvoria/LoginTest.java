/*
 * Walks through activating a phone number on ActivityLogin. The number step asks the server for a
 * passcode, the passcode step sends it back, and on success the screen starts ActivityHome with
 * the registered number and client key stored in UserPref. The helpers share the login activity in
 * a field that openLogin sets, so they need openLogin first; the logout and
 * setApplicationEnvironment tests go through startHome or loginNewUser instead. Other tests cover
 * the SMS Retriever broadcast that fills the code in, the input and server errors, and
 * Startup.setApplicationEnvironment's result codes.
 */
package ca.pelvoria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivityLogin;
import ca.pelvoria.Activities.ActivitySplashScreen;
import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation and login from the splash screen, and logging out. */
public class LoginTest extends AppTestBase
{
    /**
     * Ten digits, which passes the number check that "416-555" in checkedMistakes fails.
     */
    private static final String PHONE = "4165550123";
    /**
     * Set by openLogin; field and click read it, so they throw a null pointer if openLogin has not
     * run.
     */
    private ActivityLogin login;

    private void openLogin() throws Exception
    {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Building from the splash's intent keeps whatever extras the splash passed along.
        login = Robolectric.buildActivity(ActivityLogin.class, next[0]).setup().get();
    }

    private EditText field(int id)
    {
        return login.findViewById(id);
    }

    private void click(int id)
    {
        login.findViewById(id).performClick();
    }

    /** Types the number and waits for the passcode step. */
    private void requestPasscode() throws Exception
    {
        field(R.id.txtMobileNumber).setText(PHONE);
        click(R.id.btnLogin);
        // The passcode field becomes visible only after the number step succeeds, so its
        // visibility marks the end of that step.
        waitFor(() -> field(R.id.txtPassCode).getVisibility() == View.VISIBLE);
    }

    /** The newest dialog starting with prefix: the Play services library's notice that it is missing here may come later. */
    private String waitDialog(String prefix) throws Exception
    {
        String[] found = new String[1];
        // Every shown dialog is scanned and later matches overwrite earlier ones, so the last
        // dialog with the prefix wins; String.valueOf turns a missing message into "null" instead
        // of throwing.
        waitFor(() -> {
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(prefix))
                    found[0] = shadowOf((AlertDialog) dialog).getMessage().toString();
            return found[0] != null;
        });
        return found[0];
    }

    private Intent waitHome() throws Exception
    {
        Intent[] next = new Intent[1];
        // Skips the permission request the screen starts with
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(ActivityHome.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void passcodeActivatesAndOpensHome() throws Exception
    {
        openLogin();
        requestPasscode();
        // The toast repeats the number typed in requestPasscode.
        assertEquals("A passcode has been sent to " + PHONE + " by SMS.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnPinCallBack).getVisibility());
        // btnPinCallBack asks for the passcode by a call instead, confirmed by a dialog that
        // begins "We are calling" and the number.
        click(R.id.btnPinCallBack);
        waitDialog("We are calling " + PHONE);
        // Removing every non-digit from the last SMS leaves just the code; for instance "code:
        // 4821." becomes "4821".
        field(R.id.txtPassCode).setText(server.lastSms().replaceAll("\\D", ""));
        click(R.id.btnLogin);
        Intent home = waitHome();
        assertEquals(PHONE, UserPref.getRegisteredNo());
        assertFalse(UserPref.getClientKey().isEmpty());
        View header = Robolectric.buildActivity(ActivityHome.class, home).setup().get().findViewById(R.id.nav_view);
        // endsWith allows a label before the number and the balance; "10.00" is the balance the
        // header shows for the new line.
        assertTrue(((TextView) header.findViewById(R.id.lblUserPhoneNo)).getText().toString().endsWith(PHONE));
        assertTrue(((TextView) header.findViewById(R.id.lblUserBalance)).getText().toString().endsWith("10.00"));
    }

    @Test
    public void smsPasscodeFillsItselfInAndLogsIn() throws Exception
    {
        openLogin();
        requestPasscode();
        String sms = server.lastSms();
        // The broadcast carries the same SMS text the server sent, as the SMS Retriever would
        // deliver it on a device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        waitHome();
        // The field holds just the digits of the SMS, and the same code is stored as the login
        // pin.
        assertEquals(sms.replaceAll("\\D", ""), field(R.id.txtPassCode).getText().toString());
        assertEquals(Lang.LOGIN_MSG_PASSCODE_RECEIVED, ShadowToast.getTextOfLatestToast());
        assertEquals(sms.replaceAll("\\D", ""), UserPref.getLoginPin());
    }

    @Test
    public void logoutClearsUserAndShowsLogin() throws Exception
    {
        // The home screen is opened directly for PHONE, without the splash or the login steps.
        ActivityHome home = startHome(PHONE);
        home.findViewById(R.id.btnLogout).performClick();
        // The cleared user leaves an empty client id behind.
        assertEquals("", UserPref.getClientId());
        assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows the home screen closed itself after starting the login screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void checkedMistakes() throws Exception
    {
        openLogin();
        // A seven-digit number with a dash fails the number check, and the error lands on the
        // number field.
        field(R.id.txtMobileNumber).setText("416-555");
        click(R.id.btnLogin);
        assertEquals(Lang.LOGIN_PHONENO_INVLID, field(R.id.txtMobileNumber).getError().toString());
        requestPasscode();
        // A two-digit code is refused with an error on the passcode field.
        field(R.id.txtPassCode).setText("12");
        click(R.id.btnLogin);
        assertEquals(Lang.LOGIN_MSG_ENTERPASSCODE, field(R.id.txtPassCode).getError().toString());
        // The stand-in's passcodes run from 1000 to 9999
        field(R.id.txtPassCode).setText("0000");
        click(R.id.btnLogin);
        waitDialog("Wrong passcode.");
        // Editing the number goes back to the number step; its third submission locks the field
        field(R.id.txtMobileNumber).setText(PHONE);
        click(R.id.btnLogin);
        assertFalse(field(R.id.txtMobileNumber).isEnabled());
        // Even with the number field locked, the submission still brings the passcode step back.
        waitFor(() -> field(R.id.txtPassCode).getVisibility() == View.VISIBLE);
        // A reply with a ResultId but without its Result text
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            byte[] reply = "<Response><ResultId>3</ResultId></Response>".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        bad.start();
        AppSettings.API_Url = "http://127.0.0.1:" + bad.getAddress().getPort();
        // Init runs after API_Url changes so that the API client uses the new address.
        MobileAPI.Init();
        field(R.id.txtPassCode).setText("1234");
        click(R.id.btnLogin);
        waitDialog(Lang.GEN_INVALID_SERVER_RESPONSE);
        bad.stop(0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same tap reaches no server and shows the
        // network-not-available dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.btnLogin);
        waitDialog(Lang.GEN_NETWORKNOTAVAILABLE);
    }

    @Test
    public void setApplicationEnvironmentResults() throws Exception
    {
        loginNewUser(PHONE);  // 1
        String pwd = UserPref.getUserPwd();
        // One extra character makes the stored password wrong; it is restored before the next
        // check, so only the stopped server explains -2.
        UserPref.setUserPwd(pwd + "x");
        assertEquals(Integer.valueOf(-1), Startup.setApplicationEnvironment(null));
        UserPref.setUserPwd(pwd);
        server.stop();
        assertEquals(Integer.valueOf(-2), Startup.setApplicationEnvironment(null));
    }
}
