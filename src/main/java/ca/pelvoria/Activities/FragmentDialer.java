/*
 * Provides a phone keypad that builds the number to dial in numString and mirrors it in
 * txtPhoneNumber. ButtonClick catches key presses on touch-down, plays a tone and appends or
 * deletes a character. The dial button calls the shown number or, when the display is empty, fills
 * in the last dialed number. A NumberToDial argument prefills the number, and onResume redraws the
 * display from numString.
 */
package ca.pelvoria.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.pelvoria.R;

import evviVel.Controllers.CallManager;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.ToneManager;
import evviVel.Utilities.Utils;

public class FragmentDialer extends Fragment
{
    private TextView txtPhoneNumber;
    /**
     * Holds the number typed so far and is the source for the display. It is created in
     * onCreateView, so no handler may run before the view exists. Keypad input caps it at 20
     * characters.
     */
    private StringBuilder numString = null;
    private LinearLayout btnCallLog = null;
    private LinearLayout btnDial = null;
    private LinearLayout btnBackSpace = null;

    public FragmentDialer() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dialer, container, false);
        PageManager.setTitle("");

        numString = new StringBuilder();

        //Find the Controls
        txtPhoneNumber  = view.findViewById(R.id.txtPhoneNumber);

        btnCallLog      = view.findViewById(R.id.btnCallLog);
        btnDial         = view.findViewById(R.id.btnDial);
        btnBackSpace    = view.findViewById(R.id.btnBackSpace);

        Bundle pageData = getArguments();

        // The prefilled number is appended without the 20-character cap that keypad presses keep.
        if(pageData != null && pageData.containsKey("NumberToDial"))
        {
            numString.append(pageData.getString("NumberToDial"));
            txtPhoneNumber.setText(numString);
        }

        //Add click on handlers
        for (int id : btnIdList)
        {
            // Every key, backspace included, gets the same touch listener. btnIdList and
            // ButtonClick are instance fields set at construction, so both are ready here.
            view.findViewById(id).setOnTouchListener(ButtonClick);
        }

        btnCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageManager.setPage(PageManager.PAGE.RECENT_CALLS);
            }
        });

        btnDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or all-space display triggers a redial fill: the last dialed number is
                // shown but not called, so a second press places the call. A stored number of 21
                // or more characters is ignored, which matches the 20-character keypad cap.
                if (txtPhoneNumber.getText().toString().trim().isEmpty())
                {
                    String phoneNo = UserPref.getLastDialedNo();

                    if (!phoneNo.isEmpty())
                    {
                        if(phoneNo.length() < 21)
                        {
                            numString.append(phoneNo);
                            txtPhoneNumber.setText(numString);
                        }

                    }
                    else
                    {
                        Utils.showToast(Lang.DIALER_MSG_PLEASEDIAL);
                    }
                }
                else
                {
                    // Numbers of six characters or fewer are rejected with a message. Longer
                    // numbers are passed to the call manager as displayed, with a null call type.
                    if (txtPhoneNumber.getText().toString().length() > 6)
                    {
                        CallManager.doCall(getActivity(), txtPhoneNumber.getText().toString(), null);
                    }
                    else
                    {
                        Utils.showToast(Lang.DIALER_MSG_ENTERVALIDPHONENO);
                    }
                }
            }
        });

        // A long press on backspace clears the whole number. It works alongside the touch listener
        // because onTouch returns false, so a long press first deletes one character on touch-down
        // and then clears the rest.
        btnBackSpace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numString.delete(0, numString.length());
                txtPhoneNumber.setText(numString);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the display from numString on each resume.
        txtPhoneNumber.setText(numString);

        //Analytics
        FireBase_Analytics.setScreen(getActivity(),"Dialer", getClass().getSimpleName());
    }

    //Button(s) click listener.
    private int[] btnIdList = { R.id.btnOne, R.id.btnTwo, R.id.btnThree,
                                R.id.btnFour, R.id.btnFive, R.id.btnSix,
                                R.id.btnSeven, R.id.btnEight, R.id.btnNine,
                                R.id.btnStar, R.id.btnZero, R.id.btnHash,
                                R.id.btnBackSpace };

    // Tone codes: 0-9 for digits, 10 for star, 11 for hash, 15 for backspace
    View.OnTouchListener ButtonClick = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the touch-down event acts, so a press counts once however long it is held.
            // Returning false lets the view's own click and long-click handling still run.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                switch (v.getId())
                {
                    case R.id.btnOne:
                        UpdateNumberGenerateTone(1, "1");
                        break;

                    case R.id.btnTwo:
                        UpdateNumberGenerateTone(2, "2");
                        break;

                    case R.id.btnThree:
                        UpdateNumberGenerateTone(3, "3");
                        break;

                    case R.id.btnFour:
                        UpdateNumberGenerateTone(4, "4");
                        break;

                    case R.id.btnFive:
                        UpdateNumberGenerateTone(5, "5");
                        break;

                    case R.id.btnSix:
                        UpdateNumberGenerateTone(6, "6");
                        break;

                    case R.id.btnSeven:
                        UpdateNumberGenerateTone(7, "7");
                        break;

                    case R.id.btnEight:
                        UpdateNumberGenerateTone(8, "8");
                        break;

                    case R.id.btnNine:
                        UpdateNumberGenerateTone(9, "9");
                        break;

                    case R.id.btnStar:
                        UpdateNumberGenerateTone(10, "*");
                        break;

                    case R.id.btnZero:
                        UpdateNumberGenerateTone(0, "0");
                        break;

                    case R.id.btnHash:
                        UpdateNumberGenerateTone(11, "#");
                        break;

                    case R.id.btnBackSpace:
                        // Backspace on an empty number does nothing and plays no tone.
                        if (numString.length() > 0) {
                            ToneManager.playTone(15);
                            numString.deleteCharAt(numString.length() - 1);
                            txtPhoneNumber.setText(numString);
                        }
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Plays the key's tone and appends its character only while the number is shorter than 20
     * characters; at 20 the press is ignored without a tone. With 19 digits, one press makes 20
     * and the next press is dropped.
     */
    private void UpdateNumberGenerateTone(int toneNum, String number)
    {
        if(numString.length() < 20)
        {
            ToneManager.playTone(toneNum);
            numString.append(number);
            txtPhoneNumber.setText(numString);
        }
    }

    /**
     * Appends the tapped view's tag text to the display only and leaves numString unchanged.
     */
    public void dialPadClick(View v) {
        txtPhoneNumber.append(v.getTag().toString());
    }
}
