/*
 * Inflates window_about, then in onCreate fills the version line from the package manager and
 * makes the close view dismiss the popup.
 */
package com.talrarex.client.view.xpopup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

/**
 * Popup with the app's logo, name and version; the close button dismisses it.
 */
public class AboutWindow extends CenterPopupView {

    public AboutWindow(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.window_about;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Stays empty if the lookup fails, so the about_version text is still shown, only with a
        // blank version.
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText(getContext().getString(R.string.about_version, version));
        findViewById(R.id.tv_about_close).setOnClickListener(v -> dismiss());
    }
}
