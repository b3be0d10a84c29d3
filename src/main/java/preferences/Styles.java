package preferences;

import com.cisco.customsettings.R;

/**
 * Text appearances of the input checks.
 */
public final class Styles {
    /**
     * Each constant is the style resource id from R under the same name, so both always agree.
     */
    public static final int item_error = R.style.item_error;
    public static final int error_input_line = R.style.error_input_line;
}
