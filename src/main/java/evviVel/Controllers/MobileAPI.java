/*
 * Builds and sends the server's form-posted requests. Each public method names a request and its
 * name/value pairs. post and postLine turn them into one URL-encoded body through form, with
 * postLine first prepending the ClientId, ClientKey, LineNo and RegisteredNo block that line
 * builds. send then posts App.getApiExtParams() followed by that body to baseUrl plus the request
 * name. Init must run before any request, and every call blocks its thread on network I/O and
 * yields the reply text or null.
 */
package evviVel.Controllers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Utilities.Logging;

/**
 * The operator's mobile API. Each request posts the application's parameters plus its own fields
 * to the base address followed by the request name, and returns the XML reply text, or null when
 * the request fails.
 */
public class MobileAPI
{
    /**
     * Empty until Init runs. A request sent before then has no scheme in its URL, so new URL
     * throws, and send logs the error and returns null.
     */
    private static String baseUrl = "";

    /**
     * There are no instances; the only state is the static base address.
     */
    private MobileAPI()
    {
    }

    public static void Init()
    {
        // Read only here, so later changes to AppSettings.API_Url or API_Folder take effect only
        // when Init runs again.
        baseUrl = AppSettings.API_Url + AppSettings.API_Folder;
    }

    public static String getAppSettings()
    {
        return post("getAppSettings");
    }

    public static String LangResources(String version)
    {
        return post("LangResources", "Version", version);
    }

    public static String InterfaceColors(String version)
    {
        return post("InterfaceColors", "Version", version);
    }

    public static String ClientSetup(String phoneNo, String passcode, String deviceToken)
    {
        // Like getAppSettings, LangResources and InterfaceColors, this goes through post, so no
        // ClientId or ClientKey pairs are included.
        return post("ClientSetup", "PhoneNo", phoneNo, "Passcode", passcode, "DeviceToken", deviceToken);
    }

    public static String GetPinByCallback(String phoneNo)
    {
        return post("GetPinByCallback", "PhoneNo", phoneNo);
    }

    public static String ClientLogin(String userName, String password, String registeredNo)
    {
        return post("ClientLogin", "UserName", userName, "Password", password, "RegisteredNo", registeredNo);
    }

    public static String LineInfoGet(String clientId, String clientKey, String lineNo, String deviceToken, String ownerName)
    {
        // Takes DeviceToken and OwnerName where line requests take RegisteredNo, so it lists all
        // its pairs itself instead of using line.
        return post("LineInfoGet", "ClientId", clientId, "ClientKey", clientKey, "LineNo", lineNo,
                "DeviceToken", deviceToken, "OwnerName", ownerName);
    }

    public static String SipInfoGet(String clientId, String clientKey, String lineNo, String registeredNo)
    {
        // With no pairs of its own, form() returns an empty string and only the line block is
        // sent.
        return postLine("SipInfoGet", line(clientId, clientKey, lineNo, registeredNo));
    }

    public static String DirectDialSet(String clientId, String clientKey, String lineNo, String registeredNo,
                                       String phoneNo, String speedDialNo, String action)
    {
        return postLine("DirectDialSet", line(clientId, clientKey, lineNo, registeredNo),
                "PhoneNo", phoneNo, "SpeedDialNo", speedDialNo, "Action", action);
    }

    public static String CallMeBack(String clientId, String clientKey, String lineNo, String registeredNo, String phoneNo)
    {
        return postLine("CallMeBack", line(clientId, clientKey, lineNo, registeredNo), "PhoneNo", phoneNo);
    }

    public static String RatesGet(String clientId, String clientKey, String lineNo, String registeredNo, String phoneNumbers)
    {
        return postLine("RatesGet", line(clientId, clientKey, lineNo, registeredNo), "PhoneNumbers", phoneNumbers);
    }

    public static String CdrList(String clientId, String clientKey, String lineNo, String registeredNo, String lastCdrId)
    {
        return postLine("CdrList", line(clientId, clientKey, lineNo, registeredNo), "LastCdrId", lastCdrId);
    }

    public static String MessageConversationList(String clientId, String clientKey, String lineNo, String registeredNo)
    {
        return postLine("MessageConversationList", line(clientId, clientKey, lineNo, registeredNo));
    }

    public static String MessageList(String clientId, String clientKey, String lineNo, String registeredNo, String phoneNo)
    {
        return postLine("MessageList", line(clientId, clientKey, lineNo, registeredNo), "PhoneNo", phoneNo);
    }

    public static String MessageSend(String clientId, String clientKey, String lineNo, String registeredNo, String phoneNo, String text)
    {
        return postLine("MessageSend", line(clientId, clientKey, lineNo, registeredNo), "PhoneNo", phoneNo, "Text", text);
    }

    public static String TopupOperatorList(String clientId, String clientKey, String lineNo, String registeredNo, String countryCode)
    {
        return postLine("TopupOperatorList", line(clientId, clientKey, lineNo, registeredNo), "CountryCode", countryCode);
    }

    public static String TopupCharge(String clientId, String clientKey, String lineNo, String registeredNo, String phoneNo,
                                     String operatorId, String transAmount, String amountSent, String transactionId,
                                     String clientName, Boolean isTopup)
    {
        // Every value is already a string except isTopup, which String.valueOf turns into true or
        // false; a null Boolean becomes the text null.
        return postLine("TopupCharge", line(clientId, clientKey, lineNo, registeredNo), "PhoneNo", phoneNo,
                "OperatorId", operatorId, "TransAmount", transAmount, "AmountSent", amountSent,
                "TransactionId", transactionId, "ClientName", clientName, "IsTopup", String.valueOf(isTopup));
    }

    public static String clientInfoGet(String clientId, String clientKey, String lineNo, String registeredNo)
    {
        return postLine("clientInfoGet", line(clientId, clientKey, lineNo, registeredNo));
    }

    public static String clientInfoSet(String clientId, String clientKey, String lineNo, String registeredNo,
                                       String cardName, String address, String address2, String city, String province,
                                       String postalCode, String country, String email, String cardNo, String cardExpiry,
                                       String securityCode)
    {
        return postLine("clientInfoSet", line(clientId, clientKey, lineNo, registeredNo), "CardName", cardName,
                "Address", address, "Address2", address2, "City", city, "Province", province, "PostalCode", postalCode,
                "Country", country, "Email", email, "CardNo", cardNo, "CardExpiry", cardExpiry, "SecurityCode", securityCode);
    }

    public static String creditCardCharge(String clientId, String clientKey, String lineNo, String userName, float amount)
    {
        // Sends UserName where line requests send RegisteredNo. The amount is formatted by
        // String.valueOf(float), so 10f goes out as 10.0 and 12.5f as 12.5.
        return post("creditCardCharge", "ClientId", clientId, "ClientKey", clientKey, "LineNo", lineNo,
                "UserName", userName, "Amount", String.valueOf(amount));
    }

    public static String inviteFriends(String clientId, String clientKey, String lineNo, String registeredNo, String fromName, String contacts)
    {
        return postLine("inviteFriends", line(clientId, clientKey, lineNo, registeredNo), "FromName", fromName, "Contacts", contacts);
    }

    private static String line(String clientId, String clientKey, String lineNo, String registeredNo)
    {
        // Returns, for example, &ClientId=7&ClientKey=abc&LineNo=12&RegisteredNo=34, ready to be
        // followed by more pairs.
        return form("ClientId", clientId, "ClientKey", clientKey, "LineNo", lineNo, "RegisteredNo", registeredNo);
    }

    private static String postLine(String request, String lineFields, String... fields)
    {
        // Plain concatenation is enough because every pair that form emits starts with its own
        // '&'.
        return send(request, lineFields + form(fields));
    }

    private static String post(String request, String... fields)
    {
        return send(request, form(fields));
    }

    private static String form(String... fields)
    {
        StringBuilder body = new StringBuilder();
        try
        {
            // fields must alternate name and value: i walks the names and fields[i + 1] is read as
            // the value. An odd count throws on the last name, and the catch below logs it.
            for (int i = 0; i < fields.length; i += 2)
            {
                // Only values are URL-encoded (UTF-8, space as +), so "a b&c" becomes a+b%26c,
                // while names go in as written. A null value is sent empty, as in &Text=.
                body.append('&').append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
        }
        catch (Exception ex)
        {
            // Encoding failures and an unpaired trailing name land here. The pairs built so far
            // are still returned and sent.
            Logging.logError("MobileAPI.form", ex);
        }
        return body.toString();
    }

    private static String send(String request, String fields)
    {
        HttpURLConnection connection = null;
        try
        {
            // The request name is appended directly to baseUrl, so ClientLogin posts to baseUrl +
            // "ClientLogin".
            connection = (HttpURLConnection) new URL(baseUrl + request).openConnection();
            connection.setRequestMethod("POST");
            // Gives up after 15 s without a connection or 30 s without data. Either timeout
            // surfaces as an exception, so the call returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // The application parameters come first and this request's pairs follow, each
            // beginning with '&'.
            out.write((App.getApiExtParams() + fields).getBytes("UTF-8"));
            out.close();
            // Any status other than 200 is logged with its code and returned as null, the same
            // result as a network failure, so callers cannot tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Logging.logInfo("MobileAPI." + request, "HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so
            // the > 0 test stops only at the end.
            for (int n; (n = in.read(buffer)) > 0; )
                reply.write(buffer, 0, n);
            in.close();
            // The whole reply is held in memory and decoded as UTF-8 before being handed back.
            return reply.toString("UTF-8");
        }
        catch (Exception ex)
        {
            Logging.logError("MobileAPI." + request, ex);
            return null;
        }
        finally
        {
            // Runs on every path, including the early null returns, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
    }
}
