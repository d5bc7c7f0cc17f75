/*
 * Lists feedback entries for one topic at a time, with one action-bar tab per feedback type, and
 * opens either an entry's details or the new-request screen. start registers three receivers and
 * calls FeedbackInfoCommand.loadInfo. A successful info result rebuilds the tabs from taxMeter's
 * type lists. Selecting a tab sets the adapter's topic and clears the paging state. A history page
 * updates the adapter's end-reached flag for the current topic and refreshes the list, and a vote
 * result only refreshes it.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.adapters.FeedbackAdapter;
import org.zalnevex.taxi.driver.commands.FeedbackInfoCommand;
import org.zalnevex.taxi.driver.model.Feedback;
import org.zalnevex.taxi.driver.model.TaxMeter;

public class FeedbackListFragment extends BaseFragment implements ActionBar.TabListener{

    protected ViewGroup rootView;
    protected Button newRequestButton;
    protected ListView itemList;
    /**
     * Made in createView and used by the click and scroll listeners, the receivers and
     * onTabSelected.
     */
    protected FeedbackAdapter historyAdapter;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_feedback, container, false);
        itemList = (ListView) rootView.findViewById(R.id.items);
        newRequestButton = (Button) rootView.findViewById(R.id.new_request);

        newRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the screen for writing a new feedback request.
                activity.showFragment(activity.feedbackFragment);
            }
        });

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading row has no item to show.
                if (historyAdapter.getItem(position) == null) {
                    return;
                }
                // The row index is passed with the item and later sent back with a vote from the
                // details screen.
                activity.feedbackDetailsFragment.setFeedback((Feedback) historyAdapter.getItem(position));
                activity.feedbackDetailsFragment.setPosition(position);
                activity.feedbackDetailsFragment.setTopic(historyAdapter.getTopic());
                activity.showFragment(activity.feedbackDetailsFragment);
            }
        });

        // Each createView makes a new adapter; its topic is set in onTabSelected.
        historyAdapter = new FeedbackAdapter(activity);
        itemList.setAdapter(historyAdapter);
        itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each scroll by the driver while the end-reached flag is set clears it and
                // notifies the adapter; the relayout that follows does not come here, so the
                // list does not ask again and again while its end is visible.
                if (historyAdapter.isEndReached()) {
                    historyAdapter.setEndReached(false);
                    historyAdapter.notifyDataSetChanged();
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        return rootView;
    }

    @Override
    protected void configureActionBar(ActionBar actionBar) {
        TaxMeter driverState = CustomApplication.instance.taxMeter;

        // Tabs are rebuilt from scratch on each call, and feedbackInfoReceiver calls this again
        // after each successful info load. For example, three names and two ids give two tabs.
        resetTabs(actionBar);
        // The two lists are paired by index, and any extra entries in the longer one are skipped.
        // The text comes from feedbackTypeNames and the tag from feedbackTypeIds, which
        // onTabSelected reads as the topic string.
        int count = Math.min(driverState.feedbackTypeNames.size(), driverState.feedbackTypeIds.size());

        for (int i = 0; i < count; ++i) {
            addTab(actionBar, actionBar.newTab()
                    .setText(driverState.feedbackTypeNames.get(i))
                    .setTag(driverState.feedbackTypeIds.get(i))
                    .setTabListener(this));
        }
    }

    @Override
    protected boolean hasEmbeddedTabs() {
        return false;
    }

    @Override
    public void start() {
        super.start();

        broadcastManager.registerReceiver(historyReceiver,
                new IntentFilter("local:ProblemsHistoryCommand"));
        broadcastManager.registerReceiver(refreshReceiver,
                new IntentFilter("local:CreateVoteCommand"));
        broadcastManager.registerReceiver(feedbackInfoReceiver,
                new IntentFilter("local:FeedbackInfoCommand"));
        // Asked on every start; its result arrives in feedbackInfoReceiver and rebuilds the tabs.
        FeedbackInfoCommand.loadInfo();
    }

    @Override
    public void stop() {
        // Undoes the three registrations made in start.
        broadcastManager.unregisterReceiver(historyReceiver);
        broadcastManager.unregisterReceiver(refreshReceiver);
        broadcastManager.unregisterReceiver(feedbackInfoReceiver);
        super.stop();
    }

    protected BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                // A successful history page clears feedbackItemsRequested. A missing finish flag leaves the
                // end-reached flag false; a page of another tab's type leaves it as it is.
                CustomApplication.instance.taxMeter.feedbackItemsRequested = false;
                boolean finishDownloading = intent.getBooleanExtra(
                        "EXTRA_IS_FINISH_DOWNLOADING", false);
                // String.valueOf keeps a null topic from throwing in this comparison.
                if (String.valueOf(historyAdapter.getTopic()).equals(intent.getStringExtra("EXTRA_TYPE"))) {
                    historyAdapter.setEndReached(finishDownloading);
                }
                // The list is refreshed for every successful page, whatever its type.
                historyAdapter.notifyDataSetChanged();
            }
        }
    };

    protected BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                // A successful vote only redraws the rows from the adapter's current data.
                historyAdapter.notifyDataSetChanged();
            }
        }
    };

    protected BroadcastReceiver feedbackInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                // The tabs are rebuilt from the type lists the info command has just loaded.
                configureActionBar(getSupportActionBar());
            }
        }
    };

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tag is a String set in configureActionBar. Switching topic resets the end-reached
        // flag and feedbackItemsRequested before the refresh.
        historyAdapter.setTopic((String) tab.getTag());
        historyAdapter.setEndReached(false);
        CustomApplication.instance.taxMeter.feedbackItemsRequested = false;
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
