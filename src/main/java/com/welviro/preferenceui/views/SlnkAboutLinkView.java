/*
 * Builds a vertical panel of three tappable links from an inflated layout, where each TextView
 * shows an HTML-formatted label and carries its target URL as its tag. The constructor stores the
 * context and then wires all three views at once. Every link shares one click listener, which
 * reads the tag, adds a scheme when none is present and launches a fixed external activity with
 * the URL as an extra.
 */
package com.welviro.preferenceui.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import preferences.LayoutIds;
import preferences.Strings;
import preferences.ViewIds;

import app.widget.IndexedLinearLayout;

public class SlnkAboutLinkView  extends IndexedLinearLayout
{
    private Context context;

    public SlnkAboutLinkView(final Context context, final AttributeSet set) {
        super(context, set);
        this.context = context;
        // Runs after the context is stored, because populateViews reads this.context for the
        // inflater and all string lookups.
        this.populateViews();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * populateViews attaches it.
     */
    private final View.OnClickListener clickListener = v -> openLink(v);

    private void populateViews() {
        this.setVisibility(VISIBLE);
        this.setOrientation(LinearLayout.VERTICAL);
        final LayoutInflater from = LayoutInflater.from(this.context);
        from.inflate(LayoutIds.aboutLinkView, this);
        final TextView textView = findViewById(ViewIds.firstLink);
        textView.setText(Html.fromHtml(this.context.getString(Strings.firstLinkLabel), Html.FROM_HTML_MODE_LEGACY));
        // The URL lives in the tag, and openLink casts the tag back to String, so each tag must be
        // a String.
        textView.setTag(this.context.getString(Strings.firstLinkUrl));
        textView.setOnClickListener(clickListener);
        final TextView textView2 = findViewById(ViewIds.secondLink);
        textView2.setText(Html.fromHtml(this.context.getString(Strings.secondLinkLabel), Html.FROM_HTML_MODE_LEGACY));
        textView2.setTag(this.context.getString(Strings.secondLinkUrl));
        textView2.setOnClickListener(clickListener);
        final TextView textView3 = findViewById(ViewIds.thirdLink);
        textView3.setText(Html.fromHtml(this.context.getString(Strings.thirdLinkLabel), Html.FROM_HTML_MODE_LEGACY));
        textView3.setTag(this.context.getString(Strings.thirdLinkUrl));
        textView3.setOnClickListener(clickListener);
    }

    private void openLink(final View view) {
        String str = (String) view.getTag();
        if (!str.startsWith("http") && !str.startsWith("https")) {
            str = "http://" + str;
        }

        final Intent intent = new Intent();
        // The explicit component sends the intent to one named activity rather than resolving it
        // by action.
        intent.setComponent(new ComponentName("com.cisco.appurl","com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("hideSoftKeys", true);
        intent.putExtra("message", str);
        // The context here may not be an Activity, and starting an activity from a non-Activity
        // context needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
