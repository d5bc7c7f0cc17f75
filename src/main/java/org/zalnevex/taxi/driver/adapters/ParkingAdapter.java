/*
 * Shows a list of parkings with their names and counts. A parking whose position field is above
 * zero is marked with a star, its position and the primary text colour, and the rest use the
 * tertiary colour. Rows are recycled through ParkingHolder, and the List supplied by the caller is
 * used directly.
 */
package org.zalnevex.taxi.driver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Parking;

public class ParkingAdapter extends BaseAdapter
{
    protected Context context;
    protected LayoutInflater inflater;
    protected List<Parking> parkings;
    protected int tertiaryColor;
    protected int primaryColor;

    @SuppressLint("ServiceCast")
	public ParkingAdapter(Context context, List<Parking> parkings)
    {
        this.context = context;
        this.parkings = parkings;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The two colours are read once here, so getView only picks between them.
        Resources r = context.getResources();
        tertiaryColor = r.getColor(R.color.tertiary_text_holo_dark);
        primaryColor = r.getColor(R.color.primary_text_holo_dark);
    }

    @Override
    public int getCount()
    {
        return parkings.size();
    }

    @Override
    public Object getItem(int position)
    {
        return parkings.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // A position that is out of range gives id 0 instead of throwing.
        try
        {
            return parkings.get(position).id;
        } catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup v = null;
        ParkingHolder holder = null;

        if (convertView != null)
        {
            v = (ViewGroup)convertView;
            holder = (ParkingHolder)v.getTag();
        } else
        {
            v = (ViewGroup)inflater.inflate(R.layout.list_parking, null);
            holder = new ParkingHolder(v);
            v.setTag(holder);
        }

        Parking parking;
        // If the position is out of range the row is returned unbound and still shows whatever it
        // last displayed.
        try
        {
            parking = parkings.get(position);
        } catch (Exception e)
        {
            return v;
        }

        holder.name.setText(parking.name);

        // A count of 7 with position 3 shows "* 7 (3)" in the primary colour; a position of 0 or
        // less shows just "7" in the tertiary colour. Both colours are set in each branch so that
        // recycled rows do not keep the previous colour.
        if (parking.position > 0)
        {
            holder.count.setText("* " + String.valueOf(parking.count) + " (" + String.valueOf(parking.position) + ")");
            holder.name.setTextColor(primaryColor);
            holder.count.setTextColor(primaryColor);
        } else
        {
            holder.count.setText(String.valueOf(parking.count));
            holder.name.setTextColor(tertiaryColor);
            holder.count.setTextColor(tertiaryColor);
        }

        return v;
    }

    public static class ParkingHolder
    {
        public TextView name;
        public TextView count;

        public ParkingHolder(ViewGroup v)
        {
            name = (TextView)v.findViewById(R.id.name);
            count = (TextView)v.findViewById(R.id.count);
        }
    }
}
