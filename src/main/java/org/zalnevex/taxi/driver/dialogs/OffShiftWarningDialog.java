/*
 * Confirms ending the shift: "yes" calls stopShift on the activity's orders menu fragment. The
 * dialog stays cancelable, and cancelling it leaves the shift running.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.R;

public class OffShiftWarningDialog extends MainDialogFragment {

    public static OffShiftWarningDialog newInstance() {
        return new OffShiftWarningDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getString resolves the message here. This is safe because onAttach has already set
        // activity before onCreateDialog runs.
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_off_shift_warn_title)
                .setMessage(getString(R.string.dialog_off_shift_warn_message))
                .setPositiveButton(R.string.dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only "yes" calls stopShift. "No" has a null listener and just
                                // closes.
                                activity.ordersMenuFragment.stopShift();
                            }
                        }
                )
                .setNegativeButton(R.string.dialog_no, null)
                .create();
    }

}
