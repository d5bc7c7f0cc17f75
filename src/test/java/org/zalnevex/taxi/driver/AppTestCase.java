/*
 * Base class for the app's Robolectric tests. Before each test it starts a DispatchServer on a
 * free port and points the server preference at it; after each test it waits for the command
 * queue, closes the activity and stops the server. Subclasses call startApp, then drive the
 * screens with type, tap, answer and login. They use waitFor to pump the main looper until replies
 * from worker threads have landed. The call, api, apiLogin and moveTo helpers send requests over
 * HTTP as a second driver would.
 */
package org.zalnevex.taxi.driver;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.fragments.MenuFragment;

import stubs.DispatchServer;

/** Starts the stand-in server and the app against it; drives the screens as a driver does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected DispatchServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the map's tile cache
		// Port 0 is passed here; the port actually used is read back with getPort for the
		// preference.
		server = DispatchServer.start(0);
		CustomApplication.instance.getPreferences().edit()
				.putString(R.string.key_server, "127.0.0.1:" + server.getPort()).commit();
	}

	/**
	 * Ends the app within its test: its queued commands finish first (their replies would reach the
	 * next test's app), and no screen of it is torn down in the next one.
	 */
	@After
	public void stopServer() {
		try {
			// Relies on waitFor's ten-second limit; its assertion failure is caught below.
			waitFor("queued commands", () -> !CustomApplication.instance.trackerState.isQueueRunning);
		} catch (AssertionError e) {
			// A test that stopped a server may leave a command retrying: the app ends all the same.
		}
		// Null when the test never called startApp.
		if (controller != null) {
			controller.close();
		}
		server.stop();
	}

	/** Launches the launcher activity, as the home screen does. */
	protected MainActivity startApp() {
		// setup takes the activity through create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (replies come back on worker threads). */
	protected void waitFor(String what, BooleanSupplier condition) {
		// The deadline is in wall-clock time because the replies come from real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			// The condition is checked right after each idle, so a condition that already holds
			// returns without sleeping.
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test once the ten-second deadline has passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The short sleep lets worker threads make progress between looper drains.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected void waitForScreen(Class<? extends Fragment> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
	}

	protected <T extends View> T view(int id) {
		T view = activity.findViewById(id);
		// Fails with the id's resource entry name, e.g. "no view password".
		assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
		return view;
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected void tap(int id) {
		// performClick returns false when the view has no click listener, which fails the test.
		assertTrue(view(id).performClick());
		idle();
	}

	/** Turns the home screen to its third page and taps one of its buttons once it shows. */
	protected void tapOnAdditionalPage(int button) {
		((ViewPager) view(R.id.pager)).setCurrentItem(2);
		// The third page's views may appear only after the pager lays them out, hence the wait
		// before tapping.
		waitFor("the additional page's button", () -> activity.findViewById(button) != null
				&& activity.findViewById(button).getVisibility() == View.VISIBLE);
		tap(button);
	}

	protected AlertDialog dialog() {
		// Returns the most recently shown dialog, whether or not it is still showing.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Logs in from the login screen, giving the alarm word, and waits for the home screen. */
	protected void login(String login, String password) {
		type(R.id.login, login);
		type(R.id.password, password);
		tap(R.id.action);
		// The first EditText found in the dialog opened by the login tap gets the word.
		editText(dialog().getWindow().getDecorView()).setText("help");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForScreen(MenuFragment.class);
	}

	protected static EditText editText(View view) {
		// Depth-first search in child order; returns the first EditText found, or null when there
		// is none.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = editText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A background sync, as the notification service runs it every ten seconds (after any queued command: one waits). */
	protected void sync() {
		waitFor("queue", () -> !CustomApplication.instance.trackerState.isQueueRunning);
		StateSyncCommand.start(1);
		idle();
		// Returns once isQueueRunning is false again, after the sync started above has finished.
		waitFor("sync", () -> !CustomApplication.instance.trackerState.isQueueRunning);
	}

	protected static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		// Arguments alternate key, value; obj("lat", 1.0, "lon", 2.0) gives {"lat":1.0,"lon":2.0},
		// and an odd count throws at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			o.put(pairs[i], pairs[i + 1]);
		}
		return o;
	}

	/** Another driver's request to the stand-in, as the app sends it: a JSON object POSTed. */
	protected JSONObject call(String path, Object... pairs) throws Exception {
		// getBaseUrl is joined directly to the path, so it has to end with the slash that
		// "driverApi/..." lacks.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(obj(pairs).toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or above reads the error body, so refusals still return their JSON; a
		// reply that is not an object becomes an empty object.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			Object reply = JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return reply instanceof JSONObject ? (JSONObject) reply : new JSONObject();
		}
	}

	/** Another driver's call to the dispatch server: driverApi/method. */
	protected JSONObject api(String method, Object... keysAndValues) throws Exception {
		return call("driverApi/" + method, keysAndValues);
	}

	/** Logs another driver in through the API; returns its token. */
	protected String apiLogin(String login, String password) throws Exception {
		// Yields null when the reply has no "authorization" key.
		return (String) api("login", "login", login, "password", password).get("authorization");
	}

	/** Another driver (by token) reports where it stands. */
	protected void moveTo(String token, double lat, double lon) throws Exception {
		// The timestamp t is in whole seconds; 12345 ms becomes 12.
		JSONObject point = obj("lat", lat, "lon", lon, "t", System.currentTimeMillis() / 1000);
		JSONObject payload = obj("locations", java.util.Arrays.asList(point));
		// Same shape as the app's coordinates update: an actions list naming updateCoordinates,
		// plus the payload under that key.
		api("info", "authorization", token, "actions", java.util.Arrays.asList("updateCoordinates"), "updateCoordinates", payload);
	}
}
