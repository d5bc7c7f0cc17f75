/*
 * Shows the driver's current order in one of three stages, chosen from the order's timestamps:
 * assigned (car not arrived), arrived (client not seated yet) and active (client in the car).
 * onCreate caches format strings, the shared TaxMeter session and its active order, so it must run
 * before createView, which wires the views and buttons. start registers the command receivers and
 * either routes away or starts a state sync. A BaseFragment timer then keeps calling updateView.
 * The arrive and activate commands report back through local broadcasts that all end in onError.
 * Two action-bar tabs switch between the map and the order info panel.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.OrderActivateCommand;
import org.zalnevex.taxi.driver.commands.OrderArrivedCommand;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.dialogs.OrderUpdateWarningDialog;
import org.zalnevex.taxi.driver.dialogs.PrizeWarningDialog;
import org.zalnevex.taxi.driver.map.MapController;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TaxMeter.GpsInfo;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.network.OrderInfoPanel;
import org.zalnevex.taxi.driver.utils.ExpandCollapseAnimations;
import org.zalnevex.taxi.driver.utils.VisibilityUtils;

public class ActiveOrderFragment extends BaseFragment implements ActionBar.TabListener {

	/**
	 * Tags set on the two action-bar tabs; onTabSelected copies the chosen one into currentTab,
	 * which updateView and showChangeableWrap compare against TAG_MAP.
	 */
	private static final String TAG_MAP = "TAG_MAP";
	private static final String TAG_ORDER = "TAG_ORDER";

	protected ViewGroup root;
	protected ViewGroup assignedWrap;
	protected ViewGroup arrivedWrap;
	protected ViewGroup activeWrap;
	protected ViewGroup assignedChangeableWrap;
	protected ViewGroup activeChangeableWrap;
	protected ViewGroup navigatorWrap;
	protected ViewGroup mapWrap;
	protected ViewGroup infoWrap;
	protected ImageView sendMessage;
	protected OrderInfoPanel orderPanel;

	protected View mapTransparentOverlay;
	protected TextView assignedAddressFrom;
	protected TextView assignedAddressFromNote;
	protected TextView assignedTime;
	protected Button assignedArrivedButton;

	protected TextView arrivedWaitTime;
	protected Button arrivedActivateButton;

	protected TextView activeCounter;
	protected TextView activeStats;
	protected TextView activeBonus;
	protected Button activeCheckButton;
	protected ToggleButton outOfTownToggle;
	protected TextView outOfTownText;

	protected ViewGroup cancelWrap;
	protected Button cancelButton;

	protected MapController mapController;

	protected Resources resources;
	protected String timeFormat;
	protected String statsFormat;
	protected String outOfTownLabel;
	protected String inTownLabel;
	protected TaxMeter session;
	protected Order order;

	protected boolean landscape = false;
	/**
	 * True while the blink animation runs on assignedTime, so each tick starts it at most once and
	 * clears it only once.
	 */
	protected boolean timeBlinking = false;
	protected String currentTab = TAG_MAP;
	/**
	 * When true, the next updateView in that stage posts a collapse of the matching panel 10000
	 * later and clears the flag; setting it true again arms another collapse.
	 */
	protected boolean assignedHintPending = true;
	protected boolean activeHintPending = true;

	/**
	 * The same Runnable instances are posted and removed, so removeCallbacks can cancel a pending
	 * collapse before a new one is posted.
	 */
	protected final Runnable assignedChangeableRunnable = new Runnable() {
		@Override public void run() {
			ExpandCollapseAnimations.collapse(assignedChangeableWrap);
		}
	};
	protected final Runnable activeChangeableRunnable = new Runnable() {
		@Override public void run() {
			ExpandCollapseAnimations.collapse(activeChangeableWrap);
		}
	};

	@Override
	public boolean addsToBackStack() {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_active_order, container, false);
		// Uses resources, which onCreate fills, so createView depends on onCreate having run
		// first.
		orderPanel = new OrderInfoPanel(resources, root);
		assignedWrap = (ViewGroup) root.findViewById(R.id.assigned_wrap);
		arrivedWrap = (ViewGroup) root.findViewById(R.id.arrived_wrap);
		activeWrap = (ViewGroup) root.findViewById(R.id.active_wrap);
		assignedChangeableWrap = (ViewGroup) root.findViewById(R.id.assigned_changeable_wrap);
		activeChangeableWrap = (ViewGroup) root.findViewById(R.id.active_changeable_wrap);
		navigatorWrap = (ViewGroup) root.findViewById(R.id.navigator_wrap);
		mapWrap = (ViewGroup) root.findViewById(R.id.map_wrap);
		infoWrap = (ViewGroup) root.findViewById(R.id.info_wrap);
		sendMessage = (ImageView) root.findViewById(R.id.send_message);
		mapTransparentOverlay = root.findViewById(R.id.map_transparent_overlay);

		assignedAddressFrom = (TextView) root.findViewById(R.id.assigned_address_from);
		assignedAddressFromNote = (TextView) root.findViewById(R.id.assigned_address_from_note);
		assignedTime = (TextView) root.findViewById(R.id.assigned_time);

		assignedArrivedButton = (Button) root.findViewById(R.id.assigned_arrived);

		arrivedWaitTime = (TextView) root.findViewById(R.id.arrived_wait_time);
		arrivedActivateButton = (Button) root.findViewById(R.id.arrived_activate);

		activeCounter = (TextView) root.findViewById(R.id.active_counter);
		activeStats = (TextView) root.findViewById(R.id.active_stats);
		activeBonus = (TextView) root.findViewById(R.id.active_bonus);

		activeCheckButton = (Button) root.findViewById(R.id.active_check);
		outOfTownToggle = (ToggleButton) root.findViewById(R.id.active_out_of_town_toggle);
		outOfTownText = (TextView) root.findViewById(R.id.active_out_of_town_text);

		cancelWrap = (ViewGroup) root.findViewById(R.id.cancel_wrap);
		cancelButton = (Button) root.findViewById(R.id.cancel);

		mapController = new MapController(activity, (MapView) root.findViewById(R.id.map), true);

		assignedWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeableWrap();
			}
		});
		// Returning false leaves the touch unconsumed, so the map under the overlay still gets it
		// while the panel expands.
		mapTransparentOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showChangeableWrap();
				return false;
			}
		});
		activeWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeableWrap();
			}
		});
		assignedArrivedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command is sent only when showProgress returns true; its result comes back
				// as "local:ArrivedCommand" and onError dismisses the progress.
				if (checkNotUpdating())
					OrderArrivedCommand.arrive();
			}
		});
		arrivedActivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNotUpdating())
					OrderActivateCommand.activate();
			}
		});
		activeCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(activity.checkFragment);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(activity.cancelOrderFragment);
			}
		});
		outOfTownToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With parking zones present the toggle is hidden and only the label shows. The
				// setChecked call in updateView also lands here, writing back the value it just
				// read from the session.
				if (session.parkingZones.isEmpty())
					session.outOfTown = isChecked;
			}
		});
		sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(activity.messageFragment);
			}
		});

		// The freshly inflated views carry no animation, so the blink flag resets. The map
		// checkpoint stays cleared until the assigned stage shows one.
		timeBlinking = false;
		mapController.removeCheckpoint();

		return root;
	}

	/**
	 * Text goes through DriverUtils.spaceChars only in portrait; in landscape it is returned
	 * unchanged.
	 */
	protected String spaceOutInPortrait(String text) {
		return (!landscape) ? DriverUtils.spaceChars(text) : text;
	}

	@Override protected void configureActionBar(ActionBar actionBar) {
		addTab(actionBar, actionBar.newTab()
				.setText(activity.getString(R.string.active_order_map))
				.setTag(TAG_MAP)
				.setTabListener(this));
		addTab(actionBar, actionBar.newTab()
				.setText(activity.getString(R.string.active_order_order))
				.setTag(TAG_ORDER)
				.setTabListener(this));
	}

	@Override
	public void start() {
		super.start();
		// Orientation must be known before updateView, because spaceOutInPortrait depends on it.
		landscape = (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE);
		updateView();
		// Each receiver registered here is unregistered in stop, keeping the pair balanced across
		// start/stop cycles.
		broadcastManager.registerReceiver(activateFullReceiver, new IntentFilter("local:ActivateCommand.Full"));
		broadcastManager.registerReceiver(arrivedReceiver, new IntentFilter("local:ArrivedCommand"));
		broadcastManager.registerReceiver(activateReceiver, new IntentFilter("local:ActivateCommand"));
		session.isPaused = false;
		// With no auth token this goes to login. With an active order whose data is not yet
		// updated, a sync is started under a progress dialog, which onError later dismisses.
		// Anything else returns to the main screen.
		if (CustomApplication.instance.taxMeter.authToken == null) {
			activity.showFragment(activity.loginFragment);
		} else if (session.isUpdated && session.hasActiveOrder) {
			if (!order.updated) {
				checkNotUpdating();
				StateSyncCommand.start(1);
			}
			// The map resumes only on this branch, while stop pauses it unconditionally.
			mapController.resume();
		} else {
			activity.showFragment(activity.homeFragment);
		}
	}

	@Override
	public void stop() {
		mapController.pause();
		broadcastManager.unregisterReceiver(activateFullReceiver);
		broadcastManager.unregisterReceiver(arrivedReceiver);
		broadcastManager.unregisterReceiver(activateReceiver);
		super.stop();
	}

	/**
	 * A null error means the command succeeded. Then the view is redrawn if an order is still
	 * active, or the screen goes home if not. An auth error goes to login. Any other error only
	 * dismisses the progress and leaves the screen as it is.
	 */
	protected void onError(String error) {
		dismissProgress();
		if (error == null) {
			if (session.hasActiveOrder) {
				updateView();
			} else {
				activity.showFragment(activity.homeFragment);
			}
		} else if (ApiClient.isAuthError(error)) {
			activity.showFragment(activity.loginFragment);
		}
	}

	protected boolean checkNotUpdating() {
		return showProgress(R.string.active_order_updating);
	}

	@Override
	protected void startRefreshing() {
		// Each timer tick reaches onRefresh, which ends in updateView, so the counters and wait
		// time are redrawn continuously.
		startTimer(100, 100);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		updateView();
	}

	protected void updateView() {
		// Nothing is drawn while detached, with no order, or before the order has been synced; in
		// that last case start triggers a sync.
		if (getActivity() == null || order == null || !order.updated) return;

		if (TAG_MAP.equals(currentTab)) {
			mapWrap.setVisibility(View.VISIBLE);
			infoWrap.setVisibility(View.GONE);
		} else {
			mapWrap.setVisibility(View.GONE);
			infoWrap.setVisibility(View.VISIBLE);
			// The info panel is bound only when the order tab shows it.
			orderPanel.bind(order);
		}
		cancelWrap.setVisibility(View.GONE);

		// Stage order matters: a seated client wins over an arrival time, and with neither set the
		// order counts as assigned.
		if (order.clientSitInCarAt != null) {
			GpsInfo gpsInfo = session.takeGpsInfo(false);
			// setChecked runs only when the values differ, so ticks do not keep re-firing the
			// toggle listener.
			if (session.outOfTown != outOfTownToggle.isChecked()) {
				outOfTownToggle.setChecked(session.outOfTown);
			}
			outOfTownText.setText(session.outOfTown ? outOfTownLabel : inTownLabel);
			if (session.parkingZones.isEmpty()) {
				outOfTownToggle.setVisibility(View.VISIBLE);
				outOfTownText.setVisibility(View.GONE);
			} else {
				outOfTownToggle.setVisibility(View.GONE);
				outOfTownText.setVisibility(View.VISIBLE);
			}
			assignedWrap.setVisibility(View.GONE);
			arrivedWrap.setVisibility(View.GONE);
			activeWrap.setVisibility(View.VISIBLE);
			VisibilityUtils.setVisibility(navigatorWrap, View.GONE);

			double estimatedPrice = order.getRoundedPrice();

			activeCounter.setTextColor(getResources().getColor(R.color.tax_taximeter_white_color));
			activeBonus.setVisibility(View.GONE);
			// Locale.US forces a dot separator, and "%07.2f" zero-pads to seven characters: 12.5
			// becomes "0012.50", while 1234.567 becomes "1234.57".
			activeCounter.setText(spaceOutInPortrait(String.format(Locale.US, "%07.2f", estimatedPrice)));
			// Each figure is rounded to two decimals, e.g. 37.456 → 3745.6 → 3746 → 37.46.
			// totalTimeMs is turned into whole seconds before formatting.
			activeStats.setText(String.format(Locale.US, statsFormat,
					String.valueOf(Math.round(gpsInfo.avgSpeedKmh * 100.0) / 100.0),
					String.valueOf(Math.round(gpsInfo.totalDistanceKm * 100.0) / 100.0),
					DriverUtils.formatDuration(session.totalTimeMs / 1000)));
			if (activeHintPending) {
				activeHintPending = false;
				handler.removeCallbacks(activeChangeableRunnable);
				handler.postDelayed(activeChangeableRunnable, 10000);
			}
		} else if (order.carArrivedAt != null) {
			// Entering the arrived stage stops any blink left over from the assigned stage.
			assignedTime.clearAnimation();
			timeBlinking = false;
			assignedWrap.setVisibility(View.GONE);
			arrivedWrap.setVisibility(View.VISIBLE);
			activeWrap.setVisibility(View.GONE);
			VisibilityUtils.setVisibility(navigatorWrap, View.GONE);

			// Wait time is now minus carArrivedAt minus the order's timeDiffMillis offset, in
			// seconds. For example, 1,000,000 − 880,000 − 20,000 = 100,000 ms, which gives 100.
			arrivedWaitTime.setText(spaceOutInPortrait(DriverUtils.formatDuration(
					(System.currentTimeMillis() - order.carArrivedAt.getTime() - order.timeDiffMillis) / 1000)));
			showOrderUpdateDialog();
		} else {
			assignedWrap.setVisibility(View.VISIBLE);
			arrivedWrap.setVisibility(View.GONE);
			activeWrap.setVisibility(View.GONE);
			VisibilityUtils.setVisibility(navigatorWrap, View.GONE);

			assignedAddressFrom.setText(order.addressFrom);
			assignedAddressFromNote.setText(order.addressFromNote);
			assignedTime.setText(String.format(Locale.US, timeFormat,
					DriverUtils.formatDuration(order.time)));

			// Between 1 and 119 the warning colour is used, below 0 the delay colour, each with a
			// blink. Exactly 0 or 120 and up restores the normal colour, but only if a blink had
			// been running. Moving from warning to delay changes the colour without restarting the
			// animation.
			if (order.time < 120 && order.time > 0) {
				assignedTime.setTextColor(activity.getResources()
						.getColor(R.color.taxi_assigned_time_warning));
				if (!timeBlinking) {
					timeBlinking = true;
					assignedTime.startAnimation(AnimationUtils.loadAnimation(CustomApplication.instance,
							R.anim.blink));
				}
			} else if (order.time < 0) {
				assignedTime.setTextColor(activity.getResources()
						.getColor(R.color.taxi_assigned_time_delay));
				if (!timeBlinking) {
					timeBlinking = true;
					assignedTime.startAnimation(AnimationUtils.loadAnimation(CustomApplication.instance,
							R.anim.blink));
				}
			} else if (timeBlinking) {
				timeBlinking = false;
				assignedTime.clearAnimation();
				assignedTime.setTextColor(activity.getResources()
						.getColor(R.color.taxi_assigned_time_normal));
			}
			// Runs only while session.prizeWarningShown is false and sets it, so the prize warning
			// shows at most once until that flag is cleared.
			if (!session.prizeWarningShown && isVisible()) {
				session.prizeWarningShown = true;
				// The flag is set even when prizeAmount is 0, so a prize-free order also uses up
				// the one-time check.
				if (order.prizeAmount > 0) {
					PrizeWarningDialog.newInstance(order.prizeAmount).show(getFragmentManager());
				}
			}
			showOrderUpdateDialog();
			// The pickup checkpoint is drawn only in the assigned stage.
			if (order.coords != null)
				mapController.showCheckpoint(order.coords);
			else
				mapController.removeCheckpoint();
			if (assignedHintPending) {
				assignedHintPending = false;
				handler.removeCallbacks(assignedChangeableRunnable);
				handler.postDelayed(assignedChangeableRunnable, 10000);
			}
		}
	}

	protected void showOrderUpdateDialog() {
		// Each new edit timestamp is shown once: with wasEdited 5 and lastEdited 3 the dialog
		// shows and lastEdited becomes 5, so the next tick's 5 > 5 fails. While the fragment is
		// hidden nothing is recorded, so the dialog appears once it is visible.
		if (order.wasEditedTimestamp > 0 && order.wasEditedTimestamp > order.lastEditedTimestamp && isVisible()) {
			order.lastEditedTimestamp = order.wasEditedTimestamp;
			OrderUpdateWarningDialog.newInstance().show(getFragmentManager());
			CustomApplication.instance.playSound(R.raw.snd_default);
		}
	}

	/**
	 * Expands the panel for the active or assigned stage and does nothing in the arrived stage. On
	 * the map tab it re-arms the hint, so the next updateView collapses the panel again after a
	 * delay.
	 */
	protected void showChangeableWrap() {
		if (order == null || !order.updated) return;
		if (order.clientSitInCarAt != null) { // in order
			ExpandCollapseAnimations.expand(activeChangeableWrap);
			if (TAG_MAP.equals(currentTab)) {
				activeHintPending = true;
			}
		} else if (order.carArrivedAt == null) { // new order
			ExpandCollapseAnimations.expand(assignedChangeableWrap);
			if (TAG_MAP.equals(currentTab)) {
				assignedHintPending = true;
			}
		}
	}

	/**
	 * All three receivers behave the same: they pass EXTRA_ERROR, which may be null, on to
	 * onError.
	 */
	protected final BroadcastReceiver activateFullReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onError(intent.getStringExtra("EXTRA_ERROR"));
		}
	};

	protected final BroadcastReceiver arrivedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onError(intent.getStringExtra("EXTRA_ERROR"));
		}
	};

	protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onError(intent.getStringExtra("EXTRA_ERROR"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = activity.getResources();
		timeFormat = resources.getString(R.string.active_order_time);
		statsFormat = resources.getString(R.string.active_order_stats);
		outOfTownLabel = resources.getString(R.string.active_order_out_of_town);
		inTownLabel = resources.getString(R.string.active_order_in_town);
		session = CustomApplication.instance.taxMeter;
		// The order reference is read once here; every later method works on this captured object.
		order = session.activeOrder;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The map tab re-arms both auto-collapses. The order tab cancels any pending collapse and
		// expands the current stage's panel, so it stays open there.
		currentTab = (String) tab.getTag();
		if (isVisible()) {
			updateView();
		}
		if (TAG_MAP.equals(currentTab)) {
			assignedHintPending = true;
			activeHintPending = true;
		} else {
			assignedHintPending = false;
			activeHintPending = false;
			handler.removeCallbacks(activeChangeableRunnable);
			handler.removeCallbacks(assignedChangeableRunnable);
			showChangeableWrap();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
