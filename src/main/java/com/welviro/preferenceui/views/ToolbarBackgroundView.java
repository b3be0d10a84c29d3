/*
 * A horizontal container that inflates a toolbar background layout into itself; applyBarColor then
 * paints the inner bar with a color resource and hides the background image, so a plain color is
 * shown in its place.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import preferences.LayoutIds;
import preferences.ViewIds;

public class ToolbarBackgroundView
        extends LinearLayout {
    public ToolbarBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.toolbarBackground, this);
    }

    protected void applyBarColor(int id) {
        LinearLayout barLayout = findViewById(ViewIds.toolbarBackgroundLayout);
        ImageView imageView = findViewById(ViewIds.toolbarBackgroundImage);

        // The ID is a color resource, resolved with no theme; the image is hidden next so it does
        // not cover the color.
        barLayout.setBackgroundColor(getContext().getResources().getColor(id, null));
        imageView.setVisibility(View.GONE);
    }
}
