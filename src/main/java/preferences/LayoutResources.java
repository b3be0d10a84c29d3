package preferences;

import com.cisco.customsettings.R;

/**
 * Layout of the wait dialog.
 */
public final class LayoutResources {
    /**
     * A layout resource id for inflating, not a view id.
     */
    public static final int waitDialog = R.layout.wait_dialog;
}
