/*
 * Shows the device's contacts that have a phone number and belong to a visible group as a
 * name-sorted list with live search, and opens a details page for the tapped contact. onResume
 * checks the READ_CONTACTS permission. With it, onResume builds the adapter, attaches the list and
 * starts loader 0. Without it, onResume asks for the permission and switches the host activity to
 * the dialer. The loader callbacks build a query from mSelectionArgs and feed the resulting cursor
 * into the adapter, while the search box rewrites mSelectionArgs and restarts the loader. A tap
 * reads the row's id, name and photo URI from the cursor and passes them to the contact details
 * page.
 */
package ca.pelvoria.Activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import ca.pelvoria.R;

import evviVel.Adapters.ContactsAdapter;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class FragmentContacts extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    // This is the Adapter being used to display the list's data
    private ContactsAdapter mCursorAdapter;

    // String for selection statement
    String[] mSelectionArgs;

    // SearchContacts Filter String
    private final String contactsFilter = "(" + ContactsContract.Data.HAS_PHONE_NUMBER + "='1') AND (" + ContactsContract.Data.IN_VISIBLE_GROUP + "='1')";

    /**
     * Resolved once when the class loads: the primary display name column on API 14 and later, the
     * plain display name column before that. The sort order, the projection and the search clause
     * all use this same column.
     */
    private static final String DISPLAY_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
            ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME;

    // Defines a contacts Sort order
    private final String contactsSortOrder = DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    // The desired columns to be bound
    private static final String[] listDisplayColumns = {
            ContactsContract.Data._ID,
            DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI
    };

    // The columns link with the list view and display text.
    private static final int[] listDataViewIDs = {
            R.id.contact_name,
            R.id.imgContact
    };

    // Defines a variable for the contact ID Column index.
    private static final int CONTACT_ID_INDEX = 0;

    private ListView lv_ContactList;
    private SearchView searchView;

    public FragmentContacts() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.logDebug("FragmentContacts.onCreateView", "Creating View");

        View view = inflater.inflate(R.layout.frag_contacts, null);
        PageManager.setTitle(Lang.CONTACTS_TITLE);

        // Gets handles to the widgets in layout
        lv_ContactList = view.findViewById(R.id.lv_ContactList);
        searchView = view.findViewById(R.id.searchView);
        FrameLayout ll_Search = view.findViewById(R.id.ll_search);
        LinearLayout ll_Background = view.findViewById(R.id.ll_Background);

        ll_Search.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logging.logDebug("FragmentContacts.onResume", "Resuming View");
        //Analytics
        FireBase_Analytics.setScreen(getActivity(),"Contacts", getClass().getSimpleName());

        // Runs on every resume, so a permission granted while the user was away takes effect on
        // return. Each pass creates a fresh adapter and attaches the listeners again.
        if (AppPermissions.hasPermission(android.Manifest.permission.READ_CONTACTS)) {

            //When we have permission => Get contacts and load the List
            mCursorAdapter = new ContactsAdapter(
                    getActivity(),
                    R.layout.list_row_contact, // A layout in XML for one row in the ListView
                    null, // The cursor is supplied later by the loader
                    listDisplayColumns, // A string array of column names in the cursor
                    listDataViewIDs, // An integer array of view IDs in the row layout
                    0
            );

            lv_ContactList.setAdapter(mCursorAdapter);
            lv_ContactList.setOnItemClickListener(this);
            // initLoader reuses loader 0 if it already exists and delivers its last result again
            // through onLoadFinished, so the new adapter gets a cursor without a new query. Only
            // the first call creates the loader through onCreateLoader.
            getLoaderManager().initLoader(0, null, this);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the default handling; every text change
                    // already refilters the list.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The empty check runs before trim, so input of only spaces becomes the
                    // pattern %%, which matches every non-null name. Typing " ann " gives %ann%,
                    // which matches any name containing ann.
                    if(s.isEmpty()) {
                        mSelectionArgs = null;
                    }
                    else
                    {
                        mSelectionArgs = new String[]{"%" + s.trim() + "%"};
                    }

                    // restartLoader drops the current loader and calls onCreateLoader again, which
                    // picks up the new mSelectionArgs.
                    getLoaderManager().restartLoader(0, null, FragmentContacts.this);
                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.setIconified(false);
                }
            });

            // The search view starts collapsed on each resume; tapping it expands it through the
            // click listener above.
            searchView.setIconified(true);

        } else {

            // If the user has refused before, a dialog explains the need, and its OK button
            // requests the permission through ActivityHome._instance, while Dismiss does nothing.
            // Otherwise the request goes out at once.
            if (AppPermissions.shouldShowPermissionReason(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
                Logging.logDebug("FragmentContacts.onCreateView", "READ_CONTACTS permission unavailable, Reasoning to user");

                Utils.showDialog(getContext(), App.Name + " needs to access your contacts", Lang.GEN_OK,
                                 new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 Logging.logDebug("FragmentContacts.onCreateView.DialogResult", "Permission Reasoning, user pressed OK");
                                                 AppPermissions.requestPermission(ActivityHome._instance, android.Manifest.permission.READ_CONTACTS, AppPermissions.REQUEST_READ_CONTACTS_CONT);
                                             }
                                         },
                                 Lang.GEN_DISMISS, null);
            } else {
                AppPermissions.requestPermission(getActivity(), android.Manifest.permission.READ_CONTACTS, AppPermissions.REQUEST_READ_CONTACTS_CONT);
            }

            // Both branches hand off to the dialer right away, so the list is never shown without
            // permission. The cast requires the host activity to be an ActivityHome.
            Logging.logDebug("FragmentContacts.NoPermission", "Closing Down...");
            ((ActivityHome) getActivity()).LoadDialer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page drops focus and collapses the search view.
        searchView.clearFocus();
        searchView.setIconified(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;

        // Starts the query
        if (mSelectionArgs == null) {
            cursorLoader = new CursorLoader(
                    getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter,
                    null,
                    contactsSortOrder);
        } else {
            cursorLoader = new CursorLoader(
                    getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter + " AND (" + DISPLAY_NAME + " LIKE ?)",
                    mSelectionArgs,
                    contactsSortOrder);
        }
        return cursorLoader;
    }

    /**
     * Set the new cursor to update the layout
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Called with each new result from loader 0; the adapter switches to the new cursor and
        // the list redraws.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is going away, so the list stops
        // reading from it.
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the adapter's cursor to the tapped row and reads its columns in projection order:
        // 0 is _ID, 1 is the display name and 2 is the photo URI. These go into a bundle under
        // ContactId, ContactName and PhotoUri, which are the keys FragmentContactsDetails reads,
        // and the id is stored as a string.
        ContactsAdapter cs = (ContactsAdapter) parent.getAdapter();
        Cursor cursor = cs.getCursor();
        cursor.moveToPosition(position);
        // Get the selected contact ID
        long selectedContactId = cursor.getLong(CONTACT_ID_INDEX);
        Bundle pageStatus = new Bundle();
        pageStatus.putString("ContactId", String.valueOf(selectedContactId));
        pageStatus.putString("ContactName", cursor.getString(1));
        pageStatus.putString("PhotoUri", cursor.getString(2));
        PageManager.setPage(PageManager.PAGE.CONTACT_DETAILS, pageStatus, true);
    }
}
