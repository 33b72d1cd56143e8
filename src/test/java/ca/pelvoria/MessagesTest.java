/*
 * Tests the Messages tab of ActivityHome: the conversation list built from the server's
 * conversations, named and pictured from contacts and kept in the MsgConversations cache, and the
 * conversation page opened from a row or from the new-message button. setUp logs in as ANN and
 * then BOB to send one message each to ME, saves ANN as a contact with a photo, and opens the home
 * screen as ME. Every test therefore starts with two conversations, Bob's being the newest. Waits
 * go through waitList, which compares every row and also requires AsyncTask's pool to be idle, so
 * a refresh still running cannot change the list after the asserts.
 */
package ca.pelvoria;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ThreadPoolExecutor;

import ca.pelvoria.Activities.ActivityHome;
import evviVel.Controllers.MobileAPI;
import evviVel.Database.MsgConversations;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import stubs.contacts.StandInContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Messages tab's conversations and the conversation page. */
public class MessagesTest extends AppTestBase
{
    /**
     * Only ANN becomes a contact, so BOB and any other number show as bare digits in the list.
     */
    private static final String ME = "4165550101", ANN = "4165550102", BOB = "6475550103", PHOTO = "content://photos/ann";
    private ActivityHome home;

    /** Ann (a contact with a photo) and Bob (no contact) have written to me. */
    @Before
    public void setUp() throws Exception
    {
        // Zero lets the tab fetch from the server the first time it shows; serverErrorLeavesCache
        // sets it back to zero to make the second visit fetch again.
        GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = 0;
        AppSettings.updateFromServer();
        // Each loginNewUser switches the logged-in line, so the send after it goes out from that
        // user.
        loginNewUser(ANN);
        send(ME, "Hi there");
        loginNewUser(BOB);
        send(ME, "Who is this?");
        long ann = StandInContactsProvider.addContact("Ann Lee", null, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ANN);
        StandInContactsProvider.setPhoto(ann, PHOTO);
        // The photo URI is backed by an empty stream, so the row's image view can open it without
        // failing.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(Uri.parse(PHOTO), () -> new ByteArrayInputStream(new byte[0]));
        home = startHome(ME);
    }

    /** Sends text as the logged-in line. */
    private void send(String to, String text)
    {
        // Every credential comes from UserPref, so the sender is whichever user logged in last.
        MobileAPI.MessageSend(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), to, text);
    }

    private void tab(int i)
    {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i).select();
        // Selecting a tab only queues the page change; idle lets it happen before the page is
        // read.
        idle();
    }

    private ListView list()
    {
        return home.findViewById(R.id.lvConversationList);
    }

    private View row(int i)
    {
        // A null convertView makes the adapter build a fresh row each call instead of reusing one
        // on screen.
        return list().getAdapter().getView(i, null, list());
    }

    private static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows these names (or numbers) and last messages, and no refresh runs. */
    private void waitList(String... namesAndMsgs) throws Exception
    {
        waitFor(() -> {
            // The strings come in pairs, so six strings must mean three rows.
            if (list() == null || list().getAdapter() == null || list().getAdapter().getCount() != namesAndMsgs.length / 2)
                return false;
            // i steps by two: row i/2 must show name i and message i+1, so i = 2 checks row 1
            // against the third and fourth strings.
            for (int i = 0; i < namesAndMsgs.length; i += 2)
                if (!text(row(i / 2), R.id.txtContactName).equals(namesAndMsgs[i]) || !text(row(i / 2), R.id.txtConversation).equals(namesAndMsgs[i + 1]))
                    return false;
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // No active task and an empty queue mean no AsyncTask is running or waiting that could
            // still redraw the list.
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        });
    }

    private int cached()
    {
        return MsgConversations.getInstance(RuntimeEnvironment.getApplication()).getCount();
    }

    private LinearLayout messages()
    {
        return home.findViewById(R.id.ll_MessageList);
    }

    /** The message at i: its text, its side and its colour. */
    private void assertMessage(int i, String text, boolean out)
    {
        View row = messages().getChildAt(i);
        assertEquals(text, text(row, R.id.txtMsgText));
        // The mask keeps only the horizontal part of the gravity: END for a sent message, START
        // for a received one.
        assertEquals(out ? Gravity.END : Gravity.START, ((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        // The bubble's colour is the tint list's default colour, matched against the outgoing or
        // incoming colour in UiColors.
        assertEquals(UiColors.getColor(out ? UiColors.MSG_OUT_BG : UiColors.MSG_IN_BG),
                row.findViewById(R.id.txtMsgText).getBackgroundTintList().getDefaultColor());
    }

    private EditText field(int id)
    {
        return home.findViewById(id);
    }

    private void click(int id)
    {
        home.findViewById(id).performClick();
        idle();
    }

    @Test
    public void conversationsListedWithContactsAndCached() throws Exception
    {
        tab(2);
        waitList(BOB, "Who is this?", "Ann Lee", "Hi there");
        // mUri is ImageView's private field, read by reflection; row 1 is Ann, so it holds her
        // contact photo.
        assertEquals(PHOTO, ReflectionHelpers.getField(row(1).findViewById(R.id.imgPhoto), "mUri").toString());
        // Row 0 is Bob, who has no contact and so no photo URI.
        assertNull(ReflectionHelpers.getField(row(0).findViewById(R.id.imgPhoto), "mUri"));

        // Back on the tab, the cache shows at once, without the server's newer conversation.
        tab(0);
        // Sent while the tab is away; since the update time is no longer zero, returning shows the
        // cache and the new conversation stays out.
        send("4165550104", "Late news");
        tab(2);
        waitList(BOB, "Who is this?", "Ann Lee", "Hi there");
        assertEquals(2, cached());
    }

    @Test
    public void conversationShowsMessagesAndSends() throws Exception
    {
        // The newer message puts Ann's conversation first, with this text as its last message.
        send(ANN, "Hello Ann");
        tab(2);
        waitList("Ann Lee", "Hello Ann", BOB, "Who is this?");
        list().performItemClick(row(0), 0, 0);
        // Two messages: Ann's received one, then the one just sent.
        waitFor(() -> messages() != null && messages().getChildCount() == 2);
        assertEquals("Ann Lee", text(home.findViewById(R.id.ll_TopBar), R.id.txtContactName));
        assertMessage(0, "Hi there", false);
        assertMessage(1, "Hello Ann", true);

        field(R.id.txtMessage).setText("See you soon");
        click(R.id.btnSend);
        waitFor(() -> messages().getChildCount() == 3);
        assertMessage(2, "See you soon", true);

        home.onBackPressed();
        // Going back rebuilds the list, with the sent text now Ann's last message.
        waitList("Ann Lee", "See you soon", BOB, "Who is this?");
    }

    @Test
    public void newMessageTypedOrPicked() throws Exception
    {
        tab(2);
        waitList(BOB, "Who is this?", "Ann Lee", "Hi there");
        click(R.id.btnNewMessage);
        assertEquals(View.VISIBLE, field(R.id.txtPhoneNo).getVisibility());
        assertEquals("", field(R.id.txtPhoneNo).getText().toString());
        // A new message starts with an empty number and no messages on the page.
        assertEquals(0, messages().getChildCount());

        // Neither an empty number nor an empty text is sent.
        field(R.id.txtMessage).setText("Anyone there?");
        click(R.id.btnSend);
        // The missing number is reported first, so the empty-text check only shows once a number
        // is filled in.
        assertEquals(Lang.SMS_MSG_ENTER_PHONENO, field(R.id.txtPhoneNo).getError());
        field(R.id.txtPhoneNo).setText("(905) 555-0199");
        // Spaces alone count as no text.
        field(R.id.txtMessage).setText("  ");
        click(R.id.btnSend);
        assertEquals(Lang.SMS_MSG_ENTER_TEXT, field(R.id.txtMessage).getError());

        field(R.id.txtMessage).setText("Anyone there?");
        click(R.id.btnSend);
        waitFor(() -> messages().getChildCount() == 1);
        assertMessage(0, "Anyone there?", true);
        // Once the message is sent, the number field hides and the page becomes that number's
        // conversation.
        assertEquals(View.GONE, field(R.id.txtPhoneNo).getVisibility());
        home.onBackPressed();
        // The number is listed with its formatting removed, so "(905) 555-0199" becomes
        // 9055550199, and as the newest it heads the list.
        waitList("9055550199", "Anyone there?", BOB, "Who is this?", "Ann Lee", "Hi there");

        // A picked contact: its number, name, and the conversation with it once sent.
        click(R.id.btnNewMessage);
        click(R.id.btnPickContact);
        ListView picker = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ContactPicker")).getView().findViewById(R.id.lv_Contacts);
        // Row 0 of the picker is Ann, the only contact.
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        idle();
        assertEquals(ANN, field(R.id.txtPhoneNo).getText().toString());
        assertEquals("Ann Lee", text(home.findViewById(R.id.ll_TopBar), R.id.txtContactName));
        field(R.id.txtMessage).setText("Lunch?");
        click(R.id.btnSend);
        waitFor(() -> messages().getChildCount() == 2);
        // Picking Ann opens the conversation that already exists, so her earlier message shows
        // above the new one.
        assertMessage(0, "Hi there", false);
        assertMessage(1, "Lunch?", true);
    }

    @Test
    public void serverErrorLeavesCache() throws Exception
    {
        tab(2);
        waitList(BOB, "Who is this?", "Ann Lee", "Hi there");
        tab(0);
        send(BOB, "More news");
        // A wrong key makes the fetch fail; with the update time zero it is still attempted, and
        // the list and cache keep the two old conversations while Bob's newer message stays out.
        UserPref.setClientKey("wrong");
        GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = 0;
        tab(2);
        waitList(BOB, "Who is this?", "Ann Lee", "Hi there");
        assertEquals(2, cached());
    }
}
