/*
 * Shows the order that has just finished: distance, travel time, waiting time, any prize used and
 * the amount due, with a back button to the home screen. Two local receivers are registered in
 * start and removed in stop. Each one redraws the screen when a broadcast arrives without an
 * error. updateViews switches to the active order screen if the shared state reports one, so a new
 * order replaces this summary.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Estimate;
import org.zalnevex.taxi.driver.model.TaxMeter;

/**
 * Summary screen for a finished order. It reads the shared state and its finishedOrder once in
 * onCreate and redraws on start and on successful command broadcasts.
 */
public class FinishedOrderFragment extends BaseFragment {
	protected Resources resources;
	protected TaxMeter state;
	protected Estimate order;
	protected ViewGroup root;
	protected TextView distanceText;
	protected TextView timeText;
	protected TextView downtimeText;
	protected ViewGroup bonusUsedWrap;
	protected TextView bonusUsedText;
	protected TextView totalText;
	protected Button backButton;
	/**
	 * Format string from resources that receives the distance already rounded to two decimals and
	 * turned into text.
	 */
	protected String distanceFormat;

	/* Broadcast receivers */

	protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent carrying an EXTRA_ERROR string is ignored; without one the screen is
			// redrawn from the shared state.
			final String error = intent.getStringExtra("EXTRA_ERROR");
			if (error == null) {
				updateViews();
			}
		}
	};

	/**
	 * Same rule as activateReceiver, for assign-driver results.
	 */
	protected final BroadcastReceiver assignReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String error = intent.getStringExtra("EXTRA_ERROR");
			if (error == null) {
				updateViews();
			}
		}
	};

	/* Fragment lifecycle */

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_finished_order, container, false);

		distanceText = (TextView) root.findViewById(R.id.distance);
		timeText = (TextView) root.findViewById(R.id.time);
		downtimeText = (TextView) root.findViewById(R.id.downtime);
		bonusUsedWrap = (ViewGroup) root.findViewById(R.id.bonus_used_wrap);
		bonusUsedText = (TextView) root.findViewById(R.id.bonus_used);
		totalText = (TextView) root.findViewById(R.id.total);
		backButton = (Button) root.findViewById(R.id.back);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes straight to the home fragment rather than to an earlier screen.
				activity.showFragment(activity.homeFragment);
			}
		});

		return root;
	}
	
	@Override
	public boolean addsToBackStack() {
		return false;
	}

	@Override
	public void start() {
		super.start();
		// Both receivers are registered before the first redraw, so a result that arrives just
		// after start still triggers a redraw.
		broadcastManager.registerReceiver(activateReceiver, new IntentFilter("local:ActivateCommand.Full"));
		broadcastManager.registerReceiver(assignReceiver, new IntentFilter("local:AssignDriverCommand"));

		updateViews();
	}

	@Override
	public void stop() {
		// Unregistered before the base stop, matching the two registrations in start.
		broadcastManager.unregisterReceiver(activateReceiver);
		broadcastManager.unregisterReceiver(assignReceiver);
		super.stop();
	}

	protected void updateViews() {
		// An active order takes priority. The screen switches before any order field is read, even
		// with no activity attached.
		if (state.hasActiveOrder) {
			activity.showFragment(activity.activeOrderFragment);
			return;
		}

		if (getActivity() == null) {
			return;
		}

		// Two-decimal rounding, for example 3.14159 km becomes 314.159, rounds to 314, and divides
		// back to 3.14. Locale.US fixes how the format string itself is applied.
		distanceText.setText(String.format(Locale.US, distanceFormat, String.valueOf(Math.round(order.distanceKm * 100.0) / 100.0)));
		timeText.setText(DriverUtils.formatDuration(order.travelTimeSec));
		// The field shows downtimeSec plus arrivalWaitSec, both in whole seconds.
		downtimeText.setText(DriverUtils.formatDuration(order.downtimeSec + order.arrivalWaitSec));
		// When a prize applies, prizeShare is shown in its own row and subtracted from the total.
		if (order.hasPrize()) {
			bonusUsedWrap.setVisibility(View.VISIBLE);
			bonusUsedText.setText(DriverUtils.formatNumber(order.prizeShare));
			// The total is amount minus prizeShare, floored at zero, so 150 - 200 shows 0
			// rather than -50.
			totalText.setText(DriverUtils.formatNumber(Math.max(0.0, order.amount - order.prizeShare)));
		} else {
			bonusUsedWrap.setVisibility(View.GONE);
			totalText.setText(DriverUtils.formatNumber(order.amount));
		}
	}

	/* Activity lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The resources and the format string are loaded once, before any view is created.
		resources = activity.getResources();
		distanceFormat = resources.getString(R.string.finished_order_distance_format);
		state = CustomApplication.instance.taxMeter;
		// The order is captured only here, so a later replacement of state.finishedOrder is not seen
		// by this fragment.
		order = state.finishedOrder;
	}
}
