package common.app.library.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A spinner shown while a page loads. Back dismisses it only while isKeyEventDismiss is true.
 */
public class ProgressDialogEx extends ProgressDialog {

    public boolean isKeyEventDismiss = true;

    public ProgressDialogEx(Activity activity) {
        super(activity);
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        if (isKeyEventDismiss) {
            super.onBackPressed();
        }
    }
}
