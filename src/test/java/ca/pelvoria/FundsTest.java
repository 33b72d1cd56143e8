/*
 * Robolectric tests for the billing pages reached from the navigation drawer: Add Funds, Billing
 * Update and About. open waits until the country spinner is filled and a loading dialog has been
 * shown and dismissed, which means the saved details are in place. submit hides the result label,
 * clicks the charge button and waits for the label to come back, so each message read is a new
 * one. balance refreshes the line information before reading the stored balance, which lets a test
 * tell whether a submission actually charged the card. Cards are declined unless a test calls
 * server.setCardApproval(true).
 */
package ca.pelvoria;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import ca.pelvoria.Activities.ActivityHome;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add Funds, Billing Update and About, as a logged-in user. */
public class FundsTest extends AppTestBase
{
    /**
     * Set by each test through startHome before any helper runs; every helper dereferences it.
     */
    private ActivityHome home;

    /**
     * Idles first, so pending fragment commits and posted callbacks finish before the lookup. The
     * generic return lets callers assign to any view type without a cast.
     */
    private <T extends View> T view(int id)
    {
        idle();
        return home.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private void set(int id, String value)
    {
        ((EditText) view(id)).setText(value);
    }

    /** Opens a billing page and waits for its countries and saved details. */
    private void open(Runnable opener) throws Exception
    {
        // Clears earlier dialogs, so the condition can only be met by a dialog shown after this
        // page opened. It must also be dismissed, which marks the end of loading.
        ShadowAlertDialog.reset();
        opener.run();
        waitFor(() -> view(R.id.spnBillingCountry) != null && ((Spinner) view(R.id.spnBillingCountry)).getCount() > 0
                && ShadowAlertDialog.getLatestAlertDialog() != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void menu(int id)
    {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Clicks the page's button and waits for the result message. */
    private String submit() throws Exception
    {
        // Hiding the label first keeps the wait from succeeding on the previous message still on
        // screen.
        view(R.id.lblResultMessage).setVisibility(View.GONE);
        view(R.id.btnChargeCreditCard).performClick();
        waitFor(() -> view(R.id.lblResultMessage).getVisibility() == View.VISIBLE);
        return text(R.id.lblResultMessage);
    }

    private String balance()
    {
        // Refreshes the line information before the read, since UserPref holds only the last value
        // that was fetched.
        Startup.updateLineInformation();
        return UserPref.getLineBalance();
    }

    @Test
    public void eachInvalidFieldShowsItsErrorAndOpensItsSectionThenChargeDeclined() throws Exception
    {
        home = startHome("4165550101");
        open(() -> menu(R.id.nav_AddFunds));
        assertEquals("Canada", ((Spinner) view(R.id.spnBillingCountry)).getItemAtPosition(0));
        assertEquals("", text(R.id.txtCardNumber));

        // {field, bad value, its error, good value, the section it opens}; checks run in this order
        Object[][] steps = {
                {R.id.txtCardNumber, "4111 1111", Lang.FUNDS_MSG_INVALIDCARDNO, "4111111111111111", R.id.ll_CardInformation},
                {R.id.txtCardName, "", Lang.FUNDS_MSG_SELECTCARDNAME, "Ann 2", R.id.ll_CardInformation},
                {R.id.txtCardName, "Ann 2", Lang.FUNDS_MSG_CARDNAME_INV, "Ann Lee", R.id.ll_CardInformation},
                {null, null, Lang.FUNDS_MSG_EXP_DATE, null, R.id.ll_CardInformation},   // last year is first
                {R.id.txtCardCVV, "12", Lang.FUNDS_MSG_FILLCVV, "123", R.id.ll_CardInformation},
                {R.id.txtBillingAddress, "", Lang.FUNDS_MSG_FILLADDRESS, "12 Main St", R.id.ll_BIllingAddress},
                {R.id.txtBillingCity, "", Lang.FUNDS_MSG_FILLCITY, "Toronto", R.id.ll_BIllingAddress},
                {R.id.txtBillingProvince, "", Lang.FUNDS_MSG_FILLSTATE, "Ontario", R.id.ll_BIllingAddress},
                {R.id.txtBillingPostalCode, "M5V", Lang.FUNDS_MSG_POSTALCODE, "M5V 2T6", R.id.ll_BIllingAddress},
                {R.id.txtEmailAddress, "ann@", Lang.FUNDS_MSG_EMAIL, "ann@example.com", R.id.ll_BIllingAddress},
                {R.id.txtCardNumber, "12345", Lang.FUNDS_MSG_INVALIDCARDNO, "4111111111111111", R.id.ll_CardInformation}};
        // Each row sets a bad value, submits twice, and expects the message in red, the same error
        // on the field, and only the row's section expanded. It then sets the good value and
        // expects the error to clear. Because the good values stay in place, the next row's check
        // is the first one to fail. The null row has no field to set: the default expiry year
        // fails, and choosing year index 2 fixes it. The final row changes the card number to
        // "12345" once every other field is valid, to show that the card check still runs and
        // fails.
        for (Object[] step : steps)
        {
            if (step[0] != null)
                set((Integer) step[0], (String) step[1]);
            assertEquals(step[2], submit());
            assertEquals(step[2], submit());   // a field failing twice gets a second watcher
            assertEquals(Color.RED, ((TextView) view(R.id.lblResultMessage)).getCurrentTextColor());
            if (step[0] != null)
                assertEquals(step[2], String.valueOf(((EditText) view((Integer) step[0])).getError()));
            int open = (Integer) step[4];
            // Only two sections exist, so the section that must be collapsed is always the other
            // one.
            int closed = open == R.id.ll_CardInformation ? R.id.ll_BIllingAddress : R.id.ll_CardInformation;
            assertEquals(View.VISIBLE, view(open).getVisibility());
            assertEquals(View.GONE, view(closed).getVisibility());
            if (step[0] != null)
            {
                set((Integer) step[0], (String) step[3]);
                assertNull(((EditText) view((Integer) step[0])).getError());
            }
            else
                ((Spinner) view(R.id.spnCarExpYear)).setSelection(2);
        }

        // Valid details are saved and the charge sent: declined, in red, and no charge button left
        assertEquals("Payment declined by the card issuer", submit());
        assertEquals(Color.RED, ((TextView) view(R.id.lblResultMessage)).getCurrentTextColor());
        assertEquals(View.GONE, view(R.id.btnChargeCreditCard).getVisibility());
        assertEquals("10.00", balance());
    }

    @Test
    public void billingUpdateSavesWithoutChargeAndAddFundsChargesTheSavedCard() throws Exception
    {
        home = startHome("4165550101");
        // From here on charges are approved, so Add Funds can raise the balance.
        server.setCardApproval(true);

        // Billing Update saves the details, and nothing is charged
        NavigationView nav = view(R.id.nav_view);
        assertEquals(Lang.BILLING_HEADING, nav.getMenu().findItem(R.id.nav_BillingUpdate).getTitle().toString());
        open(() -> menu(R.id.nav_BillingUpdate));
        // Billing Update hides the amount spinner, since it only saves the details and charges
        // nothing.
        assertEquals(View.GONE, view(R.id.spnAmount).getVisibility());
        set(R.id.txtCardNumber, "4111111111111111");
        set(R.id.txtCardName, "Ann Lee");
        ((Spinner) view(R.id.spnCarExpMonth)).setSelection(6);
        ((Spinner) view(R.id.spnCarExpYear)).setSelection(3);
        // The year list depends on the current date, so the chosen item is kept for comparison
        // instead of a literal.
        String year = (String) ((Spinner) view(R.id.spnCarExpYear)).getSelectedItem();
        set(R.id.txtCardCVV, "123");
        set(R.id.txtBillingAddress, "12 Main St");
        set(R.id.txtBillingCity, "Austin");
        set(R.id.txtBillingProvince, "Texas");
        set(R.id.txtBillingPostalCode, "78701");
        ((Spinner) view(R.id.spnBillingCountry)).setSelection(1);
        assertEquals(Lang.BILLING_MSG_SAVED, submit());
        // Success is shown in green, rgb(30, 150, 30), and the unchanged balance of 10.00 proves
        // nothing was charged.
        assertEquals(Color.rgb(30, 150, 30), ((TextView) view(R.id.lblResultMessage)).getCurrentTextColor());
        assertEquals("10.00", balance());

        // Add Funds opens with them, the card masked; an approved charge shows green and adds funds
        home.onBackPressed();
        open(() -> menu(R.id.nav_AddFunds));
        // The saved card comes back masked: twelve asterisks and the last four digits.
        assertEquals("************1111", text(R.id.txtCardNumber));
        assertEquals("Ann Lee", text(R.id.txtCardName));
        // Month index 6 shows "07", because the month list starts at "01" in position 0.
        assertEquals("07", ((Spinner) view(R.id.spnCarExpMonth)).getSelectedItem());
        assertEquals(year, ((Spinner) view(R.id.spnCarExpYear)).getSelectedItem());
        assertEquals("78701", text(R.id.txtBillingPostalCode));
        assertEquals("United States", ((Spinner) view(R.id.spnBillingCountry)).getSelectedItem());
        set(R.id.txtCardCVV, "123");
        // An approved charge of 10.00 raises the 10.00 balance to 20.00, and the refreshed balance
        // agrees.
        assertEquals("Payment of $ 10.00 approved. Your balance is $ 20.00.", submit());
        assertEquals(Color.rgb(30, 150, 30), ((TextView) view(R.id.lblResultMessage)).getCurrentTextColor());
        assertEquals("20.00", balance());
    }

    @Test
    public void aboutShowsTheServerDetailsAndAsksBeforeCalling() throws Exception
    {
        home = startHome("4165550101");
        // Granted up front so the support phone call can start once the user confirms.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        menu(R.id.nav_AboutUs);
        assertEquals(App.Name + ": low-cost calls, messages and mobile top-ups.", text(R.id.txtAppName));
        assertEquals("Version: " + App.version, text(R.id.txtAppVersion));
        assertEquals("http://www.sampleco.example", text(R.id.txtWebSite));
        assertEquals("\u00a9 2019 " + App.Name, text(R.id.txtCopyRights));
        // In base64, so that the colour's '#' does not end the page before the text
        ShadowWebView.LoadData page = shadowOf((WebView) view(R.id.wvuAbout)).getLastLoadData();
        assertEquals("base64", page.encoding);
        // Decodes the page as UTF-8 and checks for part of the About text.
        assertTrue(new String(Base64.getDecoder().decode(page.data), StandardCharsets.UTF_8).contains("connects your calls"));

        ShadowAlertDialog.reset();
        while (shadowOf(home).getNextStartedActivity() != null)
            ;   // the start-up permission requests
        view(R.id.txtCsPhone).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(ask).getMessage()).startsWith("Are you sure"));
        // The tap alone starts nothing; the call waits for the confirmation.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The positive button places the call directly to the support number.
        assertEquals("tel:18005550199", call.getDataString());
    }
}
