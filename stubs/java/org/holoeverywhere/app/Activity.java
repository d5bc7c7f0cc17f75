// Stand-in for HoloEverywhere, written for this project: its Activity, on AppCompat. The
// layout inflater service (and so getLayoutInflater) is HoloEverywhere's LayoutInflater.
package org.holoeverywhere.app;

import android.support.v7.app.AppCompatActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends AppCompatActivity {

    private LayoutInflater inflater;

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = LayoutInflater.from((android.view.LayoutInflater) super.getSystemService(name));
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }
}
