/*
 * Tells the driver about a prize, putting the amount, formatted by DriverUtils.formatNumber, into
 * the message text. The amount travels as a double fragment argument. The dialog is
 * non-cancelable, and its single button only closes it.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;

public class PrizeWarningDialog extends MainDialogFragment {

    public static PrizeWarningDialog newInstance(double prizeAmount) {
        PrizeWarningDialog dialog = new PrizeWarningDialog();
        Bundle args = new Bundle();
        args.putDouble("prizeAmount", prizeAmount);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The amount is read from the arguments, so it is still there when the dialog is rebuilt
        // after recreation.
        double prizeAmount = getArguments().getDouble("prizeAmount");
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_prize_warn_title)
                .setMessage(getString(R.string.dialog_prize_warn_message,
                        DriverUtils.formatNumber(prizeAmount)
                ))
                .setPositiveButton(
                        R.string.dialog_prize_warn_read,
                        null
                )
                .create();
    }

}
