/*
 * Walks a mobile top-up through three steps: find the operators for a number, pick an operator and
 * amount, then request a quote. Each step shows the next part of the form. Editing the number
 * hides everything after it through showOperators(false), which also clears selectedOperator.
 * operatorsPhoneNo and operatorOffset are set when the operators load, and the spinner listener
 * and getQuote read them later.
 */
package ca.pelvoria.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ca.pelvoria.R;

import java.util.List;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileTopup;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Utils;

/**
 * Mobile top-up: the number (typed or picked from the contacts), its operators, the amount, then
 * the quote that opens the confirmation page.
 */
public class FragmentTopup extends Fragment {

    private TextInputLayout tlMobileNo;
    private TextInputEditText txtMobileNo;
    private Button btnContacts;
    private Button btnFindOperator;
    private Spinner spnOperator;
    private LinearLayout ll_Amount;
    private Spinner spnAmount;
    private TextInputLayout tlAmount;
    private TextInputEditText txtAmount;
    private Button btnNext;

    private String operatorsPhoneNo;             // the number the listed operators were found for
    private int operatorOffset;                  // 1 when getOperatorNames put its prompt first
    private MobileTopup.MobileOperator selectedOperator;
    /**
     * Shared by the operator lookup and the quote task; each sets it in onPreExecute and dismisses
     * it in onPostExecute.
     */
    private ProgressDialog progDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_topup, container, false);
        PageManager.setTitle(Lang.TOPUP_HEADING);

        tlMobileNo = rootView.findViewById(R.id.tlMobileNo);
        txtMobileNo = rootView.findViewById(R.id.txtMobileNo);
        btnContacts = rootView.findViewById(R.id.btnContacts);
        btnFindOperator = rootView.findViewById(R.id.btnFindOperator);
        spnOperator = rootView.findViewById(R.id.spnOperator);
        ll_Amount = rootView.findViewById(R.id.ll_Amount);
        spnAmount = rootView.findViewById(R.id.spnAmount);
        tlAmount = rootView.findViewById(R.id.tlAmount);
        txtAmount = rootView.findViewById(R.id.txtAmount);
        btnNext = rootView.findViewById(R.id.btnNext);

        tlMobileNo.setHint(Lang.TOPUP_LBL_ENTERMOBILENO);
        btnContacts.setText(Lang.TOPUP_BTN_CONTACTS);
        btnFindOperator.setText(Lang.TOPUP_BTN_FINDOPERATOR);
        btnNext.setText(Lang.TOPUP_BTN_NEXT);

        LinearLayout ll_Background = rootView.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        btnContacts.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));
        btnFindOperator.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));
        btnNext.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));

        // Starts with the operator and amount parts hidden and no operator chosen.
        showOperators(false);
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FireBase_Analytics.setScreen(getActivity(), "Mobile Topup", getClass().getSimpleName());
    }

    /**
     * The contact picker (PageManager.showContactPicker) hands the picked number back here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the picker's result. Setting the text fires the watcher, which
        // hides the old operators, and the lookup then runs for the picked number at once.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            txtMobileNo.setText(data.getStringExtra("PhoneNo"));
            findOperators();
        }
    }

    private void setListeners() {
        btnContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageManager.showContactPicker(FragmentTopup.this, "TopupContactPicker");
            }
        });

        btnFindOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findOperators();
            }
        });

        // Operators found for one number don't apply to another.
        txtMobileNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showOperators(false);
            }
        });

        spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The prompt, when listed, takes position 0 and no operator.
                if (position < operatorOffset) {
                    selectedOperator = null;
                    ll_Amount.setVisibility(View.GONE);
                } else {
                    // Example: names holds a prompt and three operators, so operatorOffset is 1
                    // and position 2 maps to getOperatorAt(1). With no prompt the offset is 0 and
                    // positions map directly.
                    selectedOperator = MobileTopup.getOperatorAt(position - operatorOffset);
                    showAmounts();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getQuote();
            }
        });
    }

    private void showOperators(boolean show) {
        spnOperator.setVisibility(show ? View.VISIBLE : View.GONE);
        ll_Amount.setVisibility(View.GONE);
        selectedOperator = null;
    }

    /**
     * The number is typed with its country code first, and the server lists the operators whose
     * country code begins it, so the number goes as the country code.
     */
    private void findOperators() {
        final String phoneNo = Utils.cleanPhoneNo(txtMobileNo.getText().toString());
        // After cleaning, the number must be all digits and at least seven long: 4165551234 passes
        // and 555123 is refused.
        if (!phoneNo.matches("^\\d{7,}$")) {
            txtMobileNo.setError(Lang.TOPUP_MSG_ENTERMOBILENO);
            txtMobileNo.requestFocus();
            return;
        }

        new AsyncTask<Void, Void, List<MobileTopup.MobileOperator>>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected List<MobileTopup.MobileOperator> doInBackground(Void... params) {
                return MobileTopup.findOperator(phoneNo);
            }

            @Override
            protected void onPostExecute(List<MobileTopup.MobileOperator> operators) {
                if (progDialog.isShowing()) progDialog.dismiss();
                // Null means the lookup failed; the form is reset and
                // MobileTopup.LastFailureResult is shown.
                if (operators == null) {
                    showOperators(false);
                    Utils.showDialog(getContext(), MobileTopup.LastFailureResult);
                    return;
                }
                // Stored only on success, so getQuote sends the number the listed operators were
                // found for.
                operatorsPhoneNo = phoneNo;
                String[] names = MobileTopup.getOperatorNames();
                // The difference shows whether getOperatorNames put a prompt before the names; the
                // operators list and MobileTopup.getOperatorAt are taken to share the same order.
                operatorOffset = names.length - operators.size();
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnOperator.setAdapter(adapter);
                showOperators(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The operator's fixed amounts to pick from, or a typed amount between its minimum and
     * maximum.
     */
    private void showAmounts() {
        // A non-null fixed list selects the spinner. Null means the operator takes any typed
        // amount within its range.
        String[] fixedAmounts = selectedOperator.getFixedAmounts();
        if (fixedAmounts != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fixedAmounts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnAmount.setAdapter(adapter);
            spnAmount.setVisibility(View.VISIBLE);
            tlAmount.setVisibility(View.GONE);
        } else {
            spnAmount.setVisibility(View.GONE);
            tlAmount.setVisibility(View.VISIBLE);
            tlAmount.setHint(Lang.TOPUP_LBL_AMOUNT + " ($ " + Utils.toCurrency(selectedOperator.MinAmount)
                    + " - " + Utils.toCurrency(selectedOperator.MaxAmount) + ")");
            txtAmount.setText("");
        }
        ll_Amount.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for the quote of the top-up; the confirmation page shows it.
     */
    private void getQuote() {
        float amount;
        if (selectedOperator.FixedAmounts != null) {
            // The spinner position indexes FixedAmounts directly, so the spinner's labels must be
            // in the same order as those amounts.
            amount = selectedOperator.FixedAmounts[spnAmount.getSelectedItemPosition()];
        } else {
            try {
                amount = Float.valueOf(txtAmount.getText().toString());
            } catch (NumberFormatException ex) {
                // NaN on unparsable text lets the single range check below catch both bad input
                // and out-of-range values.
                amount = Float.NaN;
            }
            // Written as a negated range so NaN fails it, since every comparison with NaN is
            // false. Example with MinAmount 5 and MaxAmount 100: 50 passes, while 4.99, 100.01 and
            // NaN show the range error.
            if (!(amount >= selectedOperator.MinAmount && amount <= selectedOperator.MaxAmount)) {
                txtAmount.setError(String.format(Lang.TOPUP_MSG_AMOUNT_RANGE,
                        Utils.toCurrency(selectedOperator.MinAmount), Utils.toCurrency(selectedOperator.MaxAmount)));
                txtAmount.requestFocus();
                return;
            }
        }

        // The new object isn't kept here; SendTopup below takes only a flag.
        new MobileTopup.TopupDetails(operatorsPhoneNo, amount, selectedOperator);
        new AsyncTask<Void, Void, MobileTopup.TopupDetails>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected MobileTopup.TopupDetails doInBackground(Void... params) {
                return MobileTopup.SendTopup(false);
            }

            @Override
            protected void onPostExecute(MobileTopup.TopupDetails quote) {
                if (progDialog.isShowing()) progDialog.dismiss();
                // The quote comes back as ResultId -1.
                if (quote != null && quote.ResultId == -1) {
                    PageManager.setPage(PageManager.PAGE.TOPUP_CONFIRM, null, true);
                } else {
                    // A null result shows a generic invalid-response message; any other ResultId
                    // shows the server's ResultStr.
                    Utils.showDialog(getContext(), quote == null ? Lang.GEN_INVALID_SERVER_RESPONSE : quote.ResultStr);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
