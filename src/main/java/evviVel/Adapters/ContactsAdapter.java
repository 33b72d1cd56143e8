/*
 * Binds contact cursor rows to views and replaces SimpleCursorAdapter's default binding. Each row
 * shows the contact's name and either its photo from the photo URI or alternate text built from
 * the name.
 */
package evviVel.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import evviVel.Extensions.CircleImageView;

/**
 * Rows of the contacts list: to[0] shows the contact's name, to[1] (a CircleImageView) its photo,
 * or the name's initials when it has none. Columns are found by name in the cursor.
 */
public class ContactsAdapter extends SimpleCursorAdapter
{
    private final int id_contact_name;
    private final int id_contact_photo;

    public ContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
        // Only the first two ids of to are used, so to must hold at least two entries or
        // construction throws.
        id_contact_name = to[0];
        id_contact_photo = to[1];
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // getColumnIndex returns -1 for a missing column, so the cursor's projection must include
        // DISPLAY_NAME_PRIMARY and PHOTO_URI.
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

        ((TextView) view.findViewById(id_contact_name)).setText(name);
        CircleImageView imgContact = view.findViewById(id_contact_photo);
        if (photoUri == null || photoUri.isEmpty())
        {
            // A recycled row must not keep the previous contact's picture.
            imgContact.setImageDrawable(null);
            imgContact.setAlternateText(name);
        }
        else
        {
            imgContact.setImageURI(Uri.parse(photoUri));
        }
    }
}
