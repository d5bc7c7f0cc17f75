/*
 * Shows a notice that an order was updated, with one acknowledge button that has no listener and
 * so only closes the dialog. Because newInstance makes the fragment non-cancelable, back and
 * outside touches do not close it, and the user must press the button.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.R;

public class OrderUpdateWarningDialog extends MainDialogFragment {

    public static OrderUpdateWarningDialog newInstance() {
        OrderUpdateWarningDialog dialog = new OrderUpdateWarningDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_order_update_warn_title)
                .setMessage(getString(R.string.dialog_order_update_warn_message))
                .setPositiveButton(
                        R.string.dialog_order_update_warn_read,
                        null
                )
                .create();
    }
}
