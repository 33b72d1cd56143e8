/*
 * Keeps the eight interface colours as ARGB ints, indexed by the public key constants, with NAMES
 * and DEFAULTS parallel to those keys. Init reads each colour from a private preferences file by
 * name and falls back to the colour resource. getColor runs Init lazily on first use.
 * updateFromServer parses the server's colour XML for AppSettings.InterfaceColorsVer, saves each
 * named colour it finds, and reloads. Adding a colour takes a new key plus entries at that same
 * index in both arrays.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.w3c.dom.Document;

import ca.pelvoria.R;
import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * The interface colours. Defaults come from the colour resources; colours saved from the server
 * (InterfaceColors) are loaded over them by Init.
 */
public class UiColors
{
    /**
     * Keys must stay 0 to 7 in the order of NAMES. Any other key makes getColor throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int CANVAS = 0;
    public static final int TITLE_BAR = 1;
    public static final int SIDE_BAR_BG = 2;
    public static final int SUB_TITLE = 3;
    public static final int LOGIN_BUTTON = 4;
    public static final int INPUT_BUTTON = 5;
    public static final int MSG_IN_BG = 6;
    public static final int MSG_OUT_BG = 7;

    // Names on the server and in the preferences, by key
    private static final String[] NAMES = {"Canvas", "TitleBar", "SideBarBg", "SubTitle", "LoginButton", "InputButton", "MsgInBg", "MsgOutBg"};
    private static final int[] DEFAULTS = {R.color.Canvas, R.color.TitleBar, R.color.SideBarBg, R.color.SubTitle,
            R.color.LoginButton, R.color.InputButton, R.color.MsgInBg, R.color.MsgOutBg};
    /**
     * All zeros, which is transparent, until Init has filled it.
     */
    private static final int[] colors = new int[NAMES.length];
    private static boolean loaded = false;

    private UiColors()
    {
    }

    public static int getColor(int key)
    {
        if (!loaded)
            Init();
        return colors[key];
    }

    public static void Init()
    {
        SharedPreferences pref = App.context.getSharedPreferences(App.PackageName + ".colors.pref", Context.MODE_PRIVATE);
        for (int i = 0; i < NAMES.length; i++)
            colors[i] = pref.getInt(NAMES[i], ViewUtils.getResourceColor(DEFAULTS[i]));
        loaded = true;
    }

    /**
     * Fetches the colours of the current interface version, saves them and reloads.
     */
    public static void updateFromServer()
    {
        try
        {
            Document xml = Utils.getXmlDocument(MobileAPI.InterfaceColors(AppSettings.InterfaceColorsVer));
            if (xml == null)
                return;
            SharedPreferences.Editor editor = App.context.getSharedPreferences(App.PackageName + ".colors.pref", Context.MODE_PRIVATE).edit();
            for (String name : NAMES)
            {
                // Takes the first element with that tag anywhere in the document. A missing tag
                // leaves the colour already saved.
                if (xml.getElementsByTagName(name).getLength() > 0)
                    editor.putInt(name, Color.parseColor(xml.getElementsByTagName(name).item(0).getTextContent().trim()));
            }
            editor.commit();
            Init();
        }
        catch (Exception ex)
        {
            Logging.logError("UiColors.updateFromServer", ex);
        }
    }
}
