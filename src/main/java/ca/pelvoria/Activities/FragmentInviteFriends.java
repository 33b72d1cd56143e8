/*
 * Shows the device's contacts as a selectable list and sends the chosen ones to a server as
 * invitations from a sender name the user types. On each resume, if READ_CONTACTS is granted, a
 * cursor adapter is attached and loader 0 queries contacts that have a phone number and are in a
 * visible group, sorted by name. Without the permission, the fragment asks for it and navigates
 * back. Selection state lives in CheckList, with one entry per cursor row, and is shared by row
 * clicks, the per-row controls, the select-all toggle and the invite task. The invite button
 * checks the name, gathers the selected contacts into JSON, posts them off the main thread and
 * shows the server's result text.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ca.pelvoria.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Extensions.CircleImageView;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Acts as its own row-click listener and as the callbacks for the contacts loader, so the list,
 * the loader and the selection array are all driven from this one object.
 */
public class FragmentInviteFriends extends Fragment implements android.widget.AdapterView.OnItemClickListener,
                                                               LoaderManager.LoaderCallbacks<Cursor> {

    private ListView lv_ContactList;
    private InviteContactsAdapter mCursorAdapter;
    private TextView lblFrom, lblSelectContacts;
    private TextInputLayout tlFromName;
    private TextInputEditText txtFromName;
    private Button btnInvite;
    private Switch swtSelectAll;
    private CheckBox chkSelectAll;
    private TextView lblSelectAll;
    /**
     * Indexed by cursor position. A null entry has never been toggled and counts as unchecked. It
     * stays null until the first load finishes, and every later load replaces it with a fresh
     * array, so earlier selections are lost.
     */
    private Boolean CheckList[];
    /**
     * Width in pixels. Above 600 the rows and select-all use a Switch, otherwise a CheckBox. It is
     * set in onCreateView before any row is created in newView.
     */
    private int ScreenWidth;

    //Screen Setup Variables
    private final static int[] listDataViewIDs;
    /**
     * Serves both as the loader projection and as the adapter's from-columns. _ID comes first,
     * which CONTACT_ID_INDEX reflects.
     */
    private final static String[] listDisplayColumns;
    /**
     * Fixed once in the static block, so the loader, the adapter and the invite task all read the
     * same name column.
     */
    private static final String DISPLAY_NAME;

    //Contacts Related Constants
    private final String contactsFilter = "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1')" + " AND (" +
                                          ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1')";
    /**
     * Together with contactsFilter, this keeps only contacts that have a phone number and are in a
     * visible group, ordered ascending by display name using locale-aware collation.
     */
    private final String contactsSortOrder = ContactsContract.Contacts.DISPLAY_NAME +
                                             " COLLATE LOCALIZED ASC";
    private final static int CONTACT_ID_INDEX = 0;

    /**
     * Opened in the invite task's pre-execute step and dismissed in its post-execute step.
     */
    private ProgressDialog progDialog;

    static {
        // DISPLAY_NAME_PRIMARY is used from Honeycomb on; older releases fall back to the plain
        // DISPLAY_NAME column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
        }
        else {
            DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        }
        listDisplayColumns = new String[]{ContactsContract.Contacts._ID,
                                          ContactsContract.Contacts.LOOKUP_KEY,
                                          DISPLAY_NAME,
                                          ContactsContract.Contacts.PHOTO_URI};
        // The order matters: the adapter constructor reads index 0 as the name view, 1 as the
        // photo, 2 as the switch and 3 as the checkbox.
        listDataViewIDs = new int[]{R.id.contact_name, R.id.imgContact, R.id.swtSelect, R.id.chkSelect};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Initialize View
         */
        Logging.logDebug("FragmentInviteFriends.onCreateView", "Creating View");
        View viewRoot = inflater.inflate(R.layout.frag_invite_friends, null);

        // The title is set on the hosting page through PageManager each time the view is built.
        PageManager.setTitle(Lang.INVITE_TITLE);

        //UI element links
        lv_ContactList = viewRoot.findViewById(R.id.lv_ContactList);
        lblFrom = viewRoot.findViewById(R.id.lblFrom);
        lblSelectContacts = viewRoot.findViewById(R.id.lblSelectContacts);
        tlFromName = viewRoot.findViewById(R.id.tlFromName);
        txtFromName = viewRoot.findViewById(R.id.txtFromName);
        btnInvite = viewRoot.findViewById(R.id.btnInvite);
        lblSelectAll = viewRoot.findViewById(R.id.lblSelectAll);
        swtSelectAll = viewRoot.findViewById(R.id.swtSelectAll);
        chkSelectAll = viewRoot.findViewById(R.id.chkSelectAll);

        //Set language Specific Text
        lblFrom.setText(Lang.INVITE_HEADING);
        tlFromName.setHint(Lang.INVITE_YOUR_NAME);
        lblSelectContacts.setText(Lang.INVITE_LBL_SELECTCONTACTS);
        lblSelectAll.setText(Lang.INVITE_LBL_ALL);
        btnInvite.setText(Lang.INVITE_BTN_INVITE);

        //Populate your name if possible
        txtFromName.setText(getDeviceOwnerName());

        //Set Colors
        LinearLayout ll_Background = viewRoot.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        btnInvite.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));

        //grab screen resolution
        ScreenWidth = App.getDisplayMetrics(ActivityHome._instance).widthPixels;

        // Only the visible select-all control gets a listener. Rows make the same choice in
        // newView, so the list and the header always show the same kind of control.
        if (ScreenWidth > 600) {
            chkSelectAll.setVisibility(View.GONE);
            swtSelectAll.setOnCheckedChangeListener(selectAllListener);
        }
        else {
            swtSelectAll.setVisibility(View.GONE);
            chkSelectAll.setOnCheckedChangeListener(selectAllListener);

        }
        /**
         * Button Listeners
         */
        btnInvite.setOnClickListener(inviteFriends);

        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logging.logDebug("FragmentInviteFriends.onResume", "Resuming View");
        // Reports this screen to analytics on every resume, not only on first display.
        FireBase_Analytics.setScreen(getActivity(), "Invite Friends", getClass().getSimpleName());

        // The permission is checked on every resume. When it is granted, a new adapter is built
        // and initLoader either creates loader 0 or reuses the existing one, which delivers its
        // data to onLoadFinished again.
        if (AppPermissions.hasPermission(Manifest.permission.READ_CONTACTS)) {

            /**
             * Setup List View
             */
            mCursorAdapter = new InviteContactsAdapter(getActivity(), R.layout.list_row_invite_contact, null, listDisplayColumns, listDataViewIDs, 0);

            // The adapter starts with no cursor. Rows appear only once onLoadFinished swaps the
            // loaded cursor in.
            lv_ContactList.setAdapter(mCursorAdapter);
            lv_ContactList.setOnItemClickListener(this);
            getLoaderManager().initLoader(0, null, this);
        }
        else {
            //No Permission

            if (AppPermissions.shouldShowPermissionReason(getActivity(), Manifest.permission.READ_CONTACTS)) {
                // Chosen when the platform reports that the user should see why the permission is
                // needed before it is requested again.
                Logging.logDebug("FragmentInviteFriends.onCreateView", "READ_CONTACTS permission unavailable, Reasoning to user");
                /**
                 * Permission Reasoning
                 */
                final String message = App.Name + " needs to access your contacts";

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logging.logDebug("FragmentInviteFriends.onCreateView.DialogResult", "Permission Reasoning, user pressed OK");
                        // The request goes through the home activity, with a request code specific
                        // to this invite screen.
                        AppPermissions.requestPermission(ActivityHome._instance, Manifest.permission.READ_CONTACTS, AppPermissions.REQUEST_READ_CONTACTS_INVITE);
                    }
                };
                // OK triggers the permission request, and dismiss closes the dialog with no
                // action.
                Utils.showDialog(getContext(), message, Lang.GEN_OK, okListener, Lang.GEN_DISMISS, null);
            }
            else {
                /**
                 * No permission reasoning is needed, show the request dialog
                 */
                AppPermissions.requestPermission(getActivity(), Manifest.permission.READ_CONTACTS, AppPermissions.REQUEST_READ_CONTACTS_INVITE);
            }
            //Trigger back button
            Logging.logDebug("FragmentInviteFriends.NoPermission", "Closing Down...");
            // Runs in both no-permission branches right after the dialog or request is shown. The
            // list is built only on a later resume, once the permission is held.
            PageManager.goBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the contacts provider with the shared projection, filter and sort order, with no
        // selection arguments.
        return new CursorLoader(getActivity(),
                                ContactsContract.Contacts.CONTENT_URI,
                                listDisplayColumns,
                                contactsFilter,
                                null,
                                contactsSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logging.logDebug("FragmentInviteFriends.onLoadFinished", "Loader finished loading");
        // The loader owns the cursors. swapCursor hands the old one back without closing it.
        mCursorAdapter.swapCursor(cursor);
        // Sized to the new row count with every entry null. For example, a reload of 40 contacts
        // gives 40 unchecked rows whatever was selected before.
        CheckList = new Boolean[mCursorAdapter.getCount()];
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the loader can release its cursor.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Sets every entry to the toggle's state, so unchecking stores false rather than null.
     * notifyDataSetChanged rebinds the visible rows so their controls redraw. It does nothing
     * before the first load.
     */
    CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (CheckList != null) {
                for (int i = 0; i < CheckList.length; i++) {
                    CheckList[i] = isChecked;
                }
                mCursorAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Logging.logDebug("FragmentInviteFriends.onItemClick", "Item clicked:");
        // Null counts as unchecked, so the first click gives true and later clicks alternate. This
        // assumes a load has finished and CheckList exists.
        if (CheckList[position] == null) {
            CheckList[position] = true;
        }
        else {
            CheckList[position] = !CheckList[position];
        }
        // The ViewHolder was attached as the row's tag in newView. Both controls are set,
        // including the hidden one, so the two stay in step.
        InviteContactsAdapter.ViewHolder viewHolder = (InviteContactsAdapter.ViewHolder) v.getTag();
        viewHolder.swtSelected.setChecked(CheckList[position]);
        viewHolder.chkSelect.setChecked(CheckList[position]);
    }

    /**
     * Returns an empty string unless the profile query yields exactly one row. Any exception,
     * including a null cursor, is logged and also gives an empty string.
     */
    protected String getDeviceOwnerName() {
        String ownersName = "";
        try {
            Cursor c = getContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                                                               new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                                                               null,
                                                               null,
                                                               null);
            c.moveToFirst();
            if (c.getCount() == 1) {
                ownersName = c.getString(0);
            }
            c.close();
        } catch (Exception ex) {
            Logging.logError("FragmentInviteFriends.getDeviceOwnerName", ex);
        }
        return ownersName;
    }

    /**
     * Binds rows itself through a ViewHolder rather than by SimpleCursorAdapter's column mapping.
     * It reads selection from the outer CheckList and the control choice from ScreenWidth.
     */
    public class InviteContactsAdapter extends SimpleCursorAdapter {

        /**
         * While this is 0, newView looks up all three column indices from the cursor it is given.
         */
        private int col_idx_id = 0;
        private int col_idx_name;
        private int col_idx_photo_uri;

        private int rowResource;

        private int id_contact_name;
        private int id_contact_photo;
        private int id_chk_select;
        private int id_swt_select;

        private LayoutInflater inflater;

        public InviteContactsAdapter(Context context,
                                     int layout,
                                     Cursor c,
                                     String[] from,
                                     int[] to,
                                     int flags) {
            super(context, layout, c, from, to, flags);
            rowResource = layout;

            // The view ids are taken by position from the to array, so its order must match
            // listDataViewIDs.
            id_contact_name = to[0];
            id_contact_photo = to[1];
            id_swt_select = to[2];
            id_chk_select = to[3];

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            // Each new row gets a ViewHolder stored as its tag. bindView and onItemClick depend on
            // that tag.
            View v = inflater.inflate(rowResource, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.contact_name = v.findViewById(id_contact_name);
            viewHolder.imgContact = v.findViewById(id_contact_photo);
            viewHolder.swtSelected = v.findViewById(id_swt_select);
            viewHolder.chkSelect = v.findViewById(id_chk_select);

            v.setTag(viewHolder);

            // Uses the same 600-pixel threshold as the fragment to hide the unused control in each
            // row.
            if (ScreenWidth > 600) {
                viewHolder.chkSelect.setVisibility(View.GONE);
            }
            else {
                viewHolder.swtSelected.setVisibility(View.GONE);
            }

            if (col_idx_id == 0) {
                col_idx_id = cur.getColumnIndex(ContactsContract.Contacts._ID);
                col_idx_name = cur.getColumnIndex(DISPLAY_NAME);
                col_idx_photo_uri = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
            }
            return v;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cur) {


            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // Rows are recycled, so every field is reset on each bind, and the photo is cleared
            // when it is absent.
            viewHolder.contact_name.setText(cur.getString(col_idx_name));
            // With no photo URI, the image is cleared and the contact name is handed to the image
            // view as alternate text.
            if (cur.getString(col_idx_photo_uri) == null || cur.getString(col_idx_photo_uri).isEmpty()) {
                viewHolder.imgContact.setImageDrawable(null);
                viewHolder.imgContact.setAlternateText(cur.getString(col_idx_name));
            }
            else {
                viewHolder.imgContact.setImageURI(Uri.parse(cur.getString(col_idx_photo_uri)));
            }
            // A never-toggled (null) row is shown unchecked. Otherwise both controls follow the
            // stored value.
            if (CheckList[cur.getPosition()] == null) {
                viewHolder.chkSelect.setChecked(false);
                viewHolder.swtSelected.setChecked(false);
            }
            else {
                viewHolder.chkSelect.setChecked(CheckList[cur.getPosition()]);
                viewHolder.swtSelected.setChecked(CheckList[cur.getPosition()]);
            }

            // The position is captured per bind. Because the listeners are replaced on every bind,
            // a recycled view always toggles the entry of the row it currently shows.
            final int swtPosition = cur.getPosition();
            // Tapping the control toggles its own checked state, and this listener keeps CheckList
            // in step. Null becomes true, then the value alternates, as in onItemClick.
            viewHolder.chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CheckList[swtPosition] == null) {
                        CheckList[swtPosition] = true;
                    }
                    else {
                        CheckList[swtPosition] = !CheckList[swtPosition];
                    }
                }
            });
            viewHolder.swtSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CheckList[swtPosition] == null) {
                        CheckList[swtPosition] = true;
                    }
                    else {
                        CheckList[swtPosition] = !CheckList[swtPosition];
                    }
                }
            });
        }

        /**
         * Caches a row's child views so bindView and onItemClick avoid repeated lookups.
         */
        private class ViewHolder {
            public TextView contact_name;
            public CircleImageView imgContact;
            public Switch swtSelected;
            public CheckBox chkSelect;
        }
    }


    /**
     * Sends invitations for the selected contacts, with the text of the name field as the sender.
     */
    View.OnClickListener inviteFriends = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /**
             * Validations first
             */
            if (txtFromName.getText().toString().isEmpty()) {
                // With an empty name, the error is shown and focus moves to the field. No request
                // is made.
                txtFromName.setError("Please provide your name");
                txtFromName.requestFocus();
                // Each empty-name click adds another watcher. Each one clears the error and
                // removes itself once text is present, after the framework's pass over the watchers.
                txtFromName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!txtFromName.getText().toString().isEmpty()) {
                            txtFromName.setError(null);
                            txtFromName.post(() -> txtFromName.removeTextChangedListener(this));
                        }
                    }
                });
                // Stops here so no task runs until a name is entered.
                return;
            }

            /**
             * Collect the selected contacts and send the invites
             */
            new AsyncTask<String, Void, String>() {

                // Filled on the UI thread in onPreExecute and only read in doInBackground, so the
                // two steps never touch it at the same time.
                JSONArray contactList;

                @Override
                protected void onPreExecute() {
                    progDialog = Utils.showProgress(getActivity());
                    contactList = new JSONArray();

                    // Reads the adapter's current cursor. The column indices found here stay valid
                    // after getItem moves that cursor.
                    Cursor cur = mCursorAdapter.getCursor();

                    int idxID = cur.getColumnIndex(ContactsContract.Contacts._ID);
                    int idxLookup = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    int idxName = cur.getColumnIndex(DISPLAY_NAME);

                    // Only entries holding true are sent. Null and false are both skipped.
                    for (int i = 0; i < CheckList.length; i++) {
                        if (CheckList[i] != null) {
                            if (CheckList[i]) {
                                try {
                                    // getItem moves the adapter's cursor to position i and returns
                                    // it, so the reads below come from that contact's row.
                                    cur = (Cursor) mCursorAdapter.getItem(i);
                                    DeviceContact dc = new DeviceContact(cur.getString(idxID), cur.getString(idxLookup), cur.getString(idxName));
                                    JSONObject dcObject = new JSONObject();
                                    dcObject.put("id", dc._ContactId);
                                    dcObject.put("name", dc.ContactName);
                                    String emailAddr = dc.getEmailAddress();
                                    if (!emailAddr.isEmpty()) {
                                        dcObject.put("email", emailAddr);
                                    }
                                    // A contact is added only when it has at least one phone
                                    // number, and an email is added only when it is non-empty. For
                                    // example, three selected contacts of which one has no phone
                                    // give two JSON entries.
                                    if (dc.phoneList.size() > 0) {
                                        JSONArray phoneNumbers = new JSONArray();
                                        for (DeviceContact.PhoneNumber pn : dc.phoneList) {
                                            phoneNumbers.put(pn.PhoneNo);
                                        }
                                        dcObject.put("phoneno", phoneNumbers);
                                        contactList.put(dcObject);
                                    }
                                }
                                catch (JSONException jsonEx) {
                                    Logging.logError("FragmentInviteFriends.inviteFriends.onPreExecute.JSONException", jsonEx);
                                }
                                catch (Exception ex) {
                                    Logging.logError("FragmentInviteFriends.inviteFriends.onPreExecute.Exception", ex);
                                }
                            }
                        }
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    // With nothing to send, no request is made and an empty string is returned,
                    // which onPostExecute turns into the no-selection toast.
                    if (contactList.length() > 0) {
                        Logging.logDebug("FragmentInviteFriends.inviteFriends.doInBackground", "Contacts JSON:" + contactList.toString());
                        FireBase_Analytics.inviteFriends(String.valueOf(contactList.length()));
                        // params[0] is the sender name passed to executeOnExecutor. The contacts
                        // go as a JSON string along with the stored client credentials and line
                        // numbers.
                        return MobileAPI.inviteFriends(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), params[0], contactList.toString());
                    }
                    else {
                        Logging.logDebug("FragmentInviteFriends.inviteFriends.doInBackground", "No contacts Selected");
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Closes the progress dialog opened in onPreExecute before any result is
                    // shown.
                    if (progDialog.isShowing()) {
                        progDialog.dismiss();
                    }
                    // A non-empty response is parsed as XML. The ResultStr text is shown only when
                    // ResultId is "1", and any other value shows nothing.
                    if (!result.isEmpty()) {
                        Logging.logDebug("FragmentInviteFriends.inviteFriends.onPostExecute", "Server Response: " + result);
                        Document doc = Utils.getXmlDocument(result);
                        Node resultIdNode = doc.getElementsByTagName("ResultId").item(0);
                        if (resultIdNode.getTextContent().equals("1")) {
                            Utils.showToast(doc.getElementsByTagName("ResultStr").item(0).getTextContent());
                        }
                    }
                    else {
                        // Reached only when no contact with a phone number was selected.
                        Utils.showToast("No contacts selected to invite");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txtFromName.getText().toString());
        }
    };
}
