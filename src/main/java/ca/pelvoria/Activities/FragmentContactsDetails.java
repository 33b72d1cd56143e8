/*
 * Shows one contact's name, photo and phone numbers, using the id, name and photo URI passed in
 * the fragment arguments. onCreateView queries the contact's phone rows and passes each number
 * through sqlDb.contactNumbers.UpdatePhoneInfo. It then adds one row view per number built by
 * getPhoneNumber, plus an extra free-call row when the number is on-net and free calls are
 * allowed. Tapping a row dials its number, and mobile rows also get a message button that opens
 * the message page for that number.
 */
package ca.pelvoria.Activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.pelvoria.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

import evviVel.Controllers.CallManager;
import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.SqlDb;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class FragmentContactsDetails extends Fragment {

    TextView txtContactName;
    FrameLayout fmlPhoto;
    ImageView imgPhoto;
    LinearLayout ll_PhoneList;

    LayoutInflater layoutInflater;

    /**
     * Taken from App.context when the fragment is constructed, so App.context must already be set
     * by then.
     */
    ContentResolver contentResolver = App.context.getContentResolver();
    String contactName;
    String photoURI;

    /**
     * Uses the normalized number column on API 16 and later and the raw number column before that.
     * The query filter, the sort order and column 0 of phoneColumnsList all use this choice, so
     * the number read later comes from the same column the filter checked.
     */
    final String COLUMN_PHONE_NUMBER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.NUMBER;

    final String[] phoneColumnsList = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
            new String[] {ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                          ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.LABEL} :
            new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                          ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.LABEL};

    /**
     * Reassigned for each phone row in onCreateView; getPhoneNumber takes a parameter with the
     * same name, which shadows this field.
     */
    DeviceContact.PhoneNumber phone;

    public FragmentContactsDetails() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contacts_details,null);
        SqlDb sqlDb;

        layoutInflater = getActivity().getLayoutInflater();
        PageManager.setTitle(Lang.CONTACTS_HEADING);

        txtContactName = view.findViewById(R.id.txtContactName);
        imgPhoto = view.findViewById(R.id.imgPhoto);
        ll_PhoneList = view.findViewById(R.id.ll_PhoneList);
        fmlPhoto = view.findViewById(R.id.fmlPhoto);
        LinearLayout ll_Background = view.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        // The arguments come from FragmentContacts.onItemClick and must not be null here, or
        // getString fails. A null PhotoUri leaves the layout's default image in place.
        Bundle bundle = getArguments();
        String contactId = bundle.getString("ContactId");
        contactName = bundle.getString("ContactName");
        photoURI = bundle.getString("PhotoUri");

        txtContactName.setText(contactName);
        if(photoURI != null)
        {
            imgPhoto.setImageURI(Uri.parse(photoURI));
        }

        Logging.logDebug("FragmentContactsDetails.onCreateView", "Show contact with ID: " + contactId);

        sqlDb = SqlDb.getInstance(getContext());

        Cursor phones = null;
        try
        {
            // Selects only this contact's rows whose chosen number column is not null, sorted by
            // that number. The projection order fixes the indices read below: 0 is the number, 1
            // the type and 2 the label.
            phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneColumnsList, COLUMN_PHONE_NUMBER + " IS NOT NULL AND " + ContactsContract.Data.CONTACT_ID + "=" + contactId, null, COLUMN_PHONE_NUMBER + " COLLATE LOCALIZED ASC");

            while (phones.moveToNext())
            {
                Integer PhoneType = phones.getInt(1);
                // getTypeLabel turns the type code into a display label and uses the row's own
                // label text for custom types. The PhoneNumber returned by UpdatePhoneInfo
                // replaces the local one, and its OnNet and Rate fields decide whether a free-call
                // row is added and which rate is shown.
                phone = new DeviceContact.PhoneNumber(ContactsContract.CommonDataKinds.Phone.getTypeLabel(App.context.getResources(), PhoneType, phones.getString(2)).toString(), phones.getString(0));
                phone = sqlDb.contactNumbers.UpdatePhoneInfo(phone);
                ll_PhoneList.addView(getPhoneNumber(phone, PhoneType, false));
                // An on-net number with free calls enabled yields two rows for the same number:
                // the normal row first, then the free-call row.
                if(phone.OnNet && AppSettings.AllowFreeCall) {
                    ll_PhoneList.addView(getPhoneNumber(phone, PhoneType, true));
                }
            }
        }
        catch (Exception exp){
            Logging.logError("FragmentContactsDetails.LoadPhoneNumbers", exp);
        }
        finally {
            if (phones != null) phones.close();
        }

        return view;
    }

    @Override
    public void onResume() {
        //Keep the soft keyboard hidden on this page.
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds one row for a number. Home, mobile and work types each get their own icon, and every
     * other type gets a generic phone icon. The call-type icon follows the user's call type
     * preference at the moment the row is built.
     */
    private View getPhoneNumber(final DeviceContact.PhoneNumber phone,  int PhoneType, boolean isFreeCall) {
        View v = layoutInflater.inflate(R.layout.list_row_contact_phone, null);

        TextView contRowPhoneNo = v.findViewById(R.id.txtContRowPhoneNo);
        final TextView contRowCallRate = v.findViewById(R.id.txtContRowCallRate);
        final ImageView imgPhoneType = v.findViewById(R.id.imgPhoneType);
        final ImageView imgCallType = v.findViewById(R.id.imgCallType);
        final ImageButton btnMessage = v.findViewById(R.id.btnMessage);

        final int callType = UserPref.getCallType();

        contRowPhoneNo.setText(Utils.FormatPhoneNo(phone.PhoneNo));

        imgPhoneType.setImageResource(
                (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) ? R.drawable.ic_phone_type_home_24 :
                        (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ? R.drawable.ic_phone_type_mobile_24 :
                                (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) ? R.drawable.ic_phone_type_work_24 : R.drawable.ic_phone_type_phone_24);

        // Call type 1 is local access, 2 is internet, anything else is call back
        imgCallType.setImageResource(
                (callType == UserPref.CALL_TYPE_LOCALACCESS) ? R.drawable.ic_call_type_local_access_36 :
                        (callType == UserPref.CALL_TYPE_VOIP) ? R.drawable.ic_call_type_internet_36 : R.drawable.ic_call_type_call_back_36);

        // Only a normal, non-free mobile row keeps the message button; its tag holds the cleaned
        // number that the button's listener passes on.
        if(PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && !isFreeCall) {
            btnMessage.setTag(Utils.cleanPhoneNo(phone.PhoneNo));
        }
        else
        {
            btnMessage.setVisibility(View.GONE);
        }

        // A free-call row shows bold FREE text on a different background and no rate. A normal row
        // shows a rate only when Rate is above zero; otherwise the rate text stays as the layout
        // sets it.
        if(isFreeCall)
        {
            contRowCallRate.setText("FREE  " + App.Name + "  call");
            contRowCallRate.setTypeface(null, Typeface.BOLD);
            v.setBackgroundColor(UiColors.getColor(UiColors.SIDE_BAR_BG));
        }
        else if (phone.Rate > 0)
        {
            // Building from String.valueOf keeps the short decimal form of the double rather than
            // its exact binary value. The rate is scaled to cents and rounded up to two places, so
            // 0.01234 becomes 1.234 and is shown as 1.24 ¢/min.
            BigDecimal price = new BigDecimal(String.valueOf(phone.Rate));
            contRowCallRate.setText(price.multiply(new BigDecimal(100)).setScale(2, RoundingMode.CEILING) + " ¢/min");
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener reads its data back from the row's own text views rather than from
                // the phone object. The number is cleaned from the formatted text, and a row
                // counts as free when its rate text contains FREE.
                String clickedNo = Utils.cleanPhoneNo(((TextView)v.findViewById(R.id.txtContRowPhoneNo)).getText().toString());
                boolean isFreeCall = ((TextView)v.findViewById(R.id.txtContRowCallRate)).getText().toString().contains("FREE");
                Logging.logInfo("FragmentContactsDetails.OnClickListener", "Clicked to dial: " + clickedNo);

                if(isFreeCall)
                {
                    // Free-call rows dial the number with the 999 prefix and force the VOIP call
                    // type; other rows pass null as the call type.
                    CallManager.doCall(getActivity(), "999" + clickedNo, UserPref.CALL_TYPE_VOIP);
                }
                else
                {
                    CallManager.doCall(getActivity(), clickedNo, null);
                }
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.logInfo("FragmentContactsDetails.btnMessage.OnClickListener", "Clicked to Message: " + v.getTag());
                PageManager.LoadMessageDetails(contactName, (String) v.getTag(), photoURI);
            }
        });

        return v;
    }
}
