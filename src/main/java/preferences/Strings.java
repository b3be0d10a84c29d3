package preferences;

import com.cisco.customsettings.R;

/**
 * String resources of the preference widgets and screens.
 */
public final class Strings {
    /**
     * Each value is a resource id; resolve it with getString. Ids can differ between builds, so
     * never store the int.
     */
    public static final int snackbarMessage = R.string.snackbar_message;
    public static final int supportText = R.string.support_text;
    public static final int webAppUrl = R.string.web_app_url;
    public static final int manualUri = R.string.manual_uri;
    public static final int versionLabel = R.string.version_label;
    public static final int manufacturerLabel = R.string.manufacturer_label;
    public static final int modelLabel = R.string.model_label;
    public static final int androidVersionLabel = R.string.android_version_label;
    public static final int legalText = R.string.legal_text;
    public static final int webAppLinkText = R.string.web_app_link_text;
    public static final int firstLinkLabel = R.string.first_link_label;
    public static final int firstLinkUrl = R.string.first_link_url;
    public static final int secondLinkLabel = R.string.second_link_label;
    public static final int secondLinkUrl = R.string.second_link_url;
    public static final int thirdLinkLabel = R.string.third_link_label;
    public static final int thirdLinkUrl = R.string.third_link_url;
    public static final int secretSettingsEnabled = R.string.secret_settings_enabled;
    public static final int secretSettingsAlreadyExposed = R.string.secret_settings_already_exposed;
    public static final int secretSettingsDiscovered = R.string.secret_settings_discovered;
    public static final int secretSettingsEnableAction = R.string.secret_settings_enable_action;
    public static final int secretSettingsRemainingSeconds = R.string.secret_settings_remaining_seconds;
    public static final int firstBootKey = R.string.first_boot_key;
    public static final int defaultRingtoneTitle = R.string.default_ringtone_title;
    public static final int defaultSummaryOff = R.string.default_summary_off;
    public static final int defaultSummaryOn = R.string.default_summary_on;
    public static final int keySuffix = R.string.key_suffix;
    public static final int integerKeySuffix = R.string.integer_key_suffix;
    public static final int titleDescription = R.string.title_description;
    public static final int summaryDescription = R.string.summary_description;
    public static final int switchDescription = R.string.switch_description;
    public static final int seekBarDescription = R.string.seek_bar_description;
    public static final int editTextDescription = R.string.edit_text_description;
    public static final int dialogTitleDescription = R.string.dialog_title_description;
    public static final int positiveButtonDescription = R.string.positive_button_description;
    public static final int negativeButtonDescription = R.string.negative_button_description;
    public static final int neutralButtonDescription = R.string.neutral_button_description;
    public static final int addEntry = R.string.add_entry;
}
