/*
 * Collects card and billing details, fills them in from saved billing info, checks them, and then
 * runs two requests in sequence: it saves the client info, and if that succeeds it charges the
 * amount picked in the spinner. onCreateView binds every view and then starts a chain of tasks:
 * setDropDowns loads the country list in the background, and when that finishes it calls
 * loadValues to fill in the fields. The charge button runs isValidated, then saveClientInfo, then
 * chargeCreditCard, and the outcome shows in one result label. Two card and billing sections share
 * the screen, and switchView keeps one of them open. Every background task reuses the single
 * progDialog field.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.pelvoria.R;

import java.util.Calendar;

import org.w3c.dom.Document;

import evviVel.Adapters.BillingInfo;
import evviVel.Adapters.CountryList;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * The view fields are bound once in onCreateView. The listeners and background callbacks read them
 * afterwards, so those methods rely on binding having already happened.
 */
public class FragmentAddFunds extends Fragment {

    Button btnCardInformation;
    Button btnBillingAddress;
    Button btnChargeCreditCard;
    TextView lblResultMessage;
    LinearLayout ll_CardInformation;
    LinearLayout ll_BIllingAddress;
    //TextInputLayout
    TextInputLayout tlCardName;
    TextInputLayout tlCardNumber;
    TextInputLayout tlCardCVV;
    TextInputLayout tlBillingAddress;
    TextInputLayout tlBillingAddress2;
    TextInputLayout tlBillingCity;
    TextInputLayout tlBillingProvince;
    TextInputLayout tlBillingPostalCode;
    TextInputLayout tlEmailAddress;
    //TextInputEditText
    TextInputEditText txtCardName;
    TextInputEditText txtCardNumber;
    TextInputEditText txtCardCVV;
    TextInputEditText txtBillingAddress;
    TextInputEditText txtBillingAddress2;
    TextInputEditText txtBillingCity;
    TextInputEditText txtBillingProvince;
    TextInputEditText txtBillingPostalCode;
    TextInputEditText txtEmailAddress;
    //Spinner
    Spinner spnAmount;
    Spinner spnCarExpMonth;
    Spinner spnCarExpYear;
    Spinner spnBillingCountry;

    /**
     * Each task's onPreExecute overwrites this with a new dialog. Each onPostExecute dismisses
     * whatever dialog the field refers to at that moment.
     */
    private ProgressDialog progDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.frag_add_funds, null);
        PageManager.setTitle(Lang.FUNDS_HEADING);
        //Buttons
        btnCardInformation = rootView.findViewById(R.id.btnCardInformation);
        btnBillingAddress = rootView.findViewById(R.id.btnBillingAddress);
        btnChargeCreditCard = rootView.findViewById(R.id.btnChargeCreditCard);
        lblResultMessage = rootView.findViewById(R.id.lblResultMessage);
        //layouts
        ll_CardInformation = rootView.findViewById(R.id.ll_CardInformation);
        ll_BIllingAddress = rootView.findViewById(R.id.ll_BIllingAddress);
        //TextInputLayout
        tlCardName = rootView.findViewById(R.id.tlCardName);
        tlCardNumber = rootView.findViewById(R.id.tlCardNumber);
        tlCardCVV = rootView.findViewById(R.id.tlCardCVV);
        tlBillingAddress = rootView.findViewById(R.id.tlBillingAddress);
        tlBillingAddress2 = rootView.findViewById(R.id.tlBillingAddress2);
        tlBillingCity = rootView.findViewById(R.id.tlBillingCity);
        tlBillingProvince = rootView.findViewById(R.id.tlBillingProvince);
        tlBillingPostalCode = rootView.findViewById(R.id.tlBillingPostalCode);
        tlEmailAddress = rootView.findViewById(R.id.tlEmailAddress);
        //TextInputEditText
        txtCardName = rootView.findViewById(R.id.txtCardName);
        txtCardNumber = rootView.findViewById(R.id.txtCardNumber);
        txtCardCVV = rootView.findViewById(R.id.txtCardCVV);
        txtBillingAddress = rootView.findViewById(R.id.txtBillingAddress);
        txtBillingAddress2 = rootView.findViewById(R.id.txtBillingAddress2);
        txtBillingCity = rootView.findViewById(R.id.txtBillingCity);
        txtBillingProvince = rootView.findViewById(R.id.txtBillingProvince);
        txtBillingPostalCode = rootView.findViewById(R.id.txtBillingPostalCode);
        txtEmailAddress = rootView.findViewById(R.id.txtEmailAddress);

        //Spinners
        spnAmount = rootView.findViewById(R.id.spnAmount);
        spnCarExpMonth = rootView.findViewById(R.id.spnCarExpMonth);
        spnCarExpYear = rootView.findViewById(R.id.spnCarExpYear);
        spnBillingCountry = rootView.findViewById(R.id.spnBillingCountry);

        //Set Text
        btnCardInformation.setText(Lang.FUNDS_CARDINFO);
        btnBillingAddress.setText(Lang.FUNDS_BILLING_INFO);
        btnChargeCreditCard.setText(Lang.FUNDS_CHARGECREDITCARD);
        tlCardName.setHint(Lang.FUNDS_CARDNAME);
        tlCardNumber.setHint(Lang.FUNDS_CARDNO);
        tlCardCVV.setHint(Lang.FUNDS_CVV);
        tlBillingAddress.setHint(Lang.FUNDS_ADDRESS1);
        tlBillingAddress2.setHint(Lang.FUNDS_ADDRESS2);
        tlBillingCity.setHint(Lang.FUNDS_CITY);
        tlBillingProvince.setHint(Lang.FUNDS_PROVINCE);
        tlBillingPostalCode.setHint(Lang.FUNDS_POSTALCODE);
        tlEmailAddress.setHint(Lang.FUNDS_EMAIL);

        //color
        LinearLayout linearLayout = rootView.findViewById(R.id.ll_Background);
        linearLayout.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        btnCardInformation.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        btnBillingAddress.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));

        ViewUtils.setBackgroundTint(btnChargeCreditCard, UiColors.getColor(UiColors.INPUT_BUTTON),
                PorterDuff.Mode.SRC_ATOP);


        // setDropDowns starts the background country load, which then triggers loadValues. The
        // country spinner therefore has its adapter before the saved country is selected.
        setDropDowns();
        setListeners();

        //Default View
        switchView(false);

        //firebase Analytics
        FireBase_Analytics.setScreen(getActivity(), "Add Funds", getClass().getSimpleName());

        return rootView;
    }

    //Set event listeners
    private void setListeners() {
        //card information
        btnCardInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the card section and collapses billing.
                switchView(false);
            }
        });

        //billing address
        btnBillingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the billing section and collapses card details.
                switchView(true);
            }
        });

        //Charge Credit Card
        btnChargeCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check passes. On failure, isValidated has already
                // shown the message and focused the field at fault.
                if (isValidated()) {
                    saveClientInfo();
                }
            }
        });
    }

    //switch view
    private void switchView(boolean showAddress) {
        // The two sections behave like an accordion. Exactly one is visible, and its header button
        // gets the open icon while the other gets the closed icon.
        if (showAddress) {
            showView(ll_BIllingAddress);
            hideView(ll_CardInformation);
            btnBillingAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_open, 0, 0, 0);
            btnCardInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_close, 0, 0, 0);
        } else {
            showView(ll_CardInformation);
            hideView(ll_BIllingAddress);
            btnCardInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_open, 0, 0, 0);
            btnBillingAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_close, 0, 0, 0);
        }
    }

    //hide view
    private void hideView(View view) {
        // GONE rather than INVISIBLE, so the hidden section takes up no layout space.
        view.setVisibility(View.GONE);
    }

    //show view
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    //Year and Month Dropdown
    private void setDropDowns() {
        //Month
        ArrayAdapter monthAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[]{
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
        });
        // Gives the drop-down list the standard dropdown row layout, while the closed spinner uses
        // the simple item layout.
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpMonth.setAdapter(monthAdapter);
        //Year
        ArrayAdapter yearsAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, Utils.getYearsList(1, 12));
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpYear.setAdapter(yearsAdapter);
        //Amount
        ArrayAdapter amountAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, Utils.getAmountList());
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnAmount.setAdapter(amountAdapter);
        //Country
        setCountryList();
    }

    //Set Country List
    private void setCountryList() { //Countries come from CountryList.getInstace().List
        // Runs on the thread pool executor, so it does not queue behind other tasks on the serial
        // default executor.
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected String[] doInBackground(Void... params) {
                // The country array is read off the UI thread. Only the adapter work happens back
                // in onPostExecute.
                return CountryList.getInstace().List;
            }

            @Override
            protected void onPostExecute(String[] result) {
                // Dismissed first, so a failure below cannot leave it on screen once loadValues
                // replaces the reference.
                if (progDialog.isShowing()) progDialog.dismiss();
                try {
                    // Any exception while building the adapter is only logged, leaving the country
                    // spinner without entries.
                    ArrayAdapter countryAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, result);
                    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnBillingCountry.setAdapter(countryAdapter);
                } catch (Exception e) {
                    Logging.logError("FragmentAddFunds.getCountryList.problem loading countries", e);
                } finally {
                    // Sits in finally so the saved values are loaded whether or not the country
                    // list succeeded.
                    loadValues();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Load initial values
    private void loadValues() {
        new AsyncTask<Void, Void, BillingInfo>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected BillingInfo doInBackground(Void... params) {
                // The saved billing info is fetched off the UI thread. The views are only touched
                // in onPostExecute.
                return BillingInfo.getInstance();
            }

            @Override
            protected void onPostExecute(BillingInfo result) {
                if (progDialog.isShowing()) progDialog.dismiss();
                try {
                    txtCardNumber.setText(result.CardNumber);
                    txtCardName.setText(result.CardName);
                    // The stored expiry is MMYY. For "0327", the month position is 3 - 1 = 2,
                    // which selects "03", and the year lookup searches for "2027".
                    if (result.CardExpiry.length() == 4) {
                        spnCarExpMonth.setSelection((Integer.valueOf(result.CardExpiry.substring(0, 2)) - 1));
                        spnCarExpYear.setSelection(((ArrayAdapter) spnCarExpYear.getAdapter()).getPosition("20" + result.CardExpiry.substring(2)));
                    }
                    txtBillingAddress.setText(result.Address);
                    txtBillingAddress2.setText(result.Address2);
                    txtBillingCity.setText(result.City);
                    txtBillingProvince.setText(result.Province);
                    txtBillingPostalCode.setText(result.PostalCode);
                    txtEmailAddress.setText(result.Email);
                    // An empty saved country leaves the spinner on its first entry. Otherwise
                    // getPosition looks for an entry equal to the saved string.
                    if (!result.Country.isEmpty())
                        spnBillingCountry.setSelection(((ArrayAdapter) spnBillingCountry.getAdapter()).getPosition(result.Country));
                } catch (Exception ex) {
                    Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PageManager.setPage(PageManager.PAGE.DIALER);
                        }
                    }, "", null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Validation
    private boolean isValidated() {
        // A number containing "****" skips the pattern check. This lets the masked number loaded
        // from saved info pass unchanged.
        if (!txtCardNumber.getText().toString().contains("****") && !txtCardNumber.getText().toString().matches(Utils.PATTERN_CREDIT_CARD))
            return setError(txtCardNumber, Lang.FUNDS_MSG_INVALIDCARDNO, Utils.PATTERN_CREDIT_CARD);
        else if ((txtCardName.getText().toString().isEmpty()))
            return setError(txtCardName, Lang.FUNDS_MSG_SELECTCARDNAME, "");
        else if (!txtCardName.getText().toString().matches(Utils.PATTERN_NAME))
            return setError(txtCardName, Lang.FUNDS_MSG_CARDNAME_INV, Utils.PATTERN_NAME);
        else if (Integer.valueOf(spnCarExpYear.getSelectedItem().toString()) < Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)))
            return setError(null, Lang.FUNDS_MSG_EXP_DATE, "");
        else if (Integer.valueOf(spnCarExpYear.getSelectedItem().toString()).equals(Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)))
                && Integer.valueOf(spnCarExpMonth.getSelectedItem().toString()) <= Integer.valueOf(Calendar.getInstance().get(Calendar.MONTH)))
            return setError(null, Lang.FUNDS_MSG_EXP_DATE, "");
        else if (!txtCardCVV.getText().toString().matches("^\\d{3,4}$"))
            return setError(txtCardCVV, Lang.FUNDS_MSG_FILLCVV, "^\\d{3,4}$"); //allow 3 or 4 digits
        else if (!txtBillingAddress.getText().toString().matches(Utils.PATTERN_ADDRESS))
            return setError(txtBillingAddress, Lang.FUNDS_MSG_FILLADDRESS, Utils.PATTERN_ADDRESS);
        else if (!txtBillingAddress2.getText().toString().isEmpty() && !txtBillingAddress2.getText().toString().matches(Utils.PATTERN_ADDRESS))
            return setError(txtBillingAddress2, Lang.FUNDS_MSG_FILLADDRESS, Utils.PATTERN_ADDRESS);
        else if (!txtBillingCity.getText().toString().matches(Utils.PATTERN_NAME))
            return setError(txtBillingCity, Lang.FUNDS_MSG_FILLCITY, Utils.PATTERN_NAME);
        else if (!txtBillingProvince.getText().toString().matches(Utils.PATTERN_NAME))
            return setError(txtBillingProvince, Lang.FUNDS_MSG_FILLSTATE, Utils.PATTERN_NAME);
        else if (!txtBillingPostalCode.getText().toString().matches(Utils.PATTERN_POSTAL_ZIP))
            return setError(txtBillingPostalCode, Lang.FUNDS_MSG_POSTALCODE, Utils.PATTERN_POSTAL_ZIP);
        else if (!txtEmailAddress.getText().toString().isEmpty() && !txtEmailAddress.getText().toString().matches(Utils.PATTERN_EMAIL))
            return setError(txtEmailAddress, Lang.FUNDS_MSG_EMAIL, Utils.PATTERN_EMAIL);
        else {
            // All checks passed, so any earlier error message is removed before the request
            // starts.
            clearError();
            return true;
        }
    }

    //Set Error icons
    private boolean setError(EditText view, String message, String pattern) {
        // Always returns false, so each failing branch in isValidated can return this call
        // directly.
        showResultMessage(message, true);
        if (view != null) {
            view.setError(message);
            view.requestFocus();
            // A new watcher is attached each time this field fails. It holds the same pattern, so
            // the error clears once the text matches.
            view.addTextChangedListener(new ErrorClearWatcher(view, pattern));
            // Opens whichever section contains the field at fault, so the focused field is
            // visible.
            if (view.equals(txtCardNumber) || view.equals(txtCardName) || view.equals(txtCardCVV)) {
                switchView(false);
            } else {
                switchView(true);
            }
        }
        return false;
    }

    //Save Client Info
    private void saveClientInfo() {
        // All inputs are read here on the UI thread and captured as finals, because doInBackground
        // must not touch views.
        final String mCardName = txtCardName.getText().toString();
        final String mAddress = txtBillingAddress.getText().toString();
        final String mAddress2 = txtBillingAddress2.getText().toString();
        final String mCity = txtBillingCity.getText().toString();
        final String mProvince = txtBillingProvince.getText().toString();
        final String mPostalCode = txtBillingPostalCode.getText().toString();
        final String mEmail = txtEmailAddress.getText().toString();
        final String mSecurityCode = txtCardCVV.getText().toString();
        //card number
        final String mCardNumber = (txtCardNumber.getText().toString().contains("****")) ? "" : txtCardNumber.getText().toString();
        //Country
        final String mCountry = spnBillingCountry.getSelectedItem().toString();
        //Card Expiry Dates
        String mCardExpiry = spnCarExpMonth.getSelectedItem().toString() + spnCarExpYear.getSelectedItem().toString().substring(2);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected String doInBackground(Void... params) {

                    /*Events*/
                FireBase_Analytics.addPaymentInfo();

                // The client credentials and line details come from UserPref. Everything else was
                // captured from the form above.
                return MobileAPI.clientInfoSet(UserPref.getClientId(), UserPref.getClientKey(),
                        UserPref.getLineNo(), UserPref.getRegisteredNo(),
                        mCardName, mAddress, mAddress2, mCity, mProvince, mPostalCode, mCountry, mEmail, mCardNumber, mCardExpiry, mSecurityCode);
            }

            @Override
            protected void onPostExecute(String result) {
                Logging.logDebug("FragmentAddFunds.saveClientInfo", "Server Response: " + result);
                if (progDialog.isShowing()) progDialog.dismiss();
                // A null or empty reply means no server. A reply that does not parse means an
                // invalid response. Only ResultId "1" moves on to charging.
                if (result != null && !result.isEmpty()) {
                    Document responseDoc = Utils.getXmlDocument(result);
                    if (responseDoc != null) {
                        // Only the first ResultId element is read, and its text must be exactly
                        // "1".
                        if (responseDoc.getElementsByTagName("ResultId").item(0).getTextContent().equals("1")) {
                            chargeCreditCard();
                        } else {
                            showResultMessage(Lang.GEN_PROBLEM_PROCESSING + ". " + Lang.GEN_CHECK_INPUT_RETRY, true);
                        }
                    } else {
                        showResultMessage(Lang.GEN_INVALID_SERVER_RESPONSE, true);
                    }
                } else {
                    showResultMessage(Lang.GEN_NOSERVER_CHECKINTERNET, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Charge Credit Card
    protected void chargeCreditCard() {
        // Parsed once on the UI thread. The anonymous task then reads the value as a captured
        // local.
        float mAmount = Float.valueOf(spnAmount.getSelectedItem().toString());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected String doInBackground(Void... params) {
                return MobileAPI.creditCardCharge(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getUserName(), mAmount);
            }

            @Override
            protected void onPostExecute(String result) {
                Logging.logDebug("FragmentAddFunds.saveClientInfo", "Server Response: " + result);
                if (progDialog.isShowing()) progDialog.dismiss();
                if (result != null && !result.isEmpty()) {
                    Document responseDoc = Utils.getXmlDocument(result);
                    if (responseDoc != null) {
                        // On success, the server's ResultStr is shown as a success message. Any
                        // other ResultId shows the same element's text as an error.
                        if (responseDoc.getElementsByTagName("ResultId").item(0).getTextContent().equals("1")) {
                            showResultMessage(responseDoc.getElementsByTagName("ResultStr").item(0).getTextContent(), false);


                            /*Events*/
                            FireBase_Analytics.sendPurchase("AddFund",
                                    spnBillingCountry.getSelectedItem().toString().toUpperCase().equals("CANADA") ? "CAD" : "USD",   //Currency
                                    String.valueOf(mAmount), //Amount
                                    "0"); //tax


                        } else {
                            showResultMessage(responseDoc.getElementsByTagName("ResultStr").item(0).getTextContent(), true);
                        }
                        // Reached for any parsed response, success or not. The charge button is
                        // hidden, so the form cannot be submitted again from this view.
                        btnChargeCreditCard.setVisibility(View.GONE);
                    } else {
                        showResultMessage(Lang.GEN_INVALID_SERVER_RESPONSE, true);
                    }
                } else {
                    // A null or empty charge reply shows the same no-server message as the save
                    // step.
                    showResultMessage(Lang.GEN_NOSERVER_CHECKINTERNET, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //show result message
    protected void showResultMessage(String message, boolean error) {
        // Used for both errors and success. The label is made visible even if clearError had
        // collapsed it.
        lblResultMessage.setText(message);
        lblResultMessage.setVisibility(View.VISIBLE);
        if (error) {
            // Errors show red text on light red, and success shows green text on light green.
            lblResultMessage.setTextColor(Color.RED);
            lblResultMessage.setBackgroundColor(Color.rgb(255, 200, 200));
        } else {
            lblResultMessage.setTextColor(Color.rgb(30, 150, 30));
            lblResultMessage.setBackgroundColor(Color.rgb(200, 255, 200));
        }
    }

    //clear result message
    private void clearError() {
        // Clears and collapses the result label, so it takes no space until the next message.
        lblResultMessage.setText("");
        lblResultMessage.setVisibility(View.GONE);
    }

    //ErrorClearWatcher
    private class ErrorClearWatcher implements TextWatcher {
        /**
         * The field this watcher clears and removes itself from.
         */
        private EditText mEditText;
        /**
         * An empty string means any edit clears the error. Otherwise the whole text must match the
         * pattern.
         */
        private String mPattern;

        public ErrorClearWatcher(EditText view, String pattern) {
            mEditText = view;
            mPattern = pattern;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty-pattern errors, such as a missing card name, clear on the first edit of any
            // kind.
            if (!mPattern.isEmpty()) {
                // String.matches needs the whole text to fit the pattern, so a partial match
                // leaves the error in place.
                if (editable.toString().matches(mPattern)) {
                    mEditText.setError(null);
                    // Removed once the framework's pass over this field's watchers is over.
                    mEditText.post(() -> mEditText.removeTextChangedListener(this));
                    clearError();
                }
            } else {
                // Same clearing steps as the matched branch, used when no pattern was given.
                mEditText.setError(null);
                mEditText.post(() -> mEditText.removeTextChangedListener(this));
                clearError();
            }
        }
    }
}
