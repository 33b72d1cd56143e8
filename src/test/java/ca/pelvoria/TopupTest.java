/*
 * Tests mobile top-up on the fourth tab of ActivityHome. A number, typed or picked from contacts,
 * finds its operators from the server; choosing one shows fixed amounts or a typed amount with its
 * range. Next opens FragmentTopupConfirmation with the quote, and Confirm sends the top-up and
 * refreshes the balance. MobileTopup's static operator list and active top-up are cleared before
 * each test because they outlive a single test. view and page call idle first so pending UI work
 * is done before reading, and dialogAfter waits past progress dialogs for the answer and dismisses
 * it.
 */
package ca.pelvoria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.FragmentTopup;
import ca.pelvoria.Activities.FragmentTopupConfirmation;
import evviVel.Controllers.MobileTopup;
import evviVel.Preferences.Lang;
import stubs.contacts.StandInContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mobile top-up from the Top-up tab, as a logged-in user. */
public class TopupTest extends AppTestBase
{
    private ActivityHome home;

    @Before
    public void openTopupTab() throws Exception
    {
        // Clears dialogs from earlier tests so getLatestAlertDialog sees only this test's.
        ShadowAlertDialog.reset();
        MobileTopup.OperatorList = null;
        MobileTopup.activeTopup = null;
        // The contact's number has a plus and spaces; picking it fills the field with digits only.
        StandInContactsProvider.addContact("Ana Ruiz", null, Phone.TYPE_MOBILE, "+52 55 1234 5678");
        home = startHome("4165550101");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
    }

    private <T extends View> T view(int id)
    {
        idle();
        return home.findViewById(id);
    }

    private Fragment page()
    {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private String dialogAfter(View button) throws Exception
    {
        // Resetting before the click keeps a dialog already shown from being taken as the answer.
        ShadowAlertDialog.reset();
        button.performClick();
        // ProgressDialog extends AlertDialog, so progress dialogs are skipped until the result
        // dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(d).getMessage());
        // The positive button closes the dialog, leaving the page beneath it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    private void operatorsFor(String phoneNo) throws Exception
    {
        ((EditText) view(R.id.txtMobileNo)).setText(phoneNo);
        view(R.id.btnFindOperator).performClick();
        // The operator spinner becomes visible only once the operators are back.
        waitFor(() -> view(R.id.spnOperator).getVisibility() == View.VISIBLE);
    }

    private void next() throws Exception
    {
        view(R.id.btnNext).performClick();
        // Waits until the main frame holds the confirmation fragment, which means the quote
        // arrived.
        waitFor(() -> page() instanceof FragmentTopupConfirmation);
    }

    @Test
    public void pickedNumberToppedUpWithQuoteConfirmAndBalanceRefreshed() throws Exception
    {
        // The picked number finds its operators; with several, the prompt comes first
        view(R.id.btnContacts).performClick();
        idle();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TopupContactPicker");
        ListView list = picker.getDialog().findViewById(R.id.lv_Contacts);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> view(R.id.spnOperator).getVisibility() == View.VISIBLE);
        assertEquals("525512345678", text(R.id.txtMobileNo));
        Spinner operators = view(R.id.spnOperator);
        // Three entries: the prompt at position 0, then the two operators.
        assertEquals(3, operators.getCount());
        assertEquals(Lang.TOPUP_LBL_SELECTOPERATOR, operators.getItemAtPosition(0));
        assertEquals(View.GONE, view(R.id.ll_Amount).getVisibility());

        // The second name is the second operator, with its fixed amounts
        operators.setSelection(2);
        assertEquals("Mexico - Movistar", operators.getSelectedItem());
        Spinner amounts = view(R.id.spnAmount);
        assertEquals(View.VISIBLE, view(R.id.ll_Amount).getVisibility());
        assertEquals(3, amounts.getCount());
        assertEquals("$ 10.00", amounts.getItemAtPosition(0));
        // Fixed amounts replace the typed amount, so its field stays hidden.
        assertEquals(View.GONE, view(R.id.tlAmount).getVisibility());

        // Next gets the quote: number, operator and amount with tax
        next();
        assertEquals("Mobile number: 525512345678", text(R.id.lblPhoneNo));
        assertEquals("Operator: Mexico - Movistar", text(R.id.lblOperator));
        // The quote includes tax: 176.19 less the 24.30 tax leaves 151.89, the amount the result
        // reports as sent.
        assertEquals("Amount: MXN 176.19  (Tax incl: MXN 24.30)", text(R.id.lblAmount));

        // Confirm tops up: the server's result, and the balance goes down
        assertTrue(dialogAfter(view(R.id.btnConfirm)).startsWith("Top-up of MXN 151.89 sent to 525512345678."));
        // The balance drops to zero after the top-up, and the page returns to FragmentTopup.
        assertEquals("$ 0.00", text(R.id.txtBalance));
        assertTrue(page() instanceof FragmentTopup);

        // A second top-up is refused for the short balance
        operatorsFor("525512345678");
        ((Spinner) view(R.id.spnOperator)).setSelection(1);
        ((EditText) view(R.id.txtAmount)).setText("5");
        // Position 1 is the first operator, which takes a typed amount; 5 is more than the 0.00
        // balance left.
        next();
        // The quote still opens; the short balance is refused only at Confirm, and the balance
        // stays at zero.
        assertEquals("Insufficient balance: 0.00 available, 5.00 needed", dialogAfter(view(R.id.btnConfirm)));
        assertEquals("$ 0.00", text(R.id.txtBalance));
    }

    @Test
    public void noOperatorForTheNumberAndAmountOutOfRange() throws Exception
    {
        // No operator: the server's text, and nothing to choose
        ((EditText) view(R.id.txtMobileNo)).setText("+33 6 12 34 56 78");
        // The number is reduced to its digits, 33612345678, in the server's reply.
        assertEquals("No mobile operators found for 33612345678", dialogAfter(view(R.id.btnFindOperator)));
        assertEquals(View.GONE, view(R.id.spnOperator).getVisibility());

        // A single operator is listed alone and chosen; its amount is typed within its range
        operatorsFor("876 555 0123");
        Spinner operators = view(R.id.spnOperator);
        // With one operator there is no prompt entry, and that operator is selected at once.
        assertEquals(1, operators.getCount());
        assertEquals("Jamaica - Digicel", operators.getSelectedItem());
        // This operator has no fixed amounts, so the amount spinner stays hidden and the amount is
        // typed.
        assertEquals(View.GONE, view(R.id.spnAmount).getVisibility());
        EditText amount = view(R.id.txtAmount);
        amount.setText("100.01");
        view(R.id.btnNext).performClick();
        // 100.01 is just above the 100.00 maximum, so the error sits on the field, the page stays
        // on FragmentTopup and no top-up starts.
        assertEquals("Please enter an amount from 5.00 to 100.00", String.valueOf(amount.getError()));
        assertTrue(page() instanceof FragmentTopup);
        assertNull(MobileTopup.activeTopup);

        amount.setText("100");
        next();
        // The quote is in the operator's currency, JMD, with the tax included in the total.
        assertEquals("Amount: JMD 12272.73  (Tax incl: JMD 2454.55)", text(R.id.lblAmount));
    }
}
