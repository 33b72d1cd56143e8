/*
 * Stand-in for the operator's mobile API server (the host behind AppSettings.API_Url + API_Folder,
 * e.g. https://bizapi.sampleco.example/mobi/BizApp/), which can't be had here. A small working
 * replacement on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 only, used by the tests and
 * the start example. Every request posted to .../<RequestName> (form-urlencoded, the fields of
 * evviVel.Controllers.MobileAPI plus APIusr, APIpwd, AppName, AppVer, AppPlatform, Lang) is answered
 * with one XML document <Response>...</Response> computed from the state kept in memory: settings,
 * pending passcodes, accounts and lines, access numbers, call records, messages, top-up quotes and
 * billing details. Its "SMS" is printed to stdout and kept for lastSms(); its card billing declines
 * unless a test calls setCardApproval(true).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class StandInServer
{
    private static final String FOLDER = "/mobi/BizApp/";
    private static final int MAX_TRIES = 3;
    private static final String[] COLOR_KEYS = {"Canvas", "TitleBar", "SideBarBg", "SubTitle", "LoginButton", "InputButton", "MsgInBg", "MsgOutBg"};
    private static final String[] COLOR_VALUES = {"#FFFFFF", "#1565C0", "#E3F2FD", "#0D47A1", "#2E7D32", "#1E88E5", "#E0E0E0", "#BBDEFB"};
    // Per-minute rates by destination prefix (longest match wins; "" is the rest of the world)
    private static final String[][] RATES = {{"1", "0.0200"}, {"1876", "0.1400"}, {"44", "0.0450"}, {"52", "0.0600"},
            {"91", "0.0790"}, {"", "0.2500"}};
    private static final Op[] OPERATORS = {
            new Op(101, "Mexico", "52", "Telcel", "MXN", "018002200100", 1.0, 18.5, 0.16, 5, 50, ""),
            new Op(102, "Mexico", "52", "Movistar", "MXN", "018008888366", 1.05, 18.5, 0.16, 10, 30, "10,20,30"),
            new Op(201, "India", "91", "Airtel", "INR", "121", 1.0, 70.0, 0.18, 2, 40, "5,10,25"),
            new Op(301, "Jamaica", "1876", "Digicel", "JMD", "18763333444", 1.1, 135.0, 0.25, 5, 100, "")};

    private final String apiUser;
    private final String apiPwd;
    private final Random random = new Random();
    private HttpServer http;
    private int port;

    private String resellerId = "7";
    private String latestVersion;
    private long resourcesVer = 20190101;
    private long interfaceVer = 20190101;
    private final Map<String, String> phrases = new LinkedHashMap<>();
    private final Map<String, String> colors = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Cdr> cdrs = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<Long, Quote> quotes = new HashMap<>();
    private long nextCdrId = 1;
    private long nextPaymentId = 70001;
    private int nextClientId = 1001;
    private boolean cardApproval;
    private String lastSms;

    private static class Pending
    {
        String code;
        int sends;
        int tries;
    }

    private static class Line
    {
        String phone, user, pwd, clientId, clientKey, lineNo, sipUser, sipPwd, name = "", deviceToken = "";
        BigDecimal balance = new BigDecimal("10.00");
        final Map<String, String> access = new LinkedHashMap<>();  // normalised destination -> access number
        final Map<String, String> billing = new HashMap<>();
    }

    private static class Cdr
    {
        long id;
        Line line;
        String phone, date;
    }

    private static class Msg
    {
        String from, to, text, date;
    }

    private static class Quote
    {
        long id;
        Line line;
        String phone;
        Op op;
        BigDecimal amount, received, tax;
    }

    private static class Op
    {
        final int id;
        final String country, code, name, currency, tel, fixed;
        final double lRate, currencyRate, taxRate, min, max;

        Op(int id, String country, String code, String name, String currency, String tel, double lRate,
           double currencyRate, double taxRate, double min, double max, String fixed)
        {
            this.id = id; this.country = country; this.code = code; this.name = name; this.currency = currency;
            this.tel = tel; this.lRate = lRate; this.currencyRate = currencyRate; this.taxRate = taxRate;
            this.min = min; this.max = max; this.fixed = fixed;
        }
    }

    /** Builds the reply document; text is escaped. */
    private static class Xml
    {
        private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");

        Xml open(String tag) { b.append('<').append(tag).append('>'); return this; }

        Xml close(String tag) { b.append("</").append(tag).append('>'); return this; }

        Xml t(String tag, Object value)
        {
            open(tag);
            String s = value == null ? "" : value.toString();
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                switch (c)
                {
                    case '&': b.append("&amp;"); break;
                    case '<': b.append("&lt;"); break;
                    case '>': b.append("&gt;"); break;
                    case '"': b.append("&quot;"); break;
                    case '\'': b.append("&apos;"); break;
                    default:
                        if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF || c == '\t' || c == '\n' || c == '\r')
                            b.append(c);
                }
            }
            return close(tag);
        }

        public String toString() { return b + "</Response>"; }
    }

    public StandInServer(String apiUser, String apiPwd)
    {
        this.apiUser = apiUser;
        this.apiPwd = apiPwd;
        for (int i = 0; i < COLOR_KEYS.length; i++)
            colors.put(COLOR_KEYS[i], COLOR_VALUES[i]);
    }

    public int start() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        return port;
    }

    public String url()
    {
        return "http://127.0.0.1:" + port;
    }

    public void stop()
    {
        if (http != null)
            http.stop(0);
        http = null;
    }

    public synchronized String lastSms()
    {
        return lastSms;
    }

    public synchronized void setCardApproval(boolean approve)
    {
        cardApproval = approve;
    }

    public synchronized void setBalance(String phoneNo, String balance)
    {
        Line line = lineByPhone(phoneNo);
        if (line == null)
            throw new IllegalArgumentException("No line registered for " + phoneNo);
        line.balance = new BigDecimal(balance).setScale(2, RoundingMode.HALF_UP);
    }

    public synchronized void setResellerId(String id)
    {
        resellerId = id;
    }

    public synchronized void setLatestVersion(String version)
    {
        latestVersion = version;
    }

    public synchronized void setPhrase(String langField, String text)
    {
        phrases.put(langField, text);
        resourcesVer++;
    }

    public synchronized void setColor(String colorKey, String hex)
    {
        colors.put(colorKey, hex);
        interfaceVer++;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String request = path.substring(path.lastIndexOf('/') + 1);
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> p = parseForm(body.toString("UTF-8") + (query == null ? "" : "&" + query));
            String reply;
            int status = 200;
            try
            {
                synchronized (this)
                {
                    reply = answer(request, p);
                }
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                reply = null;
                status = 500;
            }
            if (reply == null && status == 200)
                status = 404;
            byte[] out = reply == null ? new byte[0] : reply.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        finally
        {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException
    {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&"))
        {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /** Error reply in the tags the caller of that request reads. */
    private static String error(String request, int id, String text)
    {
        return new Xml().t(request.equals("CallMeBack") ? "ResultID" : "ResultId", id)
                .t(request.equals("ClientSetup") ? "Result" : "ResultStr", text).toString();
    }

    private String answer(String request, Map<String, String> p)
    {
        if (!apiUser.equals(p.get("APIusr")) || !apiPwd.equals(p.get("APIpwd")))
            return error(request, -10, "Invalid API credentials");
        switch (request)
        {
            case "getAppSettings": return appSettings(p);
            case "LangResources": return phrases();
            case "InterfaceColors": return colors();
            case "ClientSetup": return clientSetup(v(p, "PhoneNo"), v(p, "Passcode"), v(p, "DeviceToken"));
            case "GetPinByCallback": return pinByCallback(v(p, "PhoneNo"));
            case "ClientLogin": return clientLogin(v(p, "UserName"), v(p, "Password"), v(p, "RegisteredNo"));
        }
        Line line = null;
        for (Line l : lines)
            if (l.clientId.equals(p.get("ClientId")) && l.clientKey.equals(p.get("ClientKey")) && l.lineNo.equals(p.get("LineNo")))
                line = l;
        if (line == null)
            return isLineRequest(request) ? error(request, -11, "Invalid client or line") : null;
        switch (request)
        {
            case "LineInfoGet": return lineInfo(line, v(p, "DeviceToken"), v(p, "OwnerName"));
            case "SipInfoGet":
                return new Xml().t("ResultId", 1).t("SipUser", line.sipUser).t("SipPwd", line.sipPwd)
                        .t("SipProxy", "127.0.0.1").t("SipTimeOut", 120).toString();
            case "DirectDialSet": return directDial(line, v(p, "PhoneNo"), v(p, "SpeedDialNo"), v(p, "Action"));
            case "CallMeBack": return callMeBack(line, v(p, "PhoneNo"));
            case "RatesGet": return rates(v(p, "PhoneNumbers"));
            case "CdrList": return cdrList(line, v(p, "LastCdrId"));
            case "MessageConversationList": return conversations(line);
            case "MessageList": return messageList(line, v(p, "PhoneNo"));
            case "MessageSend": return messageSend(line, v(p, "PhoneNo"), v(p, "Text"));
            case "TopupOperatorList": return operators(v(p, "CountryCode"));
            case "TopupCharge":
                return topup(line, v(p, "PhoneNo"), v(p, "OperatorId"), v(p, "AmountSent"), v(p, "TransactionId"),
                        Boolean.parseBoolean(v(p, "IsTopup")));
            case "clientInfoGet": return clientInfo(line);
            case "clientInfoSet": return clientInfoSet(line, p);
            case "creditCardCharge": return cardCharge(line, v(p, "UserName"), v(p, "Amount"));
            case "inviteFriends": return invite(v(p, "FromName"), v(p, "Contacts"));
        }
        return null;
    }

    private static boolean isLineRequest(String request)
    {
        return ",LineInfoGet,SipInfoGet,DirectDialSet,CallMeBack,RatesGet,CdrList,MessageConversationList,MessageList,MessageSend,TopupOperatorList,TopupCharge,clientInfoGet,clientInfoSet,creditCardCharge,inviteFriends,"
                .contains("," + request + ",");
    }

    private static String v(Map<String, String> p, String key)
    {
        String s = p.get(key);
        return s == null ? "" : s.trim();
    }

    private String appSettings(Map<String, String> p)
    {
        Xml x = new Xml();
        if (resellerId != null)
            x.t("ResellerId", resellerId);
        String appName = v(p, "AppName").isEmpty() ? "SampleCo" : v(p, "AppName");
        return x.t("AppDescription", appName + ": low-cost calls, messages and mobile top-ups.")
                .t("ApiUrl", url()).t("ApiFolder", FOLDER).t("WebSite", "www.sampleco.example")
                .t("CopyRight", "&copy; 2019 " + appName).t("AboutText", appName + " connects your calls through local access numbers, VoIP or callback.")
                .t("CS_Email", "support@sampleco.example").t("CS_Phone", "1-800-555-0199")
                .t("ResourcesVer", resourcesVer).t("InterfaceVer", interfaceVer)
                // The newest version is the one the operator published, else the one asking
                .t("LatestAndroidVersion", latestVersion != null ? latestVersion : v(p, "AppVer").isEmpty() ? "1.0.0" : v(p, "AppVer"))
                .t("ShowAddFunds", true).t("AllowFreeCall", true).t("AppSignature", "").toString();
    }

    private String phrases()
    {
        Xml x = new Xml().t("ResultId", 1);
        for (Map.Entry<String, String> e : phrases.entrySet())
            x.t(e.getKey(), e.getValue());
        return x.toString();
    }

    private String colors()
    {
        Xml x = new Xml().t("ResultId", 1);
        for (Map.Entry<String, String> e : colors.entrySet())
            x.t(e.getKey(), e.getValue());
        return x.toString();
    }

    private String clientSetup(String phone, String passcode, String deviceToken)
    {
        String key = norm(phone);
        if (key.length() < 9)
            return error("ClientSetup", 3, "Invalid phone number");
        Pending pend = pending.get(key);
        if (passcode.isEmpty())
        {
            if (pend == null)
                pending.put(key, pend = new Pending());
            if (++pend.sends > MAX_TRIES)
                return error("ClientSetup", 4, "Too many passcode requests for " + phone + ". Please contact customer service.");
            pend.code = String.valueOf(1000 + random.nextInt(9000));
            lastSms = "Your code is \"" + pend.code + "\".";
            System.out.println(lastSms);
            return new Xml().t("ResultId", 2).t("Result", "A passcode has been sent to " + phone + " by SMS.").toString();
        }
        if (pend == null || pend.code == null)
            return error("ClientSetup", 3, "No passcode was requested for " + phone + ".");
        if (!pend.code.equals(passcode))
        {
            if (++pend.tries < MAX_TRIES)
                return error("ClientSetup", 3, "Wrong passcode. Tries left: " + (MAX_TRIES - pend.tries) + ".");
            pending.remove(key);
            return error("ClientSetup", 4, "Too many wrong passcodes. Please request a new one.");
        }
        pending.remove(key);
        Line line = lineByPhone(phone);
        if (line == null)
        {
            line = new Line();
            line.phone = phone;
            line.clientId = String.valueOf(nextClientId++);
            line.clientKey = token(16, "0123456789abcdef");
            line.lineNo = String.valueOf(5000 + lines.size() + 1);
            line.user = "u" + key;
            line.pwd = token(10, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789");
            line.sipUser = "sip" + line.lineNo;
            line.sipPwd = token(12, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789");
            lines.add(line);
        }
        line.deviceToken = deviceToken;
        return new Xml().t("ResultId", 1).t("Result", "Your number " + phone + " is activated.")
                .t("Username", line.user).t("Password", line.pwd).t("LineNo", line.lineNo).toString();
    }

    private String pinByCallback(String phone)
    {
        Pending pend = pending.get(norm(phone));
        if (pend == null || pend.code == null)
            return new Xml().t("ResultId", 2).t("ResultStr", "No passcode is pending for " + phone + ". Please activate first.").toString();
        System.out.println("Calling " + phone + " to say the passcode " + pend.code);
        return new Xml().t("ResultId", 1).t("ResultStr", "We are calling " + phone + " now to tell you your passcode.").toString();
    }

    private String clientLogin(String user, String pwd, String registeredNo)
    {
        for (Line l : lines)
            if (l.user.equals(user) && l.pwd.equals(pwd) && norm(l.phone).equals(norm(registeredNo)))
                return new Xml().t("ResultId", 1).t("ResultStr", "Welcome").t("ClientId", l.clientId)
                        .t("ClientKey", l.clientKey).t("ClientNo", l.phone).t("ClientName", l.name).toString();
        return new Xml().t("ResultId", 2).t("ResultStr", "Invalid user name or password").toString();
    }

    private String lineInfo(Line line, String deviceToken, String ownerName)
    {
        if (!deviceToken.isEmpty())
            line.deviceToken = deviceToken;
        if (!ownerName.isEmpty())
            line.name = ownerName;
        return new Xml().t("DID", line.phone).t("LineNo", line.lineNo).t("Balance", line.balance).t("PlayMinutes", false)
                .t("PlayBalance", false).t("CallTypeId", 1).t("UseWifiEnabled", false).t("MinPayment", "10.00")
                .t("MaxPayment", "100.00").toString();
    }

    private String directDial(Line line, String phone, String speedDialNo, String action)
    {
        String key = norm(phone);
        if (!action.equalsIgnoreCase("ADD") || key.length() < 7)
            return error("DirectDialSet", 2, "Invalid direct dial request");
        String accessNo = line.access.get(key);
        if (accessNo == null)
            line.access.put(key, accessNo = String.format(Locale.US, "1416555%04d", 100 + line.access.size()));
        if (speedDialNo.isEmpty())
            addCdr(line, phone);  // a call through the access number; a speed-dial entry isn't one
        return new Xml().t("ResultId", 1).open("DirectDial").t("SpeedDialNo", speedDialNo).t("PhoneNo", phone)
                .t("AccessNumber", accessNo).close("DirectDial").toString();
    }

    private String callMeBack(Line line, String phone)
    {
        if (norm(phone).length() < 7)
            return error("CallMeBack", 2, "Invalid number");
        if (line.balance.signum() <= 0)
            return new Xml().t("ResultID", 3).t("ResultStr", "Insufficient balance").toString();
        addCdr(line, phone);
        return new Xml().t("ResultID", 0).t("ResultStr", "Callback requested. We will call you at " + line.phone
                + " and connect you to " + phone + ".").toString();
    }

    private void addCdr(Line line, String phone)
    {
        Cdr c = new Cdr();
        c.id = nextCdrId++;
        c.line = line;
        c.phone = phone;
        c.date = now();
        cdrs.add(c);
    }

    private String rates(String numbers)
    {
        Xml x = new Xml().t("ResultId", 1);
        for (String n : numbers.split(","))
        {
            String key = norm(n);
            if (key.isEmpty())
                continue;
            String rate = null;
            int best = -1;
            for (String[] r : RATES)
                if (key.startsWith(r[0]) && r[0].length() > best)
                {
                    best = r[0].length();
                    rate = r[1];
                }
            x.open("Rate").t("PhoneNo", n.trim()).t("Rate", rate).t("OnNet", lineByPhone(n) != null).close("Rate");
        }
        return x.toString();
    }

    private String cdrList(Line line, String lastCdrId)
    {
        long last;
        try
        {
            last = lastCdrId.isEmpty() ? 0 : Long.parseLong(lastCdrId);
        }
        catch (NumberFormatException e)
        {
            last = 0;
        }
        Xml x = new Xml().t("ResultId", 1);
        for (Cdr c : cdrs)
            if (c.line == line && c.id > last)
                x.open("Cdr").t("CdrId", c.id).t("PhoneNo", c.phone).t("CallDate", c.date).t("Duration", 0)
                        .t("Cost", "0.00").close("Cdr");
        return x.toString();
    }

    /** The other party of a message as seen from the line, or null when the line isn't in it. */
    private static String otherParty(Line line, Msg m)
    {
        String me = norm(line.phone);
        if (norm(m.from).equals(me))
            return m.to;
        return norm(m.to).equals(me) ? m.from : null;
    }

    private String conversations(Line line)
    {
        Map<String, Msg> last = new LinkedHashMap<>();
        for (Msg m : messages)
        {
            String other = otherParty(line, m);
            if (other != null)
            {
                last.remove(norm(other));
                last.put(norm(other), m);
            }
        }
        List<Msg> latest = new ArrayList<>(last.values());
        Xml x = new Xml().t("ResultId", 1).t("ResultStr", latest.size() + " conversations");
        for (int i = latest.size() - 1; i >= 0; i--)
            x.open("Conversation").t("PhoneNo", otherParty(line, latest.get(i))).t("LastMsg", latest.get(i).text).close("Conversation");
        return x.toString();
    }

    private String messageList(Line line, String phone)
    {
        Xml x = new Xml().t("ResultId", 1);
        for (Msg m : messages)
        {
            String other = otherParty(line, m);
            if (other != null && norm(other).equals(norm(phone)))
                x.open("Message").t("Direction", norm(m.from).equals(norm(line.phone)) ? "Out" : "In").t("Text", m.text)
                        .t("Date", m.date).close("Message");
        }
        return x.toString();
    }

    private String messageSend(Line line, String phone, String text)
    {
        if (norm(phone).length() < 7 || text.isEmpty())
            return error("MessageSend", 2, "A number and a message text are needed");
        Msg m = new Msg();
        m.from = line.phone;
        m.to = phone;
        m.text = text;
        m.date = now();
        messages.add(m);
        return new Xml().t("ResultId", 1).t("ResultStr", "Message sent to " + phone).toString();
    }

    private String operators(String countryCode)
    {
        String code = norm(countryCode);
        Xml x = new Xml();
        int found = 0;
        for (Op o : OPERATORS)
            if (!code.isEmpty() && code.startsWith(o.code))
            {
                found++;
                x.open("MobileOperator").t("MobileOperatorID", o.id).t("L_Rate", o.lRate).t("MinAmount", o.min)
                        .t("MaxAmount", o.max).t("CurrencyRate", o.currencyRate).t("TaxRate", o.taxRate).t("MarkupFixed", 0)
                        .t("MarkupPercent", 0).t("Country", o.country).t("CountryCode", o.code).t("Operator", o.name)
                        .t("CurrencyCode", o.currency).t("FixedAmounts", o.fixed).close("MobileOperator");
            }
        return found > 0 ? x.toString() : error("TopupOperatorList", 2, "No mobile operators found for " + countryCode);
    }

    private String topup(Line line, String phone, String operatorId, String amountSent, String transactionId, boolean isTopup)
    {
        Quote q;
        if (!isTopup)
        {
            Op op = null;
            for (Op o : OPERATORS)
                if (String.valueOf(o.id).equals(operatorId))
                    op = o;
            if (op == null || norm(phone).length() < 7)
                return error("TopupCharge", 2, "Unknown operator or number");
            BigDecimal amount;
            try
            {
                amount = new BigDecimal(amountSent).setScale(2, RoundingMode.HALF_UP);
            }
            catch (NumberFormatException e)
            {
                return error("TopupCharge", 3, "Invalid amount");
            }
            if (amount.doubleValue() < op.min || amount.doubleValue() > op.max)
                return error("TopupCharge", 3, String.format(Locale.US, "The amount must be between %.2f and %.2f", op.min, op.max));
            BigDecimal dest = amount.multiply(BigDecimal.valueOf(op.currencyRate / op.lRate));
            q = new Quote();
            q.id = nextPaymentId++;
            q.line = line;
            q.phone = phone;
            q.op = op;
            q.amount = amount;
            q.received = dest.divide(BigDecimal.valueOf(1 + op.taxRate), 2, RoundingMode.HALF_UP);
            q.tax = dest.setScale(2, RoundingMode.HALF_UP).subtract(q.received);
            quotes.put(q.id, q);
        }
        else
        {
            try
            {
                q = quotes.get(Long.valueOf(transactionId));
            }
            catch (NumberFormatException e)
            {
                q = null;
            }
            if (q == null || q.line != line)
                return error("TopupCharge", 2, "Unknown transaction " + transactionId);
            if (line.balance.compareTo(q.amount) < 0)
                return error("TopupCharge", 5, "Insufficient balance: " + line.balance + " available, " + q.amount + " needed");
            line.balance = line.balance.subtract(q.amount);
            quotes.remove(q.id);
        }
        String text = isTopup ? "Top-up of " + q.op.currency + " " + q.received + " sent to " + q.phone + ". Your balance is " + line.balance + "."
                : "Please confirm the top-up of " + q.op.currency + " " + q.received + " to " + q.phone + " for " + q.amount + ".";
        return new Xml().t("ResultId", isTopup ? 1 : -1).t("ResultStr", text).t("MobilePaymentID", q.id).t("PostedAmount", q.received)
                .t("PostedTax", q.tax).t("PostedOperatorTelNo", q.op.tel).t("PostedCountry", q.op.country)
                .t("PostedCountryCode", q.op.code).t("PostedOperator", q.op.name).t("PostedCurrencyCode", q.op.currency).toString();
    }

    private static final String[] BILLING = {"CardName", "CardExpiry", "Address", "Address2", "City", "Province", "PostalCode", "Email", "Country"};

    private String clientInfo(Line line)
    {
        String card = line.billing.get("CardNo");
        Xml x = new Xml().t("ResultId", 1).t("CardNumber", card == null ? "" : "************" + card.substring(card.length() - 4));
        for (String f : BILLING)
            x.t(f, line.billing.get(f));
        return x.toString();
    }

    private String clientInfoSet(Line line, Map<String, String> p)
    {
        for (String f : BILLING)
            line.billing.put(f, v(p, f));
        String card = norm(v(p, "CardNo"));
        if (card.length() >= 4)
            line.billing.put("CardNo", card);
        else if (!card.isEmpty() || !line.billing.containsKey("CardNo"))
            return error("clientInfoSet", 2, "Invalid card number");
        return new Xml().t("ResultId", 1).t("ResultStr", "Billing details saved").toString();
    }

    private String cardCharge(Line line, String user, String amountText)
    {
        BigDecimal amount;
        try
        {
            amount = new BigDecimal(amountText).setScale(2, RoundingMode.HALF_UP);
        }
        catch (NumberFormatException e)
        {
            return error("creditCardCharge", 3, "Invalid amount");
        }
        if (!line.user.equals(user) || !line.billing.containsKey("CardNo") || amount.signum() <= 0)
            return error("creditCardCharge", 2, "Payment declined: no card on file for this account");
        if (!cardApproval)
            return error("creditCardCharge", 2, "Payment declined by the card issuer");
        line.balance = line.balance.add(amount);
        return new Xml().t("ResultId", 1).t("ResultStr", "Payment of $ " + amount + " approved. Your balance is $ " + line.balance + ".").toString();
    }

    private String invite(String fromName, String contacts)
    {
        // Counts the objects of the JSON array: '{' at depth 1, outside strings
        int depth = 0, count = 0;
        boolean inString = false;
        for (int i = 0; i < contacts.length(); i++)
        {
            char c = contacts.charAt(i);
            if (inString)
            {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
            }
            else if (c == '"')
                inString = true;
            else if (c == '[' || c == '{')
            {
                if (c == '{' && depth == 1)
                    count++;
                depth++;
            }
            else if (c == ']' || c == '}')
                depth--;
        }
        if (fromName.isEmpty() || count == 0)
            return error("inviteFriends", 2, "A sender name and at least one contact are needed");
        return new Xml().t("ResultId", 1).t("ResultStr", "Invitations from " + fromName + " sent to " + count
                + (count == 1 ? " contact." : " contacts.")).toString();
    }

    private Line lineByPhone(String phone)
    {
        String key = norm(phone);
        for (Line l : lines)
            if (norm(l.phone).equals(key))
                return l;
        return null;
    }

    /** Digits only; a 10-digit North American number gets its country code 1. */
    private static String norm(String phone)
    {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 10 ? "1" + d : d;
    }

    private String token(int length, String alphabet)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
