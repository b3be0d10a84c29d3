/*
 * Gathers layout resource ids from the generated R class as int constants, so code can name each
 * layout through this one class.
 */
package preferences;

import com.cisco.customsettings.R;

/**
 * Layout resource id constants.
 */
public final class LayoutIds {
    public static final int activityMain = R.layout.activity_main;

    // Layouts of the preference widgets and views.
    public static final int aboutLinkView = R.layout.about_link_view;
    public static final int dividerLayout = R.layout.preference_divider;
    public static final int infoLayout = R.layout.info;
    public static final int seek_bar_layout = R.layout.seek_bar_preference;
    public static final int toolbar = R.layout.slnk_toolbar;
    public static final int toolbarBackground = R.layout.toolbar_background;
}
