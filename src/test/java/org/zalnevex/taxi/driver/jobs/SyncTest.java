/*
 * Tests the polling sync of the background NotificationService. loginAndWaitForSync logs in, waits
 * until a first sync has filled the balance, and builds the service. poll then plays one alarm
 * cycle: it advances the clock, fires the next alarm and hands the service the intent that was
 * started. poll waits for trackerState.isQueueRunning to clear both before and after starting the
 * service, so the service's work is neither dropped nor still running when the test checks
 * results.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.LoginFragment;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.services.NotificationService;

/** The background service's sync, and notices while the app is in the background. */
public class SyncTest extends AppTestCase {
	private final CustomApplication app = CustomApplication.instance;
	/**
	 * Built once after the first sync and reused by every poll.
	 */
	private ServiceController<NotificationService> service;

	private void loginAndWaitForSync() {
		startApp();
		login("driver1", "pass1");
		// A non-empty balance shows that the first sync has finished.
		waitFor("first sync", () -> ((TextView) view(R.id.balance)).getText().length() > 0);
		service = Robolectric.buildService(NotificationService.class).create();
	}

	/**
	 * 10 s later the polling alarm fires; its receiver starts the service, which runs the sync and
	 * the message grab. Both end before the next alarm, as they do 10 s apart in the app.
	 */
	private void poll() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// Started services are cleared, so getNextStartedService below returns the one started by
		// this alarm.
		shadowOf(app).clearStartedServices();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The earliest scheduled alarm is fired, and its receiver starts the service.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		// A screen's own refresh may be queued: the service's sync would be dropped behind it.
		waitFor("queue", () -> !app.trackerState.isQueueRunning);
		// Start id 1 with no flags runs the service's sync and grab.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		waitFor("the service's sync and grab", () -> !app.trackerState.isQueueRunning);
	}

	@Test
	public void serviceSyncsInTheForegroundAndLogsOutWhenTheServerDropsTheToken() {
		loginAndWaitForSync();
		// A balance changed on the server must reach the screen through the service's sync.
		server.driver("driver1").balance = 555;
		poll();
		// The service runs in the foreground with its active notice.
		assertEquals(app.getString(R.string.notification_service_active),
				shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
		waitFor("server's balance on the screen", () -> ((TextView) view(R.id.balance)).getText().toString().contains("555"));

		// With the token dropped, the next sync makes the app log out, show the login error and
		// turn notifications off.
		server.driver("driver1").token = null;
		poll();
		waitForScreen(LoginFragment.class);
		assertEquals(ApiClient.getErrorMessage("LoginError", null), ShadowToast.getTextOfLatestToast());
		assertFalse(app.trackerState.notificationsEnabled);
	}

	@Test
	public void noticeInTheBackgroundBecomesANotificationAndIsShownOnReturn() {
		loginAndWaitForSync();
		// While the app is paused, the status change becomes notification 1 with the default sound
		// instead of a toast.
		controller.pause();
		server.driver("driver1").onShift = true;
		poll();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(manager).getNotification(1) != null);
		Notification notice = shadowOf(manager).getNotification(1);
		String text = app.getString(R.string.status_operator_on_shift);
		assertEquals(text, shadowOf(notice).getContentText());
		assertEquals(app.getResourceUri(R.raw.snd_default), notice.sound);

		// On return the pending notice is shown as a toast, and notification 1 is removed.
		controller.resume();
		idle();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(manager).getNotification(1));
	}
}
