/*
 * Wraps one device contact by id and name and fills phoneList from the contacts provider during
 * construction, so creating one runs a blocking query. Each number gets the provider's localized
 * type label. The e-mail address is fetched separately, only when asked for. A failed query is
 * logged and leaves phoneList with whatever rows were read before the failure.
 */
package evviVel.Controllers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

/**
 * One contact of the device's contacts store with its phone numbers, loaded when it is made. The
 * lookup key is taken as callers have it but not needed: numbers are read by contact id.
 */
public class DeviceContact
{
    public String _ContactId;
    public String ContactName;
    /**
     * Initialized at declaration, so it is empty rather than null when the query fails.
     */
    public List<PhoneNumber> phoneList = new ArrayList<>();

    public DeviceContact(String contactId, String lookupKey, String name)
    {
        _ContactId = contactId;
        ContactName = name;

        try
        {
            Cursor phones = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                                 ContactsContract.CommonDataKinds.Phone.TYPE,
                                 ContactsContract.CommonDataKinds.Phone.LABEL},
                    ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
            while (phones.moveToNext())
            {
                // getTypeLabel turns the type code into a localized name, for example TYPE_WORK
                // gives Work. For a custom type it uses the stored LABEL instead.
                String typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(App.context.getResources(),
                        phones.getInt(1), phones.getString(2)).toString();
                // NUMBER is the number as it was entered, not the normalized form that
                // SyncInBackground sends to the server.
                phoneList.add(new PhoneNumber(typeLabel, phones.getString(0)));
            }
            phones.close();
        }
        catch (Exception ex)
        {
            Logging.logError("DeviceContact.LoadPhoneNumbers", ex);
        }
    }

    /**
     * The contact's first e-mail address, "" when it has none.
     */
    public String getEmailAddress()
    {
        String email = "";
        try
        {
            ContentResolver cr = App.context.getContentResolver();
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.Data.CONTACT_ID + "=?", new String[]{_ContactId}, null);
            // Only the first row in the provider's default order is read; a null address leaves
            // the empty string.
            if (emails.moveToFirst() && emails.getString(0) != null)
                email = emails.getString(0);
            emails.close();
        }
        catch (Exception ex)
        {
            Logging.logError("DeviceContact.getEmailAddress", ex);
        }
        return email;
    }

    /**
     * One phone number with its type label; OnNet and Rate come from SqlDb.contactNumbers.
     */
    public static class PhoneNumber
    {
        public String TypeLabel;
        public String PhoneNo;
        /**
         * These defaults stand until a caller fills them from the stored rates; nothing in this
         * class changes them.
         */
        public boolean OnNet = false;
        public double Rate = 0;

        public PhoneNumber(String typeLabel, String phoneNo)
        {
            TypeLabel = typeLabel;
            PhoneNo = phoneNo;
        }
    }
}
