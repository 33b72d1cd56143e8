/*
 * Fetches the mobile operators for a country code from the server and sends top-up charges against
 * them, keeping the results in static state. findOperator parses the XML operator list into
 * MobileOperator objects and stores them in OperatorList, which getOperatorNames, getOperatorAt
 * and getOperatorIDs then read by index. Constructing a TopupDetails computes the amounts for a
 * chosen operator and makes it activeTopup. SendTopup then sends that active top-up and writes the
 * server's posted values back into it. On failure the methods return null, and findOperator also
 * leaves a message in LastFailureResult.
 */
package evviVel.Controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class MobileTopup
{
    /**
     * Rates, amount limits and fixed amounts for one operator, filled from one MobileOperator
     * element of the operator list response.
     */
    public static class MobileOperator
    {
        public int OperatorId;
        public float lRate;
        public float MinAmount;
        public float MaxAmount;
        public float CurrencyRate;
        public float TaxRate;
        public float MarkupFixed;
        public float MarkupPercent;
        public String Country;
        public String CountryCode;
        public String OperatorName;
        public String CurrencyCode;
        public float[] FixedAmounts;

        /**
         * Formats each fixed amount with two decimals using the default locale, so 5 becomes "$
         * 5.00"; returns null when the operator has no fixed amounts.
         */
        public String[] getFixedAmounts()
        {
            if (FixedAmounts != null)
            {
                String[] arr = new String[FixedAmounts.length];
                for (int i = 0; i < FixedAmounts.length; i++)
                {
                    arr[i] = String.format("$ %.2f", FixedAmounts[i]);
                }
                return arr;
            }
            return null;
        }
    }

    /**
     * Amounts for one top-up to a phone number, first computed from the operator's rates and,
     * after a parsed SendTopup result of 1 or -1, replaced by the values the server posted.
     */
    public static class TopupDetails
    {
        public String SenderName;
        public String PhoneNo;
        public float AmountSent;
        public float TransAmount;
        public float TaxIncluded;
        public float DestinationAmount;
        public float ReceivedAmount;
        /**
         * Sent to the server by SendTopup; starts at 0 and takes MobilePaymentID once a response
         * with ResultId 1 or -1 is parsed.
         */
        public long TransactionId = 0;
        public int ResultId = 0;
        public String CustService;
        public String ResultStr;

        public MobileOperator operator;

        public TopupDetails(String mobileNo, float amount, MobileOperator operator)
        {
            this.PhoneNo = mobileNo;
            this.operator = operator;
            this.AmountSent = amount;
            // Each step feeds the next: with amount 10, lRate 2, CurrencyRate 3 and TaxRate 0.5,
            // TransAmount is 5, DestinationAmount 15, ReceivedAmount 10 and TaxIncluded 5. These
            // are float divisions, so an lRate of 0 or a TaxRate of -1 gives an infinite or NaN
            // value rather than an exception.
            this.TransAmount = this.AmountSent / this.operator.lRate;
            this.DestinationAmount = this.TransAmount * this.operator.CurrencyRate;
            this.ReceivedAmount = this.DestinationAmount / (this.operator.TaxRate + 1);
            this.TaxIncluded = this.DestinationAmount - this.ReceivedAmount;
            // Every construction replaces the shared active top-up, so SendTopup acts on the most
            // recently built TopupDetails.
            activeTopup = this;
        }

        /**
         * Builds "<code> <destination amount>" and appends "  (Tax incl: <code> <tax>)" only when
         * the tax is positive; Utils.toCurrency formats both amounts.
         */
        public String getAmountString()
        {
            String code = operator.CurrencyCode + " ";
            String topupAmount = code + Utils.toCurrency(this.DestinationAmount);
            if (TaxIncluded > 0)
            {
                topupAmount += "  (Tax incl: " + code + Utils.toCurrency(this.TaxIncluded) + ")";
            }
            return topupAmount;
        }
    }

    /**
     * Set by the TopupDetails constructor, then read and updated by SendTopup; null until a
     * TopupDetails is built.
     */
    public static TopupDetails activeTopup;
    /**
     * Replaced only when every entry of an operator response parses; the index-based getters below
     * read it.
     */
    public static List<MobileOperator> OperatorList;
    /**
     * Message for the last failed findOperator call: the server's ResultStr when no operators came
     * back, otherwise a fixed text.
     */
    public static String LastFailureResult;
    /**
     * Set to true whenever a charge with isTopup true gets a response, before that response is
     * parsed; nothing here resets it.
     */
    public static boolean newTransactionDone;

    private MobileTopup()
    {

    }

    /**
     * Returns the parsed operator list, or null when the response is unreadable, lists no
     * operators or has an entry that fails to parse.
     */
    public static List<MobileOperator> findOperator(String countryCode)
    {
        MobileOperator m;
        String res;
        try
        {
            res = MobileAPI.TopupOperatorList(UserPref.getClientId(), UserPref.getClientKey(),
                    UserPref.getLineNo(), UserPref.getRegisteredNo(), countryCode);
            Logging.logDebug("MobileTopup.findOperator", "Server Response: " + res);

            Document doc = Utils.getXmlDocument(res);
            if (doc != null)
            {
                NodeList node = doc.getElementsByTagName("MobileOperator");
                if (node.getLength() > 0)
                {
                    // Built apart, so a failed entry leaves the previous list in place.
                    List<MobileOperator> operators = new ArrayList<>();
                    for (int i = 0; i < node.getLength(); i++)
                    {
                        Element elmnt = (Element) node.item(i);
                        m = new MobileOperator();

                        // Each tag read here must be present, and numeric where it is parsed. A
                        // missing tag makes item(0) null and a bad number throws; either exception
                        // reaches the catch below, which yields null and the generic failure
                        // message.
                        m.OperatorId = Integer.valueOf(elmnt.getElementsByTagName("MobileOperatorID")    .item(0).getTextContent());
                        m.lRate = Float.valueOf(elmnt.getElementsByTagName("L_Rate")          .item(0).getTextContent());
                        m.MinAmount = Float.valueOf(elmnt.getElementsByTagName("MinAmount")        .item(0).getTextContent());
                        m.MaxAmount = Float.valueOf(elmnt.getElementsByTagName("MaxAmount")        .item(0).getTextContent());
                        m.CurrencyRate = Float.valueOf(elmnt.getElementsByTagName("CurrencyRate")      .item(0).getTextContent());
                        m.TaxRate = Float.valueOf(elmnt.getElementsByTagName("TaxRate")           .item(0).getTextContent());
                        m.MarkupFixed = Float.valueOf(elmnt.getElementsByTagName("MarkupFixed")       .item(0).getTextContent());
                        m.MarkupPercent = Float.valueOf(elmnt.getElementsByTagName("MarkupPercent")     .item(0).getTextContent());
                        m.Country = elmnt.getElementsByTagName("Country").item(0).getTextContent();
                        m.CountryCode = elmnt.getElementsByTagName("CountryCode").item(0).getTextContent();
                        m.OperatorName = elmnt.getElementsByTagName("Operator").item(0).getTextContent();
                        m.CurrencyCode = elmnt.getElementsByTagName("CurrencyCode").item(0).getTextContent();

                        // FixedAmounts holds a comma-separated list, so "5,10,20" gives [5.0,
                        // 10.0, 20.0]; an empty value leaves FixedAmounts null, and
                        // getFixedAmounts then returns null.
                        String str = elmnt.getElementsByTagName("FixedAmounts").item(0).getTextContent();
                        if (!str.isEmpty())
                        {
                            String[] amt = elmnt.getElementsByTagName("FixedAmounts").item(0).getTextContent().split(",");
                            m.FixedAmounts = new float[amt.length];
                            for (int j = 0; j < amt.length; j++)
                            {
                                m.FixedAmounts[j] = Float.valueOf(amt[j]);
                            }
                        }
                        operators.add(m);
                    }
                    OperatorList = operators;
                    return OperatorList;
                }
                else
                {
                    // With no operators, the server's own ResultStr is kept when present, and the
                    // method returns here so the generic message at the end does not overwrite it.
                    if (doc.getElementsByTagName("ResultStr").getLength() > 0)
                    {
                        LastFailureResult = doc.getElementsByTagName("ResultStr").item(0).getTextContent();
                    }
                    else
                    {
                        LastFailureResult = "Unexpected Server Response";
                    }
                    return null;
                }
            }
            else
            {
                Logging.logDebug("MobileTopup.findOperator", "Invalid Server Response!");
            }
        }
        catch (Exception e)
        {
            Logging.logError("MobileTopup.findOperator", e);
        }

        // Reached after an unparsable document or an exception.
        LastFailureResult = "Unexpected Server Response";
        return null;
    }

    /**
     * With more than one operator, slot 0 holds the select-operator prompt and the names shift by
     * one. Three operators give four entries with operator 0 at index 1, so a selection maps to
     * getOperatorAt(index - 1). A single operator gets no prompt, an empty list gives an empty
     * array, and the result is null before any list is loaded.
     */
    public static String[] getOperatorNames()
    {
        String[] str = null;
        if (OperatorList != null)
        {
            int i = 0;
            int extra = 0;
            if (OperatorList.size() > 1)
            {
                str = new String[OperatorList.size() + 1];
                str[0] = Lang.TOPUP_LBL_SELECTOPERATOR;
                extra = 1;
            }
            else
            {
                str = new String[OperatorList.size()];
            }

            for (i = 0; i < OperatorList.size(); i++)
            {
                str[i + extra] = OperatorList.get(i).Country + " - " + OperatorList.get(i).OperatorName;
            }
        }
        return str;
    }

    /**
     * The index is into OperatorList itself, not into the names array; an out-of-range index
     * throws from List.get.
     */
    public static MobileOperator getOperatorAt(int index)
    {
        if (OperatorList != null)
        {
            return OperatorList.get(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * IDs in OperatorList order, without the prompt offset that getOperatorNames adds.
     */
    public static int[] getOperatorIDs()
    {
        int[] ids = null;
        if (OperatorList != null)
        {
            ids = new int[OperatorList.size()];
            for (int i = 0; i < OperatorList.size(); i++)
            {
                ids[i] = OperatorList.get(i).OperatorId;
            }
        }
        return ids;
    }

    /**
     * Requires activeTopup to be set; if it is null or the response cannot be parsed, the
     * exception is logged and null is returned.
     */
    public static TopupDetails SendTopup(Boolean isTopup)
    {
        try
        {
            // Amounts are formatted with Locale.US and four decimals so the decimal separator is a
            // dot, for example a TransAmount of 5 goes out as "5.0000". The current TransactionId,
            // 0 for a fresh top-up, is sent as well.
            String res = MobileAPI.TopupCharge(UserPref.getClientId(), UserPref.getClientKey(),
                    UserPref.getLineNo(), UserPref.getRegisteredNo(),
                    activeTopup.PhoneNo, String.valueOf(activeTopup.operator.OperatorId),
                    String.format(Locale.US, "%.4f", activeTopup.TransAmount),
                    String.format(Locale.US, "%.4f", activeTopup.AmountSent),
                    String.valueOf(activeTopup.TransactionId),
                    UserPref.getClientName(), isTopup);

            Logging.logDebug("MobileTopup.SendTopup", "Server Response: " + res);

            if (isTopup) newTransactionDone = true;

            Document doc = Utils.getXmlDocument(res);
            activeTopup.ResultId = Integer.valueOf(doc.getElementsByTagName("ResultId").item(0).getTextContent());
            activeTopup.ResultStr = doc.getElementsByTagName("ResultStr").item(0).getTextContent();
            // Only ResultId 1 or -1 carries posted details, and these overwrite the locally
            // computed amounts. DestinationAmount is rebuilt as the posted amount plus the posted
            // tax, so 10 and 5 give 15. The operator fields written here belong to the object
            // passed to the constructor, so if it came from OperatorList that list entry changes
            // too.
            if ((activeTopup.ResultId == -1) || (activeTopup.ResultId == 1))
            {
                activeTopup.TransactionId = Long.valueOf(doc.getElementsByTagName("MobilePaymentID").item(0).getTextContent());
                activeTopup.ReceivedAmount = Float.valueOf(doc.getElementsByTagName("PostedAmount").item(0).getTextContent());
                activeTopup.TaxIncluded = Float.valueOf(doc.getElementsByTagName("PostedTax").item(0).getTextContent());
                activeTopup.DestinationAmount = activeTopup.ReceivedAmount + activeTopup.TaxIncluded;
                activeTopup.CustService = doc.getElementsByTagName("PostedOperatorTelNo").item(0).getTextContent();
                activeTopup.operator.Country = doc.getElementsByTagName("PostedCountry").item(0).getTextContent();
                activeTopup.operator.CountryCode = doc.getElementsByTagName("PostedCountryCode").item(0).getTextContent();
                activeTopup.operator.OperatorName = doc.getElementsByTagName("PostedOperator").item(0).getTextContent();
                activeTopup.operator.CurrencyCode = doc.getElementsByTagName("PostedCurrencyCode").item(0).getTextContent();
                activeTopup.SenderName = UserPref.getClientName();
                // A purchase is reported only for an actual top-up that returned ResultId 1.
                if (isTopup && activeTopup.ResultId == 1)
                {
                    FireBase_Analytics.sendPurchase("MobileTopup", activeTopup.operator.CurrencyCode, String.valueOf(activeTopup.ReceivedAmount), String.valueOf(activeTopup.TaxIncluded));
                }
            }


            // Also returned for parsed results other than 1 and -1, which keep their computed
            // amounts; ResultId and ResultStr tell the caller the outcome.
            return activeTopup;
        }
        catch (Exception e)
        {
            Logging.logError("MobileTopup.SendTopup", e);
        }
        return null;
    }
}
