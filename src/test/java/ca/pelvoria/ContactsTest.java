/*
 * Robolectric tests that drive ActivityHome through the contacts tab, the contact details page,
 * the contact picker dialog and Invite Friends. Contacts are seeded in StandInContactsProvider
 * before the activity starts. Small helpers select a tab or a navigation item, settle the looper
 * with idle, and then read either the fragment in R.id.main_frame or the names the list adapter
 * builds. Each test grants only the runtime permissions it needs, because the pages decide at the
 * moment they check whether to load contacts or to ask for permission. Loading, filtering and rate
 * syncing finish after the triggering call returns, so results are read inside waitFor conditions.
 */
package ca.pelvoria;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.FragmentDialer;
import ca.pelvoria.Activities.FragmentMessagesConversation;
import evviVel.Controllers.ContactManager;
import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.SqlDb;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import stubs.contacts.StandInContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts pages, start-up tasks, the picker and Invite Friends. */
public class ContactsTest extends AppTestBase
{
    /**
     * ME is the line the home page is started for. FRIEND is registered as a second user in the
     * details test, so its number comes back from the rate sync as on-net.
     */
    private static final String ME = "4165550100";
    private static final String FRIEND = "4165550199";

    /**
     * Grants the permissions on the shadowed application. This must happen before the page or
     * action whose check it should satisfy, because an earlier check would already have asked for
     * the permission instead.
     */
    private void grant(String... permissions)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Tab index 1 is the contacts tab; HomeTest's tab order puts FragmentContacts second. idle
     * lets the fragment transaction commit before the lookup, otherwise the list may not exist
     * yet.
     */
    private ListView openContacts(ActivityHome home)
    {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        return home.findViewById(R.id.lv_ContactList);
    }

    /**
     * Calls onNavigationItemSelected directly with the menu item, so no drawer has to be opened.
     * The invite page reuses the lv_ContactList id, which lets the same lookup serve both pages.
     */
    private ListView openInvite(ActivityHome home)
    {
        home.onNavigationItemSelected(((android.support.design.widget.NavigationView) home.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_InviteFriends));
        idle();
        return home.findViewById(R.id.lv_ContactList);
    }

    /** The name a row shows. */
    private static String row(ListView list, int position)
    {
        // Builds a fresh row through the adapter with no convertView instead of reading a laid-out
        // child, so it works even though the ListView is never measured or laid out in the test.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.contact_name)).getText().toString();
    }

    private static Fragment page(ActivityHome home)
    {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @Test
    public void contactsTabListsContactsWithNumbersSortedAndFiltered() throws Exception
    {
        // The contacts are inserted out of order and one has no phone number. The expected count
        // of 2 shows that numberless contacts are left out, and Ann before Zoe shows that rows are
        // sorted by name, not by insertion.
        grant(Manifest.permission.READ_CONTACTS);
        StandInContactsProvider.addContact("Zoe Park", null, Phone.TYPE_MOBILE, "4165550102");
        StandInContactsProvider.addContact("Ann Lee", null, Phone.TYPE_HOME, "4165550101");
        StandInContactsProvider.addContact("No Number", "nn@example.com", 0, null);
        ActivityHome home = startHome(ME);

        final ListView list = openContacts(home);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ann Lee", row(list, 0));
        assertEquals("Zoe Park", row(list, 1));

        ((SearchView) home.findViewById(R.id.searchView)).setQuery(" zo ", false);
        waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("Zoe Park"));

        // Position 0 refers to the filtered adapter, so the tap opens Zoe's details and not Ann's,
        // who was first before filtering.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Zoe Park", ((TextView) home.findViewById(R.id.txtContactName)).getText().toString());
    }

    @Test
    public void contactsWithoutPermissionAskAndGoBackToDialer() throws Exception
    {
        // READ_CONTACTS is not granted here, so opening the tab requests it with code 6. The
        // shadow records the request but never answers it, and the page is expected to fall back
        // to the dialer on its own.
        final ActivityHome home = startHome(ME);
        openContacts(home);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        waitFor(() -> page(home) instanceof FragmentDialer);
    }

    @Test
    public void detailsShowTypesRatesFreeCallAndCallOrMessage() throws Exception
    {
        // Registers FRIEND before the home starts, so the rate sync run on the first resume
        // already reports that number as on-net.
        loginNewUser(FRIEND);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        long bob = StandInContactsProvider.addContact("Bob Day", null, Phone.TYPE_MOBILE, "416 555 0123");
        StandInContactsProvider.addPhone(bob, Phone.TYPE_WORK, FRIEND);
        final ActivityHome home = startHome(ME);
        // Home's first resume syncs the rates; the details page shows what landed.
        final SqlDb db = SqlDb.getInstance(home);
        // The lookup passes the ten-digit number with a leading 1, the form the sync stores. The
        // wait ends once OnNet is set, which means the sync has finished before the details page
        // is opened.
        waitFor(() -> db.contactNumbers.UpdatePhoneInfo(new DeviceContact.PhoneNumber("", "1" + FRIEND)).OnNet);

        ListView list = openContacts(home);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        idle();

        LinearLayout phones = home.findViewById(R.id.ll_PhoneList);
        // Two numbers give three rows. The on-net work number appears twice, once at the paid rate
        // and once as a free in-app call, and only the mobile row offers the message button.
        assertEquals(3, phones.getChildCount());
        // Numbers are shown with country code 1 and grouping, so "416 555 0123" is shown as "1
        // (416) 555-0123".
        String[] numbers = {"1 (416) 555-0123", "1 (416) 555-0199", "1 (416) 555-0199"};
        String[] rates = {"2.00 ¢/min", "2.00 ¢/min", "FREE  " + App.Name + "  call"};
        int[] icons = {R.drawable.ic_phone_type_mobile_24, R.drawable.ic_phone_type_work_24, R.drawable.ic_phone_type_work_24};
        int[] message = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 3; i++)
        {
            View r = phones.getChildAt(i);
            assertEquals(numbers[i], ((TextView) r.findViewById(R.id.txtContRowPhoneNo)).getText().toString());
            assertEquals(rates[i], ((TextView) r.findViewById(R.id.txtContRowCallRate)).getText().toString());
            // getCreatedFromResId compares the resource the icon was inflated from, so the check
            // does not depend on the bitmap contents.
            assertEquals(icons[i], shadowOf(((ImageView) r.findViewById(R.id.imgPhoneType)).getDrawable()).getCreatedFromResId());
            assertEquals(message[i], r.findViewById(R.id.btnMessage).getVisibility());
        }

        // A tap calls by the line's call type (local access): the phone dials the access number.
        while (shadowOf(home).getNextStartedActivity() != null) ;
        phones.getChildAt(0).performClick();
        final Intent[] dialed = new Intent[1];
        // A one-element array lets the lambda hand the intent back. The call intent arrives later,
        // after the access number for the call type has been fetched.
        waitFor(() -> (dialed[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, dialed[0].getAction());
        assertTrue(dialed[0].getData().toString().startsWith("tel:"));

        phones.getChildAt(0).findViewById(R.id.btnMessage).performClick();
        idle();
        assertTrue(page(home) instanceof FragmentMessagesConversation);
        // The conversation gets the eleven-digit form with a leading 1, while the name comes from
        // the contact record.
        assertEquals("14165550123", page(home).getArguments().getString("PhoneNo"));
        assertEquals("Bob Day", page(home).getArguments().getString("Name"));
    }

    @Test
    public void firstResumeSavesAccessNumberOnceAndSyncsRates() throws Exception
    {
        grant(Manifest.permission.READ_CONTACTS);
        StandInContactsProvider.addContact("Ann Lee", null, Phone.TYPE_MOBILE, "4165550101");
        ActivityHome home = startHome(ME);
        final SqlDb db = SqlDb.getInstance(home);
        // A lookup with "+1" finds the row synced for "4165550101", so stored numbers are
        // normalized. A rate of 0.02 is what the details page shows as "2.00 ¢/min".
        waitFor(() -> db.contactNumbers.UpdatePhoneInfo(new DeviceContact.PhoneNumber("", "+14165550101")).Rate == 0.02);

        // Without WRITE_CONTACTS nothing is saved and the permission is asked for.
        String accessNo = UserPref.getDefaultAccessNo();
        // Checks only that an access number was stored. Without WRITE_CONTACTS no contact holds it
        // yet.
        assertTrue(accessNo.length() > 7);
        assertNull(ContactManager.getContactByPhoneNo(accessNo));
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);

        grant(Manifest.permission.WRITE_CONTACTS);
        // The result is delivered by hand. new int[n] is all zeros, and PERMISSION_GRANTED is 0,
        // so every requested permission reads as granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(App.Name, ContactManager.getContactByPhoneNo(accessNo).ContactName);

        // The next start finds it and adds no second one.
        Robolectric.buildActivity(ActivityHome.class).setup();
        idle();
        Cursor saved = home.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{App.Name}, null);
        assertEquals(1, saved.getCount());
        saved.close();
    }

    @Test
    public void pickerReturnsPickedNameAndNumberToTheConversation() throws Exception
    {
        grant(Manifest.permission.READ_CONTACTS);
        StandInContactsProvider.addContact("Ann Lee", null, Phone.TYPE_MOBILE, "(416) 555-0101");
        ActivityHome home = startHome(ME);
        // Opens the conversation page with an empty number and name, which is the page that holds
        // btnPickContact.
        PageManager.LoadMessageDetails("", "", "");
        idle();

        home.findViewById(R.id.btnPickContact).performClick();
        idle();
        // The picker is a DialogFragment found by its tag. Its list lives in the dialog's window,
        // so it is looked up through getDialog() and not through the activity.
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ContactPicker");
        ListView list = picker.getDialog().findViewById(R.id.lv_Contacts);
        View r = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", ((TextView) r.findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(r, 0, 0);
        idle();

        // The contact was stored as "(416) 555-0101" and comes back as bare digits with no country
        // code.
        assertEquals("4165550101", ((EditText) home.findViewById(R.id.txtPhoneNo)).getText().toString());
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.txtContactName)).getText().toString());
    }

    @Test
    public void inviteSendsTickedContactsUnderTheTypedName() throws Exception
    {
        grant(Manifest.permission.READ_CONTACTS);
        // The profile name is what pre-fills the sender field, as the next assertion checks.
        StandInContactsProvider.setProfileName("Owner Name");
        StandInContactsProvider.addContact("Ann Lee", "ann@example.com", Phone.TYPE_MOBILE, "4165550101");
        StandInContactsProvider.addContact("Zoe Park", null, Phone.TYPE_MOBILE, "4165550102");
        ActivityHome home = startHome(ME);
        final ListView list = openInvite(home);
        EditText name = home.findViewById(R.id.txtFromName);
        assertEquals("Owner Name", name.getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 2);

        name.setText("Max");
        // Ticks only the second row. The toast counts one contact and uses the singular "contact".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        home.findViewById(R.id.btnInvite).performClick();
        waitFor(() -> "Invitations from Max sent to 1 contact.".equals(ShadowToast.getTextOfLatestToast()));

        ((CheckBox) home.findViewById(R.id.chkSelectAll)).setChecked(true);
        home.findViewById(R.id.btnInvite).performClick();
        waitFor(() -> "Invitations from Max sent to 2 contacts.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteNeedsASenderNameAndATickedContact() throws Exception
    {
        grant(Manifest.permission.READ_CONTACTS);
        StandInContactsProvider.addContact("Ann Lee", null, Phone.TYPE_MOBILE, "4165550101");
        ActivityHome home = startHome(ME);
        final ListView list = openInvite(home);
        waitFor(() -> list.getAdapter().getCount() == 1);

        EditText name = home.findViewById(R.id.txtFromName);
        // The button is clicked twice with an empty name before the error on the name field is
        // checked.
        home.findViewById(R.id.btnInvite).performClick();
        home.findViewById(R.id.btnInvite).performClick();
        assertEquals("Please provide your name", name.getError().toString());

        name.setText("Max");
        // Typing a name clears the error straight away, before any further click.
        assertNull(name.getError());
        home.findViewById(R.id.btnInvite).performClick();
        // With a name but no ticked row, the refusal comes as a toast and not as a field error.
        waitFor(() -> "No contacts selected to invite".equals(ShadowToast.getTextOfLatestToast()));
    }
}
