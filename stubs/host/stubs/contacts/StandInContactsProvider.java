/*
 * Keeps contacts and data rows in an in-memory SQLite database made in onCreate. Queries turn each
 * URI into a WHERE clause over the contacts table or the data_view join. Inserts and the static
 * helpers add rows through newContact and addData, which also set the contact's name or
 * has_phone_number flag. The helpers reach the provider through a static field, so it must be
 * registered before any of them is called.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * Stands in for the device's contacts store (the platform's contacts provider behind
 * ContactsContract.AUTHORITY), which Robolectric doesn't have. It keeps contacts, their phone
 * numbers (with types), e-mail addresses and the owner's profile in an in-memory SQLite database
 * and answers what the app asks: contacts with a number (Contacts.CONTENT_URI), phone and e-mail
 * rows (Phone / Email.CONTENT_URI), PhoneLookup by number, the profile (Profile.CONTENT_URI), and
 * inserts of a raw contact and its data rows (RawContacts / Data.CONTENT_URI). One raw contact is
 * one contact here. Registered by the tests and the start example with
 * Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
 * the static helpers fill the store of the last one registered.
 */
public class StandInContactsProvider extends ContentProvider
{
    private static final int CONTACTS = 1, PHONES = 2, EMAILS = 3, DATA = 4, RAW_CONTACTS = 5, PHONE_LOOKUP = 6, PROFILE = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "profile", PROFILE);
    }

    private static StandInContactsProvider current;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        db = new SQLiteOpenHelper(getContext(), null, null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " photo_uri TEXT, in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0,"
                        + " is_profile INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                        + " data1, data2, data3, data4)");
                db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, d.contact_id AS contact_id, d.contact_id AS raw_contact_id,"
                        + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
                        + " c.lookup AS lookup, c.display_name AS display_name, c.photo_uri AS photo_uri,"
                        + " c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number"
                        + " FROM data d JOIN contacts c ON c._id = d.contact_id WHERE c.is_profile = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();
        current = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri))
        {
            case CONTACTS:
                qb.setTables("contacts");
                qb.appendWhere("is_profile = 0");
                break;
            case PROFILE:
                qb.setTables("contacts");
                qb.appendWhere("is_profile = 1");
                break;
            case PHONES:
            case EMAILS:
                qb.setTables("data_view");
                qb.appendWhere("mimetype = ");
                qb.appendWhereEscapeString(MATCHER.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
                break;
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The platform sorts by its locale's collation; SQLite here knows no LOCALIZED collation.
        if (sortOrder != null)
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** The contacts holding a number that matches phoneNo the way the platform compares numbers. */
    private Cursor lookup(String phoneNo, String[] projection)
    {
        String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.NORMALIZED_NUMBER};
        MatrixCursor result = new MatrixCursor(projection == null ? columns : projection);
        Cursor rows = db.rawQuery("SELECT contact_id, lookup, display_name, photo_uri, data1, data2, data3, data4 FROM data_view"
                + " WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE});
        while (rows.moveToNext())
        {
            if (!PhoneNumberUtils.compare(rows.getString(4), phoneNo))
                continue;
            MatrixCursor.RowBuilder row = result.newRow();
            for (int i = 0; i < columns.length; i++)
                row.add(columns[i], rows.getString(i));
        }
        rows.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        switch (MATCHER.match(uri))
        {
            case RAW_CONTACTS:
                // Any values passed are ignored, whereas the platform's provider stores the raw
                // contact's account name and type from them.
                long id = newContact(null, 0);
                notifyChange();
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            case DATA:
                long dataId = addData(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID), values);
                notifyChange();
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private long newContact(String name, int isProfile)
    {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("is_profile", isProfile);
        long id = db.insert("contacts", null, contact);
        ContentValues lookup = new ContentValues();
        lookup.put("lookup", "lookup" + id);
        db.update("contacts", lookup, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /** A data row of the contact: its name, a phone number (normalized as the platform does) or an e-mail. */
    private long addData(long contactId, ContentValues values)
    {
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        // Only data1 to data3 are copied, plus data4 for phone numbers, whereas the platform's
        // provider keeps every data column up to data15.
        for (String column : new String[]{"data1", "data2", "data3"})
            if (values.containsKey(column))
                row.put(column, values.getAsString(column));
        String[] id = {String.valueOf(contactId)};
        ContentValues contact = new ContentValues();
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
        {
            contact.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
            db.update("contacts", contact, "_id = ?", id);
        }
        else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType))
        {
            // Normalized with region US every time, whereas the platform's provider uses the
            // device's current country.
            row.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(values.getAsString(Phone.NUMBER), "US"));
            contact.put("has_phone_number", 1);
            db.update("contacts", contact, "_id = ?", id);
        }
        return db.insert("data", null, row);
    }

    private void notifyChange()
    {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Throws for every URI, while the platform's contacts provider does update contacts and
        // data rows.
        throw new UnsupportedOperationException("The app updates no contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Throws for every URI, while the platform's contacts provider deletes rows.
        throw new UnsupportedOperationException("The app deletes no contacts");
    }

    @Override
    public String getType(Uri uri)
    {
        // Null for every URI, unlike the platform's provider, which returns MIME types such as
        // Contacts.CONTENT_TYPE.
        return null;
    }

    // Helpers for tests and the start example: fill the store as the device's owner would.

    /** Adds a contact with, unless null, one phone number of that type (Phone.TYPE_*) and an e-mail. */
    public static long addContact(String name, String email, int phoneType, String phoneNo)
    {
        long id = current.newContact(name, 0);
        if (phoneNo != null)
            addPhone(id, phoneType, phoneNo);
        if (email != null)
        {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.ADDRESS, email);
            values.put(Email.TYPE, Email.TYPE_HOME);
            current.addData(id, values);
        }
        return id;
    }

    public static void addPhone(long contactId, int phoneType, String phoneNo)
    {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phoneNo);
        values.put(Phone.TYPE, phoneType);
        current.addData(contactId, values);
    }

    /** Gives a contact a photo at photoUri. */
    public static void setPhoto(long contactId, String photoUri)
    {
        ContentValues values = new ContentValues();
        values.put("photo_uri", photoUri);
        current.db.update("contacts", values, "_id = ?", new String[]{String.valueOf(contactId)});
    }

    /** Sets the device owner's profile name. */
    public static void setProfileName(String name)
    {
        current.db.delete("contacts", "is_profile = 1", null);
        current.newContact(name, 1);
    }
}
