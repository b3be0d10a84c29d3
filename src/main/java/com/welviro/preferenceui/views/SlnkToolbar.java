/*
 * A horizontal toolbar made from an inflated layout that holds a title, an optional summary and a
 * background view. The constructor inflates first, because every setter looks up child views that
 * exist only after inflation. It then applies the title, summary and background color from XML
 * attributes, which default to empty strings and a surface color. Subclasses reach the inner
 * button and layout containers through protected getters and can recolor both text views.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ColorIds;
import preferences.LayoutIds;
import preferences.ViewIds;

public class SlnkToolbar
        extends LinearLayout {
    private TextView titleView;
    private TextView summaryView;

    public SlnkToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        AttributeReader attrReader = new AttributeReader(getContext(), attrs);
        setTitle(attrReader.getStringOr(Attrs.toolbar, Attrs.toolbarTitle, ""));
        // An empty default hides the summary view, as setSummary shows.
        setSummary(attrReader.getStringOr(Attrs.toolbar, Attrs.toolbarSummary, ""));
        // The value is a color resource ID, not a color value, and it is resolved later by the
        // background view.
        setToolbarBackgroundColor(attrReader.getResourceId(Attrs.toolbar, Attrs.toolbarBackgroundColor, ColorIds.colorSurface));
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.toolbar, this);
        titleView = findViewById(ViewIds.toolbarTitle);
        summaryView = findViewById(ViewIds.toolbarSummary);
    }

    private void ellipsizeTitle() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    protected void setToolbarBackgroundColor(int bgColorResId) {
        // Color handling is delegated to the ToolbarBackgroundView inside the inflated layout.
        ToolbarBackgroundView view = findViewById(ViewIds.toolbarBackground);
        view.applyBarColor(bgColorResId);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    protected ViewGroup getToolbarLeftButtonLayout() {
        // Looked up on every call; findViewById returns null if the inflated layout lacks this ID.
        return findViewById(ViewIds.toolbarLeftButtonLayout);
    }

    protected ViewGroup getToolbarLeftLayout() {
        return findViewById(ViewIds.toolbarLeftLayout);
    }

    protected ViewGroup getToolbarRightButtonsLayout() {
        return findViewById(ViewIds.toolbarRightButtonsLayout);
    }

    protected ViewGroup getToolbarStaticLayout() {
        return findViewById(ViewIds.toolbarStaticLayout);
    }

    public void setSummary(String summary) {
        // Null or empty hides the summary with GONE so that it takes no space; the old text is not
        // cleared, only hidden.
        if (TextUtils.isEmpty(summary)) {
            summaryView.setVisibility(GONE);
        } else {
            summaryView.setVisibility(VISIBLE);
            summaryView.setText(summary);
        }
    }

    protected void setSummaryTextViewColor(int colorResId) {
        // getColor with a null theme resolves a color resource ID, so the argument must be a
        // resource ID.
        summaryView.setTextColor(getContext().getResources().getColor(colorResId, null));
    }

    public void setTitle(String title) {
        // Long titles end in an ellipsis instead of being cut off mid-character.
        ellipsizeTitle();
        titleView.setText(title);
    }

    protected void setTitleTextViewColor(int colorResId) {
        titleView.setTextColor(getContext().getResources().getColor(colorResId, null));
    }
}
