/*
 * Builds the about screen: onCreateView inflates the layout, sets the page title, binds the views,
 * applies theme colours and then calls loadValues, which fills them from static App, AppSettings
 * and Lang values. The about text is wrapped in an HTML page with an upward-scrolling marquee and
 * loaded into the WebView. The customer-service number becomes tappable only when its text is
 * longer than nine characters; a tap asks for confirmation and dials only if the CALL_PHONE
 * permission is already held.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import ca.pelvoria.R;

import evviVel.Controllers.PageManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Utils;

/**
 * Displays the details about the App and Brand.
 * 
 */
public class FragmentAboutUs extends Fragment {

    /**
     * These views are assigned in onCreateView and read by loadValues, so loadValues must run only
     * after they are bound.
     */
    private TextView        txtWebSite;

    private TextView        txtCstService;
    private TextView        txtCsPhone;
    private TextView        txtAppName;
    private TextView        txtAppVersion;
    private TextView        txtCopyRights;
    private WebView         wvuAbout;

    /****************************************************************************************************
     *   We do most of our initializations in onCreateView Method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null root means the layout's root element does not get layout
        // parameters from the container.
        View viewHierarchy = inflater.inflate(R.layout.frag_about_us, null);
        PageManager.setTitle(App.Name);

        //Initialize all the components here
        txtAppName          = viewHierarchy.findViewById(R.id.txtAppName);
        txtAppVersion       = viewHierarchy.findViewById(R.id.txtAppVersion);
        txtCopyRights       = viewHierarchy.findViewById(R.id.txtCopyRights);

        txtWebSite          = viewHierarchy.findViewById(R.id.txtWebSite);

        txtCstService       = viewHierarchy.findViewById(R.id.txtCstService);
        txtCsPhone          = viewHierarchy.findViewById(R.id.txtCsPhone);

        wvuAbout            = viewHierarchy.findViewById(R.id.wvuAbout);

        //Now set the colors.
        LinearLayout llBackground = viewHierarchy.findViewById(R.id.ll_Background);
        llBackground.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        txtWebSite.setTextColor (UiColors.getColor(UiColors.SUB_TITLE));

        loadValues();

        return viewHierarchy;
    }


    /**
     * Set the value to various fields
     */
    private void loadValues() {

        txtAppName      .setText(AppSettings.AppDescription);
        txtAppVersion   .setText(Lang.ABOUTUS_LBL_VERSION + ": " + App.version);
        // Turns the HTML entity into the literal symbol, because the TextView shows plain text.
        txtCopyRights   .setText(AppSettings.CopyRight.replace("&copy;", "©"));

        txtWebSite      .setText(AppSettings.WebSite.replace("www.","http://www."));

        txtCstService   .setText(Lang.ABOUTUS_LBL_CUSTSERVICE + ":" + "  ");

        txtCsPhone      .setText(AppSettings.CS_Phone);

        // Masking drops the alpha byte, so an opaque 0xFFFAFAFA becomes 0xFAFAFA and is written as
        // "#fafafa" for the CSS background.
        int canvasColor = ContextCompat.getColor(getContext(),R.color.Canvas) & 0xFFFFFF;
        String colorHex = "#" + Integer.toHexString(canvasColor);

        // The page background uses the canvas colour so the WebView blends with the screen, and
        // the about text scrolls upward inside it. The page goes in base64, so that the '#' of the
        // colour is not read as the start of a URL fragment.
        String data     = "<html><body style='padding:7px;background-color:" + colorHex + ";'><MARQUEE scrollamount='2' direction='up' style='text-align:justify;height:100%;'>" + AppSettings.AboutText + "</MARQUEE></body></html>";
        // NO_WRAP keeps the base64 text on one line, and the MIME type declares UTF-8 to match the
        // bytes that were encoded.
        wvuAbout        .loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");

        // Only a displayed number longer than nine characters gets a tap handler; an
        // eight-character value stays plain text.
        if(txtCsPhone.getText().length() > 9)
            txtCsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed first, so it does not stay open behind the call
                            // screen.
                            dialog.dismiss();

                            // The number comes from AppSettings.CS_Phone after Utils.cleanPhoneNo,
                            // not from the text shown in the view.
                            Intent i = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + Utils.cleanPhoneNo(AppSettings.CS_Phone)));

                            // Without the permission, the tap closes the dialog and nothing else
                            // happens, because no permission request is made here.
                            if(AppPermissions.hasPermission(Manifest.permission.CALL_PHONE))
                                getContext().startActivity(i);
                        }

                    };


                    // Only the Yes button carries a listener, so the call can start only after the
                    // user confirms.
                    Utils.showDialog(FragmentAboutUs.this.getContext(), "Are you sure you want to dial this number using your phone?", "Yes", listener, "No", null);
                }
            });
    }
}
