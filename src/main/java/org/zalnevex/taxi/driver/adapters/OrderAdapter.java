/*
 * Renders a list of reserved orders, one row per order, from a List supplied by the caller and
 * never copied. The option texts and colours are read from resources once in the constructor.
 * getView recycles rows through OrderHolder and fills in the order's type, addresses, time or
 * duration, and car icon, using DriverUtils for formatting.
 */
package org.zalnevex.taxi.driver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.ReservedOrder;

public class OrderAdapter extends BaseAdapter
{
    protected Context context;
    protected LayoutInflater inflater;
    protected List<ReservedOrder> orders;
    protected String reservedOptionText;
    protected String outOfTownOptionText;
    protected String normalOptionText;
    protected int womanColor;
    protected int normalColor;

    @SuppressLint("ServiceCast")
	public OrderAdapter(Context context, List<ReservedOrder> orders)
    {
        this.context = context;
        this.orders = orders;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The colours and strings are read once here and not on every getView call.
        Resources r = context.getResources();
        normalColor = r.getColor(R.color.taxi_option_normal);
        womanColor = r.getColor(R.color.taxi_option_woman);
        normalOptionText = r.getString(R.string.order_option_normal);
        reservedOptionText = r.getString(R.string.order_option_reserved);
        outOfTownOptionText = r.getString(R.string.order_option_out_of_town);
    }

    @Override
    public int getCount()
    {
        return orders.size();
    }

    @Override
    public Object getItem(int position)
    {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // If the list is changed while the view is still asking, a position that is out of range
        // gives id 0 instead of throwing.
        try
        {
            return orders.get(position).id;
        } catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup v = null;
        OrderHolder holder = null;
        if (convertView != null)
        {
            v = (ViewGroup)convertView;
            holder = (OrderHolder)v.getTag();
        } else
        {
            v = (ViewGroup)inflater.inflate(R.layout.list_order, null);
            holder = new OrderHolder(v);
            v.setTag(holder);
        }

        // If the position is out of range, the row is returned as it is, still holding the
        // previous order's text when it was recycled.
        final ReservedOrder order;
        try
        {
            order = orders.get(position);
        } catch (Exception e)
        {
            return v;
        }

        // Reserved wins over out-of-town: an order marked as both shows only the reserved text.
        if (order.reserved)
        {
            holder.options.setText(reservedOptionText);
        } else if (order.outOfTown)
        {
            holder.options.setText(outOfTownOptionText);
        } else
        {
            holder.options.setText(normalOptionText);
        }

        // The colour is chosen apart from the text, so a woman-only order of any type is shown in
        // the woman colour.
        if (order.womanOnly)
        {
            holder.options.setTextColor(womanColor);
        } else
        {
            holder.options.setTextColor(normalColor);
        }

        holder.addressFrom.setText(order.addressFrom);

        if (order.reserved)
        {
            // Reserved orders show a time built from the reservation timestamp and order.time,
            // while other orders show order.time as a duration. Both values are multiplied by
            // 1000L, so the products are long and cannot overflow an int.
            holder.time.setText(DriverUtils.formatTime(order.reservedAtTimestamp * 1000L, order.time * 1000L));
        } else
        {
            holder.time.setText(DriverUtils.formatDuration(order.time));
        }

        // The note is hidden when empty. It is made visible again when set, so a recycled row that
        // had hidden it shows the new note.
        if (order.addressFromNote.length() == 0)
        {
            holder.addressFromNote.setVisibility(View.GONE);
        } else
        {
            holder.addressFromNote.setText(order.addressFromNote);
            holder.addressFromNote.setVisibility(View.VISIBLE);
        }

        if (order.addressesTo.isEmpty())
        {
            holder.addressesTo.setVisibility(View.GONE);
        } else
        {
            // Several destinations are joined one per line with a trailing comma, for example
            // "A,\nB"; with none, the whole field is hidden.
            holder.addressesTo.setText(TextUtils.join(",\n", order.addressesTo));
            holder.addressesTo.setVisibility(View.VISIBLE);
        }

        holder.carKind.setImageDrawable(DriverUtils.getCarDrawable(order.carKindIconKey));

        return v;
    }

    public static class OrderHolder
    {
        public TextView options;
        public TextView addressFrom;
        public TextView time;
        public TextView addressFromNote;
        public TextView addressesTo;
        public ImageView carKind;

        public OrderHolder(ViewGroup v)
        {
            options = (TextView)v.findViewById(R.id.options);
            addressFrom = (TextView)v.findViewById(R.id.address_from);
            time = (TextView)v.findViewById(R.id.time);
            addressFromNote = (TextView)v.findViewById(R.id.address_from_note);
            addressesTo = (TextView)v.findViewById(R.id.addresses_to);
            carKind = (ImageView)v.findViewById(R.id.car_kind);
        }
    }
}
