/*
 * Lists the drivers at a parking in list order, numbering them from "#1". The row whose userId
 * matches taxMeter.userId is marked with a star and the primary colour. Other drivers use a dimmed
 * colour when unavailable and the tertiary colour when available. Rows are recycled through
 * ParkingDetailsHolder.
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
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Driver;

public class ParkingDetailsAdapter extends BaseAdapter
{
    protected Context context;
    protected LayoutInflater inflater;
    protected List<Driver> drivers;
    protected int tertiaryColor;
    protected int primaryColor;
    protected int dimColor;

    @SuppressLint("ServiceCast")
	public ParkingDetailsAdapter(Context context, List<Driver> drivers)
    {
        this.context = context;
        this.drivers = drivers;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The three text colours are read from resources once per adapter.
        Resources r = context.getResources();
        tertiaryColor = r.getColor(R.color.tertiary_text_holo_dark);
        primaryColor = r.getColor(R.color.primary_text_holo_dark);
        dimColor = r.getColor(R.color.dim_foreground_inverse_holo_dark);
    }

    @Override
    public int getCount()
    {
        return drivers.size();
    }

    @Override
    public Object getItem(int position)
    {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        try
        {
            // The driver's userId is the row id, and 0 is returned for a position that is out of
            // range.
            return drivers.get(position).userId;
        } catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup v = null;
        ParkingDetailsHolder holder = null;

        if (convertView != null)
        {
            v = (ViewGroup)convertView;
            holder = (ParkingDetailsHolder)v.getTag();
        } else
        {
            v = (ViewGroup)inflater.inflate(R.layout.list_parking_details, null);
            holder = new ParkingDetailsHolder(v);
            v.setTag(holder);
        }

        Driver driver;
        try
        {
            driver = drivers.get(position);
        } catch (Exception e)
        {
            return v;
        }

        // The number shown is the list position plus one, so it follows the order of the supplied
        // list and is not a stored field.
        holder.position.setText("#" + (position + 1));
        holder.carInfo.setText(driver.carShortcut);

        // The current driver is found by userId. The star and primary colour apply even if that
        // driver is marked unavailable, because this check comes first.
        if (driver.userId == CustomApplication.instance.taxMeter.userId)
        {
            holder.info.setText("* " + driver.firstName + " (" + driver.callsign + ")");
            holder.position.setTextColor(primaryColor);
            holder.info.setTextColor(primaryColor);
            holder.carInfo.setTextColor(primaryColor);
        } else
        {
            holder.info.setText(driver.firstName + " (" + driver.callsign + ")");

            // All three texts get the same colour in every branch, so a recycled row never keeps
            // the previous driver's colour.
            if (driver.unavailable)
            {
                holder.position.setTextColor(dimColor);
                holder.info.setTextColor(dimColor);
                holder.carInfo.setTextColor(dimColor);
            } else
            {
                holder.position.setTextColor(tertiaryColor);
                holder.info.setTextColor(tertiaryColor);
                holder.carInfo.setTextColor(tertiaryColor);
            }
        }

        return v;
    }

    public static class ParkingDetailsHolder
    {
        public TextView position;
        public TextView info;
        public TextView carInfo;

        public ParkingDetailsHolder(ViewGroup v)
        {
            position = (TextView)v.findViewById(R.id.driver_position);
            info = (TextView)v.findViewById(R.id.driver_info);
            carInfo = (TextView)v.findViewById(R.id.car_info);
        }
    }
}
