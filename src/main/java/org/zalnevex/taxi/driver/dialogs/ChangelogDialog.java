/*
 * Shows the changelog, converted from HTML into styled text, in a dialog whose button is the
 * intended way out. Pressing the button stores the app's current version code under the app
 * version preference key. If that write fails, a toast is shown.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;

public class ChangelogDialog extends MainDialogFragment {

    public static ChangelogDialog newInstance() {
        ChangelogDialog dialog = new ChangelogDialog();
        // Setting cancelable false on the fragment blocks closing by the back key or an outside
        // touch.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_about)
                .setTitle(R.string.td_changelog_title)
                .setMessage(DriverUtils.htmlToSpanned(getString(R.string.td_changelog_text)))
                .setPositiveButton(R.string.td_changelog_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Preferences are read when the button is pressed, not when the
                                // dialog is built.
                                final SharedPreferences prefs = CustomApplication.instance.getPreferences();
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt(R.string.key_app_version, CustomApplication.instance.getVersionCode());
                                // commit returns false on a failed write. The dialog closes either
                                // way, and the version is then not recorded.
                                if (!e.commit()) {
                                    DriverUtils.showToast(R.string.common_write_error);
                                }
                            }
                        }
                )
                .create();
    }
}
