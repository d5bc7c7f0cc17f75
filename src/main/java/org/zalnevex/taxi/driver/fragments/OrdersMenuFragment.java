/*
 * The three list buttons each hand their shared order list to the one orders list fragment and
 * then show it. Shift changes run through ShiftCommand while a progress dialog is shown. A
 * non-null progressDialog blocks a second request, and the on-shift result receiver closes it.
 * Ending a shift first opens a warning dialog; the shift itself ends in stopShift.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ProgressDialog;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.ShiftCommand;
import org.zalnevex.taxi.driver.dialogs.OffShiftWarningDialog;
import org.zalnevex.taxi.driver.dialogs.QuitWarningDialog;

/**
 * Orders menu page: three order lists, shift controls, history and logout.
 */
public class OrdersMenuFragment extends MenuBaseFragment {
	protected Button acceptedButton;
	protected Button reservedButton;
	protected Button reservedMyButton;
	protected Button offShiftButton;
	protected Button onShiftButton;
	protected Button ordersHistoryButton;
	protected Button logoutButton;
	protected QuitWarningDialog logoutDialog;
	protected OffShiftWarningDialog offShiftDialog;
	/**
	 * Non-null while a shift request is in flight; cleared by the result receiver or when the view
	 * is destroyed.
	 */
	protected ProgressDialog progressDialog;

	/* Broadcast receivers */

	protected final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any on-shift result closes the progress first; the base handleError then redraws
			// only on success.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			final String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error);
		}
	};

	/* Fragment lifecycle */

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_orders, container, false);

		acceptedButton = (Button) rootView.findViewById(R.id.accepted);
		reservedButton = (Button) rootView.findViewById(R.id.reserved);
		reservedMyButton = (Button) rootView.findViewById(R.id.reserved_my);
		offShiftButton = (Button) rootView.findViewById(R.id.off_shift);
		onShiftButton = (Button) rootView.findViewById(R.id.on_shift);
		ordersHistoryButton = (Button) rootView.findViewById(R.id.orders_history);
		logoutButton = (Button) rootView.findViewById(R.id.logout);

		acceptedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is set before the fragment is shown; all three buttons share the same
				// list fragment.
				activity.ordersListFragment.setOrders(activity, driverState.acceptedOrders);
				activity.showFragment(activity.ordersListFragment);
			}
		});
		reservedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.ordersListFragment.setOrders(activity, driverState.reservedOrders);
				activity.showFragment(activity.ordersListFragment);
			}
		});
		reservedMyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.ordersListFragment.setOrders(activity, driverState.reservedMyOrders);
				activity.showFragment(activity.ordersListFragment);
			}
		});
		// Visible while on shift; it opens the off-shift warning instead of ending the shift
		// directly.
		onShiftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					offShiftDialog.show(activity.getSupportFragmentManager());
				}
				catch (Exception e) {
					DriverUtils.logError(e);
				}
			}
		});
		// Visible while off shift; it starts the shift at once with true, and a repeated tap is
		// ignored while progressDialog is non-null.
		offShiftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progressDialog == null) {
					// The dialog is not cancelable, so it stays until the result receiver or
					// onDestroyView dismisses it.
					progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.menu_updating), true, false);
					ShiftCommand.start(true);
				}
			}
		});
		ordersHistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// History entries are reset to empty before the history screen opens, and so is
				// the flag of a page request left unanswered by an error or an earlier visit.
				CustomApplication.instance.taxMeter.historyEntries = new ArrayList<>();
				CustomApplication.instance.taxMeter.ordersHistoryRequested = false;
				activity.showFragment(activity.ordersHistoryFragment);
			}
		});
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					logoutDialog.show(activity.getSupportFragmentManager());
				}
				catch (Exception e) {
					DriverUtils.logError(e);
				}
			}
		});

		return rootView;
	}

	@Override
	public void start() {
		super.start();
		broadcastManager.registerReceiver(updateReceiver, new IntentFilter("local:OnShiftCommand"));
	}

	@Override
	public void stop() {
		broadcastManager.unregisterReceiver(updateReceiver);
		super.stop();
	}

	@Override
	protected void updateViews() {
		if (getActivity() == null) {
			return;
		}

		// Before sync each count shows "..." and the three list buttons are disabled.
		acceptedButton.setText(activity.getString(R.string.menu_accepted, driverState.isUpdated ? String.valueOf(driverState.acceptedOrders.size()) : "..."));
		reservedButton.setText(activity.getString(R.string.menu_reserved, driverState.isUpdated ? String.valueOf(driverState.reservedOrders.size()) : "..."));
		reservedMyButton.setText(activity.getString(R.string.menu_reserved_my, driverState.isUpdated ? String.valueOf(driverState.reservedMyOrders.size()) : "..."));
		// At most one shift button is visible: on shift shows onShiftButton, off shift shows
		// offShiftButton, and before sync neither is shown.
		onShiftButton.setVisibility(driverState.isUpdated && driverState.onShift ? View.VISIBLE : View.GONE);
		offShiftButton.setVisibility(!driverState.isUpdated || driverState.onShift ? View.GONE : View.VISIBLE);
		acceptedButton.setEnabled(driverState.isUpdated);
		reservedButton.setEnabled(driverState.isUpdated);
		reservedMyButton.setEnabled(driverState.isUpdated);
	}

	/**
	 * Ends the shift with ShiftCommand.start(false), guarded by progressDialog in the same way as
	 * offShiftButton.
	 */
	public void stopShift() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.menu_updating), true, false);
			ShiftCommand.start(false);
		}
	}

	/* Activity lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both dialogs are created once per fragment creation and reused by every click.
		logoutDialog = QuitWarningDialog.newInstance();
		offShiftDialog = OffShiftWarningDialog.newInstance();
	}

	@Override
	public void onDestroyView() {
		// The open dialog is dismissed and the guard cleared, so a newly created view can send a
		// shift request again.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroyView();
	}
}
