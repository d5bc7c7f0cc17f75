/*
 * Holds the runtime state of the tracker: a bounded queue of track points, the running command
 * chain and its waiting queue, flags that request data syncs, two HTTP client slots and a request
 * counter. It also creates one instance of each screen fragment when the state is built, so every
 * screen is shown from the same object each time. previousFragment keeps the screen to go back to.
 * The class has no methods, and every field is public.
 */
package org.zalnevex.taxi.driver.model;

import android.location.Location;
import android.support.v4.app.Fragment;

import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.http.impl.client.DefaultHttpClient;
import org.zalnevex.taxi.driver.commands.CommandChain;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.AdditionalFeaturesFragment;
import org.zalnevex.taxi.driver.fragments.AvailableOrdersFragment;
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
import org.zalnevex.taxi.driver.net.FileUploader.UploadTask;

public class TrackerState {

	// ~ Instance variables
	// //////////////////////////////////////////////////////////////////////////////

	public boolean isTrackingEnabled = false;
	public boolean isGpsEnabled = false;
	public boolean notificationsEnabled = false;
	/**
	 * Fixed capacity of 100: once full, offer returns false and add throws IllegalStateException.
	 */
	public ArrayBlockingQueue<TrackPoint> pendingPoints = new ArrayBlockingQueue<TrackPoint>(
	    100);
	/**
	 * volatile so that a fix written on one thread is seen on others without a lock.
	 */
	public volatile Location lastLocation = null;
	public boolean isQueueRunning = false;
	/**
	 * The chain now running; commandQueue holds those waiting behind it.
	 */
	public CommandChain currentCommand = null;
	public LinkedList<CommandChain> commandQueue = new LinkedList<CommandChain>();
	/**
	 * The four sync flags each mark one kind of data to request.
	 */
	public boolean syncCarKinds = false;
	public boolean syncQueueCounts = false;
	public boolean syncQueueDetails = false;
	public boolean syncDriversOnMap = false;
	public UploadTask uploadTask = null;
	/**
	 * Two client slots. The array reference is volatile, but its elements are not.
	 */
	public volatile DefaultHttpClient[] httpClients = new DefaultHttpClient[2];
	/**
	 * volatile makes each read and write of the long atomic, but an increment still spans two
	 * steps.
	 */
	public volatile long lastRequestId = 0;
	public volatile Random random = new Random();
	public String serverUrl = null;
	/**
	 * The fragments from here down are built once, when this state is constructed, and reused on
	 * every visit.
	 */
	public LoginFragment loginFragment = new LoginFragment();
	public ServerChangeFragment serverChangeFragment = new ServerChangeFragment();
	public MenuFragment menuFragment = new MenuFragment();
	public OrdersMenuFragment ordersMenuFragment = new OrdersMenuFragment();
	public MenuMapFragment menuMapFragment = new MenuMapFragment();
	public AdditionalFeaturesFragment additionalFeaturesFragment = new AdditionalFeaturesFragment();
	public OrdersHistoryFragment ordersHistoryFragment = new OrdersHistoryFragment();
	public OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
	public OrdersListFragment ordersListFragment = new OrdersListFragment();
	public OrderListFragment orderListFragment = new OrderListFragment();
	public MapFragment mapFragment = new MapFragment();
	public MessageFragment messageFragment = new MessageFragment();
	public TroubleMapFragment troubleMapFragment = new TroubleMapFragment();
	public ViewOrderFragment viewOrderFragment = new ViewOrderFragment();
	public ActiveOrderFragment activeOrderFragment = new ActiveOrderFragment();
	public CancelOrderFragment cancelOrderFragment = new CancelOrderFragment();
	public CheckFragment checkFragment = new CheckFragment();
	public FinishedOrderFragment finishedOrderFragment = new FinishedOrderFragment();
	public FeedbackFragment feedbackFragment = new FeedbackFragment();
	public FeedbackListFragment feedbackListFragment = new FeedbackListFragment();
	public FeedbackDetailsFragment feedbackDetailsFragment = new FeedbackDetailsFragment();
	public AvailableOrdersFragment availableOrdersFragment = new AvailableOrdersFragment();
	public WebViewFragment webViewFragment = new WebViewFragment();
	/**
	 * Null until a screen has been recorded.
	 */
	public Fragment previousFragment = null;
}
