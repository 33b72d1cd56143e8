/*
 * Loads the client's saved billing details by calling the server with the stored client id, key,
 * line number and registered number, then reading ten fields from the XML reply. Each getInstance
 * call makes a new request and builds a new object. Because the constructor is private, this is
 * the only way to get an instance.
 */
package evviVel.Adapters;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The client's billing details as saved on the server. The card number comes back masked (with
 * "****"), and the expiry as MMYY.
 */
public class BillingInfo
{
    public String CardNumber;
    public String CardName;
    public String CardExpiry;
    public String Address;
    public String Address2;
    public String City;
    public String Province;
    public String PostalCode;
    public String Email;
    public String Country;

    private BillingInfo()
    {
    }

    /**
     * Fetches the saved details from the server on each call; a missing tag reads as empty.
     * Returns null when there is no readable reply.
     */
    public static BillingInfo getInstance()
    {
        String res = MobileAPI.clientInfoGet(UserPref.getClientId(), UserPref.getClientKey(),
                UserPref.getLineNo(), UserPref.getRegisteredNo());
        Logging.logDebug("BillingInfo.getInstance", "Server Response: " + res);
        // A reply that does not parse into a Document yields null, so callers must check for null
        // before reading any field.
        Document doc = Utils.getXmlDocument(res);
        if (doc == null)
            return null;

        BillingInfo info = new BillingInfo();
        info.CardNumber = getText(doc, "CardNumber");
        info.CardName = getText(doc, "CardName");
        info.CardExpiry = getText(doc, "CardExpiry");
        info.Address = getText(doc, "Address");
        info.Address2 = getText(doc, "Address2");
        info.City = getText(doc, "City");
        info.Province = getText(doc, "Province");
        info.PostalCode = getText(doc, "PostalCode");
        info.Email = getText(doc, "Email");
        info.Country = getText(doc, "Country");
        return info;
    }

    private static String getText(Document doc, String tag)
    {
        NodeList nodes = doc.getElementsByTagName(tag);
        // Only the first element with that tag anywhere in the document is used, at any depth.
        // getTextContent also joins the text of its child nodes.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
