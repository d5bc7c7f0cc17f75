package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.holoeverywhere.LayoutInflater;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.DriverHelpCommand;
import org.zalnevex.taxi.driver.map.MapController;
import org.zalnevex.taxi.driver.model.TaxMeter;

/**
 * The map of a driver in trouble is not put on the back stack and is not rebuilt on rotation. It
 * leaves for the main screen when the alert is cleared here or by the server.
 */
public class TroubleMapFragment extends BaseFragment {
    protected ViewGroup rootView;
    protected MapController mapHelper;
    protected Button threatGoneButton;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_driver_in_trouble_on_map, container, false);
        threatGoneButton = (Button) rootView.findViewById(R.id.thread_is_gone);
        mapHelper = new MapController(activity, (MapView) rootView.findViewById(R.id.map), false);

        threatGoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local flag is cleared first, then the server is told and the screen closes.
                CustomApplication.instance.taxMeter.isHelpingInTrouble = false;      //очищаем состояние аварии
                DriverHelpCommand.start(0);       // посылаем на сервер, что авария исчезла
                activity.showFragment(activity.homeFragment);
            }
        });

        return rootView;
    }

    @Override
    public boolean addsToBackStack() {
        return false;
    }

    @Override
    public void start() {
        super.start();
        // The map is resumed before the receivers can draw on it; stop undoes this in reverse
        // order.
        mapHelper.resume();
        broadcastManager.registerReceiver(refreshReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        broadcastManager.registerReceiver(cancelReceiver,
                new IntentFilter("local:InfoPartActiveThreats.Gone"));
    }

    @Override
    public void stop() {
        broadcastManager.unregisterReceiver(refreshReceiver);
        broadcastManager.unregisterReceiver(cancelReceiver);
        mapHelper.pause();
        super.stop();
    }

    @Override
    public boolean rebuildsOnRotation() {
        return false;
    }

    protected final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            // Redraws only after a successful activate result.
            if (error == null) {
                drawThreats();
            }
        }
    };

    //показать угрозы на карте
    protected void drawThreats() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;

        // Every helper is drawn, then at most one entry of threats: the first whose id
        // equals threatDriverId.
        for (int i = 0; i < taxMeter.threatHelpers.size(); i++) {
            mapHelper.showCheckpoint(new GeoPoint(taxMeter.threatHelpers.get(i).lat,
                    taxMeter.threatHelpers.get(i).lon));
        }

        for (int i = 0; i < taxMeter.threats.size(); i++) {
            if (taxMeter.threatDriverId == taxMeter.threats.get(i).id) {
                mapHelper.showCheckpoint(new GeoPoint(taxMeter.threats.get(i).lat,
                        taxMeter.threats.get(i).lon));
                break;
            }
        }
    }

    protected final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DriverUtils.showToastOrNotify(R.string.dialog_exit_trouble_cancelled, R.raw.snd_default);
            // The driver is notified first, then the flag is cleared, the server told and the
            // screen closes.
            CustomApplication.instance.taxMeter.isHelpingInTrouble = false;
            DriverHelpCommand.start(0);
            activity.showFragment(activity.homeFragment);
        }
    };

}
