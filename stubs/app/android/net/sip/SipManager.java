// Stand-in for the platform's android.net.sip.SipManager (the device's SIP stack, in no android-all).
// SIP support follows the device's PackageManager features FEATURE_SIP / FEATURE_SIP_VOIP. Opening a
// profile registers it (on the stack's own thread, telling the listener); a profile with a user, a
// password and a domain is accepted. makeAudioCall needs a registered profile and starts a call that the
// remote end walks through calling, ringing back and established. ringIncoming (the host's part: a test
// or the start example) rings the registered line: it fires the line's incoming-call PendingIntent with
// the call id, and takeAudioCall hands out that ringing call.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SipManager {
    private static final String TAG = "SipManager";
    /** The incoming-call intent's extra naming the call, as the platform's. */
    private static final String EXTRA_CALL_ID = "android:sipCallID";
    /** SipErrorCode.INVALID_CREDENTIALS */
    private static final int INVALID_CREDENTIALS = -8;

    private static class Line {
        SipProfile profile;
        PendingIntent incomingCallIntent;
        boolean registered;
    }

    // The device's SIP service: one per application (a new application is a new device).
    private static Context device;
    private static final Map<String, Line> lines = new HashMap<>();
    private static final Map<String, SipAudioCall> ringing = new HashMap<>();
    private static int lastCallId;

    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP) && isApiSupported(context);
    }

    /** Null when the device has no SIP API, as on the platform. */
    public static SipManager newInstance(Context context) {
        if (!isApiSupported(context)) return null;
        Context app = context.getApplicationContext();
        synchronized (lines) {
            if (device != app) {
                device = app;
                lines.clear();
                ringing.clear();
            }
        }
        return new SipManager(app);
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     final SipRegistrationListener listener) throws SipException {
        if (localProfile == null || incomingCallPendingIntent == null) throw new SipException("profile and intent are required");
        final Line line = new Line();
        line.profile = localProfile;
        line.incomingCallIntent = incomingCallPendingIntent;
        final String uri = localProfile.getUriString();
        synchronized (lines) {
            lines.put(uri, line);
        }
        // Registration here contacts no server. It succeeds when the profile has a non-empty
        // password and is still the line for its URI, and the expiry is always one hour ahead; on
        // the platform the SIP server decides both.
        new Thread(new Runnable() {
            public void run() {
                if (listener != null) listener.onRegistering(uri);
                String pwd = line.profile.getPassword();
                synchronized (lines) {
                    line.registered = lines.get(uri) == line && pwd != null && !pwd.isEmpty();
                }
                Log.i(TAG, uri + (line.registered ? " registered" : " refused"));
                if (listener == null) return;
                if (line.registered) listener.onRegistrationDone(uri, System.currentTimeMillis() + 3600 * 1000L);
                else listener.onRegistrationFailed(uri, INVALID_CREDENTIALS, "invalid credentials");
            }
        }, "sip-register").start();
    }

    public boolean isOpened(String localProfileUri) {
        synchronized (lines) {
            return lines.containsKey(localProfileUri);
        }
    }

    public boolean isRegistered(String localProfileUri) {
        synchronized (lines) {
            Line line = lines.get(localProfileUri);
            return line != null && line.registered;
        }
    }

    public void close(String localProfileUri) {
        synchronized (lines) {
            Line line = lines.remove(localProfileUri);
            if (line != null) line.registered = false;
        }
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener,
                                      int timeout) throws SipException {
        Line line;
        synchronized (lines) {
            line = lines.get(localProfileUri);
        }
        if (line == null || !line.registered) throw new SipException("not registered: " + localProfileUri);
        SipProfile peer;
        try {
            peer = SipProfile.fromUri(peerProfileUri);
        } catch (ParseException e) {
            throw new SipException(e.getMessage());
        }
        SipAudioCall call = new SipAudioCall(context, line.profile);
        call.setListener(listener);
        Log.i(TAG, "calling " + peerProfileUri);
        call.callOut(peer);
        return call;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        // Only the call id extra is read, while the platform's incoming-call intent also carries
        // the session offer that takeAudioCall uses.
        String callId = incomingCallIntent == null ? null : incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        SipAudioCall call;
        synchronized (lines) {
            call = ringing.remove(callId);
        }
        if (call == null || !call.isRingingIn()) throw new SipException("no ringing call " + callId);
        call.setListener(listener);
        return call;
    }

    /**
     * Rings the registered line from callerUserName: fires the line's incoming-call PendingIntent
     * with the new call's id. Returns the call id, or null when no line is registered.
     */
    public static String ringIncoming(String callerUserName) {
        Line line = null;
        String callId;
        synchronized (lines) {
            for (Line l : lines.values()) {
                if (l.registered) line = l;
            }
            if (line == null) return null;
            callId = String.valueOf(++lastCallId);
        }
        SipAudioCall call = new SipAudioCall(device, line.profile);
        try {
            call.ringIn(new SipProfile.Builder(callerUserName, line.profile.getSipDomain()).build());
            synchronized (lines) {
                ringing.put(callId, call);
            }
            line.incomingCallIntent.send(device, 0, new Intent().putExtra(EXTRA_CALL_ID, callId));
        } catch (ParseException | PendingIntent.CanceledException e) {
            Log.e(TAG, "ring failed", e);
            return null;
        }
        Log.i(TAG, "call " + callId + " from " + callerUserName + " rings " + line.profile.getUriString());
        return callId;
    }
}
