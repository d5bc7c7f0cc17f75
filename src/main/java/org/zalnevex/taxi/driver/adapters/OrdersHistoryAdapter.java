/*
 * Backs the driver's order history list, with a loading row at the end until the end of the
 * history is reached. Binding the loader starts OrdersHistoryCommand once and sets the shared
 * ordersHistoryRequested flag on taxMeter. History rows show the date, the source address, an
 * optional destination and a numbered name, and they are recycled through OrdersHistoryHolder.
 */
package org.zalnevex.taxi.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.OrdersHistoryCommand;
import org.zalnevex.taxi.driver.model.OrderSummary;

public class OrdersHistoryAdapter extends BaseAdapter
{
    protected Context context;
    protected LayoutInflater inflater = null;
    protected boolean endReached = false;
    protected ArrayList<OrderSummary> orders = new ArrayList<OrderSummary>();

    public OrdersHistoryAdapter(Context context)
    {
        this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is stored by reference; later changes to it show up only after the caller notifies
     * the adapter.
     */
    public void setOrders(ArrayList<OrderSummary> orders)
    {
        this.orders = orders;
    }

    public void setEndReached(boolean endReached)
    {
        this.endReached = endReached;
    }

    @Override
    public int getCount()
    {
        // With 5 orders still loading this returns 6, and position 5 is the loader.
        return endReached ? orders.size() : orders.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        // For the loader position the index equals the list size, so get throws and null is
        // returned.
        try
        {
            return orders.get(position);
        } catch (Exception e)
        {
            return null;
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
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 1 is the loader and type 0 is a history row, which keeps recycled loader views out
        // of history rows.
        return position == orders.size() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup v = (ViewGroup)convertView;

        if (position == orders.size())
        { // SHOW LOADER
            if (v == null)
            {
                v = (ViewGroup)inflater.inflate(R.layout.list_message_loading, null);
            }

            // The flag lives on taxMeter and is not cleared here, so each later load depends on
            // something else resetting it.
            if (!CustomApplication.instance.taxMeter.ordersHistoryRequested)
            {
                OrdersHistoryCommand.start();
                CustomApplication.instance.taxMeter.ordersHistoryRequested = true;
            }

        } else
        { // DISPLAY HISTORY ROW
            OrdersHistoryHolder holder = null;
            if (convertView != null)
            {
                v = (ViewGroup)convertView;
                holder = (OrdersHistoryHolder)v.getTag();
            } else
            {
                v = (ViewGroup)inflater.inflate(R.layout.list_orders_history, null);
                holder = new OrdersHistoryHolder(v);
                v.setTag(holder);
            }

            // This cast is reached only for positions below orders.size(), so getItem never
            // returns the loader's null here.
            final OrderSummary order = (OrderSummary)getItem(position);

            holder.date.setText(order.getCreatedAt());
            holder.sourceAddress.setText(order.getAddressFrom());

            // The destination and its wrapper are shown or hidden together, so a recycled row
            // never keeps a wrapper with no text inside it.
            if (order.getAddressTo().length() != 0)
            {
                holder.destinationAddress.setVisibility(View.VISIBLE);
                holder.destinationWrap.setVisibility(View.VISIBLE);
                holder.destinationAddress.setText(order.getAddressTo());
            } else
            {
                holder.destinationAddress.setVisibility(View.GONE);
                holder.destinationWrap.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so stale destination text from a recycled
                // row cannot show if the view is made visible again.
                holder.destinationAddress.setText("");
            }

            // Rows are numbered from 1 by list position, not by any order id; for example position
            // 0 fills the resource's format argument with "1".
            holder.name.setText(String.format(context.getString(R.string.orders_history_order_name), String.valueOf(position + 1)));
        }

        return v;
    }

    public static class OrdersHistoryHolder
    {
        public TextView date;
        public TextView name;
        public TextView sourceAddress;
        public TextView destinationAddress;
        public ViewGroup destinationWrap;

        public OrdersHistoryHolder(ViewGroup v)
        {
            date = (TextView)v.findViewById(R.id.order_date);
            name = (TextView)v.findViewById(R.id.order_name);
            sourceAddress = (TextView)v.findViewById(R.id.order_source_address);
            destinationAddress = (TextView)v.findViewById(R.id.order_destination_address);
            destinationWrap = (ViewGroup)v.findViewById(R.id.order_destination_wrap);
        }
    }
}
