/*
 * Shows the closing check for the active order: distance, ride time, waiting time, an optional
 * prize deduction and the total, and lets the driver finish the order. onCreate binds driverState
 * and the order, and pauses the meter. onStart sets the bonus choice to yes. start redraws the
 * check and registers two local broadcast receivers. Finish shows progress and calls
 * FinishOrderCommand.finish with the bonus choice; its broadcast then leads to the finished-order
 * screen or to login. Activate broadcasts redraw the check while the order stays active and leave
 * for the main screen once it is gone.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.FinishOrderCommand;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class CheckFragment extends BaseFragment {
    /**
     * Registered only between start and stop for "local:ActivateCommand.Full"; only the
     * EXTRA_ERROR string is read and handed to handleActivateError.
     */
    protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleActivateError(intent.getStringExtra("EXTRA_ERROR"));
        }
    };

    /**
     * Registered only between start and stop for "local:FinishOrderCommand"; the EXTRA_ERROR
     * string goes to handleFinishError.
     */
    protected final BroadcastReceiver finishOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleFinishError(intent.getStringExtra("EXTRA_ERROR"));
        }
    };

    protected TextView distanceView;
    protected TextView timeView;
    protected TextView totalView;
    protected TextView downtimeView;
    protected ViewGroup bonusWrap;
    protected TextView bonusView;
    protected RadioGroup bonusGroup;
    protected Button finishButton;
    protected Button backButton;

    /**
     * driverState is the application-wide TaxMeter shared with other screens, and order is the
     * activeOrder taken once in onCreate; neither is looked up again later.
     */
    protected TaxMeter driverState;
    protected Order order;
    protected String distanceFormat;
    protected ViewGroup rootView;
    protected Resources resources;
    /**
     * Decides whether the prize is subtracted in updateDisplay and is the value sent with the
     * finish; onStart sets it to true.
     */
    protected boolean useBonus;


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_check, container, false);
        distanceView = (TextView) rootView.findViewById(R.id.distance);
        timeView = (TextView) rootView.findViewById(R.id.time);
        downtimeView = (TextView) rootView.findViewById(R.id.downtime);
        totalView = (TextView) rootView.findViewById(R.id.total);
        bonusWrap = (ViewGroup) rootView.findViewById(R.id.bonus_wrap);
        bonusView = (TextView) rootView.findViewById(R.id.bonus);
        bonusGroup = (RadioGroup) rootView.findViewById(R.id.use_bonus);
        backButton = (Button) rootView.findViewById(R.id.back);
        finishButton = (Button) rootView.findViewById(R.id.finish);

        bonusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // The radio choice counts only when showDiscountRejection is set. Otherwise
                // updateDisplay hides the group and useBonus keeps the true from onStart, so an
                // existing prize is still deducted.
                if (driverState.showDiscountRejection) {
                    useBonus = id == R.id.use_bonus_yes;
                    updateDisplay();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The finish command is sent only when showProgress returns true.
                if (startFinishing()) {
                    FinishOrderCommand.finish(useBonus);
                }
            }
        });

        return rootView;
    }

    /**
     * A null error means success: the check is redrawn while an order is active; otherwise
     * progress is dropped and the main screen opens. An auth error drops progress and opens login.
     * Any other error is ignored and the check stays as it is.
     */
    protected void handleActivateError(String error) {
        if (error == null) {
            if (driverState.hasActiveOrder) {
                updateDisplay();
            } else {
                dismissProgress();
                activity.showFragment(activity.homeFragment);
            }
        } else if (ApiClient.isAuthError(error)) {
            dismissProgress();
            activity.showFragment(activity.loginFragment);
        }
    }

    @Override
    public void start() {
        super.start();
        // Drawn before the receivers are registered, so current values show even if no broadcast
        // arrives.
        updateDisplay();

        broadcastManager.registerReceiver(activateReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        broadcastManager.registerReceiver(finishOrderReceiver,
                new IntentFilter("local:FinishOrderCommand"));

        // With no auth token the login screen opens. With an updated active order the fragment
        // stays and shows progress again if a finish is already queued. In every other case the
        // main screen opens.
        if (CustomApplication.instance.taxMeter.authToken == null) {
            activity.showFragment(activity.loginFragment);
        } else if (driverState.isUpdated && driverState.hasActiveOrder) {
            // Restores the progress dialog for a finish that is still pending; its outcome arrives
            // through finishOrderReceiver.
            if (CommandQueue.containsPending(FinishOrderCommand.class)) {
                startFinishing();
            }
        } else {
            activity.showFragment(activity.homeFragment);
        }
    }

    /**
     * Progress is dismissed on every outcome. Success opens the finished-order screen, an auth
     * error opens login, and any other error leaves the check open with Finish available again.
     */
    protected void handleFinishError(String error) {
        dismissProgress();

        if (error == null) {
            activity.showFragment(activity.finishedOrderFragment);
        } else if (ApiClient.isAuthError(error)) {
            activity.showFragment(activity.loginFragment);
        }
    }

    @Override
    public void stop() {
        // Undoes both registrations made in start; the two methods must stay paired.
        broadcastManager.unregisterReceiver(activateReceiver);
        broadcastManager.unregisterReceiver(finishOrderReceiver);
        super.stop();
    }

    protected boolean startFinishing() {
        return showProgress(R.string.check_finishing);
    }

    protected void updateDisplay() {
        // Does nothing once the fragment has no activity, since receivers and listeners can still
        // call in.
        if (getActivity() == null) {
            return;
        }

        TaxMeter.GpsInfo info = driverState.takeGpsInfo(false);
        double total;
        // Distance is rounded to two decimals before formatting: 12.3456 km gives round(1234.56) =
        // 1235, then 12.35. String.valueOf renders it as "12.35", or "12.0" for a whole number.
        // That string fills distanceFormat with Locale.US.
        distanceView.setText(String.format(Locale.US, distanceFormat,
                String.valueOf(Math.round(info.totalDistanceKm * 100.0) / 100.0)));
        // Milliseconds are cut to whole seconds; 61999 ms shows as 61 s.
        timeView.setText(DriverUtils.formatDuration(driverState.totalTimeMs / 1000L));
        // Arrival wait plus meter downtime, in milliseconds, shown in whole seconds; 90500 ms
        // becomes 90 s.
        downtimeView.setText(DriverUtils.formatDuration((order.getArrivalWaitMillis() + driverState.downtimeMs) / 1000L));

        // The total starts from the order's rounded price.
        total = order.getRoundedPrice();

        if (order.hasPrize()) {
            bonusWrap.setVisibility(View.VISIBLE);
            bonusView.setText(DriverUtils.formatNumber(order.prizeAmount));

            bonusGroup.setVisibility(driverState.showDiscountRejection ?
                    View.VISIBLE : View.GONE);

            // The deduction is clamped at zero: a price of 150 with a prize of 200 gives -50,
            // shown as 0.
            if (useBonus) {
                total -= order.prizeAmount;
                if (total < 0) {
                    total = 0;
                }
            }
        } else {
            // Without a prize the total is the rounded price whatever useBonus holds.
            bonusWrap.setVisibility(View.GONE);
        }

        totalView.setText(DriverUtils.formatNumber(total));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = activity.getResources();
        // Loaded once per fragment; it must take the rounded distance as a string argument.
        distanceFormat = resources.getString(R.string.check_distance_format);
        // order is bound to the activeOrder present at creation. Entering the check also
        // pauses the meter.
        driverState = CustomApplication.instance.taxMeter;
        order = driverState.activeOrder;
        driverState.isPaused = true;
    }

    /**
     * Every onStart resets the choice to yes, so a choice made before the fragment was stopped is
     * not kept. setChecked may fire the group listener, and useBonus is set to true right after in
     * any case.
     */
    @Override
    public void onStart() {
        super.onStart();
        RadioButton yesButton = (RadioButton) rootView.findViewById(R.id.use_bonus_yes);
        yesButton.setChecked(true);
        useBonus = true;
    }
}
