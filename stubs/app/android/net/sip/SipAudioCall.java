// Stand-in for the platform's android.net.sip.SipAudioCall and its Listener (the device's SIP stack, in no
// android-all): one audio call with its own state. An outgoing call is walked through calling, ringing
// back and established by the remote end on its own thread; an incoming call waits ringing until it is
// answered or ended. Answer, hold, resume and end change the state and tell the listener; mute, speaker
// (the AudioManager's speakerphone, as the platform sets it) and DTMF act on the call in progress.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class SipAudioCall {
    private static final String TAG = "SipAudioCall";
    /** How long the remote end takes for each step of an outgoing call. */
    static final long STEP_MS = 400;
    private static final String DTMF = "0123456789*#ABCD";

    private static final int READY = 0, CALLING = 1, RINGING_BACK = 2, INCOMING = 3, IN_CALL = 4, ENDED = 5;

    private final Context context;
    private final SipProfile localProfile;
    private SipProfile peerProfile;
    private Listener listener;
    private int state = READY;
    private boolean onHold;
    private boolean muted;

    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
            onChanged(call);
        }

        public void onCalling(SipAudioCall call) {
            onChanged(call);
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
            onChanged(call);
        }

        public void onRingingBack(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEnded(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallBusy(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallHeld(SipAudioCall call) {
            onChanged(call);
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }

    public SipAudioCall(Context context, SipProfile localProfile) {
        this.context = context;
        this.localProfile = localProfile;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized SipProfile getPeerProfile() {
        return peerProfile;
    }

    public synchronized boolean isInCall() {
        return state == IN_CALL;
    }

    public synchronized boolean isOnHold() {
        return onHold;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** Starts the outgoing call to peer; the remote end answers on its own thread. */
    void callOut(SipProfile peer) {
        synchronized (this) {
            peerProfile = peer;
            state = CALLING;
        }
        // The remote end here always rings back and answers after two STEP_MS waits; it never
        // reports busy or an error the way a real SIP peer can.
        new Thread(new Runnable() {
            public void run() {
                Listener l = listener();
                if (l != null) l.onCalling(SipAudioCall.this);
                pause();
                if (!move(CALLING, RINGING_BACK)) return;
                l = listener();
                if (l != null) l.onRingingBack(SipAudioCall.this);
                pause();
                if (!move(RINGING_BACK, IN_CALL)) return;
                Log.i(TAG, "answered by " + peerProfile.getUriString());
                l = listener();
                if (l != null) l.onCallEstablished(SipAudioCall.this);
            }
        }, "sip-call-" + peer.getUserName()).start();
    }

    /** Makes this a ringing incoming call from peer. */
    synchronized void ringIn(SipProfile peer) {
        peerProfile = peer;
        state = INCOMING;
    }

    synchronized boolean isRingingIn() {
        return state == INCOMING;
    }

    /**
     * timeout is ignored here, as in holdCall and continueCall, while the platform applies it to
     * the SIP transaction.
     */
    public void answerCall(int timeout) throws SipException {
        if (!move(INCOMING, IN_CALL)) throw new SipException("no incoming call to answer");
        Log.i(TAG, "answered call from " + peerProfile.getUriString());
        Listener l = listener();
        if (l != null) l.onCallEstablished(this);
    }

    public void endCall() throws SipException {
        synchronized (this) {
            if (state == READY || state == ENDED) return;
            state = ENDED;
            onHold = false;
        }
        Log.i(TAG, "call ended with " + peerProfile.getUriString());
        Listener l = listener();
        if (l != null) l.onCallEnded(this);
    }

    public void holdCall(int timeout) throws SipException {
        synchronized (this) {
            if (state != IN_CALL) throw new SipException("not in a call");
            onHold = true;
        }
        Listener l = listener();
        if (l != null) l.onCallHeld(this);
    }

    public void continueCall(int timeout) throws SipException {
        synchronized (this) {
            if (state != IN_CALL) throw new SipException("not in a call");
            onHold = false;
        }
        Listener l = listener();
        if (l != null) l.onCallEstablished(this);
    }

    public synchronized void toggleMute() {
        if (state == IN_CALL) muted = !muted;
    }

    public synchronized void setSpeakerMode(boolean speakerMode) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
    }

    /** code 0-9 are the digits, 10 '*', 11 '#', 12-15 A-D. */
    public synchronized void sendDtmf(int code) {
        // Only logs the tone; unlike the platform, nothing is sent on an audio stream.
        if (state == IN_CALL && code >= 0 && code < DTMF.length()) {
            Log.i(TAG, "DTMF " + DTMF.charAt(code) + " to " + peerProfile.getUriString());
        }
    }

    public synchronized void startAudio() {
        // Only logs; unlike the platform, no audio stream is started.
        if (state == IN_CALL) Log.i(TAG, "audio started for " + localProfile.getUriString());
    }

    /** Releases the call; a call still going is dropped without telling the listener. */
    public synchronized void close() {
        state = ENDED;
        onHold = false;
        listener = null;
    }

    private synchronized Listener listener() {
        return listener;
    }

    private synchronized boolean move(int from, int to) {
        if (state != from) return false;
        state = to;
        return true;
    }

    private static void pause() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
