package com.welviro.preferenceui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.widget.IndexedLinearLayout;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A plain Activity is enough here, because these views need no preference host.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theToolbarShowsItsTitleAndBackgroundAndHidesAnEmptySummary() {
        SlnkToolbar toolbar = new SlnkToolbar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.toolbarTitle, "Device settings")
                .addAttribute(R.attr.toolbarBackgroundColor, "@color/color_accent").build());

        assertEquals("Device settings", toolbar.getTitle());
        // An empty summary is hidden from construction onwards. Setting text makes it visible.
        assertEquals(View.GONE, toolbar.findViewById(R.id.toolbarSummary).getVisibility());
        assertEquals(activity.getColor(R.color.color_accent),
                ((ColorDrawable) toolbar.findViewById(R.id.toolbarBackgroundLayout).getBackground()).getColor());

        toolbar.setSummary("Managed");
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.toolbarSummary).getVisibility());
    }

    @Test
    public void eachAboutLinkOpensItsAddressInTheWebApp() {
        // With null attributes, the links still carry their own addresses and labels.
        SlnkAboutLinkView links = new SlnkAboutLinkView(activity, null);
        int[] ids = {R.id.firstLink, R.id.secondLink, R.id.thirdLink};
        String[] urls = {"https://example.com/support", "https://example.com/privacy", "http://example.com/terms"};

        // getNextStartedActivity removes the intent it returns, so each click's intent is read in
        // turn.
        for (int i = 0; i < 3; i++) {
            TextView link = links.findViewById(ids[i]);
            link.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The web app is started by class name, with the address in the "message" extra.
            assertEquals("com.welviro.slnkappurl.WebAppDisplay", intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("message"));
        }
        assertEquals("Support", ((TextView) links.findViewById(R.id.firstLink)).getText().toString());
    }

    @Test
    public void viewsAnnounceTheirPositionLabelAndState() {
        SlnkTextView text = new SlnkTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "Save")
                .addAttribute(R.attr.itemLabel, "button")
                .addAttribute(R.attr.showEnabledState, "true").build());
        text.setItemPosition(2);
        text.setEnabled(false);
        // The description joins the text, "index" with the position, the item label and the state,
        // separated by spaces.
        assertEquals("Save index 2 button disabled", text.getContentDescription());
        SlnkTextView unlabelled = new SlnkTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "Title")
                .addAttribute(R.attr.showEnabledState, "true").build());
        // With no position set and no label, only the text and the state are announced.
        assertEquals("Title enabled", unlabelled.getContentDescription());

        SlnkImageView image = new SlnkImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "Logo")
                .addAttribute(R.attr.showEnabledState, "true").build());
        assertEquals("Logo enabled", image.getContentDescription());

        IndexedLinearLayout row = new IndexedLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "Row")
                .addAttribute(R.attr.announceEnabledState, "true").build());
        row.setItemPosition(0);
        // Position 0 is still announced, so 0 does not count as unset.
        assertEquals("Row index 0 enabled", row.getContentDescription());
    }
}
