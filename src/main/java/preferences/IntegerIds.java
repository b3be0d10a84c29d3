package preferences;

import com.cisco.customsettings.R;

/**
 * Resource id constants.
 */
public final class IntegerIds {
    /**
     * Integer resource id constants, used by value only.
     */
    public static final int preferenceStateDisabled = R.integer.preference_state_disabled;
    /**
     * These are ids, not the states themselves; Resources.getInteger gives the number.
     */
    public static final int preferenceStateNormal = R.integer.preference_state_normal;
    public static final int preferenceStateHidden = R.integer.preference_state_hidden;
}
