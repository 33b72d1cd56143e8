/*
 * Keeps the app's local SQLite store with two cache tables: ContactNumbers, holding each phone
 * number's rate and on-net flag, and RecentCalls, holding call records by CDR id. getInstance
 * hands out one helper per application context. Its contactNumbers and recentCalls fields are
 * inner classes that query through the helper's getReadableDatabase and getWritableDatabase, so
 * both reach the same file. onCreate builds both tables from their CREATE strings, and onUpgrade
 * drops and rebuilds them, discarding every cached row.
 */
package evviVel.Controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The app's own database. Each table has a small nested class (a field of this helper) holding its
 * name, its create statement and the calls made on it.
 */
public class SqlDb extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "AppData.db";
    /**
     * Raising this makes onUpgrade run on the next open, which empties both tables.
     */
    private static final int DATABASE_VERSION = 1;

    private static SqlDb _instance;
    private final Context appContext;

    public final ContactNumbers contactNumbers = new ContactNumbers();
    public final RecentCalls recentCalls = new RecentCalls();

    /**
     * One instance per application context.
     */
    public static synchronized SqlDb getInstance(Context context)
    {
        // The application context is held rather than the caller's, so the helper does not keep an
        // activity alive.
        Context appContext = context.getApplicationContext();
        // Compared by identity: a different application context replaces the stored helper with a
        // new one.
        if (_instance == null || _instance.appContext != appContext)
        {
            _instance = new SqlDb(appContext);
        }
        return _instance;
    }

    private SqlDb(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database file does not exist yet, creating both tables together.
        db.execSQL(contactNumbers.CREATE);
        db.execSQL(recentCalls.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + contactNumbers.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + recentCalls.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Rate and on-net flag of each device phone number, as the server's rate lookup (RatesGet)
     * gave them. Numbers are kept cleaned (Utils.cleanPhoneNo), one row each.
     */
    public class ContactNumbers
    {
        final String TABLE_NAME = "ContactNumbers";
        final String CREATE = "CREATE TABLE " + TABLE_NAME + " (PhoneNo TEXT PRIMARY KEY, Rate REAL, OnNet INTEGER)";

        /**
         * Stores or replaces the row of that number.
         */
        public void Save(String phoneNo, double rate, boolean onNet)
        {
            ContentValues values = new ContentValues();
            // The cleaned number is the key, so inputs that clean to the same string share one row
            // and the later Save wins.
            values.put("PhoneNo", Utils.cleanPhoneNo(phoneNo));
            values.put("Rate", rate);
            values.put("OnNet", onNet ? 1 : 0);
            // CONFLICT_REPLACE removes any row with the same PhoneNo and inserts the new one, so a
            // duplicate never fails.
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * Fills OnNet and Rate from the stored row of the number; without a row the number is
         * returned unchanged.
         */
        public DeviceContact.PhoneNumber UpdatePhoneInfo(DeviceContact.PhoneNumber phone)
        {
            Cursor c = null;
            try
            {
                // Looked up with the same cleaning as Save, so a number saved in one format is
                // found in any format that cleans alike.
                c = getReadableDatabase().query(TABLE_NAME, new String[]{"Rate", "OnNet"}, "PhoneNo=?",
                        new String[]{Utils.cleanPhoneNo(phone.PhoneNo)}, null, null, null);
                if (c.moveToFirst())
                {
                    phone.Rate = c.getDouble(0);
                    // OnNet is stored as 1 or 0; any other stored value reads as false.
                    phone.OnNet = c.getInt(1) == 1;
                }
            }
            catch (Exception ex)
            {
                // A failed query is only logged, and the phone comes back with whatever Rate and
                // OnNet it already had.
                Logging.logError("SqlDb.UpdatePhoneInfo", ex);
            }
            finally
            {
                if (c != null) c.close();
            }
            // The same object that was passed in, changed in place.
            return phone;
        }
    }

    /**
     * The line's recent calls (CDRs) as the server's CdrList gave them, one row per CDR id.
     */
    public class RecentCalls
    {
        final String TABLE_NAME = "RecentCalls";
        /**
         * The CDR id itself is the _id key, so List's order is CDR id order, not CallDate order.
         */
        final String CREATE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, PhoneNo TEXT, CallDate TEXT, Duration TEXT, Cost TEXT)";

        /**
         * Stores or replaces the row of that CDR.
         */
        public void Add(long cdrId, String phoneNo, String callDate, String duration, String cost)
        {
            ContentValues values = new ContentValues();
            // Using cdrId as _id makes a CDR that arrives again overwrite its row instead of
            // adding a second one.
            values.put("_id", cdrId);
            values.put("PhoneNo", phoneNo);
            values.put("CallDate", callDate);
            values.put("Duration", duration);
            values.put("Cost", cost);
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void Clear()
        {
            // Deletes every row but keeps the table.
            getWritableDatabase().delete(TABLE_NAME, null, null);
        }

        /**
         * All rows, latest call first, with _id as CursorAdapter needs.
         */
        public Cursor List()
        {
            // Sorted by descending CDR id. The caller owns the cursor and must close it.
            return getReadableDatabase().query(TABLE_NAME, new String[]{"_id", "PhoneNo", "CallDate", "Duration", "Cost"},
                    null, null, null, null, "_id DESC");
        }
    }
}
