/*
 * Forwards the text of an SMS Retriever broadcast to the login screen's static instance. It
 * ignores other actions, broadcasts without extras and null messages, and it does nothing while no
 * login activity is alive or the login activity is finishing.
 */
package ca.pelvoria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import ca.pelvoria.Activities.ActivityLogin;
import evviVel.Utilities.Logging;

/**
 * Receives the SMS Retriever broadcast and hands the message to the login screen, when it is up.
 */
public class SmsListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
            String message = intent.getExtras().getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            // Only the arrival is logged; the message text itself is never written to the log.
            Logging.logDebug("SmsListener.onReceive", "SMS received");
            if (message != null && ActivityLogin.loginInstance != null && !ActivityLogin.loginInstance.isFinishing()) {
                ActivityLogin.loginInstance.SmsReceived(message);
            }
        }
    }
}
