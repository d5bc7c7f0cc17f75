/*
 * Confirms quitting: "yes" stops the taximeter held by the application and then logs out through
 * the activity. "No" has a null listener and only closes the dialog.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;

public class QuitWarningDialog extends MainDialogFragment {

    public static QuitWarningDialog newInstance() {
        return new QuitWarningDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_quit_warn_title)
                .setMessage(R.string.dialog_quit_warn_message)
                .setPositiveButton(R.string.dialog_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // In one click handler, stopTaxi runs first and logout follows.
                                // Cancelling the dialog does neither.
                                CustomApplication.instance.taxMeter.stopTaxi();
                                activity.logout();
                            }

                        }
                )
                .setNegativeButton(R.string.dialog_no, null)
                .create();
    }
}
