/*
 * Lets the driver choose receivers for a message tied to an order: the "driver" role, the
 * "employee" role, or both. It then sends the message through SendMessageCommand. The multi-choice
 * listener updates a local array of checkbox states. The positive button maps each checked entry
 * to its role string and starts the command. The message and order id arrive as fragment arguments
 * from newInstance.
 */
package org.zalnevex.taxi.driver.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.SendMessageCommand;

public class OutputMessageDialog extends MainDialogFragment {

    public static OutputMessageDialog newInstance(String message, int orderId) {
        OutputMessageDialog dialog = new OutputMessageDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("orderId", orderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int orderId = getArguments().getInt("orderId");
        final String message = getArguments().getString("message");
        // checked, labels and roles are parallel by index. checked[i] selects roles[i], shown as
        // labels[i], so all three must keep the same length and order.
        final boolean[] checked = {false, false};
        final CharSequence[] labels = {
                getString(R.string.dialog_output_message_to_driver),
                getString(R.string.dialog_output_message_to_operator)
        };
        final String[] roles = {
                "driver",
                "employee"
        };

        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_output_message_title)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the index of the tapped row, which is the same position in
                        // labels and roles.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.dialog_output_message_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> receivers = new ArrayList<String>();
                        // For example, with only the second box ticked, receivers becomes
                        // ["employee"].
                        for (int i = 0; i < labels.length; i++) {
                            if (checked[i]) {
                                receivers.add(roles[i]);
                            }
                        }
                        SendMessageCommand.start(message, receivers, orderId);
                    }
                })
                .setNegativeButton(R.string.dialog_output_message_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button only closes the dialog and sends nothing.
                        dialog.dismiss();
                    }
                })
                .create();
    }

}
