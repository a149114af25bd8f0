/*
 * An about-box view that inflates a fixed layout into itself. It fills the logo, an app-info line
 * built from the given name and version, and a credits line stamped with the current year.
 */
package net.cytatra.gui.view;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.global.GlobalApp;

import net.cytatra.softphone_corp.R;

public class AboutDialogView extends RelativeLayout {
    
    protected RelativeLayout mAboutDialogLayout;
    protected ImageView mAboutAppLogo;
    protected TextView mAboutAppInfo;
    protected TextView mAboutCredits;

    public AboutDialogView (Context context, int aboutAppLogoDrawable, String aboutAppInfo, String aboutAppVersion) {
        super (context);

        Resources resources = getResources ();
        
        // With this view passed as root, the layout is attached here and inflate returns the root,
        // so the field refers to this view itself. The findViewById calls below depend on that
        // attachment.
        mAboutDialogLayout = (RelativeLayout) inflate ( context, R.layout.about_dialog_layout, this );
        
        mAboutAppLogo = findViewById(R.id.about_app_logo);
        mAboutAppLogo.setImageDrawable (resources.getDrawable (aboutAppLogoDrawable));        
        
        // The about_app_info string takes two format arguments, filled in order with the info text
        // and then the version.
        String customAboutAppInfo = String.format (resources.getString (R.string.about_app_info), aboutAppInfo, aboutAppVersion);
        mAboutAppInfo = findViewById (R.id.about_app_info);
        mAboutAppInfo.setText (customAboutAppInfo);
        
        // The year comes from GlobalApp.CURRENT_YEAR, which is fixed when that class loads.
        String customAboutCredits = String.format (resources.getString (R.string.about_credits), GlobalApp.CURRENT_YEAR);
        mAboutCredits = findViewById (R.id.about_credits);
        mAboutCredits.setText (customAboutCredits);
    }
}
