package preferences;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.restrictions.ToolbarActivity;

/**
 * Dialog with a custom layout, shown while a task is running.
 */
public class WaitDialog {
    /**
     * Wraps an AlertDialog built from a custom layout; the timer, if set, is cancelled together
     * with the dialog.
     */
    private final TextView messageView;
    private final AlertDialog dialog;

    private CountDownTimer timer;

    public WaitDialog(ToolbarActivity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Passes false to the builder before the custom layout is set.
        dialogBuilder.setCancelable(false);
        View dialogLayout = activity.getLayoutInflater().inflate(LayoutResources.waitDialog, null);

        messageView = dialogLayout.findViewById(ViewIds.waitMessage);

        dialogBuilder.setView(dialogLayout);
        dialog = dialogBuilder.create();
    }

    /**
     * method to dismiss currently showing dialog
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();

        }
        // Cancelled here so a pending countdown does not outlive the dismissed dialog.
        if (timer != null){
            timer.cancel();
        }


    }

    /**
     * method to check if currently showing dialog is showing
     *
     * @return true if dialog is showing, false if not
     */
    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }

    /**
     * method to show the dialog
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
