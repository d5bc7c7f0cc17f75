/*
 * Backs a chat-style message list that has three row kinds: a loading row at the top while older
 * history remains, sent messages and received messages. When endReached is false every message
 * position is shifted down by one to make room for the loader. Binding the loader starts
 * MessageHistoryCommand once and sets the shared messageHistoryRequested flag on taxMeter. Rows
 * are bound through MessageHolder, and the send time is formatted by formatDate.
 */
package org.zalnevex.taxi.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.MessageHistoryCommand;
import org.zalnevex.taxi.driver.model.Message;

public class MessageAdapter extends BaseAdapter
{
    protected final Context context;
    protected LayoutInflater inflater = null;
    protected boolean endReached = false;

    protected ArrayList<Message> messages = new ArrayList<Message>();

    public MessageAdapter(Context context)
    {
        this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ts is in seconds and Date expects milliseconds, so it is multiplied by 1000L as a long. A
     * fresh formatter is built on each call and uses the device's default time zone.
     */
    public String formatDate(long ts)
    {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(ts * 1000L));
    }

    public void setMessages(ArrayList<Message> messages)
    {
        this.messages = messages;
    }

    public void setEndReached(boolean endReached)
    {
        this.endReached = endReached;
    }

    @Override
    public int getCount()
    {
        // With 3 messages and more history to load this returns 4: position 0 is the loader and
        // positions 1 to 3 are messages.
        return endReached ? messages.size() : messages.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        if (endReached)
        {
            return messages.get(position);
        } else
        {
            // Position 0 is the loader and has no item; any other position p maps to messages[p -
            // 1].
            return position == 0 ? null : messages.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (endReached)
        {
            Message message = messages.get(position);

            // Type 1 is a message the user sent (own) and type 2 is one the user received.
            return message.own ? 1 : 2;
        } else
        {
            // Type 0 marks the loader. It can occur only while endReached is false, because only
            // then is position 0 reserved for it.
            return position == 0 ? 0 : (messages.get(position - 1).own ? 1 : 2);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        final int viewType = getItemViewType(position);

        if (viewType == 0)
        {
            // "loading"
            if (v == null)
            {
                v = inflater.inflate(R.layout.list_message_loading, null);
            }

            // The flag is shared through taxMeter and stays set after this call, so rebinding the
            // loader does not request the history again.
            if (!CustomApplication.instance.taxMeter.messageHistoryRequested)
            {
                MessageHistoryCommand.start();
                CustomApplication.instance.taxMeter.messageHistoryRequested = true;
            }
        } else
        {
            // received / sent

            MessageHolder holder = null;
            Message message = null;

            // The layout is picked from the view type. A recycled view is reused without that
            // check, and this depends on getViewTypeCount returning 3 so that the list only hands
            // back views of the same type.
            if (convertView == null)
            {
                if (viewType == 1)
                {
                    // sent
                    v = inflater.inflate(R.layout.list_message_sent, null);
                } else
                {
                    // received
                    v = inflater.inflate(R.layout.list_message_received, null);
                }

                holder = new MessageHolder((ViewGroup)v);
                v.setTag(holder);
            } else
            {
                holder = (MessageHolder)v.getTag();
            }

            // The same one-position shift as in getItem: the loader takes index 0 unless the end
            // has been reached.
            if (endReached)
            {
                message = messages.get(position);
            } else
            {
                message = messages.get(position - 1);
            }

            holder.messageText.setText(message.text);
            holder.messageDate.setText(formatDate(message.sentAtTimestamp));
            holder.messageAuthor.setText(message.senderInfo);
        }

        return v;
    }

    public static class MessageHolder
    {
        public TextView messageText;
        public TextView messageDate;
        public TextView messageAuthor;

        public MessageHolder(ViewGroup v)
        {
            messageDate = (TextView)v.findViewById(R.id.message_date);
            messageText = (TextView)v.findViewById(R.id.message_text);
            messageAuthor = (TextView)v.findViewById(R.id.message_author);
        }
    }
}
