/*
 * Runs the app's main screen: a toolbar with the line balance, a navigation drawer whose header
 * and menu are filled from user preferences and Lang strings, a call-type spinner, and a page area
 * that PageManager switches between pages. onCreate builds the views and loads the dialer page.
 * onPostResume refreshes the balance and, on its first run, starts the startup tasks and
 * recalculates the call type two seconds later, off the UI thread. Back-stack changes swap the
 * toolbar's navigation button between popping a fragment and opening the drawer. Permission
 * results are routed to the contact, VoIP and call controllers, and the static _instance lets
 * other classes reach the activity.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ca.pelvoria.R;

import java.util.Timer;
import java.util.TimerTask;

import evviVel.Adapters.CallTypeSpinnerAdapter;
import evviVel.Controllers.CallManager;
import evviVel.Controllers.ContactManager;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Registers itself as the listener for both drawer menu clicks and fragment back-stack changes, so
 * those callbacks arrive as methods of this class.
 */
public class ActivityHome extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener
{
    /**
     * Set at the start of onCreate, so it always refers to the most recently created instance; the
     * logout handler, the startup tasks and the toolbar's back handler all read it.
     */
    public static AppCompatActivity _instance;               // Instance of this activity to be easily accessed by other classes

    private Toolbar mToolbar;                               // Toolbar instance
    /**
     * Per instance, so a recreated activity runs the startup tasks and the delayed call-type
     * update again on its first resume.
     */
    private Boolean FirstExecution = true;                  // Is the onPostResume executed for the first time ?

    Button btnLogout;                                       // Logout button
    private Spinner spinCallType;                           // Call Type Spinner
    /**
     * True until the spinner's first onItemSelected callback, which reports the selection made in
     * onCreate; that callback stores the call type but skips the Wi-Fi and VoIP handling.
     */
    private Boolean SpinnerFirstSelection = true;
    /**
     * Kept as a field because onPostCreate and onBackStackChanged call syncState on it to redraw
     * the hamburger icon.
     */
    private ActionBarDrawerToggle mDrawerToggle;            // Drawer toggle for showing hamburger instead of back button
    private DrawerLayout mNavigationDrawer;
    private TextView lblToolBarBalance;                     // User balance displayed in toolbar


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        Logging.logDebug ("ActivityHome.onCreate", "Start OnCreate");
        super.onCreate (savedInstanceState);
        // Assigned before any view setup, so code that reads _instance during creation gets this
        // activity.
        _instance = this;

        //initialize the user Preference Files
        UserPref.Init ();

        //load home page with drawer and main tab
        this.setContentView(R.layout.activity_home);
        mToolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolbar);
        // The toolbar's own title is turned off; the balance label takes that space and is filled
        // in onPostResume.
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        lblToolBarBalance = findViewById (R.id.txtBalance);
        mToolbar.setBackgroundColor (UiColors.getColor(UiColors.TITLE_BAR));
        // From here on, every push or pop of a fragment calls onBackStackChanged, which picks the
        // toolbar's navigation action.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        mNavigationDrawer = findViewById (R.id.drawer_layout);

        // Links the drawer to the toolbar so the navigation icon opens it; the two overrides only
        // call the base behaviour.
        mDrawerToggle = new ActionBarDrawerToggle(this, mNavigationDrawer, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // As a drawer listener, the toggle follows the drawer's slide and open or closed state.
        mNavigationDrawer.addDrawerListener(mDrawerToggle);

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView !=null) {
            navigationView.setNavigationItemSelectedListener(this);
            // The drawer header is the first header view; the phone, balance and logout views are
            // looked up inside it, not in the activity layout.
            View headerView = navigationView.getHeaderView(0);

            TextView phoneView = headerView.findViewById(R.id.lblUserPhoneNo);
            TextView balanceView = headerView.findViewById(R.id.lblUserBalance);
            btnLogout = headerView.findViewById(R.id.btnLogout);
            phoneView.setText(Lang.MENU_PHONE + " # :    " + UserPref.getRegisteredNo());
            // With a stored balance of 12.5 the label reads MENU_BALANCE followed by ":   $ 12.5";
            // it is set once here and not refreshed on resume.
            balanceView.setText(Lang.MENU_BALANCE + ":   $ " + UserPref.getLineBalance());

            Menu navigationMenu = navigationView.getMenu();
            // The titles from the menu resource are replaced with the current Lang strings, one
            // item ID per menu entry.
            navigationMenu.findItem(R.id.nav_AddFunds).setTitle (Lang.MENU_ADDFUNDS);
            navigationMenu.findItem(R.id.nav_BillingUpdate).setTitle(Lang.BILLING_HEADING);
            navigationMenu.findItem(R.id.nav_CallOptions).setTitle(Lang.MENU_CALLOPTIONS);
            navigationMenu.findItem(R.id.nav_CallRates).setTitle(Lang.MENU_CALLRATES);
            navigationMenu.findItem(R.id.nav_InviteFriends).setTitle(Lang.MENU_INVITEFRIENDS);
            navigationMenu.findItem(R.id.nav_AboutUs).setTitle(Lang.MENU_ABOUTUS);

            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // _instance is passed because inside this listener this is the anonymous click
                    // listener, not the activity.
                    Utils.Logout(_instance);
                }
            });
        }

        // Override Drawer background
        navigationView.setBackgroundColor (UiColors.getColor(UiColors.SIDE_BAR_BG));

        // PageManager gets the activity here, before the first setPage call on the next line.
        PageManager.Init (this);

        //load & set dialer page
        PageManager.setPage(PageManager.PAGE.DIALER);

        // Call type spinner setup
        spinCallType = findViewById (R.id.spin_call_type);
        final CallTypeSpinnerAdapter adapterCallType = new CallTypeSpinnerAdapter (this);
        spinCallType.setAdapter (adapterCallType);
        // The stored call type ID is mapped to its adapter position, so the spinner opens on the
        // saved choice.
        spinCallType.setSelection (adapterCallType.findItemPositionById(UserPref.getCallType()));
        spinCallType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
                CallTypeSpinnerAdapter.CallTypeItem item = (CallTypeSpinnerAdapter.CallTypeItem) adapterCallType.getItem (position);
                Logging.logDebug ("ActivityHome.CallTypeUpdated", "Item selected: " + item.getTitle() + " ID: " + item.getTypeId());
                // Saved before the first-selection check, so even the first callback persists the
                // type.
                UserPref.setCallType (item.getTypeId());

                // The first callback only clears the flag and returns; later selections, by the
                // user or by UpdateCallType, go on to the Wi-Fi and VoIP handling.
                if (SpinnerFirstSelection != false){
                    SpinnerFirstSelection = false;
                    return;
                }

                // Local access turns Wi-Fi calling off. VoIP only fetches the VoipManager instance.
                if (item.getTypeId() == UserPref.CALL_TYPE_LOCALACCESS)
                    UserPref.setUseWifiCalling(false);
                else if (item.getTypeId() == UserPref.CALL_TYPE_VOIP){
                    VoipManager.getInstance();
                }
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent)
            {
            }
        });

        //check if new version is available or not?
        if (AppSettings.NewerAppVersionAvailable()){
            // Captured because inside the dialog listener this refers to the listener, not the
            // activity.
            final AppCompatActivity ThisActivity = this;
            // Two-button dialog: OK opens the app's store page, and Dismiss has a null listener,
            // so it only closes the dialog.
            Utils.showDialog(this, String.format(Lang.GEN_NEW_VERSION_AVAILABLE, App.Name),
                    Lang.GEN_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.OpenPlayStorePage(ThisActivity);
                        }
                    }, Lang.GEN_DISMISS, null
                    );
        }


        Logging.logDebug ("ActivityHome.onCreate", "End of OnCreate");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the state is restored, so the toggle icon matches whether the drawer came
        // back open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostResume ()
    {
        super.onPostResume();
        // Refreshed on every resume, so a balance changed on another screen shows when the user
        // returns.
        lblToolBarBalance.setText("$ " + UserPref.getLineBalance());

        // Cleared before the startup work, so later resumes of this instance only refresh the
        // balance.
        if (FirstExecution){
            FirstExecution = false;
            //execute startup tasks
            Startup.applicationStartup(_instance);
            //force to update call type
            new java.util.Timer().schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // The timer fires on its own background thread, so the call-type
                            // update is posted back to the UI thread, where the spinner is
                            // changed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UpdateCallType (); // Update spinner value (Call type)
                                }
                            });
                        }
                    },
                    2000
            );
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logging.logInfo("ActivityHome.onDestroy","Activity is destroying");
        // Unregisters VoIP each time this activity is destroyed, including a recreation after a
        // configuration change.
        VoipManager.getInstance().unRegister();
    }

    @Override
    public void onBackPressed ()
    {
        // Back first closes an open drawer; only with the drawer shut does it reach the default
        // handling, which pops fragments or finishes the activity.
        if(mNavigationDrawer.isDrawerOpen(GravityCompat.START)) {
            mNavigationDrawer.closeDrawer(GravityCompat.START);

        }else{
            super.onBackPressed ();
        }

    }

    @Override
    public void onBackStackChanged() {

        // With one or more fragments on the back stack the up arrow appears and pops one fragment;
        // at zero the button opens the drawer.
        boolean canback = getSupportFragmentManager().getBackStackEntryCount()>0;
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(canback);

        if (canback){
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHome._instance.getSupportFragmentManager().popBackStack();
                }
            });

        }else {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNavigationDrawer.openDrawer(GravityCompat.START);
                }
            });
            // Redraws the hamburger in place of the up arrow once the stack is empty.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id==R.id.nav_AddFunds){
            PageManager.setPage(PageManager.PAGE.ADD_FUNDS, null, true);
        } else if (id==R.id.nav_BillingUpdate){
            PageManager.setPage(PageManager.PAGE.BILLING_UPDATE, null, true);
        } else if (id==R.id.nav_CallOptions){
            PageManager.setPage(PageManager.PAGE.CALL_OPTIONS, null, true);
        } else if (id==R.id.nav_CallRates){
            PageManager.setPage(PageManager.PAGE.RATES, null, true);
        } else if (id==R.id.nav_InviteFriends){
            PageManager.setPage(PageManager.PAGE.INVITE_FRIENDS, null, true);
        } else if (id==R.id.nav_AboutUs){
            PageManager.setPage(PageManager.PAGE.ABOUT_US, null, true);
        }
        //close navigation drawer
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes for every item, even an ID that matches no branch; returning true
        // marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        // Logs every key event before normal dispatch; the return value of the base method is
        // unchanged.
        Logging.logInfo ("ActivityHome.dispatchKeyEvent", "Key Dispatched" +
                "    Code:" + event.getKeyCode () +
                "  Action:" + event.getAction () +
                "   Flag:" + event.getFlags ());

        return super.dispatchKeyEvent (event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        // Canceled key-ups are not logged but are still passed on.
        if (!event.isCanceled ()) {
            Logging.logInfo ("ActivityHome.onKeyUp", "onKeyUp Called: " + keyCode);
        }

        return super.onKeyUp (keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array means the request was interrupted, and nothing is handled.
        if (grantResults.length > 0) {
            // permissions and grantResults share indexes, so each permission of one request is
            // handled on its own; with REQUEST_CONTACTS_AND_SIP and both granted, contacts are
            // synced and VoipManager is told SIP is allowed.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logging.logDebug("ActivityHome.onRequestPermissionsResult", "Permission Granted: " + permissions[i] + " RequestCode:" + requestCode);
                    if (permissions[i].equals (Manifest.permission.WRITE_CONTACTS)
                            && (requestCode == AppPermissions.REQUEST_WRITE_CONTACTS
                                ||requestCode == AppPermissions.REQUEST_CONTACTS_AND_SIP)) {
                        Startup.addAccessNoContactIfNotExist();
                        ContactManager.SyncInBackground();
                    } else if (permissions[i].equals (Manifest.permission.USE_SIP)
                            && (requestCode == AppPermissions.REQUEST_USE_SIP
                                ||requestCode == AppPermissions.REQUEST_CONTACTS_AND_SIP)) {
                        VoipManager.getInstance().sipPermissionResponse(true);
                    } else if (permissions[i].equals (Manifest.permission.CALL_PHONE)
                            && (requestCode == AppPermissions.REQUEST_CALL_PHONE)) {
                            CallManager.dialLocalAccess();
                    } else if (permissions[i].equals(Manifest.permission.READ_CONTACTS)){
                        // After a contacts-screen or invite request, the matching page opens after
                        // 100 ms; a READ_CONTACTS grant under any other request code only starts a
                        // background sync.
                        if (requestCode == AppPermissions.REQUEST_READ_CONTACTS_CONT) {
                            new setPageTimer(100, PageManager.PAGE.CONTACTS);
                        } else if (requestCode == AppPermissions.REQUEST_READ_CONTACTS_INVITE) {
                            new setPageTimer(100, PageManager.PAGE.INVITE_FRIENDS);
                        } else {
                            ContactManager.SyncInBackground();
                        }
                    } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && requestCode == AppPermissions.REQUEST_RECORD_AUDIO) {
                        CallManager.resumeVoipCall();
                    }
                }else{
                    Logging.logDebug("ActivityHome.onRequestPermissionsResult", "Permission Denied: " + permissions[i] + " RequestCode:" + requestCode);
                    // Only a SIP denial under REQUEST_USE_SIP is reported to VoipManager; other
                    // denials are only logged.
                    if (permissions[i].equals(Manifest.permission.USE_SIP)&&(requestCode == AppPermissions.REQUEST_USE_SIP)) {
                        VoipManager.getInstance().sipPermissionResponse(false);
                    }
                }
            }

        }else{
            Logging.logDebug("ActivityHome.onRequestPermissionsResult", "No permission granted");

        }

    }

    /**
     * A one-shot Timer that schedules its page switch as soon as it is constructed, so creating
     * one is enough; setPage then runs on the timer's own thread.
     */
    class setPageTimer extends java.util.Timer {
        private final long delayMs;
        private final PageManager.PAGE mPage;
        setPageTimer(long delayMs, PageManager.PAGE page) {
            this.delayMs = delayMs;
            this.mPage = page;
            schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    PageManager.setPage(mPage);
                }
            }, delayMs);
        }
    }

    /**
     * Recalculates the call type off the UI thread and moves the spinner to it.
     */
    public void UpdateCallType ()
    {
        new AsyncTask<Void, Void, Integer> () {
            @Override
            protected Integer doInBackground (Void... params)
            {
                Logging.logDebug ("ActivityHome.UpdateCallType", "Calculating Call Type");
                // calculateCallType runs on the thread pool, so whatever work it does stays off
                // the UI thread.
                return CallManager.calculateCallType ();
            }

            @Override
            protected void onPostExecute (final Integer calculatedCallType)
            {
                Logging.logDebug ("ActivityHome.UpdateCallType", "Call Type calculated: " + calculatedCallType);
                // Moving to a new position fires onItemSelected, which stores the type and applies
                // the Wi-Fi or VoIP handling; if the position is unchanged, the spinner fires no
                // callback.
                spinCallType.setSelection (((CallTypeSpinnerAdapter) spinCallType.getAdapter()).findItemPositionById (calculatedCallType));
            }
        }.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Switches to the dialer page after 250 ms, with the switch run on a timer thread, not the UI
     * thread.
     */
    public void LoadDialer()
    {
        new Timer().schedule (new java.util.TimerTask() {
            @Override
            public void run() {
                PageManager.setPage(PageManager.PAGE.DIALER);
            }
        }, 250);
    }

}
