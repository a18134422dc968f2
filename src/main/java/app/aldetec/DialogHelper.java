/*
 * Builds and shows a confirm dialog whose title, message and two button labels come from string
 * resources, and returns the dialog already shown.
 */
package app.aldetec;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/** Small dialogs shared by the screens. */
public class DialogHelper {

    /** A two-button dialog: confirm runs onConfirm and closes it, cancel only closes it. */
    public static AlertDialog showConfirmDialog(Context context, @StringRes int title, @StringRes int message,
                                                View.OnClickListener onConfirm, @StringRes int confirmLabel,
                                                @StringRes int cancelLabel) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmLabel, null)
                .setNegativeButton(cancelLabel, null)
                .create();
        dialog.show();
        // The buttons exist only once the dialog is shown, so the handler is attached here.
        // Replacing the click handler drops the builder's automatic dismissal, which is why the
        // lambda dismisses before running onConfirm.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.onClick(v);
        });
        return dialog;
    }
}
