/*
 * Main menu screen: a header with callsign, balance and parking queue position above a tabbed
 * pager holding the orders, map and additional features pages. refreshState draws the header from
 * the shared driver state. With no auth token it switches to login, and with a synced active order
 * it switches to that order's screen. start registers three local receivers and redraws, and shows
 * a progress dialog while a sync or shift command is outstanding. Each activate result dismisses
 * that progress. An auth error from any receiver leads to login.
 */
package org.zalnevex.taxi.driver.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.adapters.MainPagerAdapter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.ShiftCommand;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.utils.PagerSlidingTabStrip;

public class MenuFragment extends BaseFragment {
	protected ViewGroup root;
	protected TaxMeter driverState;
	protected TextView callsignText;
	protected TextView balanceText;
	protected TextView queuePositionText;
	protected PagerSlidingTabStrip tabs;
	protected ViewPager pager;
	protected MainPagerAdapter pagerAdapter;

	/* Broadcast receivers */

	protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress is dismissed on every activate result, with or without an error.
			dismissProgress();
			final String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error);
		}
	};

	protected final BroadcastReceiver onShiftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error);
		}
	};

	protected final BroadcastReceiver assignReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error);
		}
	};

	/* Helpers */

	protected void handleError(String error) {
		// Success redraws the header, an auth error goes to login, and any other error is ignored
		// here.
		if (error == null) {
			refreshState();
		}
		else {
			if (ApiClient.isAuthError(error)) {
				activity.showFragment(activity.loginFragment);
			}
		}
	}

	/* Fragment lifecycle */

	@SuppressLint("NewApi")
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_menu, container, false);

		callsignText = (TextView) root.findViewById(R.id.callsign);
		balanceText = (TextView) root.findViewById(R.id.balance);
		queuePositionText = (TextView) root.findViewById(R.id.queue_position);
		tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		pager = (ViewPager) root.findViewById(R.id.pager);

		// The three pages go into an adapter on the child fragment manager in the order orders,
		// map, additional features.
		pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
		pagerAdapter.addFragment(activity.ordersMenuFragment);
		pagerAdapter.addFragment(activity.menuMapFragment);
		pagerAdapter.addFragment(activity.additionalFeaturesFragment);
		pager.setAdapter(pagerAdapter);
		tabs.setViewPager(pager, false);

		return root;
	}

	@Override
	public boolean addsToBackStack() {
		return false;
	}

	@Override
	public void start() {
		super.start();
		broadcastManager.registerReceiver(activateReceiver, new IntentFilter("local:ActivateCommand.Full"));
		broadcastManager.registerReceiver(onShiftReceiver, new IntentFilter("local:OnShiftCommand"));
		broadcastManager.registerReceiver(assignReceiver, new IntentFilter("local:AssignDriverCommand"));

		// Nothing more is done if refreshState switched screens. An unsynced state shows progress
		// and starts a sync. A synced state still shows progress while a ShiftCommand is pending,
		// until the next activate result dismisses it.
		if (refreshState()) {
			if (!driverState.isUpdated) {
				showProgress(R.string.menu_updating);
				StateSyncCommand.start(1);
			}
			else if (CommandQueue.containsPending(ShiftCommand.class)) {
				showProgress(R.string.menu_updating);
			}
		}
	}

	@Override
	public void stop() {
		broadcastManager.unregisterReceiver(activateReceiver);
		broadcastManager.unregisterReceiver(onShiftReceiver);
		broadcastManager.unregisterReceiver(assignReceiver);

		super.stop();
	}

	/**
	 * Returns true when this screen stays current, even if no activity is attached and nothing was
	 * drawn.
	 */
	protected boolean refreshState() {
		// A null authToken sends the user to login. Every branch that switches screens
		// returns false.
		if (driverState.authToken == null) {
			activity.showFragment(activity.loginFragment);
			return false;
		}
		
		if (driverState.isUpdated && driverState.hasActiveOrder) {
			activity.showFragment(activity.activeOrderFragment);
			return false;
		}

		// Detached: the screen stays current, but the views are left untouched.
		if (getActivity() == null) {
			return true;
		}

		if (driverState.isUpdated) {
			callsignText.setText(activity.getString(R.string.menu_callsign, driverState.callsign));
			balanceText.setText(activity.getString(R.string.menu_balance, DriverUtils.formatNumber(driverState.balance)));
		}
		else {
			// Before a sync both fields are emptied, so values from an earlier session are not
			// shown.
			callsignText.setText("");
			balanceText.setText("");
		}

		if (driverState.isUpdated && driverState.onShift && !driverState.alternativeQueueAlgorithm) {
			// The queue position is shown only on shift outside the alternative queue. A zero is shown
			// as "---", so position 0 and count 12 display "---" and "12".
			queuePositionText.setText(activity.getString(R.string.menu_queue_position,
					driverState.positionAtParking == 0 ? "---" : String.valueOf(driverState.positionAtParking),
					driverState.carsAtParking == 0 ? "---" : String.valueOf(driverState.carsAtParking)));
		}
		else {
			queuePositionText.setText("");
		}

		return true;
	}

	/* Activity lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driverState = CustomApplication.instance.taxMeter;
	}
}
