/*
 * Switches the page shown in the home activity's main_frame among a fixed set of fragments keyed
 * by the PAGE enum. Init must run first: it builds the single instance, which takes the activity's
 * fragment manager and tags the first four tabs with their pages so that selecting a tab calls
 * setPage. Every static method goes through that instance and fails with a NullPointerException
 * before Init. setPage maps a PAGE to its fragment through getFragment and hands it to
 * replaceFragment, which commits the swap and either pushes it on the back stack or clears the
 * stack.
 */
package evviVel.Controllers;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.pelvoria.Activities.ActivityVoipCall;
import ca.pelvoria.Activities.FragmentAboutUs;
import ca.pelvoria.Activities.FragmentAddFunds;
import ca.pelvoria.Activities.FragmentBillingUpdate;
import ca.pelvoria.Activities.FragmentCallOptions;
import ca.pelvoria.Activities.FragmentContactPickerDialog;
import ca.pelvoria.Activities.FragmentContacts;
import ca.pelvoria.Activities.FragmentContactsDetails;
import ca.pelvoria.Activities.FragmentDialer;
import ca.pelvoria.Activities.FragmentInviteFriends;
import ca.pelvoria.Activities.FragmentMessages;
import ca.pelvoria.Activities.FragmentMessagesConversation;
import ca.pelvoria.Activities.FragmentRates;
import ca.pelvoria.Activities.FragmentRecentCalls;
import ca.pelvoria.Activities.FragmentTopup;
import ca.pelvoria.Activities.FragmentTopupConfirmation;

import ca.pelvoria.R;

import evviVel.Utilities.Logging;

public class PageManager
{
    /**
     * One fragment instance per page, created with the manager and reused on every visit, so each
     * keeps its fields between visits; a new Init creates a fresh set.
     */
    private ActivityVoipCall f_sip_call = new ActivityVoipCall();
    private FragmentDialer f_dialer = new FragmentDialer();
    private FragmentContacts f_contacts = new FragmentContacts();
    private FragmentContactsDetails f_contact_details = new FragmentContactsDetails();
    private FragmentContactPickerDialog f_dialog_contact_picker = new FragmentContactPickerDialog();
    private FragmentMessages f_messages = new FragmentMessages();
    private FragmentMessagesConversation f_messages_details = new FragmentMessagesConversation();
    private FragmentTopup f_topup = new FragmentTopup();
    private FragmentTopupConfirmation f_topup_confirm = new FragmentTopupConfirmation();
    private FragmentAddFunds f_add_funds = new FragmentAddFunds();
    private FragmentCallOptions f_call_options = new FragmentCallOptions();
    private FragmentRates f_rates = new FragmentRates();
    private FragmentInviteFriends f_invite_friends = new FragmentInviteFriends();
    private FragmentAboutUs f_about_us = new FragmentAboutUs();
    private FragmentRecentCalls f_recent_calls = new FragmentRecentCalls();
    private FragmentBillingUpdate f_billing_update = new FragmentBillingUpdate();


    /**
     * The single instance set by Init; each static method dereferences it.
     */
    private static PageManager _instance;
    private AppCompatActivity _homeActivity;
    private FragmentManager fragmentManager;


    public static void Init(AppCompatActivity home)
    {
        _instance = new PageManager(home);
    }

    private PageManager(AppCompatActivity activity)
    {
        _homeActivity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();

        InitTabs();
    }

    private void InitTabs()
    {
        // The tabs layout needs at least four tabs, because getTabAt returns null past the end and
        // the setTag calls would then throw.
        TabLayout tabLayout = _homeActivity.findViewById(R.id.tabs);
        tabLayout.getTabAt(0).setTag(PAGE.DIALER);
        tabLayout.getTabAt(1).setTag(PAGE.CONTACTS);
        tabLayout.getTabAt(2).setTag(PAGE.MESSAGES);
        tabLayout.getTabAt(3).setTag(PAGE.TOPUP);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                PageManager.setPage((PAGE) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            // Reselecting a tab also calls setPage. When a detail page is on screen, reselecting
            // Contacts replaces the contact details with the contacts list. Reselecting it while
            // the list itself is shown is skipped as already visible.
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                PageManager.setPage((PAGE) tab.getTag());
            }
        });

    }

    /**
     * Passes no arguments and adds no back stack entry, so the back stack is cleared.
     */
    public static void setPage(PAGE newPage)
    {
        setPage(newPage, null, false);
    }

    public static void setPage(PAGE newPage, Bundle bundle, Boolean preserveInBackStack)
    {
        // Tab pages are not navigation menu items, so the menu selection gets cleared for them
        boolean notMenuItem = newPage.equals(PAGE.DIALER) || newPage.equals(PAGE.RECENT_CALLS) || newPage.equals(PAGE.CONTACTS)
                || newPage.equals(PAGE.CONTACT_DETAILS) || newPage.equals(PAGE.MESSAGES) || newPage.equals(PAGE.MESSAGES_DETAILS)
                || newPage.equals(PAGE.TOPUP) || newPage.equals(PAGE.TOPUP_CONFIRM);
        _instance.replaceFragment(getFragment(newPage), bundle, notMenuItem, preserveInBackStack);
    }

    /**
     * Every PAGE value has a case, so a non-null page always yields its fragment. A PAGE value
     * added without a case would return null and fail at fragment.getClass() in replaceFragment.
     */
    public static Fragment getFragment(PAGE newPage)
    {
        Fragment fragment = null;
        switch (newPage)
        {
            case DIALER:
                fragment = _instance.f_dialer;
                break;
            case CONTACTS:
                fragment = _instance.f_contacts;
                break;
            case CONTACT_DETAILS:
                fragment = _instance.f_contact_details;
                break;
            case MESSAGES:
                fragment = _instance.f_messages;
                break;
            case MESSAGES_DETAILS:
                fragment = _instance.f_messages_details;
                break;
            case TOPUP:
                fragment = _instance.f_topup;
                break;
            case TOPUP_CONFIRM:
                fragment = _instance.f_topup_confirm;
                break;
            case ADD_FUNDS:
                fragment = _instance.f_add_funds;
                break;
            case CALL_OPTIONS:
                fragment = _instance.f_call_options;
                break;
            case RATES:
                fragment = _instance.f_rates;
                break;
            case INVITE_FRIENDS:
                fragment = _instance.f_invite_friends;
                break;
            case ABOUT_US:
                fragment = _instance.f_about_us;
                break;
            case RECENT_CALLS:
                fragment = _instance.f_recent_calls;
                break;
            case BILLING_UPDATE:
                fragment = _instance.f_billing_update;
                break;
        }
        return fragment;
    }

    /**
     * When the fragment is already in main_frame, compared by identity, this only logs, and the
     * bundle is not applied either.
     */
    private void replaceFragment(Fragment fragment, Bundle bundle, Boolean notMenuItem, Boolean preserve)
    {
        Logging.logDebug("PageManager.replaceFragment", "Replace fragment with:" + fragment.getClass().getSimpleName());
        if (getCurrentFragment() != fragment)
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (bundle != null) fragment.setArguments(bundle);

            fragmentTransaction.replace(R.id.main_frame, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Preserved pages go on the back stack so goBack can return to the page before them;
            // otherwise every entry is popped, and a later goBack has nothing to undo.
            if (preserve)
                fragmentTransaction.addToBackStack(null);
            else
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Allows committing after the activity has saved its state, where commit would throw,
            // at the cost of losing this change if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
            Logging.logDebug("PageManager.replaceFragment", "New fragment replaced:" + fragment.getClass().getSimpleName());

            if (notMenuItem) clearMenuSelection();

        }
        else
        {
            Logging.logDebug("PageManager.replaceFragment", "Fragment already visible:" + fragment.getClass().getSimpleName());
        }
    }

    /**
     * The page shown in main_frame.
     */
    private Fragment getCurrentFragment()
    {
        // Returns null when the manager holds no fragments, as before the first page is shown, so
        // the first setPage always replaces.
        if (fragmentManager.getFragments() != null && !fragmentManager.getFragments().isEmpty())
        {
            return fragmentManager.findFragmentById(R.id.main_frame);
        }
        return null;
    }

    /**
     * Pops every back stack entry, not just the top one, returning to the page shown before the
     * first preserved transaction; for example Messages, then LoadMessageDetails, then goBack
     * shows Messages again.
     */
    public static void goBack()
    {
        _instance.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void setTitle(String title)
    {
        TextView txtTitle = _instance._homeActivity.findViewById(R.id.txtTitle);
        FrameLayout l_DialerHeading = _instance._homeActivity.findViewById(R.id.l_DialerHeading);
        // An empty title shows the dialer heading in place of the text title; a null title throws
        // here.
        if (title.isEmpty())
        {
            l_DialerHeading.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.GONE);
        }
        else
        {
            l_DialerHeading.setVisibility(View.GONE);
            txtTitle.setVisibility(View.VISIBLE);

            txtTitle.setText(title);
        }
    }

    private void clearMenuSelection()
    {
        NavigationView navigationView = _homeActivity.findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Unchecks only the first checked item found, then stops.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).isChecked())
            {
                menu.getItem(i).setChecked(false);
                break;
            }
        }
    }

    public static void showContactPicker(Fragment targetFragment, String tag)
    {
        // Uses request code 1 and reuses the same picker instance for every call.
        _instance.f_dialog_contact_picker.setTargetFragment(targetFragment, 1);
        _instance.f_dialog_contact_picker.show(_instance.fragmentManager, tag);
    }

    /**
     * Sets the target only when one is given, with the same request code 1 as the contact picker.
     */
    private static void displayDialogFragment(DialogFragment dialogFragment, Fragment targetFragment, String tag)
    {
        if (targetFragment != null)
        {
            dialogFragment.setTargetFragment(targetFragment, 1);
        }
        dialogFragment.show(_instance.fragmentManager, tag);
    }


    /**
     * Values serve both as tab tags and as keys for getFragment.
     */
    public enum PAGE
    {
        DIALER,
        CONTACTS,
        CONTACT_DETAILS,
        MESSAGES,
        MESSAGES_DETAILS,
        TOPUP,
        TOPUP_CONFIRM,
        ADD_FUNDS,
        CALL_OPTIONS,
        RATES,
        INVITE_FRIENDS,
        ABOUT_US,
        RECENT_CALLS,
        BILLING_UPDATE
    }

    /**
     * Opens the conversation page with the contact's name, number and photo URI as arguments under
     * these keys, pushed on the back stack so goBack returns to the previous page. If the
     * conversation is already shown, replaceFragment skips the swap and these arguments are not
     * set.
     */
    public static void LoadMessageDetails(String name, String phoneNo, String photoUri)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Name", name);
        bundle.putString("PhoneNo", phoneNo);
        bundle.putString("PhotoUri", photoUri);
        setPage(PAGE.MESSAGES_DETAILS, bundle, true);
    }
}
