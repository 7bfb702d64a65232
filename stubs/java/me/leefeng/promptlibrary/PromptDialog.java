// Stand-in for the promptlibrary dialog library (not served by the registry): see README.md.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows one prompt at a time on an android.app AlertDialog: a new prompt replaces the one shown.
 */
public class PromptDialog {
    private static final int[] WHICH = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEUTRAL};

    private final Activity activity;
    private AlertDialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public void showLoading(String text) {
        show(text);
    }

    public void showSuccess(String text) {
        show(text);
    }

    public void showError(String text) {
        show(text);
    }

    public void showWarn(String text) {
        show(text);
    }

    /**
     * Shows the text with up to three buttons, each calling its own listener.
     */
    public void showWarnAlert(String text, PromptButton... buttons) {
        show(text, buttons);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void show(String text, final PromptButton... buttons) {
        dismiss();
        dialog = new AlertDialog.Builder(activity).setMessage(text).create();
        for (int i = 0; i < buttons.length && i < WHICH.length; i++) {
            final PromptButton button = buttons[i];
            dialog.setButton(WHICH[i], button.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    button.getListener().onClick(button);
                }
            });
        }
        dialog.show();
    }
}
