/*
 * Screen for cancelling the active order with a reason. The reason is either the label of the
 * chosen radio button or free text when the other option is checked. A valid cancel click hides
 * the keyboard, shows a progress dialog and starts CancelOrderCommand.cancelByReason. The result
 * arrives through local broadcasts, from the cancel command and from a full activate refresh, and
 * handleCancelResult decides whether to leave for the home or login screen. start registers both
 * receivers, redirects away when there is no auth token or no active order, and re-shows the
 * progress dialog if a cancel command is still pending.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CancelOrderCommand;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class CancelOrderFragment extends BaseFragment
{
    protected EditText otherReasonInput;
    protected Button backButton;
    protected Button cancelButton;
    protected RadioGroup reasonsGroup;
    protected ViewGroup rootView;
    protected TaxMeter driverState;
    /**
     * Leaves the dialog up, because handleCancelResult dismisses it only once the order is gone or
     * on an auth error.
     */
    protected final BroadcastReceiver activateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleCancelResult(intent.getStringExtra("EXTRA_ERROR"));
        }
    };
    /**
     * Always dismisses the dialog first, so a failed cancel ends the wait even when the screen
     * stays.
     */
    protected final BroadcastReceiver cancelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dismissProgress();
            handleCancelResult(intent.getStringExtra("EXTRA_ERROR"));
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cancel_order, container, false);
        this.reasonsGroup = (RadioGroup) this.rootView.findViewById(R.id.reasons);
        this.backButton = (Button) this.rootView.findViewById(R.id.back);
        this.cancelButton = (Button) this.rootView.findViewById(R.id.cancel);
        this.otherReasonInput = (EditText) this.rootView.findViewById(R.id.reason_other_text);
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus moves to the button before its window token is used to hide the keyboard.
                CancelOrderFragment.this.backButton.requestFocus();
                CancelOrderFragment.this.activity.inputMethodManager.hideSoftInputFromWindow(
                        CancelOrderFragment.this.backButton.getWindowToken(), 0);
                CancelOrderFragment.this.activity.onBackPressed();
            }
        });
        this.reasonsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // The free-text field is shown only while the other option is checked.
                CancelOrderFragment.this.otherReasonInput.setVisibility(checkedId == R.id.reason_other ?
                        View.VISIBLE : View.GONE);
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored while a dialog is showing, so one cancel cannot be sent
                // twice.
                if (CancelOrderFragment.this.progressDialog == null)
                {
                    String reason;
                    if (CancelOrderFragment.this.reasonsGroup.getCheckedRadioButtonId() == R.id.reason_other)
                    {
                        // Trimmed text is required: input of only spaces trims to empty and gets
                        // the required error instead of being sent.
                        reason = CancelOrderFragment.this.otherReasonInput.getText().toString().trim();
                        if (reason.length() == 0)
                        {
                            CancelOrderFragment.this.otherReasonInput.setError(
                                    CancelOrderFragment.this.activity.getString(R.string.cancel_order_reason_other_required));
                            return;
                        }
                    }
                    else
                    {
                        // The label of the checked radio button becomes the reason; if the checked
                        // id yields no RadioButton, the reason stays null and nothing is sent.
                        View reasonView = CancelOrderFragment.this.reasonsGroup.findViewById(CancelOrderFragment.this.reasonsGroup.getCheckedRadioButtonId());
                        reason = reasonView != null && reasonView instanceof RadioButton ?
                                ((RadioButton) reasonView).getText().toString() : null;
                    }
                    if (reason != null)
                    {
                        CancelOrderFragment.this.cancelButton.requestFocus();
                        CancelOrderFragment.this.activity.inputMethodManager.hideSoftInputFromWindow(
                                CancelOrderFragment.this.cancelButton.getWindowToken(), 0);
                        CancelOrderFragment.this.showCancelProgress();
                        CancelOrderCommand.cancelByReason(reason);
                    }
                }
            }
        });
        return this.rootView;
    }

    protected boolean showCancelProgress()
    {
        return showProgress(R.string.cancel_order_cancelling);
    }

    /**
     * On success the screen waits until the driver state shows no active order, which may only be
     * true after a later broadcast, and then goes home. Auth errors lead to login, and any other
     * error changes nothing here.
     */
    protected void handleCancelResult(String error)
    {
        if (error == null)
        {
            if (!this.driverState.hasActiveOrder)
            {
                dismissProgress();
                this.activity.showFragment(this.activity.homeFragment);
            }
        }
        else if (ApiClient.isAuthError(error))
        {
            dismissProgress();
            this.activity.showFragment(this.activity.loginFragment);
        }
    }

    @Override
    public void start()
    {
        super.start();
        this.broadcastManager.registerReceiver(this.activateReceiver, new IntentFilter("local:ActivateCommand.Full"));
        this.broadcastManager.registerReceiver(this.cancelReceiver, new IntentFilter("local:CancelOrderCommand"));
        // Reads the application's taxMeter, the same object held in driverState. Without a token,
        // login is shown. A state not yet updated or without an active order sends the driver
        // home.
        if (CustomApplication.instance.taxMeter.authToken == null)
        {
            this.activity.showFragment(this.activity.loginFragment);
        }
        else if (!this.driverState.isUpdated || !this.driverState.hasActiveOrder)
        {
            this.activity.showFragment(this.activity.homeFragment);
        }
        else
        {
            // A cancel still pending from before the screen was left gets its progress dialog
            // back.
            if (CommandQueue.containsPending(CancelOrderCommand.class))
            {
                showCancelProgress();
            }
        }
    }

    @Override
    public void stop()
    {
        // Both receivers are unregistered before BaseFragment's stop, mirroring start.
        this.broadcastManager.unregisterReceiver(this.activateReceiver);
        this.broadcastManager.unregisterReceiver(this.cancelReceiver);
        super.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Alias of the application's taxMeter; start and handleCancelResult read isUpdated and
        // hasActiveOrder from it.
        this.driverState = CustomApplication.instance.taxMeter;
    }

    @Override
    public void onStart()
    {
        // Each time the screen becomes visible, the default reason is checked again and the free
        // text is cleared. Through the change listener, this also hides the free-text field if the
        // other option was left checked.
        super.onStart();
        ((RadioButton) this.rootView.findViewById(R.id.reason_broken)).setChecked(true);
        this.otherReasonInput.setText("");
    }
}
