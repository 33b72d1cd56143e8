/*
 * One SMS conversation, or a new message when no number is passed. The fields phoneNo, contactName
 * and photoUri hold the page state. showContact turns them into the title, header and photo;
 * loadMessages fetches the thread for phoneNo on each resume. sendMessage posts the text and, on
 * success, adopts the sent-to number so the page becomes that conversation. An empty phoneNo is
 * the switch between the two modes throughout.
 */
package ca.pelvoria.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.pelvoria.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Extensions.CircleImageView;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * The messages with one number. It reads the arguments "Name", "PhoneNo" and "PhotoUri", which
 * PageManager.LoadMessageDetails puts in the page bundle; an empty "PhoneNo" starts a new message,
 * whose number is typed or picked from the contacts.
 */
public class FragmentMessagesConversation extends Fragment {

    private TextView txtContactName;
    private CircleImageView imgPhoto;
    private EditText txtPhoneNo;
    private ImageButton btnPickContact;
    private LinearLayout ll_MessageList;
    private ScrollView svMessages;
    private EditText txtMessage;
    private Button btnSend;

    /**
     * Kept from onCreateView so addMessage can inflate message rows later, when the async load
     * returns.
     */
    private LayoutInflater layoutInflater;
    private ProgressDialog progDialog;

    /**
     * These start as empty strings from the bundle. After a contact pick, contactName and photoUri
     * may be null if the picker sent none, which showContact checks for.
     */
    private String contactName;
    private String phoneNo;
    private String photoUri;

    public FragmentMessagesConversation() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.logDebug("FragmentMessagesConversation.onCreateView", "Creating View");
        View view = inflater.inflate(R.layout.frag_messages_conversation, null);
        layoutInflater = inflater;

        txtContactName = view.findViewById(R.id.txtContactName);
        imgPhoto = view.findViewById(R.id.imgPhoto);
        txtPhoneNo = view.findViewById(R.id.txtPhoneNo);
        btnPickContact = view.findViewById(R.id.btnPickContact);
        ll_MessageList = view.findViewById(R.id.ll_MessageList);
        svMessages = view.findViewById(R.id.svMessages);
        txtMessage = view.findViewById(R.id.txtMessage);
        btnSend = view.findViewById(R.id.btnSend);

        txtPhoneNo.setHint(Lang.SMS_LBL_PHONENO);
        txtMessage.setHint(Lang.SMS_LBL_TYPE_MESSAGE);
        btnSend.setText(Lang.SMS_BTN_SEND);

        view.findViewById(R.id.ll_Background).setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        view.findViewById(R.id.ll_TopBar).setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        btnSend.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));

        // The bundle is used without a null check, so the page needs arguments to be set; a
        // missing key falls back to an empty string.
        Bundle bundle = getArguments();
        contactName = bundle.getString("Name", "");
        phoneNo = bundle.getString("PhoneNo", "");
        photoUri = bundle.getString("PhotoUri", "");
        showContact();

        btnPickContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageManager.showContactPicker(FragmentMessagesConversation.this, "ContactPicker");
            }
        });
        btnSend.setOnClickListener(sendMessage);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logging.logDebug("FragmentMessagesConversation.onResume", "Resuming View");
        FireBase_Analytics.setScreen(getActivity(), "Message Conversation", getClass().getSimpleName());
        // A new message has no thread to load yet; its thread loads after the first send sets
        // phoneNo.
        if (!phoneNo.isEmpty()) {
            loadMessages();
        }
    }

    /**
     * The contact picker returns the picked contact's "Name", "PhoneNo" and "PhotoUri".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is matched on request code 1. Only the number field is filled, so phoneNo
        // stays empty and the page stays a new message until a send succeeds; the picked name and
        // photo show at once.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Logging.logDebug("FragmentMessagesConversation.onActivityResult", "Picked: " + data.getStringExtra("PhoneNo"));
            contactName = data.getStringExtra("Name");
            photoUri = data.getStringExtra("PhotoUri");
            txtPhoneNo.setText(data.getStringExtra("PhoneNo"));
            showContact();
        }
    }

    /**
     * A new message shows the number field and the picker button; a conversation shows the name,
     * or the number when there is none.
     */
    private void showContact() {
        boolean newMessage = phoneNo.isEmpty();
        PageManager.setTitle(newMessage ? Lang.SMS_NEW_MESSAGE : Lang.SMS_HEADING);
        txtPhoneNo.setVisibility(newMessage ? View.VISIBLE : View.GONE);
        btnPickContact.setVisibility(newMessage ? View.VISIBLE : View.GONE);

        // Example: with no contact name and phoneNo 12345, the header shows 12345. For a new
        // message with no pick, both are empty, so the header is blank and the photo gets no
        // alternate text.
        String name = (contactName == null || contactName.isEmpty()) ? phoneNo : contactName;
        txtContactName.setText(name);
        if (photoUri != null && !photoUri.isEmpty()) {
            imgPhoto.setImageURI(Uri.parse(photoUri));
        } else {
            imgPhoto.setImageDrawable(null);
            imgPhoto.setAlternateText(name.isEmpty() ? null : name);
        }
    }

    /**
     * The number goes in as the task's parameter and is read back as params[0], not taken from the
     * field in the background.
     */
    private void loadMessages() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return MobileAPI.MessageList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                Logging.logDebug("FragmentMessagesConversation.loadMessages", "Server Response: " + result);
                Document doc = Utils.getXmlDocument(result);
                if (doc == null) {
                    Utils.showToast(Lang.GEN_NOTCONNECTTOSERVER);
                    return;
                }
                // ResultId 1 means success. Any other value shows a generic error and leaves the
                // shown messages as they were.
                if (!"1".equals(doc.getElementsByTagName("ResultId").item(0).getTextContent())) {
                    Utils.showToast(Lang.GEN_PROBLEM_PROCESSING);
                    return;
                }
                // The list is cleared and rebuilt from the full reply, so repeated loads on resume
                // don't duplicate rows.
                ll_MessageList.removeAllViews();
                NodeList messages = doc.getElementsByTagName("Message");
                for (int i = 0; i < messages.getLength(); i++) {
                    Element e = (Element) messages.item(i);
                    addMessage(e.getElementsByTagName("Direction").item(0).getTextContent(),
                               e.getElementsByTagName("Text").item(0).getTextContent(),
                               e.getElementsByTagName("Date").item(0).getTextContent());
                }
                // Posted so the scroll runs after the new rows are laid out; scrolling at once
                // could stop short of the last message.
                svMessages.post(new Runnable() {
                    @Override
                    public void run() {
                        svMessages.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneNo);
    }

    /**
     * Outgoing messages sit on the right in MSG_OUT_BG, incoming ones on the left in MSG_IN_BG.
     */
    private void addMessage(String direction, String text, String date) {
        // Any direction other than exactly "Out" is drawn as incoming.
        boolean outgoing = "Out".equals(direction);
        LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.list_row_message, ll_MessageList, false);
        TextView txtText = row.findViewById(R.id.txtMsgText);
        TextView txtDate = row.findViewById(R.id.txtDate);

        row.setGravity(outgoing ? Gravity.END : Gravity.START);
        txtText.setText(text);
        txtDate.setText(date);
        ViewUtils.setBackgroundTint(txtText, UiColors.getColor(outgoing ? UiColors.MSG_OUT_BG : UiColors.MSG_IN_BG));
        ll_MessageList.addView(row);
    }

    /**
     * Sends the typed text to the conversation's number, or to the typed or picked one for a new
     * message. Once sent, the Messages list is marked for a reload from the server.
     */
    View.OnClickListener sendMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fixed before the task starts and captured as final, so onPostExecute adopts the
            // number that was actually sent even if the field changes meanwhile.
            final String to = phoneNo.isEmpty() ? Utils.cleanPhoneNo(txtPhoneNo.getText().toString()) : phoneNo;
            // Because of the trim, a message of only spaces counts as empty and is refused.
            String text = txtMessage.getText().toString().trim();
            if (to.isEmpty()) {
                txtPhoneNo.setError(Lang.SMS_MSG_ENTER_PHONENO);
                txtPhoneNo.requestFocus();
                return;
            }
            if (text.isEmpty()) {
                txtMessage.setError(Lang.SMS_MSG_ENTER_TEXT);
                txtMessage.requestFocus();
                return;
            }

            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    // progDialog is a field, so onPostExecute can reach it again to close it.
                    progDialog = Utils.showProgress(getActivity());
                }

                @Override
                protected String doInBackground(String... params) {
                    return MobileAPI.MessageSend(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), params[0], params[1]);
                }

                @Override
                protected void onPostExecute(String result) {
                    if (progDialog.isShowing()) {
                        progDialog.dismiss();
                    }
                    Logging.logDebug("FragmentMessagesConversation.sendMessage", "Server Response: " + result);
                    Document doc = Utils.getXmlDocument(result);
                    if (doc == null) {
                        Utils.showDialog(getContext(), Lang.GEN_NOTCONNECTTOSERVER);
                        return;
                    }
                    if (!"1".equals(doc.getElementsByTagName("ResultId").item(0).getTextContent())) {
                        // On failure the server's own ResultStr is shown, and the typed text is
                        // kept so it can be sent again.
                        Utils.showDialog(getContext(), doc.getElementsByTagName("ResultStr").item(0).getTextContent());
                        return;
                    }
                    // Order matters: phoneNo must be set before showContact and loadMessages,
                    // which both read it. This hides the number field and loads the thread for the
                    // new number.
                    txtMessage.setText("");
                    phoneNo = to;
                    showContact();
                    loadMessages();
                    conversationsChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, to, text);
        }
    };

    /**
     * Makes the cached conversations count as stale, and flags the Messages page's loader, when
     * it is kept on the back stack, so that it loads again when the page shows.
     */
    private void conversationsChanged() {
        GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = 0;
        Fragment messages = PageManager.getFragment(PageManager.PAGE.MESSAGES);
        // getHost is non-null only while the Messages fragment is attached, so a page that isn't
        // attached is left alone; only the loader with id 0 is flagged.
        if (messages.getHost() != null) {
            Loader<?> loader = messages.getLoaderManager().getLoader(0);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    }
}
