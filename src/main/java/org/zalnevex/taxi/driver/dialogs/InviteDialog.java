/*
 * Collects a phone number and sends an invite through InviteCommand, then waits for the result on
 * a local broadcast. On show, the positive button is rewired so that a click validates the number,
 * hides the keyboard, shows a blocking progress dialog and starts the command. The receiver is
 * registered in onStart and unregistered in onStop. It closes the progress dialog, then either
 * dismisses with a success toast or shows the error on the phone field. progressDialog also guards
 * against a second send, and onStart shows it again if an invite command is still pending.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.InviteCommand;

public class InviteDialog extends MainDialogFragment {

    /**
     * Non-null while an invite is in progress on screen. The click handler starts a command only
     * while this is null, so repeated taps send one invite.
     */
    protected ProgressDialog progressDialog;

    /**
     * Assigned in onCreateDialog. setPhone, the receiver and onDismiss check it for null because
     * they may run before the view exists.
     */
    protected EditText phoneInput;

    protected final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is cleared first, so after an error the user can press send
            // again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            String error = intent.getStringExtra(
                    "EXTRA_ERROR"
            );
            // A missing EXTRA_ERROR means success. The fragment is dismissed, and onDismiss then
            // clears the field and its error.
            if (error == null) {
                dismiss();
                DriverUtils.showToastIfInForeground(
                        R.string.dialog_invite_successfully_sent
                );
            } else {
                if (phoneInput != null) {
                    // InviteCommand turns the error code and the optional additional message into
                    // text. The text is shown inline, and the dialog stays open for correction.
                    phoneInput.setError(InviteCommand.errorMessage(
                            error,
                            intent.getStringExtra(
                                    "EXTRA_ADDITIONAL_MESSAGE"
                            )
                    ));
                }
            }
        }
    };

    public static InviteDialog newInstance() {
        return new InviteDialog();
    }

    /**
     * Fills in the number. The call does nothing when the dialog's view has not been created yet.
     */
    public void setPhone(String phone) {
        if (phoneInput != null) {
            phoneInput.setText(phone);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_invite, null);
        phoneInput = (EditText) root.findViewById(R.id.phone);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_invite_title)
                .setMessage(R.string.dialog_invite_message)
                .setView(root)
                .setPositiveButton(R.string.dialog_invite_action, null)
                .setNegativeButton(R.string.dialog_invite_cancel, null)
                .create();

        // Replace the positive button handler so the dialog stays open until the invite is sent
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Trimmed, so a number made only of spaces fails the empty check
                                // and shows the required error.
                                String phone = String.valueOf(phoneInput.getText()).trim();
                                if (phone.length() == 0) {
                                    phoneInput.setError(
                                            activity.getString(R.string.dialog_invite_phone_required)
                                    );
                                } else {
                                    // Clears any earlier error left by an empty check or a failed
                                    // send.
                                    phoneInput.setError(null);
                                    phoneInput.requestFocus();
                                    activity.inputMethodManager.hideSoftInputFromWindow(
                                            phoneInput.getWindowToken(),
                                            0
                                    );
                                    if (progressDialog == null) {
                                        // The arguments give an empty title, the processing text,
                                        // indeterminate true and cancelable false, so the user
                                        // cannot close it while the command runs.
                                        progressDialog = ProgressDialog.show(
                                                activity,
                                                "",
                                                activity.getString(R.string.dialog_invite_processing),
                                                true,
                                                false
                                        );
                                        // The command starts only in the same step that creates
                                        // the progress dialog, so one visible progress means one
                                        // invite sent.
                                        InviteCommand.start(phone);
                                    }
                                }
                            }
                        }
                );
            }
        });

        root.findViewById(R.id.selectFromContactsBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the contacts picker opens, the field's error is cleared and the
                        // keyboard is hidden.
                        phoneInput.setError(null);
                        phoneInput.requestFocus();
                        activity.inputMethodManager.hideSoftInputFromWindow(
                                phoneInput.getWindowToken(),
                                0
                        );
                        // ACTION_GET_CONTENT with the phone item type asks the system for a phone
                        // number entry rather than a whole contact.
                        Intent mimeIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        mimeIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        // 10002: request code for picking a phone number from contacts
                        activity.additionalFeaturesFragment.startActivityForResult(
                                mimeIntent,
                                10002
                        );
                    }
                }
        );

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the text and error here means a later showing of this instance starts with an
        // empty field.
        if (phoneInput != null) {
            phoneInput.setText("");
            phoneInput.setError(null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only intents with this exact action string reach inviteReceiver.
        CustomApplication.instance.getBroadcastManager().registerReceiver(
                inviteReceiver,
                new IntentFilter("local:InviteCommand")
        );
        // When the fragment restarts while an invite is still queued, the progress dialog is shown
        // again. This blocks a second send and lets the result broadcast close it.
        if (CommandQueue.containsPending(InviteCommand.class)
                && progressDialog == null) {
            progressDialog = ProgressDialog.show(
                    activity,
                    "",
                    activity.getString(R.string.dialog_invite_processing),
                    true,
                    false
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so no result is handled while the fragment
        // is stopped. The progress dialog is dropped so onStart can recreate it from the queue
        // state.
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(inviteReceiver);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
