/*
 * Looks up the per-minute rate for one typed number. The click handler cleans and checks the
 * number. getRate then runs the server call and the XML parsing on a background thread and hands
 * onPostExecute a string: null for no reply, empty when no rate element was found, otherwise the
 * rate. That rate is shown in cents, or the no-rate message is shown instead.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.pelvoria.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
 * Call Rates: the per-minute rate of a typed destination number, from the server's rate lookup.
 */
public class FragmentRates extends Fragment {

    private EditText txtRatePhoneNo;
    private TextView txtRate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_rates, container, false);
        PageManager.setTitle(Lang.MENU_CALLRATES);

        txtRatePhoneNo = view.findViewById(R.id.txtRatePhoneNo);
        txtRate = view.findViewById(R.id.txtRate);
        Button btnGetRate = view.findViewById(R.id.btnGetRate);

        LinearLayout llBackground = view.findViewById(R.id.ll_Background);
        llBackground.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        txtRate.setTextColor(UiColors.getColor(UiColors.SUB_TITLE));
        ViewUtils.setBackgroundTint(btnGetRate, UiColors.getColor(UiColors.INPUT_BUTTON));

        txtRatePhoneNo.setHint(Lang.RATES_LBL_PHONENO);
        btnGetRate.setText(Lang.RATES_BTN_GETRATE);

        btnGetRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old rate is cleared before the check, so a refused number leaves no stale
                // rate on screen.
                String phoneNo = Utils.cleanPhoneNo(txtRatePhoneNo.getText().toString().trim());
                txtRate.setText("");
                if (phoneNo.isEmpty()) {
                    txtRatePhoneNo.setError(Lang.RATES_MSG_ENTERPHONENO);
                    return;
                }
                getRate(phoneNo);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FireBase_Analytics.setScreen(getActivity(), "Call Rates", getClass().getSimpleName());
    }

    /**
     * Asks the server's rate lookup for one number and shows its rate in cents per minute.
     */
    private void getRate(final String phoneNo) {

        new AsyncTask<Void, Void, String>() {

            private ProgressDialog progDialog;

            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getContext());
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = MobileAPI.RatesGet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                        UserPref.getRegisteredNo(), phoneNo);
                Logging.logDebug("FragmentRates.getRate", "Server Response: " + response);
                Document doc = Utils.getXmlDocument(response);
                if (doc == null)
                    return null;

                // Each number's Rate element holds PhoneNo, its own Rate and OnNet
                NodeList rates = doc.getElementsByTagName("Rate");
                // getElementsByTagName on the document also returns the nested Rate elements. Only
                // the outer ones have a PhoneNo child, so the check skips the inner ones, and the
                // first outer one wins.
                for (int i = 0; i < rates.getLength(); i++) {
                    Element e = (Element) rates.item(i);
                    if (e.getElementsByTagName("PhoneNo").getLength() > 0)
                        return e.getElementsByTagName("Rate").item(0).getTextContent();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String rate) {
                if (progDialog != null && progDialog.isShowing())
                    progDialog.dismiss();

                // Null here means no parsable reply, as opposed to an empty string for a reply
                // with no rate.
                if (rate == null) {
                    Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
                    return;
                }

                try {
                    // Example: "0.01234" becomes 1.234 and rounds up to 1.24 ¢/min, and "0.012"
                    // gives 1.20. Zero and negative rates fall through to the no-rate text, and so
                    // does an empty string, which throws NumberFormatException.
                    BigDecimal price = new BigDecimal(rate.trim());
                    if (price.signum() > 0) {
                        // Shown in cents, rounded up, as on the contact details page
                        txtRate.setText(price.multiply(new BigDecimal(100)).setScale(2, RoundingMode.CEILING) + " ¢/min");
                        return;
                    }
                } catch (NumberFormatException ex) {
                    Logging.logError("FragmentRates.getRate", ex);
                }
                txtRate.setText(Lang.RATES_MSG_NORATE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
