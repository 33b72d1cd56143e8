/*
 * Runs VoIP calls from start to finish under Robolectric, using the SIP classes in this build.
 * Each test first sets the device's SIP features and permissions with device, then logs in on the
 * home screen and waits for SIP registration. It catches the activity the app started with
 * nextStarted and builds the call screen from that intent with open. Assertions read that screen
 * through v and text, which idle the main looper first, and read the status history from ShadowLog
 * under the tag ActivityVoipCall.showCallStatus. SIP traffic is checked through the log lines
 * SipAudioCall writes, such as DTMF tones and call ends with the peer's sip: URI. The field call
 * always holds the screen most recently built by open, so v, text, status and assertClosesAfterEnd
 * read that screen.
 */
package ca.pelvoria;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.sip.SipManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivityVoipCall;
import evviVel.Controllers.CallManager;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VoIP calls out and in on the SIP stand-in, as a logged-in user with call type VoIP.
 */
public class VoipCallTest extends AppTestBase
{
    private static final String PHONE = "4165550101";
    /**
     * The number dialed out. Outgoing call URIs in the SIP log therefore start with
     * sip:4165550142@ followed by the line's domain.
     */
    private static final String DEST = "4165550142";

    private ActivityHome home;
    private ActivityVoipCall call;

    private Application app()
    {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** The device: SIP support as given, SIP and contacts permissions granted. */
    private void device(boolean sip)
    {
        // RECORD_AUDIO is left out on purpose: each test grants or denies the microphone itself,
        // so the permission-prompt test can start without it.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // SipManager.isApiSupported reads FEATURE_SIP, and isVoipSupported needs both features, so
        // device(false) makes SipManager.newInstance return null.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, sip);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, sip);
    }

    private void startVoipHome() throws Exception
    {
        home = startHome(PHONE);
        // The call type is set after login and before the wait, which blocks until VoipManager
        // reports a registered line. SipManager here registers a profile on its own thread only
        // when the profile's password is non-empty.
        UserPref.setCallType(UserPref.CALL_TYPE_VOIP);
        waitFor(() -> VoipManager.getInstance().isRegistered());
    }

    private Intent nextStarted() throws Exception
    {
        // Waiting on peek leaves the intent queued. getNextStartedActivity then removes it, so the
        // next nextStarted sees the following start rather than this one again.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    private ActivityVoipCall open(Intent intent)
    {
        // setup drives the screen through create, start and resume. The new screen replaces call,
        // so every later v, text or status reads this one.
        call = Robolectric.buildActivity(ActivityVoipCall.class, intent).setup().get();
        return call;
    }

    private <T extends View> T v(int id)
    {
        // Idling first lets work posted to the main thread, including the one-second close delay
        // when it is due, run before the view is read.
        idle();
        return call.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) v(id)).getText().toString();
    }

    private String status()
    {
        return text(R.id.lbl_Status);
    }

    /** The statuses the call screen has shown so far, in order (the running timer's are not logged). */
    private List<String> shown()
    {
        List<String> all = new ArrayList<>();
        // Each message carries a "CALL: " prefix, stripped here so entries compare directly with
        // screen text. The log keeps every status since the test began, across all screens.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivityVoipCall.showCallStatus"))
            all.add(item.msg.replace("CALL: ", ""));
        return all;
    }

    private boolean logged(String tag, String text)
    {
        // Matches by contains rather than equality, so callers can check a prefix such as "call
        // ended with sip:4165550142@" without knowing the line's domain.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** The call screen closes one second after the call ends. */
    private void assertClosesAfterEnd()
    {
        idle();
        assertEquals("Call Ended...", status());
        // The screen must still be open at "Call Ended...", and finishing only after a full second
        // of looper time. Idling for less than a second would leave it open.
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
    }

    @Test
    public void voipCallOutDialsRingsConnectsAndIsControlledUntilEnd() throws Exception
    {
        device(true);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startVoipHome();
        dial(home, DEST);
        Intent out = nextStarted();
        // Dialing from home must start the call screen with action CallOut and the dialed number
        // in the PhoneNo extra.
        assertEquals("CallOut", out.getAction());
        assertEquals(DEST, out.getStringExtra("PhoneNo"));

        open(out);
        assertEquals(DEST, text(R.id.lbl_PhoneNo));
        // On an outgoing call the answer button stays hidden from the start.
        assertEquals(View.GONE, v(R.id.btn_Answer).getVisibility());
        // The remote end takes 400 ms to ring back and 400 ms more to answer. Waiting for 00:01
        // therefore means the timer has run one second after the call was established.
        waitFor(() -> status().equals("On Call     00:01"));
        // The timer's statuses are not logged, so the first three entries are the call's progress
        // in order: connecting, ringing back, established.
        List<String> steps = shown();
        assertEquals("Connecting...", steps.get(0));
        assertEquals("Ringing...", steps.get(1));
        assertEquals("Call Established!", steps.get(2));

        // Mute follows the call's state
        touch(v(R.id.ll_mute));
        assertEquals(Lang.VOIPCALL_BTN_SPEAK, text(R.id.lbl_mute));
        touch(v(R.id.ll_mute));
        assertEquals(Lang.VOIPCALL_BTN_MUTE, text(R.id.lbl_mute));

        // Speaker switches the speakerphone
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        touch(v(R.id.ll_speaker));
        // SipAudioCall.setSpeakerMode switches AudioManager's speakerphone, so the shadow
        // AudioManager shows each toggle.
        assertTrue(audio.isSpeakerphoneOn());
        touch(v(R.id.ll_speaker));
        assertFalse(audio.isSpeakerphoneOn());

        // Hold and resume
        touch(v(R.id.ll_hold));
        // holdCall tells the listener at once, and v idles before reading, so the hold status can
        // be checked right after the touch.
        assertEquals("On Hold...", status());
        assertEquals(Lang.VOIPCALL_BTN_RESUME, text(R.id.lbl_hold));
        touch(v(R.id.ll_hold));
        assertEquals(Lang.VOIPCALL_BTN_HOLD, text(R.id.lbl_hold));
        // Resume calls onCallEstablished again and the running timer takes back the status. Its
        // seconds vary, so only the prefix is checked.
        waitFor(() -> status().startsWith("On Call "));

        // The keypad sends DTMF to the call, Hide goes back to the controls
        v(R.id.ll_keypad).performClick();
        assertEquals(1, ((ViewAnimator) v(R.id.ll_Control)).getDisplayedChild());
        assertEquals(View.VISIBLE, v(R.id.btn_HideKeypad).getVisibility());
        touch(v(R.id.ll_tone_7));
        touch(v(R.id.ll_tone_pound));
        // SipAudioCall logs a tone only while IN_CALL, mapping code 7 to '7' and code 11 to '#'.
        // Both lines reaching the log shows the keypad sent the right codes.
        assertTrue(logged("SipAudioCall", "DTMF 7 to sip:" + DEST + "@"));
        assertTrue(logged("SipAudioCall", "DTMF # to sip:" + DEST + "@"));
        v(R.id.btn_HideKeypad).performClick();
        assertEquals(0, ((ViewAnimator) v(R.id.ll_Control)).getDisplayedChild());

        v(R.id.btn_CallEnd).performClick();
        // End goes through endCall, which logs the peer URI before the listener hears onCallEnded.
        assertTrue(logged("SipAudioCall", "call ended with sip:" + DEST + "@"));
        assertClosesAfterEnd();
    }

    @Test
    public void voipCallInRingsAndIsAnsweredOrDeclined() throws Exception
    {
        device(true);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device's ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        startVoipHome();

        // ringIncoming returns the new call id, or null when no line is registered. It fires the
        // line's PendingIntent, which starts the Receive screen.
        assertNotNull(SipManager.ringIncoming("4165550177"));
        Intent in = nextStarted();
        assertEquals("Receive", in.getAction());
        open(in);
        assertEquals("4165550177", text(R.id.lbl_PhoneNo));
        assertEquals("Incoming Call...", status());
        // While the call rings only Answer and Decline are shown; End stays hidden until the call
        // is answered.
        assertEquals(View.GONE, v(R.id.btn_CallEnd).getVisibility());
        v(R.id.btn_Answer).performClick();
        // answerCall moves the ringing call to IN_CALL and calls onCallEstablished on the clicking
        // thread, so the status is already in the history.
        assertTrue(shown().contains("Call Established!"));
        assertEquals(View.GONE, v(R.id.btn_Answer).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.btn_CallEnd).getVisibility());
        waitFor(() -> status().startsWith("On Call "));
        // The headset key hangs up
        call.onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertClosesAfterEnd();

        // A second call, declined
        assertNotNull(SipManager.ringIncoming("4165550188"));
        // Each ring gets a new call id and its own screen. open replaces call, so the assertions
        // from here on read this second screen.
        open(nextStarted());
        assertEquals("4165550188", text(R.id.lbl_PhoneNo));
        v(R.id.btn_Decline).performClick();
        // Declining ends the ringing call through endCall. The logged URI uses the caller's number
        // at the registered line's domain.
        assertTrue(logged("SipAudioCall", "call ended with sip:4165550188@"));
        assertClosesAfterEnd();

        // A third, left ringing with the ringer up: Back closes the screen and the ringing stops
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertNotNull(SipManager.ringIncoming("4165550199"));
        // Built by hand instead of through open so the controller stays available for pause and
        // stop.
        ActivityController<ActivityVoipCall> screen = Robolectric.buildActivity(ActivityVoipCall.class, nextStarted()).setup();
        // The ringtone's media info and the ring volume above zero were set up earlier in this
        // test for this check.
        Ringtone ringing = ReflectionHelpers.getField(screen.get(), "ringTone");
        assertTrue(ringing.isPlaying());
        screen.get().onBackPressed();
        screen.pause().stop();
        // The check comes after Back, pause and stop, so it passes whichever of those steps stops
        // the ringtone.
        assertFalse(ringing.isPlaying());
    }

    @Test
    public void voipNotReadyCouldntInitialize() throws Exception
    {
        // No SIP on the device: the free-call path (type 2) can't start
        device(false);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home = startHome(PHONE);
        CallManager.doCall(home, DEST, 2);
        // The dialog appears asynchronously, hence the wait. getMessage gives a CharSequence, so
        // it is turned into a String before comparing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Lang.VOIP_COULDNT_INITIALIZE.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // SIP supported but no registration (the server gives no SIP account to an unknown line)
        device(true);
        UserPref.setClientKey("stale");
        Intent out = new Intent(app(), ActivityVoipCall.class).setAction("CallOut").putExtra("PhoneNo", DEST);
        // The screen is started directly with a CallOut intent rather than by dialing. The failure
        // must therefore show on the screen itself, as a toast followed by finishing.
        open(out);
        assertEquals(Lang.VOIP_COULDNT_INITIALIZE, ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void missingMicrophoneIsAskedForThenTheCallResumes() throws Exception
    {
        device(true);
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startVoipHome();
        // Drops the activities started during login, so the loop below sees only what dialing
        // started.
        shadowOf(app()).clearNextStartedActivities();
        dial(home, DEST);
        // Waits for a request with code 9, the same code delivered back to
        // onRequestPermissionsResult below.
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null
                && shadowOf(home).getLastRequestedPermission().requestCode == 9);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission prompt has been started, no call
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            assertFalse("CallOut".equals(i.getAction()));

        // Granted in the shadow before the result is delivered, so any permission check made after
        // the result sees the microphone as granted.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent out = nextStarted();
        assertEquals("CallOut", out.getAction());
        assertEquals(DEST, out.getStringExtra("PhoneNo"));
    }
}
