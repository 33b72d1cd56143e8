/*
 * Connects the device's contacts provider with the server. SyncInBackground gathers every
 * normalized phone number on the device, asks the server for all their rates in one comma-joined
 * request and caches the answers in the local SQL store. getContactByPhoneNo resolves a number to
 * a DeviceContact, which then loads that contact's numbers. addContact writes a new raw contact
 * with a name and one number. Every method catches all exceptions and only logs them, so callers
 * get null or no change rather than an error.
 */
package evviVel.Controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.LinkedHashSet;
import java.util.Set;

import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Device contacts seen from the app: rates of their numbers from the server, lookup by number and
 * adding a contact.
 */
public class ContactManager
{
    private ContactManager() {}

    /**
     * On a thread: sends the device's phone numbers (normalized, as the contact details page shows
     * them) to the server's rate lookup and stores each answered rate and on-net flag in
     * SqlDb.contactNumbers.
     */
    public static void SyncInBackground()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // LinkedHashSet drops numbers shared by several contacts and keeps the
                    // provider's order in the joined request.
                    Set<String> numbers = new LinkedHashSet<>();
                    Cursor phones = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER},
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " IS NOT NULL", null, null);
                    while (phones.moveToNext())
                    {
                        numbers.add(Utils.cleanPhoneNo(phones.getString(0)));
                    }
                    phones.close();
                    // With no numbers on the device, the server is not called at all.
                    if (numbers.isEmpty())
                        return;

                    String response = MobileAPI.RatesGet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                            UserPref.getRegisteredNo(), android.text.TextUtils.join(",", numbers));
                    Logging.logDebug("ContactManager.SyncInBackground", "Server Response: " + response);
                    Document doc = Utils.getXmlDocument(response);
                    // A reply that cannot be parsed ends the sync with nothing saved.
                    if (doc == null)
                        return;

                    SqlDb sqlDb = SqlDb.getInstance(App.context);
                    // Each Rate element holds PhoneNo, Rate and OnNet: walk its PhoneNo children.
                    NodeList phoneNos = doc.getElementsByTagName("PhoneNo");
                    for (int i = 0; i < phoneNos.getLength(); i++)
                    {
                        // Rate and OnNet are looked up inside that parent, taking the first of
                        // each. A missing one throws, and because the catch covers the whole run,
                        // the loop ends and the remaining numbers stay unsaved.
                        Element rate = (Element) phoneNos.item(i).getParentNode();
                        // parseBoolean is true only for "true" in any letter case, so a value such
                        // as "1" is stored as not on-net.
                        sqlDb.contactNumbers.Save(phoneNos.item(i).getTextContent(),
                                Double.parseDouble(rate.getElementsByTagName("Rate").item(0).getTextContent()),
                                Boolean.parseBoolean(rate.getElementsByTagName("OnNet").item(0).getTextContent()));
                    }
                }
                catch (Exception ex)
                {
                    // This runs on the worker thread, so a failure never reaches the code that
                    // started the sync.
                    Logging.logError("ContactManager.SyncInBackground", ex);
                }
            }
        }).start();
    }

    /**
     * The device contact holding that number, or null when there is none.
     */
    public static DeviceContact getContactByPhoneNo(String phoneNo)
    {
        DeviceContact contact = null;
        try
        {
            Cursor c = App.context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo)),
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            // When several contacts share the number, only the first match is used. The
            // DeviceContact constructor then runs its own query for that contact's numbers.
            if (c.moveToFirst())
                contact = new DeviceContact(c.getString(0), c.getString(1), c.getString(2));
            c.close();
        }
        catch (Exception ex)
        {
            Logging.logError("ContactManager.getContactByPhoneNo", ex);
        }
        return contact;
    }

    /**
     * Adds a device contact (no account) with that name and one work number.
     */
    public static void addContact(String name, String phoneNo)
    {
        try
        {
            ContentResolver cr = App.context.getContentResolver();
            ContentValues values = new ContentValues();
            // A null account type and name make the raw contact local to the device rather than
            // tied to a synced account.
            values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
            values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
            // The new row's id links the two data rows inserted next. A null insert result makes
            // parseId throw, and the catch logs it with no contact added.
            long rawContactId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, values));

            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);

            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo);
            // Saved as a work number, with no custom label.
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        catch (Exception ex)
        {
            Logging.logError("ContactManager.addContact", ex);
        }
    }
}
