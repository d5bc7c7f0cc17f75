/*
 * Asks the driver for an alarm value, prefilled from the stored preference. On confirm it saves
 * the trimmed text and starts a login through the activity's login fragment. An empty entry is not
 * saved and only brings up a toast, though the button still closes the dialog as alert buttons do.
 * A focus listener forces the soft keyboard to show in the dialog's window once the field gets
 * focus.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;

public class AlarmInputDialog extends MainDialogFragment {

    public static AlarmInputDialog newInstance() {
        return new AlarmInputDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input is built in code rather than inflated. It is final so both anonymous listeners
        // can reach the same field.
        final EditText input = new EditText(getActivity());
        final SharedPreferences prefs = CustomApplication.instance.getPreferences();
        input.setText(prefs.getString(R.string.key_alarm, ""));
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_alarm_buton_title)
                .setMessage(R.string.dialog_alarm_buton_message)
                .setView(input)
                .setPositiveButton(R.string.dialog_alarm_buton_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Trimming means an entry of only spaces counts as empty and goes
                                // to the toast branch.
                                String alarm = input.getText().toString().trim();
                                if (alarm.length() > 0) {
                                    input.requestFocus();
                                    // The keyboard is hidden using the input's window token before
                                    // the value is saved and the login starts.
                                    activity.inputMethodManager.hideSoftInputFromWindow(
                                            input.getWindowToken(),
                                            0
                                    );
                                    SharedPreferences.Editor e = prefs.edit();
                                    e.putString(R.string.key_alarm, alarm);
                                    // commit writes synchronously and returns false on a failed
                                    // write. The login below sits outside this check, so it runs
                                    // even then.
                                    if (!e.commit()) {
                                        DriverUtils.showToast(R.string.common_write_error);
                                    }
                                    AlarmInputDialog.this.activity.loginFragment.login();
                                } else {
                                    // For an empty entry nothing is stored and no login is
                                    // started.
                                    DriverUtils.showToastIfInForeground(R.string.dialog_alarm_required);
                                }
                            }
                        }
                )
                .create();
        
        // Show the soft keyboard as soon as the input gets focus
        input.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // The mode is set on this dialog's window, not the activity's, so it
                            // affects only this dialog's keyboard state.
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            );
                        }
                    }
                }
        );
        
        return dialog;
    }

}
