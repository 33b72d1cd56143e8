/*
 * Picks one phone number from the device contacts in a dialog. onCreateView queries every phone
 * row sorted by localized name and binds name and number into a two-line list. A tap reads the row
 * back from the same cursor, returns it to the target fragment and dismisses the dialog, and
 * onDestroyView releases the cursor. Rows are read by index, so the column order in
 * listDisplayColumns is relied on.
 */
package ca.pelvoria.Activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.pelvoria.R;

import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Lists the device's phone numbers by contact name. A pick goes back to the target fragment
 * through onActivityResult(request code, RESULT_OK) with the extras "Name", "PhoneNo" (cleaned)
 * and "PhotoUri" (PageManager.showContactPicker sets target and request code).
 */
public class FragmentContactPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Index 0 is the row id the cursor adapter needs; indexes 1 to 3 are read by position in
     * onItemClick.
     */
    private static final String[] listDisplayColumns = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
    };

    private SimpleCursorAdapter mCursorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contact_picker, container, false);
        getDialog().setTitle(Lang.CONTACTS_PICK);

        // Stays null when the query throws, so the adapter gets no cursor and the list shows empty
        // instead of the dialog failing.
        Cursor cursor = null;
        try {
            cursor = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    listDisplayColumns, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
        } catch (Exception ex) {
            Logging.logError("FragmentContactPickerDialog.onCreateView", ex);
        }

        // Name and number of each row, in the platform's two-line row.
        mCursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
                new String[]{listDisplayColumns[1], listDisplayColumns[2]},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView lv_Contacts = view.findViewById(R.id.lv_Contacts);
        lv_Contacts.setAdapter(mCursorAdapter);
        lv_Contacts.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is shown again with a fresh query, so this one's cursor is closed.
        mCursorAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moving the adapter's own cursor to the tapped position makes getString read that row;
        // indexes 1, 2 and 3 are name, number and photo URI, in the projection's order.
        Cursor cursor = mCursorAdapter.getCursor();
        cursor.moveToPosition(position);
        Intent result = new Intent();
        result.putExtra("Name", cursor.getString(1));
        result.putExtra("PhoneNo", Utils.cleanPhoneNo(cursor.getString(2)));
        result.putExtra("PhotoUri", cursor.getString(3));
        Logging.logDebug("FragmentContactPickerDialog.onItemClick", "Picked: " + cursor.getString(2));

        // With no target fragment the pick is dropped and the dialog just closes.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        }
        dismiss();
    }
}
