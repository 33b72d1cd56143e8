/*
 * Plays dialer key clicks and call-progress tones through one cached ToneGenerator, rebuilt only
 * when a different audio stream is asked for. playTone runs the tone at once on the caller's
 * thread, or posts it to the main looper when there is a delay. Both paths end in the synchronized
 * startTone, which with clearTones guards the shared generator and its stream. clearTones releases
 * the native generator and should run when tones are no longer needed.
 */
package evviVel.Utilities;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the app's tones through one ToneGenerator. Tone numbers are ToneGenerator's (0-11 DTMF,
 * 15 backspace, 35 ringback, 40 busy). A new tone stops the one playing.
 */
public class ToneManager
{
    private static final int TONE_VOLUME = 80;             // ToneGenerator volume, 0 to 100
    private static final int KEY_TONE_MS = 150;            // Length of a dialer key tone

    private static ToneGenerator toneGenerator;
    /**
     * -1 matches no stream, so the first startTone always builds a generator.
     */
    private static int toneStream = -1;                     // Stream the generator was made for

    private ToneManager()
    {
    }

    /**
     * Short key tone for the dialer.
     */
    public static void playTone(int tone)
    {
        // A delay of 0 plays the tone synchronously on the caller's thread.
        playTone(tone, AudioManager.STREAM_DTMF, 0, KEY_TONE_MS);
    }

    /**
     * Plays tone on the given audio stream (0 voice call, 1 system: the loudspeaker) for
     * durationMs, starting after delayMs.
     */
    public static void playTone(final int tone, final int stream, int delayMs, final int durationMs)
    {
        Runnable start = new Runnable()
        {
            @Override
            public void run()
            {
                startTone(tone, stream, durationMs);
            }
        };

        // A delayed tone runs on the main thread whatever thread called. clearTones does not
        // cancel a posted tone; one that fires afterwards builds a new generator.
        if (delayMs > 0)
            new Handler(Looper.getMainLooper()).postDelayed(start, delayMs);
        else
            start.run();
    }

    /**
     * Stops the tone playing, if any, and frees the generator.
     */
    public static synchronized void clearTones()
    {
        if (toneGenerator != null)
        {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
            toneStream = -1;
        }
    }

    private static synchronized void startTone(int tone, int stream, int durationMs)
    {
        try
        {
            // For example, a ringback on stream 0 after key clicks on STREAM_DTMF releases the
            // DTMF generator and builds one for stream 0.
            if (toneGenerator == null || toneStream != stream)
            {
                // clearTones locks the same class monitor, which is reentrant, so calling it here
                // does not block.
                clearTones();
                toneGenerator = new ToneGenerator(stream, TONE_VOLUME);
                toneStream = stream;
            }
            toneGenerator.stopTone();
            toneGenerator.startTone(tone, durationMs);
        }
        catch (RuntimeException ex)
        {
            // The audio system may refuse a generator; the tone is only feedback
            Logging.logError("ToneManager.playTone", ex);
        }
    }
}
