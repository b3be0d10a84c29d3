/*
 * Fills an info screen with app version, device manufacturer, model and Android release, HTML
 * legal text with tappable links, a subclass-supplied icon, and two clickable links. onCreate sets
 * the layout first, which also runs the toolbar setup in ToolbarActivity, and only then fills the
 * views, so every lookup depends on that layout holding the ids used here. The support link opens
 * a manual through a PDF view intent, and the web app link starts a fixed external activity;
 * either click does nothing when no matching activity exists.
 */
package app.restrictions;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import preferences.LayoutIds;
import preferences.Strings;
import preferences.ViewIds;

public abstract class InfoActivity extends ToolbarActivity {

    private void setupSupportLink() {
        TextView supportLinkView = (TextView) findViewById(ViewIds.supportLink);
        supportLinkView.setVisibility(View.VISIBLE);

        String supportLinkText = getString(Strings.supportText);

        // The Html.fromHtml overload taking a mode needs API 24 or higher; the whole view opens
        // the manual on click instead of following links inside the text.
        supportLinkView.setText(Html.fromHtml(supportLinkText, Html.FROM_HTML_MODE_LEGACY));
        supportLinkView.setOnClickListener(view -> onManualClicked(view));
    }

    private void onManualClicked(View view) {
        openManual();
    }

    private void onWebAppClicked(View view) {
        openWebApp(getResources().getString(Strings.webAppUrl));
    }

    private void openWebApp(String url) {
        if (!url.startsWith("http") && !url.startsWith("https")) {
            url = "http://" + url;
        }

        Intent appIntent = new Intent();
        // Targets one specific external activity by component name; if that app is absent the
        // click does nothing.
        appIntent.setComponent(new ComponentName("com.cisco.appurl","com.welviro.slnkappurl.WebAppDisplay"));
        appIntent.putExtra("hideSoftKeys",true);
        appIntent.putExtra("message",url);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // above.
            getApplication().startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            // web app display not installed
        }
    }

    private void openManual() {
        String manualUri = getString(Strings.manualUri);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Uri.parse(manualUri);

        // Data and type are set in one call so the explicit PDF type is kept, and only viewers
        // accepting that MIME type match.
        intent.setDataAndType(uri, "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no PDF viewer installed
        }
    }

    private void populateVersionInfo(){

        // Stays empty if the package lookup fails, so the version line then shows only the label.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each label is joined into the format pattern itself, so a label must not contain a
        // percent sign; the result reads like "label : 1.2 " with a trailing space.
        setTextById(ViewIds.versionInfo,
                String.format(getString(Strings.versionLabel) + " : %s ",
                                versionName));
        setTextById(ViewIds.manufacturerInfo,
                String.format(getString(Strings.manufacturerLabel) + " : %s ",
                        Build.MANUFACTURER));

        setTextById(ViewIds.modelInfo,
                String.format(getString(Strings.modelLabel) + " : %s ",
                        Build.MODEL));

        setTextById(ViewIds.androidVersionInfo,
                String.format(getString(Strings.androidVersionLabel) + " : %s ",
                        Build.VERSION.RELEASE));

        TextView legalTextView = (TextView)this.findViewById(ViewIds.legalText);
        legalTextView.setText(Html.fromHtml(this.getResources().getString(Strings.legalText), Html.FROM_HTML_MODE_LEGACY));
        // The movement method makes links inside the legal text tappable, unlike the support and
        // web app views, which react to a click anywhere on them.
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView appIconImageView = (ImageView)findViewById(ViewIds.appIcon);
        appIconImageView.setImageResource(getIconResId());

        TextView webAppLinkView = (TextView) this.findViewById(ViewIds.webAppLink);
        webAppLinkView.setText(Html.fromHtml(this.getResources().getString(Strings.webAppLinkText), Html.FROM_HTML_MODE_LEGACY));
        webAppLinkView.setOnClickListener(view -> onWebAppClicked(view));
    }

    private void setTextById(int id, String value) {
        TextView tv = findViewById(id);
        tv.setText(value);
    }

    protected abstract int getIconResId();

    @Override
    public int getContentLayoutId() {
        return ViewIds.contentRoot;
    }

    @Override
    protected boolean usesNavigationUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.infoLayout);

        populateVersionInfo();
        setupSupportLink();
    }
}
