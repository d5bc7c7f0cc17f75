/*
 * Base for screens that show one action-bar tab per car kind from the shared TaxMeter. It keeps
 * selectedCarKind equal to the chosen tab and tells the subclass through onCarKindChanged. Three
 * broadcast receivers feed handleError with different flags: success rebuilds the tabs or calls
 * onTabsReady, and an auth error opens login. start registers the receivers through the
 * overridable registerReceivers. It then goes to login when the state is not updated, to the
 * active order when one exists, and otherwise builds the tabs. stop undoes the registration and
 * clears the syncCarKinds flag.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.Zone;
import org.zalnevex.taxi.driver.net.ApiClient;

public abstract class TabbedFragment extends BaseFragment implements ActionBar.TabListener
{
    protected TaxMeter driverState;
    /**
     * True while tabs are rebuilt, because adding and selecting tabs fires onTabSelected, which
     * would otherwise rewrite the selection.
     */
    protected boolean updatingTabs;
    protected final BroadcastReceiver activateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The three receivers differ only in flags: car kind info rebuilds the tabs, activate
            // refreshes through onTabsReady, and assign does neither.
            handleError(intent.getStringExtra("EXTRA_ERROR"), false, true);
        }
    };
    protected final BroadcastReceiver assignReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleError(intent.getStringExtra("EXTRA_ERROR"), false, false);
        }
    };
    protected final BroadcastReceiver infoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleError(intent.getStringExtra("EXTRA_ERROR"), true, false);
        }
    };

    protected void handleError(String error, boolean initial, boolean autoUpdate)
    {
        // Errors other than auth errors are ignored.
        if (error == null)
        {
            setupTabs(initial, autoUpdate);
        }
        else if (ApiClient.isAuthError(error))
        {
            this.activity.showFragment(this.activity.loginFragment);
        }
    }

    protected void setupTabs(boolean initial, boolean autoUpdate)
    {
        // An active order wins over the tabs and switches to the active order screen.
        if (this.driverState.isUpdated && this.driverState.hasActiveOrder)
        {
            this.activity.showFragment(this.activity.activeOrderFragment);
        }
        else if (getActivity() != null)
        {
            if (initial)
            {
                this.updatingTabs = true;
                ActionBar actionBar = getSupportActionBar();
                resetTabs(actionBar);
                if (this.driverState.carKindsReceived)
                {
                    ActionBar.Tab tab;
                    boolean matched = false;
                    for (Zone ze : this.driverState.carKinds)
                    {
                        // Each tab's tag holds the kind's id, which onTabSelected reads back as an
                        // Integer.
                        tab = actionBar.newTab().setText(ze.name).setTag(ze.id).setTabListener(this);
                        addTab(actionBar, tab);
                        // The previous selection is restored by id: with kind 7 selected and kinds
                        // 3 and 7 received, the second tab is selected.
                        if (this.driverState.selectedCarKind != null && ze.id == this.driverState.selectedCarKind.id)
                        {
                            tab.select();
                            matched = true;
                        }
                    }
                    if (!matched)
                    {
                        // With no match, the first kind is chosen, or null for an empty list. The
                        // subclass is told here because onTabSelected is muted during the rebuild.
                        this.driverState.selectedCarKind = this.driverState.carKinds.isEmpty() ? null :
                                this.driverState.carKinds.get(0);
                        onCarKindChanged();
                    }
                }
                else
                {
                    // Without car kinds the tabs stay empty and a state sync is started; a later
                    // broadcast with initial true rebuilds them.
                    StateSyncCommand.start(1);
                }
                this.updatingTabs = false;
            }
            if (autoUpdate)
            {
                onTabsReady();
            }
        }
    }

    protected void onTabsReady()
    {
    }

    @Override
    public void start()
    {
        super.start();
        registerReceivers();
        // Set while the screen is started and cleared in stop.
        CustomApplication.instance.trackerState.syncCarKinds = true;
        if (!this.driverState.isUpdated)
        {
            this.activity.showFragment(this.activity.loginFragment);
        }
        else if (this.driverState.hasActiveOrder)
        {
            this.activity.showFragment(this.activity.activeOrderFragment);
        }
        else
        {
            setupTabs(true, true);
        }
    }

    protected void registerReceivers()
    {
        this.broadcastManager.registerReceiver(this.activateReceiver, new IntentFilter("local:ActivateCommand.Full"));
        this.broadcastManager.registerReceiver(this.assignReceiver, new IntentFilter("local:AssignDriverCommand"));
        this.broadcastManager.registerReceiver(this.infoReceiver, new IntentFilter("local:InfoPartCarKinds.Full"));
    }

    @Override
    public void stop()
    {
        CustomApplication.instance.trackerState.syncCarKinds = false;
        this.broadcastManager.unregisterReceiver(this.activateReceiver);
        this.broadcastManager.unregisterReceiver(this.assignReceiver);
        this.broadcastManager.unregisterReceiver(this.infoReceiver);
        super.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.driverState = CustomApplication.instance.taxMeter;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        if (!this.updatingTabs)
        {
            int tagId = (Integer) tab.getTag();
            // Acts only when the tab names a different kind; an id with no matching kind leaves
            // the selection null.
            if (this.driverState.selectedCarKind == null || this.driverState.selectedCarKind.id != tagId)
            {
                this.driverState.selectedCarKind = null;
                for (Zone ze : this.driverState.carKinds)
                {
                    if (ze.id == tagId)
                    {
                        this.driverState.selectedCarKind = ze;
                        break;
                    }
                }
                // The subclass hears of the change only after car kinds were received.
                if (this.driverState.carKindsReceived)
                {
                    onCarKindChanged();
                }
            }
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    protected boolean hasEmbeddedTabs()
    {
        // Makes BaseFragment.onCreateView turn off embedded tabs for these screens.
        return false;
    }

    protected abstract void onCarKindChanged();
}
