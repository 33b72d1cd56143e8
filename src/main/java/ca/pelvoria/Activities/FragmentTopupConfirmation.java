/*
 * Displays the pending mobile top-up held in the shared static MobileTopup.activeTopup and submits
 * it when the user taps Confirm. onCreateView fills three labels from that static, so it must be
 * set before this fragment is shown. Confirm starts a background task that shows a progress dialog
 * and sends the top-up off the main thread. When a transaction went through, the task also
 * refreshes the line information. It then updates the host activity's balance label and shows the
 * server's result message, whose OK button returns to the previous page.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.pelvoria.R;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileTopup;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Utils;

/**
 * Shows the quoted top-up (MobileTopup.activeTopup) and sends it on Confirm.
 */
public class FragmentTopupConfirmation extends Fragment {

    private TextView lblPhoneNo;
    private TextView lblOperator;
    private TextView lblAmount;
    private Button btnConfirm;
    /**
     * Set in onPreExecute and dismissed in onPostExecute; it is a field because both callbacks of
     * the anonymous task need it.
     */
    private ProgressDialog progDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_topup_confirmation, container, false);
        PageManager.setTitle(Lang.TOPUP_CONFIRM_HEADING);

        lblPhoneNo = rootView.findViewById(R.id.lblPhoneNo);
        lblOperator = rootView.findViewById(R.id.lblOperator);
        lblAmount = rootView.findViewById(R.id.lblAmount);
        btnConfirm = rootView.findViewById(R.id.btnConfirm);

        LinearLayout ll_Background = rootView.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        btnConfirm.setBackgroundColor(UiColors.getColor(UiColors.INPUT_BUTTON));
        btnConfirm.setText(Lang.TOPUP_BTN_CONFIRM);

        // The labels are filled once here, so a later change to activeTopup only shows when the
        // view is created again.
        MobileTopup.TopupDetails topup = MobileTopup.activeTopup;
        lblPhoneNo.setText(Lang.TOPUP_LBL_MOBILENO + ": " + topup.PhoneNo);
        lblOperator.setText(Lang.TOPUP_LBL_OPERATOR + ": " + topup.operator.Country + " - " + topup.operator.OperatorName);
        lblAmount.setText(Lang.TOPUP_LBL_AMOUNT + ": " + topup.getAmountString());

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTopup();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so coming back to this page reports
        // the screen again.
        FireBase_Analytics.setScreen(getActivity(), "Mobile Topup Confirmation", getClass().getSimpleName());
    }

    private void sendTopup() {
        // Runs on the thread pool executor instead of the default serial one, so the send does not
        // wait behind other AsyncTasks.
        new AsyncTask<Void, Void, MobileTopup.TopupDetails>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected MobileTopup.TopupDetails doInBackground(Void... params) {
                // A null result means there was no usable reply; onPostExecute then shows the
                // generic invalid-response text instead of ResultStr.
                MobileTopup.TopupDetails result = MobileTopup.SendTopup(true);
                // A real top-up changes the balance: fetch the line's new one.
                if (MobileTopup.newTransactionDone) {
                    Startup.updateLineInformation();
                    // Cleared so the next send refreshes line information only if MobileTopup sets
                    // the flag again.
                    MobileTopup.newTransactionDone = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(MobileTopup.TopupDetails result) {
                // Checked first so a dialog that is already closed is not dismissed a second time.
                if (progDialog.isShowing()) progDialog.dismiss();
                // The toolbar balance, as ActivityHome shows it.
                TextView lblBalance = getActivity().findViewById(R.id.txtBalance);
                // Read after updateLineInformation ran in doInBackground, so after a completed
                // transaction the label shows the refreshed balance.
                lblBalance.setText("$ " + UserPref.getLineBalance());

                // Passes an empty second button label with a null listener; only the OK listener
                // does anything, and it calls PageManager.goBack to leave the confirmation page.
                Utils.showDialog(getContext(), result == null ? Lang.GEN_INVALID_SERVER_RESPONSE : result.ResultStr,
                        Lang.GEN_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PageManager.goBack();
                            }
                        }, "", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
