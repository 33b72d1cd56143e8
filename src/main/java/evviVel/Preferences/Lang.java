/*
 * Holds every user-visible phrase as a public static String that starts with an English default
 * and can be replaced at run time by text from the server. updateFromServer fetches the phrase XML
 * for AppSettings.LangResourcesVer and saves each child of the root whose tag names a String field
 * into a private preferences file. It then calls Init, which walks this class's public fields by
 * reflection and overwrites each static String field that has a saved value under its exact name.
 * Saved phrases persist, so Init at start-up restores them without a network call. Text read from
 * a field before Init runs keeps the older value.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The phrases shown by the app. Each field holds its English default; phrases saved from the
 * server (LangResources) are loaded over them by Init, matched by field name.
 */
public class Lang
{
    // General
    public static String GEN_OK = "OK";
    public static String GEN_DISMISS = "Dismiss";
    public static String GEN_PLEASE_WAIT = "Please wait...";
    public static String GEN_INTERNETREQUIRED = "%@ requires an internet connection. Please connect to the internet and try again.";
    public static String GEN_INVALID_SERVER_RESPONSE = "Invalid response from the server. Please try again later.";
    public static String GEN_NETWORKNOTAVAILABLE = "Network not available.";
    /**
     * The single %s is filled by the caller's String.format. Server text replaces this default
     * verbatim, so a replacement must keep the same placeholders the callers supply.
     */
    public static String GEN_NEW_VERSION_AVAILABLE = "A new version of %s is available. Would you like to update now?";
    public static String GEN_NOSERVER_CHECKINTERNET = "Could not reach the server. Please check your internet connection.";
    public static String GEN_NOTCONNECTTOSERVER = "Could not connect to the server.";
    public static String GEN_PROBLEM_PROCESSING = "There was a problem processing your request.";
    public static String GEN_CHECK_INPUT_RETRY = "Please check your input and try again.";

    // Start up
    public static String START_INITIALIZING = "Initializing...";
    public static String START_CHECKING_INTERNET = "Checking internet connection...";
    public static String START_APP_SETTING = "Loading application settings...";
    public static String START_USER_INFO = "Loading user information...";
    public static String START_LOGGING_IN = "Logging in...";
    public static String START_USER_SETTING = "Loading user settings...";
    public static String START_ACCESS_NO = "Getting access number...";

    // Login
    public static String LOGIN_BTN_ACTIVATE = "Activate";
    public static String LOGIN_BTN_LOGIN = "Login";
    public static String LOGIN_LBL_ENTERMOBILE = "Enter your mobile number";
    public static String LOGIN_LBL_ENTER_CODE_SENT = "Enter the passcode sent to you";
    public static String LOGIN_MSG_CALLSETUPREQFAILED = "Login failed. Please activate your number again.";
    public static String LOGIN_MSG_ENTERPASSCODE = "Please enter a valid passcode";
    public static String LOGIN_MSG_PASSCODE_RECEIVED = "Passcode received";
    public static String LOGIN_PHONENO_INVLID = "Please enter a valid phone number";

    // Menu
    public static String MENU_PHONE = "Phone";
    public static String MENU_BALANCE = "Balance";
    public static String MENU_ADDFUNDS = "Add Funds";
    public static String MENU_CALLOPTIONS = "Call Options";
    public static String MENU_CALLRATES = "Call Rates";
    public static String MENU_INVITEFRIENDS = "Invite Friends";
    public static String MENU_ABOUTUS = "About Us";

    // Dialer
    public static String DIALER_MSG_ENTERVALIDPHONENO = "Please enter a valid phone number";
    public static String DIALER_MSG_PLEASEDIAL = "Please dial a number";

    // Call types, call options, call rates, recent calls
    public static String CALLTYPE_LOCALACCESS = "Local Access";
    public static String CALLTYPE_VOIP = "VoIP";
    public static String CALLTYPE_CALLBACK = "Call Back";
    public static String CALLOPTIONS_LBL_CALLTYPE = "Call type";
    public static String CALLOPTIONS_LBL_WIFICALLING = "Use Wi-Fi calling when available";
    public static String CALLOPTIONS_BTN_SAVE = "Save";
    public static String CALLOPTIONS_MSG_SAVED = "Call options saved";
    public static String RATES_LBL_PHONENO = "Destination number";
    public static String RATES_BTN_GETRATE = "Get Rate";
    public static String RATES_MSG_ENTERPHONENO = "Please enter a phone number";
    public static String RATES_MSG_NORATE = "No rate available for this number";
    public static String RECENT_HEADING = "Recent Calls";

    // Contacts
    public static String CONTACTS_HEADING = "Contact Details";
    public static String CONTACTS_TITLE = "Contacts";
    public static String CONTACTS_PICK = "Pick a contact";

    // Messages
    public static String SMS_HEADING = "Messages";
    public static String SMS_NEW_MESSAGE = "New Message";
    public static String SMS_LBL_PHONENO = "Phone number";
    public static String SMS_LBL_TYPE_MESSAGE = "Type a message";
    public static String SMS_BTN_SEND = "Send";
    public static String SMS_MSG_ENTER_PHONENO = "Please enter a phone number";
    public static String SMS_MSG_ENTER_TEXT = "Please type a message";

    // Top-up
    public static String TOPUP_LBL_SELECTOPERATOR = "Select operator";
    public static String TOPUP_HEADING = "Mobile Top-up";
    public static String TOPUP_LBL_MOBILENO = "Mobile number";
    public static String TOPUP_LBL_ENTERMOBILENO = "Mobile number with country code";
    public static String TOPUP_LBL_AMOUNT = "Amount";
    public static String TOPUP_LBL_OPERATOR = "Operator";
    public static String TOPUP_BTN_CONTACTS = "Contacts";
    public static String TOPUP_BTN_FINDOPERATOR = "Find Operators";
    public static String TOPUP_BTN_NEXT = "Next";
    public static String TOPUP_BTN_CONFIRM = "Confirm";
    public static String TOPUP_CONFIRM_HEADING = "Confirm Top-up";
    public static String TOPUP_MSG_ENTERMOBILENO = "Please enter a valid mobile number";
    /**
     * Two %s are filled in order, minimum then maximum. Java's String.format throws
     * MissingFormatArgumentException when the text has more specifiers than arguments, so a server
     * phrase with a third %s would fail where it is formatted.
     */
    public static String TOPUP_MSG_AMOUNT_RANGE = "Please enter an amount from %s to %s";

    // Add funds
    public static String FUNDS_HEADING = "Add Funds";
    public static String FUNDS_CARDINFO = "Card Information";
    public static String FUNDS_BILLING_INFO = "Billing Address";
    public static String FUNDS_CARDNO = "Card Number";
    public static String FUNDS_CARDNAME = "Name on Card";
    public static String FUNDS_CVV = "CVV";
    public static String FUNDS_ADDRESS1 = "Address";
    public static String FUNDS_ADDRESS2 = "Address 2";
    public static String FUNDS_CITY = "City";
    public static String FUNDS_PROVINCE = "Province / State";
    public static String FUNDS_POSTALCODE = "Postal / Zip Code";
    public static String FUNDS_EMAIL = "E-mail";
    public static String FUNDS_CHARGECREDITCARD = "Charge Credit Card";
    public static String FUNDS_MSG_INVALIDCARDNO = "Invalid card number";
    public static String FUNDS_MSG_CARDNAME_INV = "Invalid name on card";
    public static String FUNDS_MSG_SELECTCARDNAME = "Please enter the name on the card";
    public static String FUNDS_MSG_EXP_DATE = "Invalid expiry date";
    public static String FUNDS_MSG_FILLCVV = "Please enter the security code";
    public static String FUNDS_MSG_FILLADDRESS = "Please enter your address";
    public static String FUNDS_MSG_FILLCITY = "Please enter your city";
    public static String FUNDS_MSG_FILLSTATE = "Please enter your province or state";
    public static String FUNDS_MSG_POSTALCODE = "Invalid postal / zip code";
    public static String FUNDS_MSG_EMAIL = "Invalid e-mail address";
    public static String BILLING_HEADING = "Billing Details";
    public static String BILLING_BTN_SAVE = "Save";
    public static String BILLING_MSG_SAVED = "Your billing details have been saved.";

    // Invite friends
    public static String INVITE_HEADING = "Invite Friends";
    public static String INVITE_TITLE = "Invite your friends";
    public static String INVITE_BTN_INVITE = "Invite";
    public static String INVITE_LBL_ALL = "Select all";
    public static String INVITE_LBL_SELECTCONTACTS = "Select contacts";
    public static String INVITE_YOUR_NAME = "Your name";

    // About us
    public static String ABOUTUS_LBL_VERSION = "Version";
    public static String ABOUTUS_LBL_CUSTSERVICE = "Customer Service";

    // VoIP call
    public static String VOIPCALL_INITIALIZING_VOIP = "Initializing VoIP...";
    public static String VOIP_COULDNT_INITIALIZE = "Couldn't initialize VoIP. Please try again.";
    public static String VOIPCALL_BTN_ANSWER = "Answer";
    public static String VOIPCALL_BTN_DECLINE = "Decline";
    public static String VOIPCALL_BTN_CALL_END = "End";
    public static String VOIPCALL_BTN_HIDE = "Hide";
    public static String VOIPCALL_BTN_HOLD = "Hold";
    public static String VOIPCALL_BTN_RESUME = "Resume";
    public static String VOIPCALL_BTN_KEYPAD = "Keypad";
    public static String VOIPCALL_BTN_MUTE = "Mute";
    public static String VOIPCALL_BTN_SPEAK = "Speak";
    public static String VOIPCALL_BTN_SPEAKER = "Speaker";

    /**
     * Appended to App.PackageName to name the preferences file. Init and updateFromServer both
     * build the name this way, so they read and write the same file.
     */
    private static final String PREF_FILE = ".lang.pref";

    /**
     * Only static members are used; no instances are made.
     */
    private Lang()
    {
    }

    /**
     * Loads the phrases saved from the server over the defaults.
     */
    public static void Init(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(App.PackageName + PREF_FILE, Context.MODE_PRIVATE);
        // getFields returns public fields only, so the private PREF_FILE is never touched. The
        // order of the fields does not matter because each is handled on its own.
        for (Field field : Lang.class.getFields())
        {
            // The key is the field name, matched case-sensitively. The null default means "nothing
            // saved", which leaves the field at its English default. A saved value, even an empty
            // one, replaces it.
            String saved = pref.getString(field.getName(), null);
            // The type check keeps a saved string out of any non-String public field. The static
            // check is needed because field.set(null, ...) only works on static fields.
            if (saved != null && field.getType() == String.class && Modifier.isStatic(field.getModifiers()))
            {
                try
                {
                    // The null target works because the field is static. A final field would throw
                    // IllegalAccessException here, so phrase fields must stay non-final to be
                    // overridable.
                    field.set(null, saved);
                }
                catch (IllegalAccessException ex)
                {
                    // Only this field keeps its default; the loop goes on to the remaining fields.
                    Logging.logError("Lang.Init", ex);
                }
            }
        }
    }

    /**
     * Fetches the phrases of the current resources version, saves those that name a phrase, and
     * reloads.
     */
    public static void updateFromServer()
    {
        // Any failure in fetching, parsing or saving is logged. When it happens before the commit,
        // nothing is saved and the fields keep their current text.
        try
        {
            // getXmlDocument returns null for null, empty or malformed response text, so a failed
            // request ends at the next check.
            Document xml = Utils.getXmlDocument(MobileAPI.LangResources(AppSettings.LangResourcesVer));
            // A reply with no ResultId element anywhere is ignored outright. Its value is never
            // examined, only whether it is present.
            if (xml == null || xml.getElementsByTagName("ResultId").getLength() == 0)
                return;
            SharedPreferences.Editor editor = App.context.getSharedPreferences(App.PackageName + PREF_FILE, Context.MODE_PRIVATE).edit();
            // Only direct children of the root element are considered. Phrases nested deeper are
            // ignored, and the whitespace text nodes between elements are filtered out below.
            NodeList nodes = xml.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                // For example, <GEN_OK>Okay</GEN_OK> is saved under "GEN_OK", while a child such
                // as ResultId is skipped because no field has that name. If a tag repeats, the
                // later element wins because putString overwrites.
                if (node.getNodeType() == Node.ELEMENT_NODE && isPhrase(node.getNodeName()))
                    editor.putString(node.getNodeName(), node.getTextContent());
            }
            // commit writes synchronously, so the new values are on disk before Init reads them
            // back.
            editor.commit();
            // Reloading through the preferences uses the same path as start-up. Phrases saved
            // earlier but absent from this reply are not removed, so they keep applying.
            Init(App.context);
        }
        catch (Exception ex)
        {
            Logging.logError("Lang.updateFromServer", ex);
        }
    }

    /**
     * Class.getField sees public fields only. For example, "GEN_OK" gives true, while "PREF_FILE"
     * or an unknown tag throws NoSuchFieldException and gives false.
     */
    private static boolean isPhrase(String name)
    {
        try
        {
            return Lang.class.getField(name).getType() == String.class;
        }
        catch (NoSuchFieldException ex)
        {
            return false;
        }
    }
}
