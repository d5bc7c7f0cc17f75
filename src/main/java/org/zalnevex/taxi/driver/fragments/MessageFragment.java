/*
 * Shows the messages in taxMeter.messages through a MessageAdapter and sends what the driver
 * types. With an active order, the text goes out through SendMessageCommand to the single
 * recipient "employee", tagged with the active order's id. Without one, an OutputMessageDialog
 * opens with the text. start registers three local receivers, for history downloads, send results
 * and status updates, and stop unregisters them. Each receiver acts only when the broadcast
 * carries no EXTRA_ERROR, and each refreshes the same adapter.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.adapters.MessageAdapter;
import org.zalnevex.taxi.driver.commands.SendMessageCommand;
import org.zalnevex.taxi.driver.dialogs.OutputMessageDialog;

public class MessageFragment extends BaseFragment {

    protected ViewGroup view;
    protected ListView itemsList;
    protected EditText messageText;
    protected Button sendButton;
    protected MessageAdapter messageAdapter;

    /**
     * Runs after a history page arrives. It re-points the adapter at the shared messages list,
     * moves the selection by the number of downloaded items, and clears messageHistoryRequested.
     * All of this happens only on success; after an error the flag stays set.
     */
    protected BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                int downloadCount = intent.getIntExtra("downloadCount", 0);
                // A page of fewer than 5 items marks the end. For example, 3 downloaded marks the
                // end, while 5 or more leaves further loading open. A missing extra counts as 0
                // and also marks the end.
                if (downloadCount < 5) {
                    messageAdapter.setEndReached(true);
                }
                messageAdapter.setMessages(CustomApplication.instance.taxMeter.messages);
                messageAdapter.notifyDataSetChanged();
                // Offsets the current selection by the new item count. For example, with 5
                // downloaded and the selected position 2, the list selects 7.
                itemsList.setSelection(downloadCount + itemsList.getSelectedItemPosition());
                CustomApplication.instance.taxMeter.messageHistoryRequested = false;
            }
        }
    };

    /**
     * Clears the input only when the send succeeded, so a failed message stays in the box to
     * retry.
     */
    protected BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                messageAdapter.notifyDataSetChanged();
                messageText.setText("");
            }
        }
    };

    /**
     * Status changes only need a redraw, because the adapter already reads the shared message
     * objects.
     */
    protected BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_message, container, false);
        itemsList = (ListView) view.findViewById(R.id.items);
        sendButton = (Button) view.findViewById(R.id.send_message);
        messageText = (EditText) view.findViewById(R.id.message_text);
        messageAdapter = new MessageAdapter(activity);
        // The adapter gets the shared messages list, the same one the history receiver sets again
        // after each download.
        messageAdapter.setMessages(CustomApplication.instance.taxMeter.messages);
        itemsList.setAdapter(messageAdapter);
        // Scrolls to the last message; with an empty list this is position -1.
        itemsList.setSelection(itemsList.getCount() - 1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding whitespace is trimmed, so text made only of spaces is treated as
                // empty.
                String message = String.valueOf(messageText.getText()).trim();
                if (message.length() != 0) {
                    // Focus moves to the tapped button and the soft keyboard is hidden before the
                    // message is dispatched.
                    view.requestFocus();
                    activity.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (CustomApplication.instance.taxMeter.hasActiveOrder) {
                        ArrayList<String> who = new ArrayList<>();
                        who.add("employee");
                        SendMessageCommand.start(message, who, CustomApplication.instance.taxMeter.activeOrder.id);
                    } else {
                        // The second argument, 0, is passed to the dialog as it stands.
                        OutputMessageDialog.newInstance(message, 0).show(activity.getSupportFragmentManager());
                    }
                } else {
                    // Empty text sends nothing; a toast is shown and focus returns to the input
                    // field.
                    DriverUtils.showToastIfInForeground(R.string.message_no_text);
                    messageText.requestFocus();
                }
            }
        });
        return view;
    }

    @Override
    public void start() {
        super.start();
        // All three receivers use the application's broadcast manager, so stop must unregister
        // them from that same manager.
        CustomApplication.instance.getBroadcastManager().registerReceiver(historyReceiver,
                new IntentFilter("local:MessageHistoryCommand"));
        CustomApplication.instance.getBroadcastManager().registerReceiver(sendReceiver,
                new IntentFilter("local:SendMessageCommand"));
        CustomApplication.instance.getBroadcastManager().registerReceiver(statusReceiver,
                new IntentFilter("local:MessageStatusCommand"));
    }

    @Override
    public void stop() {
        // The receivers are unregistered before super.stop, in the reverse of start's order.
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(historyReceiver);
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(sendReceiver);
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(statusReceiver);
        super.stop();
    }
}
