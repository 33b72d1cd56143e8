// Stand-in for the platform's android.net.sip.SipException (the device's SIP stack, in no android-all).
package android.net.sip;

/**
 * Only the message constructor exists here, while the platform class also has no-argument and
 * cause-taking ones.
 */
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
