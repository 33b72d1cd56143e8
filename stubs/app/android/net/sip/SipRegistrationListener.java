// Stand-in for the platform's android.net.sip.SipRegistrationListener (the device's SIP stack, in no
// android-all): told by the stand-in SipManager how the registration of an opened profile goes.
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
