package preferences;

import com.cisco.customsettings.R;

/**
 * Styleables of the preference widgets and views with the indexes of their attributes.
 */
public final class Attrs {
    /**
     * Each int[] is passed to obtainStyledAttributes, and each index reads the TypedArray it
     * returns. An index is valid only with its own array.
     */
    public static final int[] secureAttrs = R.styleable.secureAttrs;
    public static final int secureIndex = R.styleable.secureAttrs_secure;

    public static final int[] editTextAttrs = R.styleable.editTextAttrs;
    public static final int buttonColorIndex = R.styleable.editTextAttrs_buttonColor;
    public static final int hintTextIndex = R.styleable.editTextAttrs_hintText;
    public static final int inputModeIndex = R.styleable.editTextAttrs_inputMode;
    public static final int textColorIndex = R.styleable.editTextAttrs_textColor;

    public static final int[] flagAttrs = R.styleable.flagAttrs;
    public static final int restrictedIndex = R.styleable.flagAttrs_restricted;
    public static final int secretIndex = R.styleable.flagAttrs_secret;

    public static final int[] valueAttrs = R.styleable.valueAttrs;
    /**
     * defaultValueIndex reads the defaultText attribute.
     */
    public static final int defaultValueIndex = R.styleable.valueAttrs_defaultText;
    public static final int maxValueIndex = R.styleable.valueAttrs_maxValue;
    public static final int minValueIndex = R.styleable.valueAttrs_minValue;

    public static final int[] valueStyleable = R.styleable.valueStyleable;
    public static final int minProgressIndex = R.styleable.valueStyleable_minProgress;
    public static final int valueIndex = R.styleable.valueStyleable_value;

    public static final int[] widthStyleable = R.styleable.widthStyleable;
    public static final int maxWidthIndex = R.styleable.widthStyleable_maxWidthRes;
    public static final int minWidthIndex = R.styleable.widthStyleable_minWidthRes;
    /**
     * ringtoneType belongs to widthStyleable, so read it from a TypedArray obtained with that
     * array.
     */
    public static final int ringtoneTypeIndex = R.styleable.widthStyleable_ringtoneType;

    public static final int[] flagStyleable = R.styleable.flagStyleable;
    /**
     * flagIndex reads the valueAsSummary attribute.
     */
    public static final int flagIndex = R.styleable.flagStyleable_valueAsSummary;

    public static final int[] commonStyleable = R.styleable.commonStyleable;
    /**
     * flagsAttrs and preference are the same array as commonStyleable.
     */
    public static final int[] flagsAttrs = R.styleable.commonStyleable;
    public static final int[] preference = R.styleable.commonStyleable;
    public static final int customDefaultIndex = R.styleable.commonStyleable_customDefault;
    public static final int disableFlagIndex = R.styleable.commonStyleable_disableIfFlagUnset;
    /**
     * Reads the same attribute as disableFlagIndex.
     */
    public static final int exportedFlagIndex = R.styleable.commonStyleable_disableIfFlagUnset;
    /**
     * These two repeat customDefaultIndex and disableFlagIndex.
     */
    public static final int preferenceCustomDefault = R.styleable.commonStyleable_customDefault;
    public static final int preferenceDisableIfFlagUnset = R.styleable.commonStyleable_disableIfFlagUnset;

    public static final int[] preferenceCategory = R.styleable.preferenceCategory;
    public static final int preferenceCategoryDividerColor = R.styleable.preferenceCategory_dividerColor;
    public static final int preferenceCategoryTitleColor = R.styleable.preferenceCategory_titleColor;

    public static final int[] defaultCheckedAttrs = R.styleable.defaultCheckedAttrs;
    public static final int defaultCheckedIndex = R.styleable.defaultCheckedAttrs_defaultChecked;

    public static final int[] stateIconAttrs = R.styleable.stateIconAttrs;
    public static final int stateIconIndex = R.styleable.stateIconAttrs_showStateIcon;

    public static final int[] defaultSummariesAttrs = R.styleable.defaultSummariesAttrs;
    public static final int defaultSummariesIndex = R.styleable.defaultSummariesAttrs_useDefaultSummaries;

    public static final int[] descriptionAttrs = R.styleable.descriptionAttrs;
    public static final int fallbackDescriptionIndex = R.styleable.descriptionAttrs_fallbackDescription;
    public static final int primaryDescriptionIndex = R.styleable.descriptionAttrs_primaryDescription;

    public static final int[] exposeImageAttrs = R.styleable.exposeImageAttrs;
    public static final int secretMenuIdIndex = R.styleable.exposeImageAttrs_secretMenuId;

    /**
     * The toolbar ints are attribute indexes, not colors or strings; read them through the
     * TypedArray.
     */
    public static final int[] toolbar = R.styleable.toolbarAttrs;
    public static final int toolbarBackgroundColor = R.styleable.toolbarAttrs_toolbarBackgroundColor;
    public static final int toolbarSummary = R.styleable.toolbarAttrs_toolbarSummary;
    public static final int toolbarTitle = R.styleable.toolbarAttrs_toolbarTitle;

    public static final int[] accessibility = R.styleable.accessibility;
    public static final int accessibilityItemLabel = R.styleable.accessibility_itemLabel;
    public static final int accessibilityShowEnabledState = R.styleable.accessibility_showEnabledState;

    public static final int[] indexedLinearLayout = R.styleable.indexedLinearLayout;
    /**
     * An index into indexedLinearLayout only.
     */
    public static final int announceEnabledAttr = R.styleable.indexedLinearLayout_announceEnabledState;
}
