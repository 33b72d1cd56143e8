/*
 * Polls up to 500 times, sleeping 20 ms and idling the main looper each time, until the splash
 * screen starts another activity, which is then built from that same intent; print walks the view
 * tree depth first and skips invisible views together with their children.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.pelvoria.Activities.ActivitySplashScreen;
import ca.pelvoria.R;
import evviVel.Preferences.App;
import stubs.contacts.StandInContactsProvider;
import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: the host's part only. Starts the stand-in server on 127.0.0.1, registers the
 * stand-in contacts store, saves "ApiUrl" pointing at the server, launches ActivitySplashScreen
 * under Robolectric (the device), and prints each screen that shows with its texts.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StandInServer server = new StandInServer(App.getAppString(R.string.apiUser), App.getAppString(R.string.apiPwd));
        server.start();
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getSharedPreferences(App.PackageName + ".app.pref", 0).edit()
                .putString("ApiUrl", server.url()).commit();
        Activity screen = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        show(screen);
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        if (next != null)
            show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
        server.stop();
    }

    private static void show(Activity screen)
    {
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("   " + view.getClass().getSimpleName() + ": " + text.getText());
            else if (text.getHint() != null)
                System.out.println("   " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
