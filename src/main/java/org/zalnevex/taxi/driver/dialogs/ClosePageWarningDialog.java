/*
 * Confirmation dialog in which "yes" calls closePage on the activity's web view fragment. "No" has
 * a null listener and only closes the dialog. Cancelling also leaves the page open.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.R;

/**
 * Asks the user to confirm before the web page is closed.
 */
public class ClosePageWarningDialog extends MainDialogFragment {

    public static ClosePageWarningDialog newInstance() {
        return new ClosePageWarningDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_close_page_warn_title)
                .setMessage(getString(R.string.dialog_close_page_warn_message))
                .setPositiveButton(R.string.dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // activity is set in the base class's onAttach, which runs before
                                // this dialog can be shown and clicked.
                                activity.webViewFragment.closePage();
                            }
                        }
                )
                .setNegativeButton(R.string.dialog_no, null)
                .create();
    }

}
