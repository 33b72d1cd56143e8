/*
 * Runs the ClientLogin request in its constructor, on the calling thread, and parses the XML
 * reply. Only a ResultId of 1 stores the client's credentials; any other parsed value is kept for
 * the caller. A null reply, a missing tag or a parse error leaves ResultId at -1.
 */
package evviVel.Objects;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Logs the user in with the server (ClientLogin). ResultId is the server's result, or -1 when no
 * usable reply came back. On 1 the client's id, key, number and name are stored in UserPref.
 */
public class Login
{
    public int ResultId = -1;

    public Login(String userName, String password, String registeredNo)
    {
        try
        {
            String response = MobileAPI.ClientLogin(userName, password, registeredNo);
            Logging.logDebug("Login", "Server Response: " + response);
            Document xml = Utils.getXmlDocument(response);
            if (xml != null && xml.getElementsByTagName("ResultId").getLength() > 0)
            {
                // A non-numeric ResultId throws NumberFormatException, which is caught below and
                // leaves -1.
                int resultId = Integer.parseInt(xml.getElementsByTagName("ResultId").item(0).getTextContent().trim());
                if (resultId == 1)
                {
                    UserPref.setClientId(xml.getElementsByTagName("ClientId").item(0).getTextContent());
                    UserPref.setClientKey(xml.getElementsByTagName("ClientKey").item(0).getTextContent());
                    UserPref.setClientNo(xml.getElementsByTagName("ClientNo").item(0).getTextContent());
                    UserPref.setClientName(xml.getElementsByTagName("ClientName").item(0).getTextContent());
                }
                // Assigned only after the stores, so a reply of 1 that lacks one of the four tags
                // throws first and leaves -1, with the earlier tags already saved.
                ResultId = resultId;
            }
        }
        catch (Exception e)
        {
            Logging.logError("Login", e);
        }
    }
}
