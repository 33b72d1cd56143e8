/*
 * Robolectric tests for ActivityHome as a logged-in user. They cover the menu and tabs, the dialer
 * keypad, placing calls by local access and by callback, recent calls, call options, call rates,
 * the choice of call type and the version check. Every lookup helper idles the looper first, so
 * assertions see the state after pending fragment transactions and posted work. dialog reads the
 * latest AlertDialog only while it is showing, and started throws away queued activity starts
 * until it finds the wanted action. Each test first calls start or startHome, which sets the home
 * field the helpers rely on.
 */
package ca.pelvoria;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWifiManager;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.FragmentAboutUs;
import ca.pelvoria.Activities.FragmentAddFunds;
import ca.pelvoria.Activities.FragmentCallOptions;
import ca.pelvoria.Activities.FragmentContacts;
import ca.pelvoria.Activities.FragmentDialer;
import ca.pelvoria.Activities.FragmentInviteFriends;
import ca.pelvoria.Activities.FragmentMessages;
import ca.pelvoria.Activities.FragmentRates;
import ca.pelvoria.Activities.FragmentRecentCalls;
import ca.pelvoria.Activities.FragmentTopup;
import evviVel.Controllers.CallManager;
import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, the dialer and placing calls, as a logged-in user.
 */
public class HomeTest extends AppTestBase
{
    /**
     * PHONE is the logged-in line and DEST is the number dialed in the call tests.
     */
    private static final String PHONE = "4165550101";
    private static final String DEST = "4165550142";

    private ActivityHome home;
    /**
     * A field rather than a local, so the lambda passed to waitFor can assign it.
     */
    private Intent call;

    private void start() throws Exception
    {
        // The contact permissions are granted before startHome, so they are already held when the
        // home page checks them during start-up.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        home = startHome(PHONE);
    }

    private Fragment page()
    {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private <T extends View> T view(int id)
    {
        idle();
        return home.findViewById(id);
    }

    private void press(int id)
    {
        touch(view(id));
    }

    private void type(String digits)
    {
        // Maps each character to KEYS by its offset from '0', so only the digits 0 to 9 may be
        // passed; star and hash are pressed by their ids.
        for (char c : digits.toCharArray())
            press(KEYS[c - '0']);
    }

    private String number()
    {
        return ((TextView) view(R.id.txtPhoneNumber)).getText().toString();
    }

    private String dialog()
    {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when there is no dialog or it has been dismissed, so a wait cannot match a
        // message that is no longer on screen.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** The next activity started with that action, skipping others (permission requests). */
    private Intent started(String action)
    {
        Intent next;
        // Discards each started intent whose action does not match. It returns null once the queue
        // is empty, which the callers use to assert that nothing was started.
        while ((next = shadowOf(home).getNextStartedActivity()) != null && !action.equals(next.getAction()))
            ;
        return next;
    }

    private void menu(int id)
    {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void menuAndTabsOpenTheirPages() throws Exception
    {
        start();
        // An empty dialog at start-up means no new-version prompt was shown.
        assertEquals("", dialog());   // no newer version
        assertEquals("$ 10.00", ((TextView) view(R.id.txtBalance)).getText().toString());
        assertTrue(((TextView) view(R.id.lblUserPhoneNo)).getText().toString().endsWith(PHONE));
        assertTrue(page() instanceof FragmentDialer);

        int[] items = {R.id.nav_AddFunds, R.id.nav_CallOptions, R.id.nav_CallRates, R.id.nav_InviteFriends, R.id.nav_AboutUs};
        Class<?>[] pages = {FragmentAddFunds.class, FragmentCallOptions.class, FragmentRates.class,
                FragmentInviteFriends.class, FragmentAboutUs.class};
        // Menu items and page classes pair by index; each item replaces the page in main_frame.
        for (int i = 0; i < items.length; i++)
        {
            menu(items[i]);
            assertEquals(pages[i], page().getClass());
        }

        // Back closes an open drawer first, then leaves the page; the up arrow pops a page too
        DrawerLayout drawer = view(R.id.drawer_layout);
        // A one-element array lets the anonymous listener record the latest drawer state.
        final int[] drawerState = {0};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            public void onDrawerStateChanged(int state) { drawerState[0] = state; }
        });
        // With the drawer open, back starts closing it (STATE_SETTLING) and leaves AboutUs in
        // place. Only the second back pops the page.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);   // closing
        assertTrue(page() instanceof FragmentAboutUs);
        drawer.closeDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertTrue(page() instanceof FragmentInviteFriends);
        Toolbar toolbar = view(R.id.toolbar);
        // The toolbar's up arrow has no id, so it is found as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(page() instanceof FragmentRates);

        TabLayout tabs = view(R.id.tabs);
        Class<?>[] tabPages = {FragmentDialer.class, FragmentContacts.class, FragmentMessages.class, FragmentTopup.class};
        // The tabs are selected from last to first, so every select, tab 0 included, changes the
        // current tab.
        for (int i = tabPages.length - 1; i >= 0; i--)
        {
            tabs.getTabAt(i).select();
            assertEquals(tabPages[i], page().getClass());
        }

        // The toolbar's call type spinner saves the type
        ((Spinner) view(R.id.spin_call_type)).setSelection(2);
        idle();
        assertEquals(UserPref.CALL_TYPE_CALLBACK, UserPref.getCallType());
    }

    @Test
    public void dialerKeysBackspaceLongPressAndRecall() throws Exception
    {
        start();
        // Clears the tone log, so the indexes below count only this test's key presses.
        ShadowToneGenerator.reset();
        type("4165");
        press(R.id.btnStar);
        press(R.id.btnHash);
        assertEquals("4165*#", number());
        // Each key plays one tone. The sixth, for hash, is type 11, ToneGenerator.TONE_DTMF_P.
        assertEquals(6, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(11, ShadowToneGenerator.getPlayedTones().get(5).type());

        press(R.id.btnBackSpace);
        assertEquals("4165*", number());
        // Backspace also plays a tone, type 15, which is ToneGenerator.TONE_DTMF_D.
        assertEquals(15, ShadowToneGenerator.getPlayedTones().get(6).type());
        type("12345678901234567890");
        // "4165*" plus twenty more digits would be 25 characters, but the field keeps 20, so input
        // stops at that length.
        assertEquals(20, number().length());

        view(R.id.btnBackSpace).performLongClick();
        assertEquals("", number());

        // Empty Dial: nothing to recall, then the last number dialed comes back
        view(R.id.btnDial).performClick();
        assertEquals(Lang.DIALER_MSG_PLEASEDIAL, ShadowToast.getTextOfLatestToast());
        UserPref.setLastDialedNo(DEST);
        view(R.id.btnDial).performClick();
        assertEquals(DEST, number());

        // Fewer than 7 digits: toast, no call
        dial(home, "416555");
        assertEquals(Lang.DIALER_MSG_ENTERVALIDPHONENO, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localAccessDialsTheServersAccessNumberOnceCallPhoneIsGranted() throws Exception
    {
        start();
        // The default call type is local access. Without CALL_PHONE the first dial requests it
        // with code 8 and starts no call.
        dial(home, DEST);
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null
                && shadowOf(home).getLastRequestedPermission().requestCode == 8);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(started(Intent.ACTION_CALL));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand, and the pending call then goes ahead.
        home.onRequestPermissionsResult(8, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        call = started(Intent.ACTION_CALL);
        // Asks the server directly with the same line and destination, to learn which access
        // number it returns. The dialed tel: URI has to carry that number.
        String reply = MobileAPI.DirectDialSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                UserPref.getRegisteredNo(), DEST, "5", "ADD");
        String accessNo = Utils.getXmlDocument(reply).getElementsByTagName("AccessNumber").item(0).getTextContent();
        assertEquals("tel:" + accessNo, call.getDataString());
        assertEquals(DEST, UserPref.getLastDialedNo());

        // Now granted: the next call dials at once, showing its progress while the server answers
        synchronized (server)
        {
            dial(home, DEST);
            waitFor(() -> dialog().equals("Initiating Call..."));
        }
        waitFor(() -> (call = started(Intent.ACTION_CALL)) != null);
        assertEquals("tel:" + accessNo, call.getDataString());
    }

    @Test
    public void callbackShowsTheServersMessageOrCallFailed() throws Exception
    {
        start();
        // A callback call places no phone call; the server's reply, which names DEST, is shown in
        // a dialog.
        UserPref.setCallType(UserPref.CALL_TYPE_CALLBACK);
        dial(home, DEST);
        waitFor(() -> dialog().contains(DEST));
        assertFalse(dialog().startsWith("Call failed"));

        // With a zero balance the server refuses the call. The old dialog is dismissed first, so
        // the wait only matches the new "Call failed" message.
        server.setBalance(PHONE, "0.00");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        dial(home, DEST);
        waitFor(() -> dialog().startsWith("Call failed: ["));
        assertEquals("Call failed: [Insufficient balance]", dialog());
    }

    @Test
    public void recentCallsListTheServersCdrsAndATapFillsTheDialer() throws Exception
    {
        start();
        // Two callbacks create two call records on the server. The later one is expected at
        // position 0 of the list.
        MobileAPI.CallMeBack(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), PHONE, "4165550111");
        MobileAPI.CallMeBack(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), PHONE, "4165550122");

        view(R.id.btnCallLog).performClick();
        assertTrue(page() instanceof FragmentRecentCalls);
        ListView list = view(R.id.lvRecentCalls);
        waitFor(() -> list.getAdapter().getCount() == 2);
        idle();

        // Tapping the top row returns to the dialer with that record's number filled in.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertTrue(page() instanceof FragmentDialer);
        assertEquals("4165550122", number());
    }

    @Test
    public void callOptionsAreSavedAndFollowedByTheNextCall() throws Exception
    {
        start();
        menu(R.id.nav_CallOptions);
        ((Spinner) view(R.id.spinCallType)).setSelection(2);
        ((CheckBox) view(R.id.chkWifiCalling)).setChecked(true);
        view(R.id.btnSave).performClick();
        assertEquals(UserPref.CALL_TYPE_CALLBACK, UserPref.getCallType());
        assertTrue(UserPref.getUseWifiCalling());

        home.onBackPressed();
        dial(home, DEST);
        waitFor(() -> dialog().contains(DEST));

        // Changed from the toolbar, the stored settings show when the page opens again
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((Spinner) view(R.id.spin_call_type)).setSelection(0);
        idle();
        menu(R.id.nav_CallOptions);
        assertEquals(0, ((Spinner) view(R.id.spinCallType)).getSelectedItemPosition());
        assertFalse(((CheckBox) view(R.id.chkWifiCalling)).isChecked());
    }

    @Test
    public void callRatesShowATypedNumbersRate() throws Exception
    {
        start();
        menu(R.id.nav_CallRates);
        EditText phoneNo = view(R.id.txtRatePhoneNo);
        view(R.id.btnGetRate).performClick();
        // An empty number is refused with an error on the field, and no rate is fetched.
        assertEquals(Lang.RATES_MSG_ENTERPHONENO, String.valueOf(phoneNo.getError()));

        // An international number with a plus and spaces is accepted and comes back rated at 4.50
        // ¢/min.
        phoneNo.setText("+44 20 7946 0000");
        view(R.id.btnGetRate).performClick();
        TextView rate = view(R.id.txtRate);
        waitFor(() -> rate.getText().length() > 0);
        assertEquals("4.50 ¢/min", rate.getText().toString());
    }

    @Test
    public void calculateCallTypeBranches() throws Exception
    {
        start();
        UserPref.setCallType(UserPref.CALL_TYPE_CALLBACK);
        // Callback gives 3 and local access 1. VoIP gives 0 here because the device has no SIP
        // support yet.
        assertEquals(3, CallManager.calculateCallType());
        UserPref.setCallType(UserPref.CALL_TYPE_LOCALACCESS);
        assertEquals(1, CallManager.calculateCallType());
        UserPref.setCallType(UserPref.CALL_TYPE_VOIP);
        assertEquals(0, CallManager.calculateCallType());   // no SIP on this device: VoIP not ready
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        UserPref.setCallType(UserPref.CALL_TYPE_CALLBACK);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the result is 0, whatever the saved preference.
        assertEquals(0, CallManager.calculateCallType());   // offline: no type, whatever the preference
        UserPref.setCallType(UserPref.CALL_TYPE_VOIP);

        // A SIP-capable device on strong Wi-Fi, SIP allowed
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.USE_SIP);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowWifiManager.setSignalLevelInPercent(1f);

        assertEquals(2, CallManager.calculateCallType());
        UserPref.setCallType(UserPref.CALL_TYPE_LOCALACCESS);
        // Local access stays 1 on good Wi-Fi until Wi-Fi calling is turned on, then it gives 2. At
        // zero signal it drops back to 1.
        assertEquals(1, CallManager.calculateCallType());
        UserPref.setUseWifiCalling(true);
        assertEquals(2, CallManager.calculateCallType());
        ShadowWifiManager.setSignalLevelInPercent(0f);   // weak Wi-Fi: local access stays
        assertEquals(1, CallManager.calculateCallType());
    }

    @Test
    public void badNumbersAreRefused() throws Exception
    {
        start();
        // Eight digits, a letter and a leading star are each refused with the invalid-number
        // dialog, and the last dialed number stays empty.
        for (String bad : new String[]{"41655501", "41655A0142", "*4165550142"})
        {
            CallManager.doCall(home, bad, null);
            assertEquals(Lang.LOGIN_PHONENO_INVLID, dialog());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals("", UserPref.getLastDialedNo());
    }

    @Test
    public void newerVersionOffersTheStore() throws Exception
    {
        // A latest version of 9.0.0 triggers the prompt at start-up. Its positive button opens a
        // VIEW intent that names this app's package.
        server.setLatestVersion("9.0.0");
        home = startHome(PHONE);
        assertEquals(String.format(Lang.GEN_NEW_VERSION_AVAILABLE, evviVel.Preferences.App.Name), dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(started(Intent.ACTION_VIEW).getDataString().contains(home.getPackageName()));

        // Versions compare part by part: an older major with a larger minor is older, 2.10 follows 2.9
        AppSettings.LatestVersion = "1.9.30000000";
        assertFalse(AppSettings.NewerAppVersionAvailable());
        App.version = "2.9.5";
        AppSettings.LatestVersion = "2.10.0";
        // 2.10.0 is newer than 2.9.5 because the parts compare as numbers: 10 is greater than 9.
        assertTrue(AppSettings.NewerAppVersionAvailable());
    }
}
