/*
 * Reuses the Add Funds page as a billing-details form. The parent builds the whole view; this then
 * retitles it, relabels the charge button as save and hides the amount spinner. Its charge step
 * only reports that the details were saved.
 */
package ca.pelvoria.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;

/**
 * The billing details of Add Funds, with its page and checks, saved without a charge.
 */
public class FragmentBillingUpdate extends FragmentAddFunds {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        PageManager.setTitle(Lang.BILLING_HEADING);
        btnChargeCreditCard.setText(Lang.BILLING_BTN_SAVE);
        spnAmount.setVisibility(View.GONE);
        return rootView;
    }

    // Runs once the details are saved: nothing is charged on this page.
    @Override
    protected void chargeCreditCard() {
        showResultMessage(Lang.BILLING_MSG_SAVED, false);
    }
}
