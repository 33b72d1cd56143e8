/*
 * Caches the server's message conversations in a separate SQLite file. The table is created from
 * the COLUMNS array, and each Add call makes one row with an autoincrement id. List returns rows
 * by that id, which is the order they were added. updateContacts only touches rows present when it
 * runs, so it must follow the Adds; it looks each number up in the device contacts and fills or
 * blanks its name and photo. getInstance keeps one helper per application context.
 */
package evviVel.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import evviVel.Utilities.Logging;

/**
 * Local cache of the message conversations listed by the server (MessageConversationList): one row
 * per phone number with its last message, and the name and photo of the device contact with that
 * number. Each COLUMN_ array holds the column name at 0 and its SQL type at 1.
 */
public class MsgConversations extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "MsgConversations.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Conversations";

    /**
     * AUTOINCREMENT never reuses an id, even after Clear, so ids keep rising and ascending order
     * stays insertion order.
     */
    public static final String[] COLUMN_ID = {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"};
    public static final String[] COLUMN_PHONE_NO = {"PhoneNo", "TEXT"};
    public static final String[] COLUMN_LAST_MSG = {"LastMsg", "TEXT"};
    public static final String[] COLUMN_NAME = {"Name", "TEXT"};
    public static final String[] COLUMN_PHOTO_URI = {"PhotoUri", "TEXT"};

    /**
     * The order here is the column order of the created table. onCreate runs only for a new file,
     * so a change here needs a DATABASE_VERSION bump to take effect.
     */
    private static final String[][] COLUMNS = {COLUMN_ID, COLUMN_PHONE_NO, COLUMN_LAST_MSG, COLUMN_NAME, COLUMN_PHOTO_URI};

    private static MsgConversations _instance;
    private final Context appContext;

    /**
     * One instance per application context.
     */
    public static synchronized MsgConversations getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        if (_instance == null || _instance.appContext != appContext)
        {
            _instance = new MsgConversations(appContext);
        }
        return _instance;
    }

    private MsgConversations(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_NAME + " (");
        for (int i = 0; i < COLUMNS.length; i++)
        {
            // Produces, for example, "_id INTEGER PRIMARY KEY AUTOINCREMENT, PhoneNo TEXT, ...",
            // with a comma before every column after the first.
            sql.append(i > 0 ? ", " : "").append(COLUMNS[i][0]).append(" ").append(COLUMNS[i][1]);
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade discards every cached conversation.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public int getCount()
    {
        // Counts rows without loading them, narrowing the long result to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME);
    }

    /**
     * All conversations in the order the server listed them.
     */
    public Cursor List()
    {
        // A null projection returns every column. The caller must close the cursor.
        return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN_ID[0] + " ASC");
    }

    public void Clear()
    {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    public void Add(String phoneNo, String lastMsg)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PHONE_NO[0], phoneNo);
        values.put(COLUMN_LAST_MSG[0], lastMsg);
        // PhoneNo has no uniqueness rule, so adding the same number twice makes two rows. Name and
        // photo stay null until updateContacts runs.
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Fills the name and photo of each row from the device contact with that number; rows whose
     * number is no contact get none.
     */
    public void updateContacts()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Only id and number are read: the number drives the contact lookup and the id picks the
        // row to update.
        Cursor rows = db.query(TABLE_NAME, new String[]{COLUMN_ID[0], COLUMN_PHONE_NO[0]}, null, null, null, null, null);
        try
        {
            while (rows.moveToNext())
            {
                ContentValues values = new ContentValues();
                // Preset to null so a row whose number no longer matches a contact loses its old
                // name and photo.
                values.putNull(COLUMN_NAME[0]);
                values.putNull(COLUMN_PHOTO_URI[0]);
                Cursor contact = appContext.getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rows.getString(1))),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI},
                        null, null, null);
                if (contact != null)
                {
                    // When several contacts share the number, only the first one returned is used.
                    if (contact.moveToFirst())
                    {
                        values.put(COLUMN_NAME[0], contact.getString(0));
                        values.put(COLUMN_PHOTO_URI[0], contact.getString(1));
                    }
                    contact.close();
                }
                // Each row is written on its own, by id, with no transaction around the loop.
                db.update(TABLE_NAME, values, COLUMN_ID[0] + "=?", new String[]{rows.getString(0)});
            }
        }
        catch (Exception ex)
        {
            // An error stops the loop. Rows already updated keep their new values, and later rows
            // keep their old ones.
            Logging.logError("MsgConversations.updateContacts", ex);
        }
        finally
        {
            rows.close();
        }
    }
}
