/*
 * Runs one SIP voice call on screen, either dialing out or answering an incoming call, depending
 * on the launching intent's action. onCreate binds the views and installs the listeners. Once the
 * SIP and microphone permissions are held, InitializeCall hands off to startCall or receiveCall,
 * and each of those stores the resulting SipAudioCall in a field. From then on, audioCallListener
 * drives the status label, tones, audio mode and call timer, while the buttons, touch handlers and
 * hardware keys act on that same call object. Every ending path (hang up, decline, busy, error,
 * back key, onStop) goes through stopCall, which releases the call and closes the activity after a
 * short delay.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import ca.pelvoria.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.ToneManager;
import evviVel.Utilities.Utils;
import evviVel.Utilities.WakeLocker;
import evviVel.Utilities.ViewUtils;

public class ActivityVoipCall extends AppCompatActivity {
    /**
     * Tag passed to Logging for general call events.
     */
    private static final String ModuleName = "ActivityVoipCall";

    /**
     * Filled in by InitializeCall from VoipManager.getInstance(); startCall and receiveCall both
     * use it to create the call.
     */
    private VoipManager mVoipManager = null;

    /**
     * The single active call, set by startCall or receiveCall. Handlers check it for null before
     * use, because it stays null until a call object exists.
     */
    private SipAudioCall sipAudioCall = null;
    /**
     * Set to this in onCreate so the runnables in showCallStatus, EnableCallControls and stopCall
     * can reach the activity from any thread.
     */
    private ActivityVoipCall _instance = null;
    /**
     * Incoming-call ringtone, started in receiveCall and stopped by stopTones.
     */
    private Ringtone ringTone = null;
    TextView lbl_PhoneNo;
    TextView lbl_Status;
    Button btn_CallEnd;
    Button btn_Answer;
    Button btn_Decline;
    Button btn_HideKeypad;
    TextView lbl_mute;
    TextView lbl_keypad;
    TextView lbl_speaker;
    TextView lbl_hold;
    ViewAnimator ll_Control;
    LinearLayout ll_mute;
    LinearLayout ll_keypad;
    LinearLayout ll_speaker;
    LinearLayout ll_hold;

    /**
     * Created once by StartCallTimer and cancelled and cleared by stopCall; the null check in
     * StartCallTimer stops a second timer from being started.
     */
    private Timer callTimer = null;
    /**
     * Reference time for the elapsed-duration text shown every second.
     */
    private Date callStartTime = null;
    /**
     * Tracks the speaker toggle, since ringback has no speaker state to query. stopCall resets it
     * to false.
     */
    private boolean isSpeakerOn = false;
    /**
     * True only between onRingingBack and the next listener callback, because every other callback
     * sets it back to false. While it is true, the speaker toggle works before the call is
     * answered.
     */
    private boolean isRingingBack = false;
    /**
     * Read by onKeyUp and switched between RINGTONE, IN_CALL and NORMAL as the call moves on.
     */
    AudioManager mAudioManager;

    /**
     * Launching intent: its action picks incoming or outgoing, its PhoneNo extra holds the number
     * to dial, and the whole intent is handed to receiveAudioCall for incoming calls.
     */
    private Intent receivedIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_voip_call);
        _instance = this;
        FireBase_Analytics.setScreen(this,"VoipCall",this.getClass().getSimpleName());
        lbl_PhoneNo = findViewById(R.id.lbl_PhoneNo);
        lbl_Status = findViewById(R.id.lbl_Status);
        btn_Answer = findViewById(R.id.btn_Answer);
        btn_Decline = findViewById(R.id.btn_Decline);
        btn_CallEnd = findViewById(R.id.btn_CallEnd);
        btn_HideKeypad = findViewById(R.id.btn_HideKeypad);
        lbl_mute = findViewById(R.id.lbl_mute);
        lbl_keypad = findViewById(R.id.lbl_keypad);
        lbl_speaker = findViewById(R.id.lbl_speaker);
        lbl_hold = findViewById(R.id.lbl_hold);
        ll_Control = findViewById(R.id.ll_Control);
        ll_mute = findViewById(R.id.ll_mute);
        ll_keypad = findViewById(R.id.ll_keypad);
        ll_speaker = findViewById(R.id.ll_speaker);
        ll_hold = findViewById(R.id.ll_hold);

        ViewUtils.setBackgroundTint(btn_CallEnd, ViewUtils.getResourceColor(android.R.color.holo_red_dark));
        ViewUtils.setBackgroundTint(btn_Answer, Color.rgb(25, 175, 25));
        ViewUtils.setBackgroundTint(btn_HideKeypad, ViewUtils.getResourceColor(android.R.color.holo_blue_dark));
        ViewUtils.setBackgroundTint(btn_Decline, ViewUtils.getResourceColor(android.R.color.holo_red_dark));
        //String Resources from Lang
        btn_Answer.setText(Lang.VOIPCALL_BTN_ANSWER);
        btn_Decline.setText(Lang.VOIPCALL_BTN_DECLINE);
        btn_CallEnd.setText(Lang.VOIPCALL_BTN_CALL_END);
        btn_HideKeypad.setText(Lang.VOIPCALL_BTN_HIDE);
        lbl_mute.setText(Lang.VOIPCALL_BTN_MUTE);
        lbl_keypad.setText(Lang.VOIPCALL_BTN_KEYPAD);
        lbl_speaker.setText(Lang.VOIPCALL_BTN_SPEAKER);
        lbl_hold.setText(Lang.VOIPCALL_BTN_HOLD);

        // Kept in a field because InitializeCall can run later, from onRequestPermissionsResult.
        this.receivedIntent = getIntent();

        // Listeners are attached before any call exists; each handler checks sipAudioCall or
        // depends on the buttons shown only after a call starts.
        this.setListeners();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        lbl_Status.setText(Lang.VOIPCALL_INITIALIZING_VOIP);
        // Without USE_SIP, the call is started only after the user answers the request, in
        // onRequestPermissionsResult.
        if (AppPermissions.hasPermission(Manifest.permission.USE_SIP)) {
            InitializeCall();
        } else {
            AppPermissions.requestPermission(this, Manifest.permission.USE_SIP, AppPermissions.REQUEST_USE_SIP, "needs your permission to use SIP for making VoIP calls","ActivityVoipCall.onCreate");
        }

    }

   @Override
    public  void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The microphone request made in InitializeCall also lands here. So after the SIP grant
        // and the microphone grant, InitializeCall runs again and each check moves one step
        // further. Any denied entry closes the screen.
        if (grantResults .length > 0) {
            for (int i=0; i< grantResults.length; i++) {
                if (grantResults[i] == PackageManager .PERMISSION_GRANTED) {
                    Logging.logDebug("ActivityVoipCall.onRequestPermissionsResult", "Permission Granted: " + permissions[i] + " RequestCode:" + requestCode);
                    InitializeCall();
                } else {
                    Logging.logDebug("ActivityVoipCall.onRequestPermissionsResult", "Permission Denied: " + permissions[i] + " RequestCode:" + requestCode);
                    finish();
                }
            }
        } else {
            Logging.logDebug("ActivityVoipCall.onRequestPermissionsResult", "No permission granted");
        }
    }

    /**
     * Checks the microphone permission, waits for SIP registration and then branches on the intent
     * action. For example, an action of "Receive" answers the incoming call, while any other
     * action dials out. If VoipManager does not report ready, a toast is shown and the activity
     * finishes.
     */
    protected void InitializeCall() {
        this.mVoipManager = VoipManager.getInstance();
        if (AppPermissions.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // Blocks here, passing 5000 to VoipManager, so registration has a chance to finish
            // before isVoipReady is checked.
            this.mVoipManager.WaitForRegistration(5000);
            if (this.mVoipManager.isVoipReady(true)) {
                Logging.logInfo(ModuleName, "Call Action: " + receivedIntent.getAction());
                if(receivedIntent.getAction().equals("Receive")) {
                    receiveCall();
                } else {
                    startCall();
                }
            } else {
                Utils.showToast(Lang.VOIP_COULDNT_INITIALIZE);
                finish();
            }
        }else{
            AppPermissions.requestPermission(this, Manifest.permission.RECORD_AUDIO, AppPermissions.REQUEST_RECORD_AUDIO, "needs your permission to access Microphone for making VoIP calls","ActivityVoipCall.InitializeCall");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A call still ringing stops ringing with the screen.
        stopTones();
        // Leaving the screen also ends the call and schedules finish, so a call never outlives
        // this activity's visibility.
        stopCall();
        // Releases the wake lock through the shared WakeLocker helper.
        WakeLocker.release();
    }

    /**
     * Only uncancelled key releases are handled, and only once a call object exists; otherwise the
     * default handling applies. For example, a headset hook while the phone rings (audio mode
     * RINGTONE, set in receiveCall, and not yet in call) answers the call, and the same key during
     * a call hangs up. ENDCALL never answers. All five listed keys return true, so volume keys are
     * consumed while a call exists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logging.logDebug("ActivityVoipCall.KeyDebug.onKeyUp", "Key Pressed    Code:" + keyCode + "   Flag:" + event.getFlags());

        if (!event.isCanceled() && sipAudioCall != null) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (mAudioManager.getMode() == AudioManager.MODE_RINGTONE && ! sipAudioCall.isInCall() && keyCode != KeyEvent.KEYCODE_ENDCALL) {
                        Logging.logDebug("ActivityVoipCall.onKeyUp", "Picking up the call");
                        // callOnClick exists only from API 15 and runs the listener directly;
                        // older devices fall back to performClick.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                            btn_Answer.callOnClick();
                        }else{
                            btn_Answer.performClick();
                        }
                    }  else if (sipAudioCall.isInCall() && (keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)) {
                        Logging.logDebug("ActivityVoipCall.onKeyUp", "Disconnecting call");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                            btn_CallEnd.callOnClick();
                        }else{
                            btn_CallEnd.performClick();
                        }
                    } else {
                        Logging.logDebug("ActivityVoipCall.onKeyUp", "Other key Pressed:" + keyCode);
                    }
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every tone key, plus the mute, speaker and hold layouts, shares one touch listener that
     * switches on the view id; the keypad layout and the three call buttons get click listeners
     * instead.
     */
    protected void setListeners() {
        View toneLayouts[] = {
                findViewById(R.id.ll_tone_0),
                findViewById(R.id.ll_tone_1),
                findViewById(R.id.ll_tone_2),
                findViewById(R.id.ll_tone_3),
                findViewById(R.id.ll_tone_4),
                findViewById(R.id.ll_tone_5),
                findViewById(R.id.ll_tone_6),
                findViewById(R.id.ll_tone_7),
                findViewById(R.id.ll_tone_8),
                findViewById(R.id.ll_tone_9),
                findViewById(R.id.ll_tone_9),
                findViewById(R.id.ll_tone_star),
                findViewById(R.id.ll_tone_pound),
                findViewById(R.id.ll_mute),
                findViewById(R.id.ll_speaker),
                findViewById(R.id.ll_hold) };
        for (View ll : toneLayouts) {
            ll.setOnTouchListener(touchListener);
        }
        // Opening the keypad advances the ViewAnimator to its next child and reveals the hide
        // button; the hide button advances it again and hides itself.
        ll_keypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.logInfo(ModuleName, "Keypad opened");
                ll_Control.showNext();
                btn_HideKeypad.setVisibility(View.VISIBLE);
            }
        });
        btn_HideKeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_Control.showNext();
                btn_HideKeypad.setVisibility(View.GONE);
            }
        });
        // stopCall already ends the call if it is in progress and closes it, so the endCall that
        // follows runs on a closed call. Any SipException from it is only logged.
        btn_CallEnd.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallStatus("Call Ended");
                stopCall();
                try {
                    sipAudioCall.endCall();
                } catch (SipException se) {
                    Logging.logError("ActivityVoipCall.btn_CallEnd.onClick", se);
                }
            }
        });
        // Ringing is stopped before answering. answerCall takes a timeout in seconds, and the
        // answer and decline buttons are swapped for the end button only if it does not throw.
        btn_Answer.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.logInfo("ActivityVoipCall.btn_Answer.OnClick", "Picking call.");
                stopTones();
                try {
                    sipAudioCall.answerCall(30);
                    btn_Answer.setVisibility(View.GONE);
                    btn_Decline.setVisibility(View.GONE);
                    btn_CallEnd.setVisibility(View.VISIBLE);
                } catch (SipException se) {
                    Logging.logError("ActivityVoipCall.btn_Answer.OnClick", se);
                }
            }
        });
        // Ends the offered call, then stopCall releases it and schedules finish.
        btn_Decline.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.logInfo("ActivityVoipCall.btn_Decline.OnClick", "Call Declined!");
                showCallStatus("Call Declined");
                stopTones();
                try {
                    sipAudioCall.endCall();
                } catch (SipException se) {
                    Logging.logError("ActivityVoipCall.btn_Decline.OnClick", se);
                }
                stopCall();
            }
        });
    }

    /**
     * Acts only on ACTION_DOWN and only once a call object exists. Every path returns false, so
     * the touch is never consumed and the view keeps its normal touch handling.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN && sipAudioCall!=null) {
                // Each digit key maps to its DTMF code: 0 to 9 for the digits, 10 for star and 11
                // for pound, as SipAudioCall.sendDtmf numbers them.
                switch(v.getId()) {
                    case R.id.ll_tone_0:
                        return sendVoipDtmf(0);
                    case R.id.ll_tone_1:
                        return sendVoipDtmf(1);
                    case R.id.ll_tone_2:
                        return sendVoipDtmf(2);
                    case R.id.ll_tone_3:
                        return sendVoipDtmf(3);
                    case R.id.ll_tone_4:
                        return sendVoipDtmf(4);
                    case R.id.ll_tone_5:
                        return sendVoipDtmf(5);
                    case R.id.ll_tone_6:
                        return sendVoipDtmf(6);
                    case R.id.ll_tone_7:
                        return sendVoipDtmf(7);
                    case R.id.ll_tone_8:
                        return sendVoipDtmf(8);
                    case R.id.ll_tone_9:
                        return sendVoipDtmf(9);
                    case R.id.ll_tone_star:
                        return sendVoipDtmf(10);
                    case R.id.ll_tone_pound:
                        return sendVoipDtmf(11);
                    // Toggles mute and then reads isMuted back, so the button reflects the call's
                    // actual state rather than assuming the toggle worked. While muted, the label
                    // offers to speak and shows the mic-on icon.
                    case R.id.ll_mute:
                        try {
                            if (sipAudioCall.isInCall()) {
                                sipAudioCall.toggleMute();
                                if (sipAudioCall.isMuted()) {

                                    ll_mute.setBackgroundResource(R.drawable.bg_blue_gradient_top_right_rounded);
                                    lbl_mute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_on, 0, 0);
                                    lbl_mute.setText(Lang.VOIPCALL_BTN_SPEAK);
                                } else {
                                    ll_mute.setBackgroundResource(android.R.color.transparent);
                                    lbl_mute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_off, 0, 0);
                                    lbl_mute.setText(Lang.VOIPCALL_BTN_MUTE);
                                }
                            }
                        } catch (Exception se) {
                            Logging.logError("ActivityVoipCall", se);
                        }
                        break;
                    // Speaker works during a call or while ringback is playing. During a call,
                    // Bluetooth routing is stopped before speaker mode is turned on and restarted
                    // after it is turned off. During ringback, the ringback tone is restarted on
                    // STREAM_SYSTEM for on and on STREAM_VOICE_CALL for off.
                    case R.id.ll_speaker:
                        try {
                            //Setting Speakerphone mode
                            if (sipAudioCall.isInCall() || isRingingBack) {                             //isOnCall
                                if (!isSpeakerOn) {
                                    if (sipAudioCall.isInCall()) {
                                        VoipManager.stopBluetooth(App.context);
                                        sipAudioCall.setSpeakerMode(true);
                                    } else {
                                        // 1200 * 1000 is 1,200,000 milliseconds, i.e. 20 minutes
                                        // of ringback; it is cut short by stopTones when the call
                                        // is established or ends.
                                        ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, AudioManager.STREAM_SYSTEM, 0, 1200 * 1000);//Ringback 20min
                                    }
                                    ll_speaker.setBackgroundResource(R.drawable.bg_blue_gradient_top_left_rounded);
                                    lbl_speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_off, 0, 0);
                                    isSpeakerOn = true;
                                } else {
                                    if (sipAudioCall.isInCall()) {
                                        sipAudioCall.setSpeakerMode(false);
                                        VoipManager.startBlueTooth(App.context);
                                    } else {
                                        ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, AudioManager.STREAM_VOICE_CALL, 0, 1200 * 1000);//Ringback 20min
                                    }
                                    ll_speaker.setBackgroundResource(android.R.color.transparent);
                                    lbl_speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_on, 0, 0);
                                    isSpeakerOn = false;
                                }
                            }

                        } catch (Exception se) {
                            Logging.logError("ActivityVoipCall", se);
                        }
                        Logging.logInfo("ActivityVoipCall", "Speakerphone mode changed.  " +" [ON: " + isSpeakerOn + "]");
                        break;
                    // Whether to hold or resume is decided from isOnHold before the call, and 30
                    // is the SIP timeout in seconds. The icon and label swap to offer the opposite
                    // action.
                    case R.id.ll_hold:
                        try {
                            if (sipAudioCall.isInCall()) {//isOnCall
                                if (!sipAudioCall.isOnHold()) {
                                    sipAudioCall.holdCall(30);
                                    ll_hold.setBackgroundResource(R.drawable.bg_blue_gradient);
                                    lbl_hold.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_resume, 0, 0);
                                    lbl_hold.setText(Lang.VOIPCALL_BTN_RESUME);
                                } else {
                                    sipAudioCall.continueCall(30);
                                    ll_hold.setBackgroundResource(android.R.color.transparent);
                                    lbl_hold.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_hold, 0, 0);
                                    lbl_hold.setText(Lang.VOIPCALL_BTN_HOLD);
                                }
                            }
                        } catch (SipException se) {
                            Logging.logError("ActivityVoipCall", se);
                        } catch (Exception se) {
                            Logging.logError("ActivityVoipCall", se);
                        }
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Sends the DTMF code over the call and plays a 100 ms local tone with the same number, which
     * matches ToneGenerator's DTMF constants for 0 to 11. Nothing is sent when not in call. It
     * always returns false so the touch listener never consumes the event.
     */
    private Boolean sendVoipDtmf(int toneNumber) {
        try {
            if (sipAudioCall.isInCall()) {//isOnCall
                sipAudioCall.sendDtmf(toneNumber);
                ToneManager.playTone(toneNumber, AudioManager.STREAM_SYSTEM, 0, 100);
            }
        } catch (Exception ex) {
            Logging.logError("ActivityVoipCall.sendVoipDtmf", ex);
        }
        return false;
    }

    /**
     * Receives the SIP call's state changes. The status text is routed through showCallStatus,
     * which posts to the UI thread, so these callbacks can update the label from any thread.
     */
    SipAudioCall.Listener audioCallListener = new SipAudioCall.Listener() {
        @Override
        public void onCalling(SipAudioCall call) {//(Called by Outgoing Call)
            showCallStatus("Connecting...");
            super.onCalling(call);
            isRingingBack =false;
        }

        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            super.onRinging(call, caller);//(Called by Incoming Call)
            showCallStatus("Ringing!!!");
            super.onChanged(call);
            isRingingBack =false;
        }

        // The outgoing call is ringing at the far end, so a local ringback tone plays until
        // established, ended or error calls stopTones.
        @Override
        public void onRingingBack(SipAudioCall call) {
            showCallStatus("Ringing...");
            super.onRingingBack(call);
            isRingingBack =true;
            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, AudioManager.STREAM_VOICE_CALL, 0, 1200 * 1000);//Ringtone 20min               
        }

        // Ordering matters: tones stop before startAudio so ringback does not overlap the voice
        // path. The mode is then switched to IN_CALL and the controls are lit. The timer starts
        // last, so the duration counts from the moment of connection.
        @Override
        public void onCallEstablished(SipAudioCall call) {
            super.onCallEstablished(call);
            showCallStatus("Call Established!");
            isRingingBack =false;
            stopTones();
            call.startAudio();

            Logging.logInfo("ActivityVoipCall.onCallEstablished", "Current Audio Manager (iii) Mode: " +mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            Logging.logInfo("ActivityVoipCall.onCallEstablished", "Current Audio Manager (iv) Mode: " +mAudioManager.getMode());
            
            FireBase_Analytics.setCall("Connected", "VoIP", UserPref.CALL_TYPE_VOIP, lbl_PhoneNo.getText().toString(), "");
            EnableCallControls();
            StartCallTimer();
        }

        @Override
        public void onChanged(SipAudioCall call) {
            super.onChanged(call);
            isRingingBack =false;
        }

        @Override
        public void onCallHeld(SipAudioCall call) {
            super.onCallHeld(call);
            showCallStatus("On Hold...");
            isRingingBack =false;
        }

        // The remote side or the local side ended the call. Tones and the call are released, and
        // then the audio mode is put back to NORMAL, undoing RINGTONE or IN_CALL.
        @Override
        public void onCallEnded(SipAudioCall call) {
            showCallStatus("Call Ended...");
            stopTones();
            stopCall();
            super.onCallEnded(call);
            isRingingBack =false;

            Logging.logInfo("ActivityVoipCall.onCallEnded", "Current Audio Manager (v) Mode: " +mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Logging.logInfo("ActivityVoipCall.onCallEnded", "Current Audio Manager (vi) Mode: " +mAudioManager.getMode());

        }

        // The busy tone plays for 2000 ms while this thread sleeps 1500 ms. Then stopCall
        // schedules finish one second later, giving roughly 2.5 seconds of busy signal on screen
        // before the activity closes.
        @Override
        public void onCallBusy(SipAudioCall call){//(Called by Outgoing Call)
            showCallStatus("Destination Busy...");
            isRingingBack =false;

            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, AudioManager.STREAM_SYSTEM, 0, 2000);
            Utils.Sleep(1500);
            stopCall();
            super.onChanged(call);
        }

        // The call object is ready; only the status text and the ringback flag change.
        @Override
        public void onReadyToCall(SipAudioCall call){
            showCallStatus("Ready To Call...");
            isRingingBack = false;
            super.onChanged(call);
        }

        // Any SIP error closes the call like a hang-up, and it is logged to analytics as
        // CallFailed.
        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
            showCallStatus("Call Error: " + errorMessage);
            isRingingBack =false;
            stopTones();
            stopCall();
            FireBase_Analytics.setCall("CallFailed", "VoIP", UserPref.CALL_TYPE_VOIP, lbl_PhoneNo.getText().toString(), "");
            super.onError(call, errorCode, errorMessage);
        }
    };

    /**
     * Dials the PhoneNo extra. Only the displayed number drops a leading "999", so "9995551234"
     * shows as "5551234" while the full string is dialed. If startAudioCall throws, stopCall
     * closes the screen.
     */
    protected void startCall() {
        String phoneNo=receivedIntent.getStringExtra("PhoneNo");
        lbl_PhoneNo.setText(phoneNo.replaceFirst("^999",""));
        // An outgoing call only needs the end button, so the answer, decline and hide-keypad
        // buttons are removed.
        btn_Answer.setVisibility(View.GONE);
        btn_Decline.setVisibility(View.GONE);
        btn_HideKeypad.setVisibility(View.GONE);
        try {
            Logging.logInfo(ModuleName, "Calling: " +  phoneNo);
            FireBase_Analytics.setCall("Dial", "VoIP", UserPref.CALL_TYPE_VOIP, phoneNo, "");
            sipAudioCall = mVoipManager.startAudioCall(phoneNo, audioCallListener);
        } catch (Exception ex) {
            Logging.logError("ActivityVoipCall.startCall", ex);
            stopCall();
        }
    }

    /**
     * Builds the incoming call from the launching intent and shows the caller's SIP user name. It
     * then plays the default ringtone and sets audio mode RINGTONE, which onKeyUp checks before
     * letting a hardware key answer. Any failure is logged and the call is closed.
     */
    protected void receiveCall() {
        try {
            btn_CallEnd.setVisibility(View.GONE);
            btn_HideKeypad.setVisibility(View.GONE);
            sipAudioCall = mVoipManager.receiveAudioCall(receivedIntent, audioCallListener);
            String incomingCaller = sipAudioCall.getPeerProfile().getUserName();
            lbl_PhoneNo.setText(incomingCaller);
            showCallStatus("Incoming Call...");

            Logging.logInfo(ModuleName, "Call from: " +  incomingCaller);
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // If no default ringtone URI is set, the default for any sound type is used instead.
            if (notificationUri == null) {
                notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
            }

            ringTone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
            ringTone.play();
            Logging.logInfo("ActivityVoipCall.receiveCall", "Current Audio Manager (i) Mode: " +mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            Logging.logInfo("ActivityVoipCall.receiveCall", "Current Audio Manager (ii) Mode: " +mAudioManager.getMode());
        } catch (Exception ex) {
            Logging.logError("ActivityVoipCall.receiveCall", ex);
            stopCall();
        }
    }

    /**
     * Looks the labels up again through the activity rather than using the fields, skipping any
     * that are missing. It gives each label its in-call icon and white text on the UI thread,
     * because onCallEstablished calls it from the listener.
     */
    private void EnableCallControls() {
        final ActivityVoipCall instance = _instance;
        _instance.runOnUiThread(new Runnable() {
            public void run() {
                TextView lbl_keypad = instance.findViewById(R.id.lbl_keypad);
                TextView lbl_mute = instance.findViewById(R.id.lbl_mute);
                TextView lbl_hold = instance.findViewById(R.id.lbl_hold);
                TextView lbl_speaker = instance.findViewById(R.id.lbl_speaker);
                if(lbl_keypad!=null) {
                    lbl_keypad.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_dialpad, 0, 0);
                    lbl_keypad.setTextColor(Color.WHITE);
                }
                if(lbl_mute!=null) {
                    lbl_mute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_off, 0, 0);
                    lbl_mute.setTextColor(Color.WHITE);
                }
                if(lbl_hold!=null) {
                    lbl_hold.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_hold, 0, 0);
                    lbl_hold.setTextColor(Color.WHITE);
                }
                if(lbl_speaker!=null) {
                    lbl_speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_on, 0, 0);
                    lbl_speaker.setTextColor(Color.WHITE);
                }
            }
        });
    }
    /**
     * Posts the status text to the UI thread so listener and timer threads can call it.
     */
    private void showCallStatus(final String status) {
        final ActivityVoipCall instance = _instance;
        _instance.runOnUiThread(new Runnable() {
            public void run() {
                // The timer emits an "On Call " status every second, so those updates are kept out
                // of the log while every other status is logged.
                if(! status.startsWith("On Call ")){
                  Logging.logInfo("ActivityVoipCall.showCallStatus", "CALL: "+ status);
                }
                TextView callsta = instance.findViewById(R.id.lbl_Status);
                callsta.setText(status);
            }
        });
    }

    /**
     * Stops the incoming ringtone if it is playing, and clears whatever ToneManager is playing,
     * such as ringback or a DTMF tone.
     */
    private void stopTones() {
        Logging.logDebug("ActivityVoipCall.stopTones", "Stopping tones");
        if (ringTone !=null && ringTone.isPlaying()){
            ringTone.stop();
        }
        ToneManager.clearTones();
    }

    /**
     * Shared teardown for every ending path, and it can run more than once per call (for example,
     * the end button followed by onCallEnded). It turns speaker mode off, ends the call if it is
     * still connected, closes the call, stops Bluetooth routing, cancels the duration timer and
     * finishes the activity one second later.
     */
    private void stopCall(){
        Logging.logDebug("ActivityVoipCall.stopCall", "Stopping call");
        isSpeakerOn =  false;
        if (sipAudioCall != null) {
            sipAudioCall.setSpeakerMode(false);
            try {
                if (sipAudioCall.isInCall()) {
                    sipAudioCall.endCall();
                }
            } catch (SipException e) {
                Logging.logError("ActivityVoipCall.stopCall", e);
            }
            sipAudioCall.close();
        }
        VoipManager.stopBluetooth(App.context);

        if (callTimer != null) {
            callTimer.cancel();
            callTimer.purge();
            callTimer = null;
        }

        try {
            // new Handler() needs a Looper on the calling thread, and stopCall can be reached from
            // listener threads. If constructing it throws, the fallback sleeps one second on the
            // current thread and finishes directly.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    _instance.finish();
                }
            }, 1000);
        } catch (Exception err) {
            try {
                Thread.sleep(1000);
                _instance.finish();
            } catch (Exception er) {
                Logging.logError("ActivityVoipCall.stopCall", er);
            }
        }
    }

    /**
     * Back ends the call before the default handling closes the activity, so no call is left
     * running without its screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopCall();

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a Timer that runs at once and then every 1000 ms on its own thread. Each tick shows
     * the time since callStartTime, but only while in call and not on hold, so the label keeps "On
     * Hold..." during a hold.
     */
    private void StartCallTimer(){
        if(callTimer==null) {
            callStartTime = new Date();
            callTimer = new Timer();
            callTimer.scheduleAtFixedRate(new TimerTask() {//Call duration update every second
                @Override
                public void run(){
                    if(null!=sipAudioCall && sipAudioCall.isInCall() && ! sipAudioCall.isOnHold()){
                        showCallStatus("On Call     " + Utils.GetTimeDiffString(callStartTime));
                    }
                }
            }, 0, 1000);//No delay, 1 second period
        }
    }
}
