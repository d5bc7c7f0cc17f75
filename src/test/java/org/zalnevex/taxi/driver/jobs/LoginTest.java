/*
 * Robolectric tests of start-up, the server address, login and logout. restart imitates a new
 * process by destroying the activity, running the application's onCreate again and starting the
 * launcher, so a test can check what survives in preferences. optionsMenu builds the activity's
 * menu the way the platform does, so item visibility can be checked.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.holoeverywhere.preference.SharedPreferences;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.LoginCommand;
import org.zalnevex.taxi.driver.dialogs.AlarmInputDialog;
import org.zalnevex.taxi.driver.fragments.LoginFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.ServerChangeFragment;
import org.zalnevex.taxi.driver.services.NotificationService;
import org.zalnevex.taxi.driver.services.TrackingService;

import stubs.DispatchServer;

/** Start, server address, log in and log out. */
public class LoginTest extends AppTestCase {
	/**
	 * The preferences are taken once per test instance and read after each step to check what was
	 * saved.
	 */
	private final SharedPreferences prefs = CustomApplication.instance.getPreferences();

	/** A new process: the app builds its state again from what it saved, then the launcher starts. */
	private void restart() {
		// The command queue is allowed to finish before teardown, so no queued command is still
		// running when the activity is destroyed.
		waitFor("queue", () -> !CustomApplication.instance.trackerState.isQueueRunning);
		controller.pause().stop().destroy();
		CustomApplication.instance.onCreate();
		startApp();
	}

	private Menu optionsMenu() {
		// Both onCreateOptionsMenu and onPrepareOptionsMenu are called, so visibility set during
		// prepare is seen.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void startShowsLoginAndAfterLoginARestartGoesHomeOnTheSameServer() {
		startApp();
		assertTrue(screen() instanceof LoginFragment);
		login("driver1", "pass1");
		// The balance changes on the server only after login, so 321 can appear only through a
		// sync after the restart.
		server.driver("driver1").balance = 321;
		restart();
		assertTrue(screen() instanceof MenuFragment);
		waitFor("balance synced from the server",
				() -> ((TextView) view(R.id.balance)).getText().toString().contains("321"));
	}

	@Test
	public void changedServerAddressIsSavedAndUsedByTheNextLogin() throws Exception {
		// Port 0 lets the second server take any free port; getPort returns the one it actually
		// took.
		DispatchServer other = DispatchServer.start(0);
		try {
			startApp();
			Menu menu = optionsMenu();
			assertTrue(menu.findItem(R.id.change_server).isVisible());
			activity.onOptionsItemSelected(menu.findItem(R.id.change_server));
			idle();
			assertTrue(screen() instanceof ServerChangeFragment);
			type(R.id.server, "127.0.0.1:" + other.getPort());
			tap(R.id.accept);
			assertTrue(screen() instanceof LoginFragment);
			login("driver1", "pass1");
			// A token on the other server and none on the default server prove the login went to
			// the changed address.
			assertNotNull(other.driver("driver1").token);
			assertNull(server.driver("driver1").token);
			assertEquals("127.0.0.1:" + other.getPort(), prefs.getString(R.string.key_server, null));
			// Once a driver is logged in, the change-server item is hidden.
			assertFalse(optionsMenu().findItem(R.id.change_server).isVisible());
			// The sync after the login still talks to the other server.
			waitFor("queued commands", () -> !CustomApplication.instance.trackerState.isQueueRunning);
		} finally {
			// The second server is stopped even when an assert fails.
			other.stop();
		}
	}

	@Test
	public void loginMarksEmptyFieldsShowsServerErrorAndOnSuccessSavesTheSession() {
		startApp();
		tap(R.id.action);
		assertNotNull(((EditText) view(R.id.login)).getError());
		assertNotNull(((EditText) view(R.id.password)).getError());
		// With both fields empty no login starts, so the alarm-text dialog never appears.
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AlarmInputDialog));

		type(R.id.login, "driver1");
		type(R.id.password, "wrong");
		tap(R.id.action);
		editText(dialog().getWindow().getDecorView()).setText("help");
		answer(DialogInterface.BUTTON_POSITIVE);
		TextView error = view(R.id.error);
		waitFor("error text", () -> error.getText().length() > 0);
		// The shown text must equal what LoginCommand.errorMessage builds for a "LoginError" code
		// with no detail.
		assertEquals(LoginCommand.errorMessage("LoginError", null), error.getText().toString());
		assertNull(server.driver("driver1").token);

		login("driver1", "pass1");
		// On success the token the server issued is saved along with the user id, the full name
		// and the alarm text.
		assertEquals(server.driver("driver1").token, prefs.getString(R.string.key_auth_token, null));
		assertEquals(1, prefs.getInt(R.string.key_user_id, 0));
		assertEquals(server.driver("driver1").fullName, prefs.getString(R.string.key_full_name, null));
		assertEquals("help", prefs.getString(R.string.key_alarm, null));
		// A successful login starts NotificationService.
		assertEquals(NotificationService.class.getName(),
				shadowOf(CustomApplication.instance).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void backOnTheHomeScreenAsksAndLogsOut() {
		startApp();
		login("driver1", "pass1");
		// Services started by the login are cleared, so later checks see only what logout does.
		shadowOf(CustomApplication.instance).clearStartedServices();
		// A full back press needs both the down and the up key event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(activity.getString(R.string.dialog_quit_warn_message),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// Confirming the quit dialog finishes the activity, clears the token in memory and in
		// preferences, turns both tracker flags off and stops TrackingService and then
		// NotificationService, in that order.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertNull(CustomApplication.instance.taxMeter.authToken);
		assertNull(prefs.getString(R.string.key_auth_token, null));
		assertFalse(CustomApplication.instance.trackerState.notificationsEnabled);
		assertFalse(CustomApplication.instance.trackerState.isTrackingEnabled);
		assertEquals(TrackingService.class.getName(),
				shadowOf(CustomApplication.instance).getNextStoppedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(),
				shadowOf(CustomApplication.instance).getNextStoppedService().getComponent().getClassName());
		restart();
		// With the saved token cleared, a fresh start lands on the login screen.
		assertTrue(screen() instanceof LoginFragment);
	}
}
