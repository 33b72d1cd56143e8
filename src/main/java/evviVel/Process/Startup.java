/*
 * Drives application start-up. Init loads languages, user preferences and app settings.
 * setApplicationEnvironment then logs in with the stored credentials, copies fresh line data from
 * the server into UserPref, and requests an access number when none is stored. applicationStartup
 * acts on that stored state: it saves the access number as a contact, syncs contacts and starts
 * VoIP as far as permissions allow, and batches the permission prompts that need no explanation.
 * The progress handler is kept in a static field that showProgress reads, so progress text goes to
 * the most recently passed handler.
 */
package evviVel.Process;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.w3c.dom.Document;

import evviVel.Controllers.ContactManager;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Objects.GlobalValues;
import evviVel.Objects.Login;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class Startup {

	/**
	 * Set by setApplicationEnvironment and read by showProgress; while null, progress messages are
	 * dropped.
	 */
	private static Handler progHandler;

	public static void Init(Context context)
	{
		Logging.logDebug("Startup.Init","Initializing Languages");
		Lang.Init(context);
		Logging.logDebug("Startup.Init","Initializing User Preferences");
		// Must precede any UserPref accessor, because UserPref's store is bound only by this call.
		UserPref.Init();
		Logging.logDebug("Startup.Init","Initializing App Settings");
		AppSettings.Init();
	}
	
	/**
	 * Returns 1 when login and the line refresh both succeed; -2 when the line refresh fails or
	 * login reports -1; -1 for any other login result.
	 */
	public static Integer setApplicationEnvironment(Handler progHandler) {
		Startup.progHandler = progHandler;
		showProgress(Lang.START_LOGGING_IN);
		Login login = new Login(UserPref.getUserName(), UserPref.getUserPwd(), UserPref.getRegisteredNo());
		if (login.ResultId == 1) {
			showProgress(Lang.START_USER_SETTING);
			if (updateLineInformation()) {
				// Asked only while no access number is stored; after one success, the non-empty
				// preference skips the request on later start-ups.
				if(UserPref.getDefaultAccessNo().isEmpty())
				{
					showProgress(Lang.START_ACCESS_NO);
					setDefaultAccessNo();
				}
				// Rechecked after the request: a local-access call type with still no access
				// number is switched to VoIP when SIP is supported, otherwise to callback.
				// updateLineInformation rewrites the call type from the server on each run, so
				// this switch is reapplied every time.
				if(UserPref.getDefaultAccessNo().isEmpty() && UserPref.getCallType() == UserPref.CALL_TYPE_LOCALACCESS)
				{
					if(VoipManager.isSipSupported())
					UserPref.setCallType(UserPref.CALL_TYPE_VOIP);
					else
					UserPref.setCallType(UserPref.CALL_TYPE_CALLBACK);
				}
				return 1;
			} else {
				return -2;
			}
		} else if (login.ResultId == -1)
			return -2;
		else
			return -1;
	}

	/**
	 * WRITE_CONTACTS and USE_SIP are each handled one of three ways: if granted, the dependent
	 * work runs now; if a rationale should be shown, a request with an explanation is made at
	 * once; otherwise a flag defers the request to the end. READ_CONTACTS skips the rationale
	 * check and is always requested with its message.
	 */
	public static void applicationStartup(Activity activity) {
		final String TAG = "Startup.applicationStartup";
		Logging.logDebug(TAG, "Checking permissions and setting application");
		Boolean needWriteContacts=false;
        Boolean needUseSip=false;
		String rcTag = TAG+".READ_CONTACTS";
		String  wcTag = TAG+".WRITE_CONTACTS";
		String usTag = TAG+".USE_SIP";
		// Saving the access number as a contact is attempted only when one is stored.
		if(!UserPref.getDefaultAccessNo().isEmpty())
		{
			if(AppPermissions.hasPermission(Manifest.permission.WRITE_CONTACTS))
			{
				addAccessNoContactIfNotExist();
			}
			else
			{
				if(AppPermissions.shouldShowPermissionReason(activity, Manifest.permission.WRITE_CONTACTS))
					AppPermissions.requestPermission(activity, Manifest.permission.WRITE_CONTACTS , AppPermissions.REQUEST_WRITE_CONTACTS, "needs to access your contacts in order to save Access Number in your contacts", wcTag);
				else
					needWriteContacts = true;
			}
		}
		if(AppPermissions.hasPermission(Manifest.permission.READ_CONTACTS))
		{
			ContactManager.SyncInBackground();
		}
		else
		{
				AppPermissions.requestPermission(activity,Manifest.permission.READ_CONTACTS,AppPermissions.REQUEST_READ_CONTACTS, "needs to access your contacts to allow one touch calling", rcTag);
		}

		// When VoipManager reports that SIP is required, getInstance is called if USE_SIP is
		// already held; otherwise the permission is requested or deferred.
		if (VoipManager.EnablingSipRequired(true)) {
			if(AppPermissions.hasPermission(Manifest.permission.USE_SIP))
				VoipManager.getInstance();
			else
			if(AppPermissions.shouldShowPermissionReason(activity, Manifest.permission.USE_SIP))
				AppPermissions.requestPermission(activity, Manifest.permission.USE_SIP, AppPermissions.REQUEST_USE_SIP,"needs your permission to use SIP for making VoIP calls", usTag);
			else
				needUseSip=true;
		}
		// Permissions that need no explanation are requested together in one prompt
		if(needWriteContacts && needUseSip)
			AppPermissions.requestPermissions(activity,
					new String[]{Manifest.permission.WRITE_CONTACTS,Manifest.permission.USE_SIP},AppPermissions.REQUEST_CONTACTS_AND_SIP);

		else
		{
			// At most one deferred permission is pending here, so it is requested on its own with
			// its individual request code.
			if(needWriteContacts)
				AppPermissions.requestPermission(activity,Manifest.permission.WRITE_CONTACTS,AppPermissions.REQUEST_WRITE_CONTACTS);
			else
				if(needUseSip)
					AppPermissions.requestPermission(activity,Manifest.permission.USE_SIP,AppPermissions.REQUEST_USE_SIP);
		}
	}

	/**
	 * Adds the stored access number as a contact named App.Name only when no contact already has
	 * that number, so repeated start-ups do not create duplicates.
	 */
	public static void addAccessNoContactIfNotExist()
	{
		Logging.logDebug("Startup.addAccessNoContactIfNotExist", "WRITE_CONTACTS permission available, Checking existing contact");
		if (ContactManager.getContactByPhoneNo(UserPref.getDefaultAccessNo()) == null) {
			Logging.logDebug("Startup.applicationStartup", "User doesn't have access number stored in contacts, Creating one");
			ContactManager.addContact(App.Name, UserPref.getDefaultAccessNo());
		}
	}
	

	
	/**
	 * Sends the stored client id, key, line number, device token and device owner name to the
	 * line-info call. When the XML reply contains a DID element, it copies the line values into
	 * UserPref and returns true. A null document, a reply without DID, or any exception returns
	 * false. A missing element makes item(0) null and throws, and the values written before it
	 * stay stored.
	 */
	public static Boolean updateLineInformation()
	{
		try
		{
			String response = MobileAPI.LineInfoGet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getGcmDeviceToken(), Utils.getDeviceOwnerName());
			Document xmlDocument = Utils.getXmlDocument(response);
			Logging.logDebug("Startup.updateLineInformation", "Server Response: " + response);
			if(xmlDocument != null)
			{
				if(xmlDocument.getElementsByTagName("DID").getLength() > 0)
				{
					UserPref.setLineNo((xmlDocument.getElementsByTagName("LineNo").item(0).getTextContent()));
					UserPref.setLineBalance((xmlDocument.getElementsByTagName("Balance").item(0).getTextContent()));
					UserPref.setAnnounceMin(Boolean.parseBoolean(xmlDocument.getElementsByTagName("PlayMinutes").item(0).getTextContent()));
					UserPref.setAnnounceBal(Boolean.parseBoolean(xmlDocument.getElementsByTagName("PlayBalance").item(0).getTextContent()));
					UserPref.setCallType((xmlDocument.getElementsByTagName("CallTypeId").item(0).getTextContent()));
					UserPref.setUseWifiCalling(Boolean.parseBoolean(xmlDocument.getElementsByTagName("UseWifiEnabled").item(0).getTextContent()));
                    UserPref.setMinPayment((xmlDocument.getElementsByTagName("MinPayment").item(0).getTextContent()));
                    UserPref.setMaxPayment((xmlDocument.getElementsByTagName("MaxPayment").item(0).getTextContent()));
					// Recorded only after every field is stored; SERVER_CALL_TYPE is read back
					// from UserPref, so it holds the parsed integer.
					GlobalValues.LINE_INFO_UPDATE_TIME = System.currentTimeMillis();
					GlobalValues.SERVER_CALL_TYPE = UserPref.getCallType();
					return true;
				}
			}
			return false;
		}
		catch(Exception err)
		{
			Logging.logError("Startup.updateLineInformation", err);
			return false;
		}
	}

	/**
	 * Stores the returned AccessNumber only when the reply has a DirectDial element and its first
	 * SpeedDialNo is "99". Failures are logged and leave the stored access number unchanged;
	 * setApplicationEnvironment then finds it still empty and changes the call type.
	 */
	public static void setDefaultAccessNo()
	{
		try
		{
			// The registered number is added as speed dial "99" to obtain the access number
			String response = MobileAPI.DirectDialSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), UserPref.getRegisteredNo() , "99", "ADD");
			Document xmlDocument = Utils.getXmlDocument(response);
			Logging.logDebug("Startup.setDefaultAccessNo","Server Response: "+response);
			if(xmlDocument != null)
			{
				if(xmlDocument.getElementsByTagName("DirectDial").getLength() > 0)
					if(xmlDocument.getElementsByTagName("SpeedDialNo").item(0).getTextContent().equals("99"))
						UserPref.setDefaultAccessNo((xmlDocument.getElementsByTagName("AccessNumber").item(0).getTextContent()));
			}
		}
		catch(Exception err)
		{
			Logging.logError("Startup.setDefaultAccessNo", err);
		}

	}

	/**
	 * Puts the text under the "Progress" key of a new Message and sends it to the saved handler.
	 */
	private static void showProgress(String progress) {
		if (Startup.progHandler != null) {
			Bundle progressBundle = new Bundle();
			progressBundle.putString("Progress", progress);
			Message progMsg = new Message();
			progMsg.setData(progressBundle);
			Startup.progHandler.sendMessage(progMsg);
		}
	}
}
