package preferences;

import com.cisco.customsettings.R;

/**
 * View ids that the preference widgets and screens look up.
 */
public final class ViewIds {
    /**
     * Each constant is the R.id value of the same name, so a renamed view id must be renamed here
     * as well.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int title = R.id.title;
    /**
     * The name differs from its id: alertTitle is the title view of an AlertDialog, which the
     * dialog tests look up to read the dialog's title.
     */
    public static final int dialogTitle = R.id.alertTitle;
    public static final int seekBar = R.id.seekBar;
    public static final int firstLink = R.id.firstLink;
    public static final int secondLink = R.id.secondLink;
    public static final int thirdLink = R.id.thirdLink;
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int toolbarSummary = R.id.toolbarSummary;
    public static final int toolbarBackground = R.id.toolbarBackground;
    public static final int toolbarLeftButtonLayout = R.id.toolbarLeftButtonLayout;
    public static final int toolbarLeftLayout = R.id.toolbarLeftLayout;
    public static final int toolbarRightButtonsLayout = R.id.toolbarRightButtonsLayout;
    public static final int toolbarStaticLayout = R.id.toolbarStaticLayout;
    public static final int toolbarBackgroundLayout = R.id.toolbarBackgroundLayout;
    public static final int toolbarBackgroundImage = R.id.toolbarBackgroundImage;
    public static final int waitMessage = R.id.waitMessage;
    public static final int contentRoot = R.id.contentRoot;
    public static final int appIcon = R.id.appIcon;
    public static final int versionInfo = R.id.versionInfo;
    public static final int manufacturerInfo = R.id.manufacturerInfo;
    public static final int modelInfo = R.id.modelInfo;
    public static final int androidVersionInfo = R.id.androidVersionInfo;
    public static final int legalText = R.id.legalText;
    public static final int webAppLink = R.id.webAppLink;
    public static final int supportLink = R.id.supportLink;
}
