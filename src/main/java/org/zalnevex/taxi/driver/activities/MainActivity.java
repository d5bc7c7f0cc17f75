/*
 * Hosts the driver app's one screen: a container whose fragment is swapped by showFragment, plus
 * banners for GPS off, no connection and mock location, and a trouble panel that rings an alarm
 * for other drivers' threats. Fragment instances and run state come from the application-wide
 * trackerState and taxMeter, so the same objects are reused each time the activity is created, and
 * MainActivity.instance points at the live activity. Local broadcasts registered in onResume and
 * dropped in onPause drive the banners, the threat queue and the message dialogs. showFragment
 * posts to the handler, and showFragmentInternal then replaces the fragment tagged
 * "MainActivity.CurrentFragment", which back, rotation and focus handling look up again by that
 * tag.
 */
package org.zalnevex.taxi.driver.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.DriverHelpCommand;
import org.zalnevex.taxi.driver.commands.UnderThreatCommand;
import org.zalnevex.taxi.driver.dialogs.ChangelogDialog;
import org.zalnevex.taxi.driver.dialogs.MessageDisplayDialog;
import org.zalnevex.taxi.driver.dialogs.QuitWarningDialog;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.AdditionalFeaturesFragment;
import org.zalnevex.taxi.driver.fragments.AvailableOrdersFragment;
import org.zalnevex.taxi.driver.fragments.BaseFragment;
import org.zalnevex.taxi.driver.fragments.CancelOrderFragment;
import org.zalnevex.taxi.driver.fragments.CheckFragment;
import org.zalnevex.taxi.driver.fragments.FeedbackDetailsFragment;
import org.zalnevex.taxi.driver.fragments.FeedbackFragment;
import org.zalnevex.taxi.driver.fragments.FeedbackListFragment;
import org.zalnevex.taxi.driver.fragments.FinishedOrderFragment;
import org.zalnevex.taxi.driver.fragments.LoginFragment;
import org.zalnevex.taxi.driver.fragments.MapFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.MenuMapFragment;
import org.zalnevex.taxi.driver.fragments.MessageFragment;
import org.zalnevex.taxi.driver.fragments.OrderDetailsFragment;
import org.zalnevex.taxi.driver.fragments.OrderListFragment;
import org.zalnevex.taxi.driver.fragments.OrdersHistoryFragment;
import org.zalnevex.taxi.driver.fragments.OrdersListFragment;
import org.zalnevex.taxi.driver.fragments.OrdersMenuFragment;
import org.zalnevex.taxi.driver.fragments.ServerChangeFragment;
import org.zalnevex.taxi.driver.fragments.TroubleMapFragment;
import org.zalnevex.taxi.driver.fragments.ViewOrderFragment;
import org.zalnevex.taxi.driver.fragments.WebViewFragment;
import org.zalnevex.taxi.driver.model.Message;
import org.zalnevex.taxi.driver.model.Operator;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.net.TrackingTimers;
import org.zalnevex.taxi.driver.network.PreassignedPanel;
import org.zalnevex.taxi.driver.services.NotificationService;

/**
 * Registers itself in onCreate as the back stack listener so the up button follows the stack
 * depth.
 */
public class MainActivity extends Activity implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Set in onCreate and cleared at the end of onDestroy, so it is null whenever no activity is
	 * alive.
	 */
	public static MainActivity instance;

	/**
	 * These fields are copied from trackerState in onCreate, so showing a screen reuses one shared
	 * instance rather than building a new fragment.
	 */
	public LoginFragment loginFragment;
    public ServerChangeFragment serverFragment;
	public MenuFragment homeFragment;
	public OrdersMenuFragment ordersMenuFragment;
    public MenuMapFragment menuMapFragment;
    public AdditionalFeaturesFragment additionalFeaturesFragment;
	public OrdersHistoryFragment ordersHistoryFragment;
	public OrderDetailsFragment orderDetailsFragment;
	public MessageFragment messageFragment;
    public OrdersListFragment ordersListFragment;
    public OrderListFragment orderListFragment;
    public MapFragment mapFragment;

    public TroubleMapFragment troubleMapFragment;
    public ViewOrderFragment viewOrderFragment;
    public ActiveOrderFragment activeOrderFragment;
    public CancelOrderFragment cancelOrderFragment;
    public CheckFragment checkFragment;

    public FeedbackFragment feedbackFragment;
    public FinishedOrderFragment finishedOrderFragment;
    public FeedbackListFragment feedbackListFragment;
    public FeedbackDetailsFragment feedbackDetailsFragment;

    public AvailableOrdersFragment availableOrdersFragment;
	public WebViewFragment webViewFragment;

	/**
	 * Used by onBackPressed to close the soft keyboard before navigating.
	 */
	public InputMethodManager inputMethodManager;


	/**
	 * Shown by onBackPressed when the back stack is empty, instead of closing the activity.
	 */
	protected QuitWarningDialog exitDialog;


	/**
	 * Shown from onCreate when the app's version code is greater than the stored key_app_version.
	 */
	protected ChangelogDialog whatsNewDialog;

	protected TrackerState trackerState;
	/**
	 * Same object as CustomApplication.instance.taxMeter; the receivers and click handlers read
	 * and write its trouble, message and threat flags.
	 */
	protected TaxMeter state;
	protected SharedPreferences preferences;


	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the UI
	 * thread.
	 */
	protected final Handler handler = new Handler();
	protected PowerManager.WakeLock wakeLock;

	/**
	 * Reset and refilled on each startAlarm; released only in onDestroy, after which it can't be
	 * used again.
	 */
	protected MediaPlayer alarmPlayer = new MediaPlayer();
	protected Vibrator vibrator = (Vibrator) CustomApplication.instance.getSystemService(VIBRATOR_SERVICE);
	/**
	 * Android vibrate pattern: wait 0 ms, vibrate 2000 ms, pause 1000 ms; with repeat index 0 it
	 * loops until cancel.
	 */
	protected long[] vibratePattern = new long[] { 0, 2000, 1000 };


	/**
	 * True only while showFragmentInternal pops the whole back stack; read through
	 * isBackStackPopping.
	 */
	protected boolean isPoppingBackStack;
	/**
	 * Last orientation seen, so onConfigurationChanged can ignore changes that are not rotations.
	 */
	protected int orientation;

	protected ViewGroup gpsWarningWrap;
	protected Button enableGpsButton;

	protected ViewGroup troubleWrap;
	protected Button agreeHelpButton;
	protected Button disagreeHelpButton;
	protected TextView troubleMessage;
	protected ViewGroup noConnectionWrap;
	protected ViewGroup mockLocationWrap;

	protected Button disableMockLocationButton;
	/**
	 * Registered in onResume and unregistered in onPause, matching the receivers.
	 */
	protected PreassignedPanel preassignedPanel;



	public boolean isBackStackPopping() {
		return isPoppingBackStack;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_main, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Any exception from the location service leaves isGpsEnabled false, so the GPS banner shows
	 * when the state can't be read; the connection banner follows taxMeter.hasConnection.
	 */
	protected void updateStatusViews() {
		boolean isGpsEnabled = false;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		gpsWarningWrap.setVisibility(isGpsEnabled ? View.GONE : View.VISIBLE);
		noConnectionWrap.setVisibility(CustomApplication.instance.taxMeter.hasConnection ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Closes the keyboard first so it doesn't stay over the next screen.
		inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.fragment_container).getWindowToken(), 0);
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			exitDialog.show(getSupportFragmentManager());
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainActivity.CurrentFragment");
			// The current fragment can veto back navigation; a fragment that isn't a BaseFragment
			// never passes this test, so back does nothing while it is shown.
			if (fragment instanceof BaseFragment && ((BaseFragment) fragment).allowsBackNavigation()) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		// The up arrow is offered only when something can be popped; its clicks come back through
		// onBackPressed.
		boolean hasPrev = getSupportFragmentManager().getBackStackEntryCount() > 0;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(hasPrev);
		actionBar.setDisplayHomeAsUpEnabled(hasPrev);
	}

	// Detaches and re-attaches the fragment so that its views are rebuilt
	protected void refreshFragment(Fragment fragment) {
		// Pending transactions run first so the detach acts on the fragment actually in place;
		// each step has its own try so a failure is logged and the next step still runs.
		FragmentManager manager = getSupportFragmentManager();
		try {
			manager.executePendingTransactions();
		} catch (Exception e) {
			DriverUtils.logError(e);
		}
		try {
			manager.beginTransaction().detach(fragment).commit();
			manager.beginTransaction().attach(fragment).commit();
		} catch (Exception e) {
			DriverUtils.logError(e);
		}
		try {
			manager.executePendingTransactions();
		} catch (Exception e) {
			DriverUtils.logError(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change reaches the rebuild; other configuration changes just go
		// to super.
		if (this.orientation != newConfig.orientation) {
			this.orientation = newConfig.orientation;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainActivity.CurrentFragment");
			// Detached fragments and ones that aren't BaseFragment are left alone, as are those
			// whose rebuildsOnRotation is false.
			if ((fragment != null) && !fragment.isDetached() && (fragment instanceof BaseFragment)) {
				BaseFragment baseFragment = (BaseFragment) fragment;
				if (baseFragment.rebuildsOnRotation()) {
					refreshFragment(baseFragment);
				}
			}
		}
	}

	@SuppressLint("Wakelock")
	public void acquireWakeLock() {
		// The lock is reference counted by default, so releasing a held lock before acquiring
		// keeps repeated calls from stacking acquisitions.
		if (this.wakeLock != null) {
			if (this.wakeLock.isHeld()) {
				this.wakeLock.release();
			}
			this.wakeLock.acquire();
		}
		// These window flags turn the screen on and show the activity over the lock screen, even
		// when no wake lock exists.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		);
	}

	/**
	 * Every step is wrapped so one failure is logged and the rest still run; the new fragment
	 * always takes the "MainActivity.CurrentFragment" tag.
	 */
	protected void showFragmentInternal(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		try {
			manager.executePendingTransactions();
		} catch (Exception e) {
			DriverUtils.logError(e);
		}
		FragmentTransaction transaction = manager.beginTransaction();
		try {
			transaction.replace(R.id.fragment_container, fragment, "MainActivity.CurrentFragment");
		} catch (Exception e) {
			DriverUtils.logError(e);
		}
		// A BaseFragment that adds to the back stack is pushed; any other fragment becomes a root,
		// so the whole stack is popped first and back from it reaches the exit dialog.
		if ((fragment instanceof BaseFragment) && ((BaseFragment) fragment).addsToBackStack()) {
			try {
				transaction.addToBackStack(null);
			} catch (Exception e) {
				DriverUtils.logError(e);
			}
		} else if (manager.getBackStackEntryCount() > 0) {
			// Raised around the pop so fragments reacting to it can tell this pop from a user's
			// back press via isBackStackPopping.
			isPoppingBackStack = true;
			try {
				manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				DriverUtils.logError(e);
			}
			isPoppingBackStack = false;
			// Popped back to this very fragment, which resumed without start(): the replace below
			// would keep it as it is, so it is attached anew instead.
			if (fragment.isResumed()) {
				refreshFragment(fragment);
				return;
			}
		}
		// A fragment that isn't a BaseFragment gets the action bar set back to standard navigation
		// mode.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (!(fragment instanceof BaseFragment)) {
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		try {
			// A commit after the state was saved would throw and leave the transaction spent for
			// any second commit, so that case goes straight to commitAllowingStateLoss.
			if (manager.isStateSaved()) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}
		} catch (Exception e1) {
			// If commit throws, the same transaction is retried with commitAllowingStateLoss; if
			// that fails too, only a log entry is left and the screen doesn't change.
			try {
				transaction.commitAllowingStateLoss();
			} catch (Exception e2) {
				DriverUtils.logError(e2);
			}
		}

		// Running pending work now puts the fragment in place before the method returns, so a
		// later findFragmentByTag sees it.
		try {
			manager.executePendingTransactions();
		} catch (Exception e) {
			DriverUtils.logError("MainActivity.showFragmentInternal: fragmentManager.executePendingTransactions() failed");
		}
	}

	/**
	 * The lock covers only the post; the change happens later on the handler's thread, and several
	 * calls run in order, so the last fragment posted ends up shown.
	 */
	public synchronized void showFragment(final Fragment fragment) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showFragmentInternal(fragment);
			}
		});
	}

    /**
     * Does nothing when an error is passed. Announces at most one threat per call: the first one
     * that isn't the user's own and isn't yet in announcedThreatIds. Example: threats 5 (the
     * user), 7 (announced) and 9 give threatDriverId 9 and 9 joins the set. If all are announced,
     * nothing is shown.
     */
    private void showNextThreat(String error) {
        if (error == null) {
            for (Operator threat : state.threats) {
                if ((threat.id != state.userId) && !state.announcedThreatIds.contains(threat.id)) {
                    state.announcedThreatIds.add(threat.id);
                    state.threatDriverId = threat.id;
                    showTroubleMessage(threat.callsign);
                    break;
                }
            }
        }
    }

    /**
     * reset lets the player be set up again after an earlier stop; the alarm loops on the alarm
     * stream. Any failure is logged and the steps after it are skipped.
     */
    protected void startAlarm() {
		try {
			alarmPlayer.reset();
			alarmPlayer.setDataSource(CustomApplication.instance, CustomApplication.instance.getResourceUri(R.raw.alarm_simulation));
			alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			alarmPlayer.setLooping(true);
			alarmPlayer.prepare();
			alarmPlayer.start();
			vibrator.vibrate(vibratePattern, 0);
		} catch (Exception e) {
			DriverUtils.logError("MainActivity.playSounds", e);
		}
	}

	/**
	 * Called from onPause and onDestroy even when no alarm plays; MediaPlayer throws on stop in
	 * some states, and that is only logged.
	 */
	protected void stopAlarm() {
		try {
			alarmPlayer.stop();
			vibrator.cancel();
		} catch (Exception e) {
			DriverUtils.logError("MainActivity.stopSounds", e);
		}
	}

	/**
	 * Stops tracking and notifications, clears the stored token, user id and name, then closes the
	 * activity; a failed write shows a toast but finish still runs.
	 */
	public void logout() {
		trackerState.isTrackingEnabled = true;
		trackerState.notificationsEnabled = true;
		TrackingTimers.setTracking(false);
		NotificationService.setEnabled(false);
		SharedPreferences.Editor editor = CustomApplication.instance.getPreferences().edit();
		editor.putString(R.string.key_auth_token, null);
		editor.putInt(R.string.key_user_id, 0);
		editor.putString(R.string.key_full_name, null);
		if (!editor.commit()) {
			DriverUtils.showToast(R.string.common_write_error);
		}
		finish();
	}

	/**
	 * isTroubleShown keeps activationErrorReceiver from announcing another threat until agree,
	 * disagree or cancellation clears it.
	 */
	protected void showTroubleMessage(String message) {
		troubleWrap.setVisibility(View.VISIBLE);
        state.isTroubleShown = true;
		// Locale.US keeps the formatting of the callsign into the message independent of device
		// locale rules.
		troubleMessage.setText(String.format(Locale.US, getString(R.string.activity_main_message), message));
		startAlarm();
	}

    protected void showQueuedDialog(Message message) {
        // Marked shown before display so showPendingDialog skips it on the next pass.
        message.shown = true;
        state.isMessageDialogShown = true;
        MessageDisplayDialog.newInstance(message.senderInfo, message.text).show(getSupportFragmentManager());
    }

	/**
	 * Shows one message at a time, the first not yet shown; isMessageDialogShown clears only when
	 * a pass finds none. Example: A shown, B and C not: this call shows B, the next shows C, the
	 * third clears the flag. An error leaves the flag unchanged.
	 */
	public void showPendingDialog(String error) {
        if (error == null) {
            for (Message message : state.messages) {
                if (!message.shown) {
                    showQueuedDialog(message);
                    return;
                }
            }
            state.isMessageDialogShown = false;
        }
	}

    protected void updateMockLocationWarning() {
        mockLocationWrap.setVisibility(DriverUtils.isMockLocationEnabled(getApplicationContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each "local:Api.Connection" broadcast re-reads GPS and connection state for the banners.
     */
    protected final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatusViews();
        }
    };

	protected final BroadcastReceiver activationErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // A new threat is announced only when the driver isn't already helping and no trouble
            // panel is up, so one alarm plays at a time.
            if (!state.isHelpingInTrouble && !state.isTroubleShown) {
                MainActivity.this.showNextThreat(intent.getStringExtra("EXTRA_ERROR"));
            }
		}
	};

	/**
	 * Hides the panel, stops the alarm, then moves on to the next threat not yet announced.
	 */
	protected final BroadcastReceiver troubleCancelledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.state.isTroubleShown = false;
			MainActivity.this.troubleWrap.setVisibility(View.GONE);
			MainActivity.this.stopAlarm();
            MainActivity.this.showNextThreat(null);
			DriverUtils.showToastIfInForeground(R.string.dialog_exit_trouble_cancelled);
		}
	};

    /**
     * Tracking broadcasts re-check whether mock locations are on.
     */
    protected final BroadcastReceiver trackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMockLocationWarning();
        }
    };

	protected final BroadcastReceiver messageStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While a message dialog is marked shown this does nothing; the new message waits in
			// state.messages.
			if (!MainActivity.this.state.isMessageDialogShown) {
				MainActivity.this.showPendingDialog(intent.getStringExtra("EXTRA_ERROR"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created before acquireWakeLock below, which without it would only set the
		// window flags; ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		this.wakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP,
			"");
		instance = this;
		this.acquireWakeLock();
		this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Shared state must be read before the fragment fields are copied from trackerState.
		this.state = CustomApplication.instance.taxMeter;
		this.trackerState = CustomApplication.instance.trackerState;
		this.preferences = CustomApplication.instance.getPreferences();
		this.setContentView(R.layout.activity_main);
        // Starting orientation, compared on later configuration changes.
        this.orientation = this.getResources().getConfiguration().orientation;
        this.gpsWarningWrap = (ViewGroup) this.findViewById(R.id.enable_gps_wrap);
        this.enableGpsButton = (Button) this.findViewById(R.id.enable_gps);
        this.troubleWrap = (ViewGroup) this.findViewById(R.id.trouble_wrap);
        this.troubleMessage = (TextView) this.findViewById(R.id.trouble_message);
        this.agreeHelpButton = (Button) this.findViewById(R.id.agree_help);
        this.disagreeHelpButton = (Button) this.findViewById(R.id.disagree_help);
        this.noConnectionWrap = (ViewGroup) this.findViewById(R.id.no_connection_wrap);
        this.mockLocationWrap = (ViewGroup) this.findViewById(R.id.enabled_mock_location);
        this.disableMockLocationButton = (Button) this.findViewById(R.id.disable_mock_location);
        this.preassignedPanel = new PreassignedPanel(this, (ViewGroup) this.findViewById(R.id.preassigned_wrap));

        this.loginFragment = trackerState.loginFragment;
        this.serverFragment = trackerState.serverChangeFragment;
        this.homeFragment = trackerState.menuFragment;
        this.ordersMenuFragment = trackerState.ordersMenuFragment;
        this.menuMapFragment = trackerState.menuMapFragment;
        this.additionalFeaturesFragment = trackerState.additionalFeaturesFragment;
        this.ordersHistoryFragment = trackerState.ordersHistoryFragment;
        this.orderDetailsFragment = trackerState.orderDetailsFragment;
        this.ordersListFragment = trackerState.ordersListFragment;
        this.orderListFragment = trackerState.orderListFragment;
        this.mapFragment = trackerState.mapFragment;
        this.messageFragment = trackerState.messageFragment;

        this.troubleMapFragment = trackerState.troubleMapFragment;
        this.viewOrderFragment = trackerState.viewOrderFragment;
        this.activeOrderFragment = trackerState.activeOrderFragment;
        this.cancelOrderFragment = trackerState.cancelOrderFragment;
        this.checkFragment = trackerState.checkFragment;

        this.finishedOrderFragment = trackerState.finishedOrderFragment;
        this.feedbackFragment = trackerState.feedbackFragment;
        this.feedbackListFragment = trackerState.feedbackListFragment;
        this.feedbackDetailsFragment = trackerState.feedbackDetailsFragment;

        this.availableOrdersFragment = trackerState.availableOrdersFragment;
		this.webViewFragment = trackerState.webViewFragment;

		this.exitDialog = QuitWarningDialog.newInstance();
		this.whatsNewDialog = ChangelogDialog.newInstance();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(R.string.app_name);
		// Lets onBackStackChanged keep the up arrow in step with the stack.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
        this.enableGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverUtils.startExternalActivity(MainActivity.this, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        this.agreeHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isHelpingInTrouble keeps activationErrorReceiver from announcing further
				// threats; the help command is sent for the driver announced last, then the
				// trouble map is shown.
				MainActivity.this.state.isHelpingInTrouble = true;
                MainActivity.this.state.isTroubleShown = false;
				MainActivity.this.troubleWrap.setVisibility(View.GONE);
				MainActivity.this.stopAlarm();
				DriverHelpCommand.start(MainActivity.this.state.threatDriverId);
				MainActivity.this.showFragment(MainActivity.this.troubleMapFragment);
			}
		});
		this.disagreeHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining hides the panel and stops the alarm, then moves straight on to the
				// next threat.
				MainActivity.this.state.isTroubleShown = false;
				MainActivity.this.troubleWrap.setVisibility(View.GONE);
				MainActivity.this.stopAlarm();
                MainActivity.this.showNextThreat(null);
			}
		});
		this.disableMockLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverUtils.startExternalActivity(MainActivity.this, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
			}
		});
        // The first screen depends on whether a token is already stored.
        if (this.state.authToken == null) {
            showFragment(loginFragment);
        } else {
            showFragment(homeFragment);
        }
		if (this.state.authToken != null) {
			NotificationService.setEnabled(true);
		}
		// With the default of 0 on a fresh install, any positive version code shows the changelog.
		if (CustomApplication.instance.getVersionCode() > preferences.getInt(R.string.key_app_version, 0)) {
			whatsNewDialog.show(getSupportFragmentManager());
		}
	}

	@Override
	public void onDestroy() {
		// The alarm is stopped before the player is released, and the lock is released only if
		// still held.
		preassignedPanel.dismissProgress();
		stopAlarm();
		alarmPlayer.release();
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
		// Cleared after super, so instance stays valid while super.onDestroy runs.
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.main_alarm: {
				UnderThreatCommand.start();
				break;
			}
			// Remembers the screen to go back to, unless the server screen is already shown, so
			// previousFragment never points at the server screen itself.
			case R.id.change_server: {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainActivity.CurrentFragment");
				if (fragment != serverFragment) {
					trackerState.previousFragment = fragment;
				}
				this.showFragment(serverFragment);
				break;
			}
			case android.R.id.home: {
				// The home arrow goes through onBackPressed so the fragment veto and exit dialog
				// still apply.
				onBackPressed();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// Foreground flag is cleared first; the alarm is stopped so it doesn't ring in the
		// background; the unregisters mirror onResume.
		CustomApplication.instance.taxMeter.isInForeground = false;
		preassignedPanel.unregister();
		stopAlarm();
		CustomApplication.instance.getBroadcastManager().unregisterReceiver(connectionReceiver);
		CustomApplication.instance.getBroadcastManager().unregisterReceiver(activationErrorReceiver);
		CustomApplication.instance.getBroadcastManager().unregisterReceiver(troubleCancelledReceiver);
		CustomApplication.instance.getBroadcastManager().unregisterReceiver(messageStatusReceiver);
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(trackingReceiver);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Logged out: alarm hidden and server change offered. Logged in: alarm shown with its
        // title from key_alarm, server change hidden.
        if (this.state.authToken == null) {
            menu.findItem(R.id.main_alarm).setVisible(false);
            menu.findItem(R.id.change_server).setVisible(true);
        } else {
			menu.findItem(R.id.main_alarm).setVisible(true).setTitle(preferences.getString(R.string.key_alarm, ""));
            menu.findItem(R.id.change_server).setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		preassignedPanel.register();
		// Each filter here is dropped again in onPause.
		CustomApplication.instance.getBroadcastManager().registerReceiver(connectionReceiver, new IntentFilter("local:Api.Connection"));
		CustomApplication.instance.getBroadcastManager().registerReceiver(activationErrorReceiver, new IntentFilter("local:ActivateCommand.Full"));
		CustomApplication.instance.getBroadcastManager().registerReceiver(troubleCancelledReceiver, new IntentFilter("local:InfoPartActiveThreats.Gone"));
		CustomApplication.instance.getBroadcastManager().registerReceiver(messageStatusReceiver, new IntentFilter("local:MessageStatusCommand"));
        CustomApplication.instance.getBroadcastManager().registerReceiver(trackingReceiver, new IntentFilter("local:TrackingService"));
		CustomApplication.instance.taxMeter.isInForeground = true;
		// A notification text saved while in the background is shown once as a toast, then
		// cleared.
		if (CustomApplication.instance.taxMeter.pendingNotificationText != null) {
			DriverUtils.showToast(CustomApplication.instance.taxMeter.pendingNotificationText);
			CustomApplication.instance.taxMeter.pendingNotificationText = null;
		}
		// Clears the app's notification now that the screen is in front.
		DriverUtils.cancelNotification(this);
		this.preassignedPanel.updateView();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainActivity.CurrentFragment");
		if (fragment instanceof BaseFragment) {
			// Auto refresh follows window focus, and only for a visible BaseFragment.
			if (fragment.isVisible()) {
				((BaseFragment) fragment).setAutoRefresh(hasFocus);
			}
		}
		// Regaining focus, for example after returning from a settings screen, re-checks GPS,
		// connection and mock location and sets mockCheckPending on the application.
		if (hasFocus) {
			CustomApplication.instance.mockCheckPending = true;
			updateStatusViews();
            updateMockLocationWarning();
		}
	}
}
