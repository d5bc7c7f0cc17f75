/*
 * Shows an incoming message and its sender in a custom layout. After each close it asks the
 * activity to show the next pending dialog. The sender and the text travel as fragment arguments
 * set by newInstance. Outside touches are disabled in onCreateView, so the button or the back key
 * is what closes it.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.R;

public class MessageDisplayDialog extends MainDialogFragment {

    public static MessageDisplayDialog newInstance(String sender, String message) {
        MessageDisplayDialog dialog = new MessageDisplayDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        // The sender is stored under the "receiver" key, and onCreateDialog reads that same key,
        // so both places must change together.
        args.putString("receiver", sender);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_display_message);
        TextView messageText = (TextView) v.findViewById(R.id.message_text);
        TextView txtSender = (TextView) v.findViewById(R.id.text_sender);

        // Requires the fragment to be built through newInstance; otherwise getArguments() returns
        // null here.
        String message = getArguments().getString("message");
        String sender = getArguments().getString("receiver");

        messageText.setText(message);
        txtSender.setText(sender);

        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_input_message_title)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.dialog_input_message_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null error lets the activity show the next pending
                                // message.
                                activity.showPendingDialog(null);
                            }

                        }
                )
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Closing with the back key moves on to the next pending message too.
        activity.showPendingDialog(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A DialogFragment creates its dialog before onCreateView. The null check covers the
        // fragment being used without a dialog.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
