/*
 * Registers the line's SIP account with Android's SIP stack and places and takes calls through it.
 * getInstance calls Init every time. Init starts a background thread running Register unless a
 * registration is under way, SIP is unsupported or not permitted, or the profile is registered
 * with a fresh account. Register may first refresh the account through updateSipInfo, then opens a
 * new profile. The registration listener, or a Register that returns false, clears the registering
 * flag and wakes WaitForRegistration, while unRegister bumps generation so a Register still in
 * flight gives up.
 */
package evviVel.Controllers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;

import org.w3c.dom.Document;

import ca.pelvoria.Activities.ActivityVoipCall;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;
import evviVel.Utilities.WakeLocker;

/**
 * The line's SIP account on the device's SIP stack. The account (UserPref Sip*) comes from the
 * server's SipInfoGet and is fetched again once it is older than SipTimeOut minutes. Opening the
 * profile registers it, with an incoming-call PendingIntent that brings ActivityVoipCall with the
 * action "Receive". Registration runs on its own thread; WaitForRegistration waits for it.
 */
public class VoipManager
{
    private static final String TAG = "VoipManager";
    private static VoipManager _instance;

    private final Context context;
    private SipManager sipManager;
    private SipProfile sipProfile;
    /**
     * Set by Init and cleared by registrationEnded, both under this object's lock.
     * WaitForRegistration waits on it.
     */
    private boolean registering = false;
    // Bumped by unRegister so a registration still in flight is dropped.
    private int generation = 0;

    private VoipManager()
    {
        // Bound to App.context at creation; getInstance builds a new instance, with no manager or
        // profile, when App.context changes.
        context = App.context;
    }

    /**
     * The instance for the running application. Starts registration when SIP can be used and the
     * profile is not registered yet or the SIP account is due for a refresh.
     */
    public static synchronized VoipManager getInstance()
    {
        if (_instance == null || _instance.context != App.context)
            _instance = new VoipManager();
        // Called on every fetch, so getting the instance is enough to start registration when it
        // is due.
        _instance.Init();
        return _instance;
    }

    public static boolean isSipSupported()
    {
        // Both the SIP API and VoIP over it must be available on the device.
        return SipManager.isApiSupported(App.context) && SipManager.isVoipSupported(App.context);
    }

    /**
     * True when SIP is supported and the stored call type (VoIP), Wi-Fi calling, or, with
     * includeFreeCalls, the server's free on-net calls need it.
     */
    public static boolean EnablingSipRequired(boolean includeFreeCalls)
    {
        if (!isSipSupported())
            return false;
        return UserPref.getCallType() == UserPref.CALL_TYPE_VOIP || UserPref.getUseWifiCalling()
                || (includeFreeCalls && Boolean.TRUE.equals(AppSettings.AllowFreeCall));
    }

    private synchronized void Init()
    {
        // Returns at once while registering is set, so each instance runs at most one Register
        // thread at a time.
        if (registering || !isSipSupported() || !AppPermissions.hasPermission(Manifest.permission.USE_SIP))
            return;
        // Keeps a registered profile while the account is fresh. With SipTimeOut 60, an account
        // fetched 59 minutes ago is kept, and one fetched 60 minutes ago starts a new
        // registration.
        if (isRegistered() && UserPref.getSipUpdateMins() < UserPref.getSipTimeOut())
            return;
        registering = true;
        // Captures the generation now. If unRegister runs before Register takes the lock, the
        // numbers differ and Register drops out.
        final int gen = generation;
        new Thread(new Runnable()
        {
            public void run()
            {
                // A false result means no listener callback will come, so the flag is cleared
                // here; on true the listener clears it.
                if (!Register(gen))
                    registrationEnded();
            }
        }, "VoipManager.Init").start();
    }

    /**
     * Fetches the SIP account when it is missing or old, then opens the profile. False when no
     * registration was started.
     */
    private boolean Register(int gen)
    {
        try
        {
            // Fetches when no user is stored or the account is at or past SipTimeOut minutes old.
            // A failed fetch leaves the old values in place.
            if (UserPref.getSipUser().isEmpty() || UserPref.getSipUpdateMins() >= UserPref.getSipTimeOut())
                updateSipInfo();
            // A profile needs both a user and a proxy, so without them the thread ends and clears
            // registering.
            if (UserPref.getSipUser().isEmpty() || UserPref.getSipProxy().isEmpty())
            {
                Logging.logInfo(TAG, "No SIP account");
                return false;
            }
            synchronized (this)
            {
                // unRegister ran after Init captured gen, so this registration is abandoned.
                if (gen != generation)
                    return false;
                if (sipManager == null)
                    sipManager = SipManager.newInstance(context);
                // Closes the previous profile before building its replacement, so only one profile
                // stays open.
                if (sipProfile != null)
                    sipManager.close(sipProfile.getUriString());
                // The proxy serves both as the SIP domain and as the outbound proxy.
                sipProfile = new SipProfile.Builder(UserPref.getSipUser(), UserPref.getSipProxy())
                        .setPassword(UserPref.getSipPwd())
                        .setOutboundProxy(UserPref.getSipProxy())
                        .build();
                Intent intent = new Intent(context, ActivityVoipCall.class);
                intent.setAction("Receive");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // registrations. FLAG_MUTABLE lets the SIP stack add the incoming call's details,
                // which takeAudioCall later reads.
                PendingIntent incomingCall = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Registration continues asynchronously, and its outcome arrives on
                // registrationListener.
                sipManager.open(sipProfile, incomingCall, registrationListener);
            }
            return true;
        }
        catch (Exception ex)
        {
            Logging.logError(TAG + ".Register", ex);
            return false;
        }
    }

    private void updateSipInfo()
    {
        // Runs on the registration thread, because the MobileAPI call blocks on the network.
        String response = MobileAPI.SipInfoGet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                UserPref.getRegisteredNo());
        Document doc = Utils.getXmlDocument(response);
        // A missing document, a missing ResultId or a ResultId other than 1 counts as failure and
        // leaves the stored account unchanged.
        if (doc == null || doc.getElementsByTagName("ResultId").getLength() == 0
                || !doc.getElementsByTagName("ResultId").item(0).getTextContent().trim().equals("1"))
        {
            Logging.logInfo(TAG, "SipInfoGet failed: " + response);
            return;
        }
        // A reply with ResultId 1 must carry all four tags. A missing one throws out to Register's
        // catch, which logs it and ends the attempt.
        UserPref.setSipUser(doc.getElementsByTagName("SipUser").item(0).getTextContent());
        UserPref.setSipPwd(doc.getElementsByTagName("SipPwd").item(0).getTextContent());
        UserPref.setSipProxy(doc.getElementsByTagName("SipProxy").item(0).getTextContent());
        UserPref.setSipTimeOut(doc.getElementsByTagName("SipTimeOut").item(0).getTextContent().trim());
        UserPref.setSipUpdateTimeMs();
    }

    private final SipRegistrationListener registrationListener = new SipRegistrationListener()
    {
        public void onRegistering(String localProfileUri)
        {
            Logging.logDebug(TAG, "Registering " + localProfileUri);
        }

        public void onRegistrationDone(String localProfileUri, long expiryTime)
        {
            Logging.logInfo(TAG, "Registered " + localProfileUri);
            // Success and failure both end the wait in WaitForRegistration; neither outcome
            // retries.
            registrationEnded();
        }

        public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage)
        {
            Logging.logInfo(TAG, "Registration failed " + localProfileUri + ": " + errorCode + " " + errorMessage);
            registrationEnded();
        }
    };

    private synchronized void registrationEnded()
    {
        registering = false;
        // Wakes every thread blocked in WaitForRegistration.
        notifyAll();
    }

    /**
     * Waits up to ms for a registration in progress to end. Returns at once when none is.
     */
    public synchronized void WaitForRegistration(long ms)
    {
        // Waits against a fixed deadline so early wake-ups do not stretch the total. With ms 5000,
        // a wake after 2000 ms leaves 3000 ms to wait.
        long end = System.currentTimeMillis() + ms;
        long left = ms;
        while (registering && left > 0)
        {
            try
            {
                // wait releases the lock, which lets registrationEnded run and notify.
                wait(left);
            }
            catch (InterruptedException e)
            {
                // An interrupt returns at once, even if registration may still be in progress.
                return;
            }
            left = end - System.currentTimeMillis();
        }
    }

    public synchronized boolean isRegistered()
    {
        // Asks the SIP stack each time rather than relying on the listener's last callback.
        return sipManager != null && sipProfile != null && sipManager.isRegistered(sipProfile.getUriString());
    }

    /**
     * Registered (SIP supported and permitted), and with checkNetwork also connected.
     */
    public boolean isVoipReady(boolean checkNetwork)
    {
        // Not synchronized itself; isRegistered takes the lock.
        return isSipSupported() && AppPermissions.hasPermission(Manifest.permission.USE_SIP) && isRegistered()
                && (!checkNetwork || Network.isConnected());
    }

    public synchronized void unRegister()
    {
        // Invalidates any Register thread that has not yet opened its profile.
        generation++;
        if (sipManager != null && sipProfile != null)
        {
            Logging.logInfo(TAG, "Unregistering " + sipProfile.getUriString());
            sipManager.close(sipProfile.getUriString());
        }
        // With the profile gone, isRegistered is false and startAudioCall throws until a later
        // Init registers again.
        sipProfile = null;
    }

    /**
     * The answer to the USE_SIP request: granted registers; denied leaves VoIP unusable, so a
     * stored VoIP call type falls back as at start-up (local access with an access number,
     * otherwise callback) and Wi-Fi calling is turned off.
     */
    public void sipPermissionResponse(boolean granted)
    {
        if (granted)
        {
            Init();
            return;
        }
        // With no default access number the call type becomes callback; with one, it becomes local
        // access.
        if (UserPref.getCallType() == UserPref.CALL_TYPE_VOIP)
            UserPref.setCallType(UserPref.getDefaultAccessNo().isEmpty() ? UserPref.CALL_TYPE_CALLBACK : UserPref.CALL_TYPE_LOCALACCESS);
        UserPref.setUseWifiCalling(false);
    }

    /**
     * Calls phoneNo at the SIP account's domain; the listener follows the call.
     */
    public SipAudioCall startAudioCall(String phoneNo, SipAudioCall.Listener listener) throws SipException
    {
        SipProfile profile;
        synchronized (this)
        {
            // Reads the profile under the lock, then dials without holding it.
            profile = sipProfile;
        }
        if (profile == null)
            throw new SipException("Not registered");
        // The callee is phoneNo at the profile's SIP domain, so 123 on domain d becomes sip:123@d.
        // The stored SipTimeOut value is passed as the call timeout.
        SipAudioCall call = sipManager.makeAudioCall(profile.getUriString(), "sip:" + phoneNo + "@" + profile.getSipDomain(),
                listener, UserPref.getSipTimeOut());
        startBlueTooth(context);
        return call;
    }

    /**
     * Takes the ringing call named by the incoming-call intent and keeps the device awake for it.
     */
    public SipAudioCall receiveAudioCall(Intent intent, SipAudioCall.Listener listener) throws SipException
    {
        // Keeps the device awake before the call is taken.
        WakeLocker.acquire(context);
        // The intent must be the one the SIP stack delivered through the Receive PendingIntent set
        // up in Register.
        SipAudioCall call = sipManager.takeAudioCall(intent, listener);
        startBlueTooth(context);
        return call;
    }

    /** Sends call audio to a Bluetooth headset when one is available. */
    public static void startBlueTooth(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Audio moves to a SCO headset only when one can be used outside a phone call; otherwise
        // it stays on the device.
        if (audioManager.isBluetoothScoAvailableOffCall())
        {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    public static void stopBluetooth(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Touches SCO only when it is on, undoing startBlueTooth.
        if (audioManager.isBluetoothScoOn())
        {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
