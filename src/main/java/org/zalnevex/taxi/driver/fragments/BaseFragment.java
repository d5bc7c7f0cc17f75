/*
 * Shared lifecycle base for the app's screens, hosted by MainActivity. onResume posts resumeTask
 * so that start and startRefreshing run on the handler's next turn, unless the resume comes from a
 * back-stack pop. onPause skips stopTimer and stop in that same case, so start and stop stay
 * paired. The polling timer fires on its own thread and posts pollTask through the handler, so
 * onRefresh runs on the handler's thread. onCreateView resets the action bar tabs before handing
 * off to the subclass's createView, and showProgress and dismissProgress share a single progress
 * dialog.
 */
package org.zalnevex.taxi.driver.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.activities.MainActivity;

public abstract class BaseFragment extends Fragment
{
    /**
     * True between a normal onResume and the next onPause; setAutoRefresh does nothing while it is
     * false.
     */
    protected boolean resumed;
    /**
     * Records whether the latest resume came from a back-stack pop; onPause reads it to skip stop
     * for a resume that never ran start.
     */
    protected boolean resumedByBackStackPop;
    protected Timer timer;
    protected TimerTask timerTask;
    protected ProgressDialog progressDialog;
    public MainActivity activity;
    protected LocalBroadcastManager broadcastManager;
    /**
     * Bound to the looper of the thread that constructs the fragment; every timer tick is posted
     * here.
     */
    protected final Handler handler = new Handler();
    protected final Runnable resumeTask = new Runnable()
    {
        @Override
        public void run()
        {
            start();
            startRefreshing();
        }
    };
    protected final Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            onRefresh();
        }
    };

    protected synchronized void startTimer(long delay, long period)
    {
        // Does nothing while a task is scheduled, so repeated calls never stack timers, and
        // stopTimer must run before a new delay or period takes effect. For example, delay 0 and
        // period 5000 run onRefresh at once and then every 5000 ms.
        if (timerTask == null)
        {
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    handler.post(pollTask);
                }
            };
            // A cancelled Timer cannot schedule again, so any old one is cancelled and a fresh one
            // created.
            if (timer != null)
            {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(timerTask, delay, period);
        }
    }

    // Calls the hidden setHasEmbeddedTabs on the action bar implementation via reflection
    protected void setEmbeddedTabs(Object actionBarImpl, boolean value)
    {
        Class<?> cls = actionBarImpl.getClass();
        // getDeclaredField sees only fields declared on the exact class, so for this class the
        // lookup moves to its superclass.
        if ("android.support.v7.app.ActionBarImplJB".equals(cls.getName()))
        {
            cls = cls.getSuperclass();
        }
        try
        {
            Field actionBarField = cls.getDeclaredField("mActionBar");
            actionBarField.setAccessible(true);
            // Unwraps the inner action bar when the field exists; if not, the exception is
            // swallowed and the original object and class are used.
            actionBarImpl = actionBarField.get(actionBarImpl);
            cls = actionBarImpl.getClass();
        }
        catch (Throwable e)
        {
        }
        try
        {
            // Any failure, such as a missing method, is swallowed, leaving the tab embedding
            // unchanged.
            Method setHasEmbeddedTabsMethod = cls.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBarImpl, value);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Default value passed to setEmbeddedTabs in onCreateView; TabbedFragment returns false.
     */
    protected boolean hasEmbeddedTabs()
    {
        return true;
    }

    protected void configureActionBar(ActionBar actionBar)
    {
    }

    public boolean rebuildsOnRotation()
    {
        return true;
    }

    public boolean allowsBackNavigation()
    {
        return true;
    }

    protected void resetTabs(ActionBar actionBar)
    {
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    protected void addTab(ActionBar actionBar, ActionBar.Tab tab)
    {
        // Switches to tab mode only for the first tab added after resetTabs put the bar back into
        // standard mode.
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        actionBar.addTab(tab);
    }

    public void setAutoRefresh(boolean enabled)
    {
        // Ignored while not resumed; the next normal onResume starts refreshing anyway through
        // resumeTask.
        if (resumed)
        {
            if (enabled)
            {
                startRefreshing();
            }
            else
            {
                stopTimer();
            }
        }
    }

    protected void startRefreshing()
    {
    }

    protected void onRefresh()
    {
    }

    protected synchronized void stopTimer()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    protected boolean showProgress(int messageId)
    {
        boolean result = false;
        // Returns true only when a new dialog was shown. With one already up, nothing changes and
        // false is returned. The dialog is indeterminate and cannot be cancelled by the user.
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog.show(activity, "", activity.getString(messageId), true, false);
            result = true;
        }
        return result;
    }

    protected void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) activity;
        this.broadcastManager = CustomApplication.instance.getBroadcastManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionBar actionBar = getSupportActionBar();
        // Action bar failures are logged, and the subclass view is still created.
        try
        {
            resetTabs(actionBar);
            setEmbeddedTabs(actionBar, hasEmbeddedTabs());
            configureActionBar(actionBar);
        }
        catch (Exception e)
        {
            DriverUtils.logError(e);
        }
        return createView(inflater, container, savedInstanceState);
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView()
    {
        // Dismissed and cleared together with the view, so a later showProgress creates a new
        // dialog.
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clears the support fragment's child manager so a detached fragment can be attached again
        try
        {
            Field childFragmentManagerField = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);
        }
        catch (Exception e)
        {
            DriverUtils.logMessage(e.toString());
        }
    }

    @Override
    public void onPause()
    {
        resumed = false;
        // After a resume caused by a back-stack pop, start was never called, so stopTimer and stop
        // are skipped as well.
        if (!resumedByBackStackPop)
        {
            stopTimer();
            stop();
        }
        super.onPause();
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void goBack()
    {
        try
        {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        catch (Exception e)
        {
            DriverUtils.logError(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks the activity whether a back-stack pop is in progress; only a normal resume sets
        // resumed and schedules resumeTask.
        resumedByBackStackPop = activity.isBackStackPopping();
        if (!resumedByBackStackPop)
        {
            resumed = true;
            // Posting defers start and startRefreshing to the handler's next turn, after onResume
            // has returned.
            handler.post(resumeTask);
        }
    }

    /**
     * Defaults to true; LoginFragment overrides it with false.
     */
    public boolean addsToBackStack()
    {
        return true;
    }
}
