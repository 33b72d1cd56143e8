/*
 * Shows and saves two call settings held in UserPref: the call type and Wi-Fi calling.
 * onCreateView builds the page, styles it with UiColors and Lang text, fills the spinner from
 * CallTypeSpinnerAdapter and selects the stored type. It then wires the save button, which writes
 * both values back at once, so nothing is stored until save is pressed.
 */
package ca.pelvoria.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.pelvoria.R;

import evviVel.Adapters.CallTypeSpinnerAdapter;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * Call Options: the stored call type and Wi-Fi calling, the two settings
 * CallManager.calculateCallType reads for the next call.
 */
public class FragmentCallOptions extends Fragment {

    private Spinner spinCallType;
    private CheckBox chkWifiCalling;
    private CallTypeSpinnerAdapter adapterCallType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_call_options, container, false);
        PageManager.setTitle(Lang.MENU_CALLOPTIONS);

        TextView lblCallType = view.findViewById(R.id.lblCallType);
        spinCallType = view.findViewById(R.id.spinCallType);
        chkWifiCalling = view.findViewById(R.id.chkWifiCalling);
        Button btnSave = view.findViewById(R.id.btnSave);

        LinearLayout llBackground = view.findViewById(R.id.ll_Background);
        llBackground.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        lblCallType.setTextColor(UiColors.getColor(UiColors.SUB_TITLE));
        ViewUtils.setBackgroundTint(btnSave, UiColors.getColor(UiColors.INPUT_BUTTON));

        lblCallType.setText(Lang.CALLOPTIONS_LBL_CALLTYPE);
        chkWifiCalling.setText(Lang.CALLOPTIONS_LBL_WIFICALLING);
        btnSave.setText(Lang.CALLOPTIONS_BTN_SAVE);

        // Show the stored settings; the reused page keeps no view state that would cover them
        spinCallType.setSaveEnabled(false);
        chkWifiCalling.setSaveEnabled(false);
        adapterCallType = new CallTypeSpinnerAdapter(getContext());
        spinCallType.setAdapter(adapterCallType);
        // The adapter turns the stored type id into a spinner position, so the spinner must have
        // its adapter set first, as the line above does.
        spinCallType.setSelection(adapterCallType.findItemPositionById(UserPref.getCallType()));
        chkWifiCalling.setChecked(UserPref.getUseWifiCalling());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected item is cast to the adapter's CallTypeItem, and its id is stored
                // rather than the spinner position, so a reordered list still saves the right
                // type.
                CallTypeSpinnerAdapter.CallTypeItem item = (CallTypeSpinnerAdapter.CallTypeItem) spinCallType.getSelectedItem();
                UserPref.setCallType(item.getTypeId());
                UserPref.setUseWifiCalling(chkWifiCalling.isChecked());
                Utils.showToast(getContext(), Lang.CALLOPTIONS_MSG_SAVED);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen view each time the page comes back to the front, not only when it is
        // first built.
        FireBase_Analytics.setScreen(getActivity(), "Call Options", getClass().getSimpleName());
    }
}
