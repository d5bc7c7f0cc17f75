/*
 * Base for the menu pager pages. Subclasses build their view in createContentView and redraw in
 * updateViews. updateViews runs on start and again on each error-free activate broadcast while the
 * receiver is registered between start and stop. The shared driver state is taken from the
 * application in onCreate, so it is set before start.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TaxMeter;

public abstract class MenuBaseFragment extends BaseFragment {
	protected ViewGroup rootView;
	protected TaxMeter driverState;

	/**
	 * Routes the error string through handleError, which subclasses can override.
	 */
	protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error);
		}
	};

	/**
	 * Redraws only on success; an error leaves the views as they were.
	 */
	protected void handleError(String error) {
		if (error == null) {
			updateViews();
		}
	}

	/* Fragment lifecycle */

	@Override
	public boolean addsToBackStack() {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createContentView(inflater, container, savedInstanceState);
	}

	/**
	 * Empty by default, so a page without state-driven views need not override it.
	 */
	protected void updateViews() {
	}

	@Override
	public void start() {
		super.start();
		// The page is drawn once from current state before the receiver starts delivering updates.
		updateViews();
		broadcastManager.registerReceiver(activateReceiver, new IntentFilter("local:ActivateCommand.Full"));
	}

	@Override
	public void stop() {
		broadcastManager.unregisterReceiver(activateReceiver);
		super.stop();
	}

	/* Activity lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driverState = CustomApplication.instance.taxMeter;
	}

	/* Abstract methods */

	public abstract View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
}
