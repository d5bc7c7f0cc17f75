/*
 * Exercises the active-order screen end to end against DispatchServer. takeOrder logs driver1 in,
 * opens a shift and takes an order through the server state, then syncs until ActiveOrderFragment
 * shows. Trip tests continue with startTrip, which has the server record arrival and activation
 * and then builds the TrackingService the app started. fix feeds GPS fixes through the shadow
 * LocationManager, and tick advances the looper clock and restarts the service, so each tick
 * advances the meter. The assertions compare meter values, screen texts and the server's copy of
 * the order and the track.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.CancelOrderFragment;
import org.zalnevex.taxi.driver.fragments.CheckFragment;
import org.zalnevex.taxi.driver.fragments.FinishedOrderFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.services.TrackingService;

import stubs.DispatchState;

/** The active order from assignment to the end of the trip, as driver1 works it. */
public class ActiveOrderTest extends AppTestCase {
	private TaxMeter meter() {
		return CustomApplication.instance.taxMeter;
	}

	/** driver1 logs in, goes on shift and takes the order (by the server's rules); the app syncs. */
	private DispatchState.Order takeOrder(int orderId) {
		startApp();
		login("driver1", "pass1");
		// These requests go straight to the server state, skipping HTTP; the private call below
		// adds driver1's token.
		call("driverApi/shift", "action", "create");
		call("driverApi/orderTake", "orderId", orderId);
		sync();
		waitForScreen(ActiveOrderFragment.class);
		return server.order(orderId);
	}

	/**
	 * Overload resolution prefers this fixed-arity form over the inherited varargs call, so
	 * one-key requests go directly to server.state.call without HTTP and throw no checked
	 * exceptions.
	 */
	private Object call(String path, String key, Object value) {
		JSONObject req = new JSONObject();
		req.put("authorization", server.driver("driver1").token);
		req.put(key, value);
		return server.state.call(path, req);
	}

	/** Lets the screen's 100 ms refresh timer (a real-time timer) redraw it. */
	private void refreshed() {
		try {
			// 300 ms of real time covers about three runs of the 100 ms timer before the looper is
			// drained.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static long now() {
		// Seconds, the unit the tests use for the server's order timestamps such as takenAt.
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void assignedOrder() {
		List<DataSource> sounds = new ArrayList<>();
		// Records every data source the MediaPlayer is given, and supplies media info for it, so
		// the edit warning's sound can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
		server.order(1001).prizeAmount = 50;
		DispatchState.Order order = takeOrder(1001);
		waitFor("address", () -> text(R.id.assigned_address_from).equals("Lenina st. 10"));
		assertEquals("entrance 2", text(R.id.assigned_address_from_note));
		// "10:00" or "09:5x" allows for seconds passing between taking the order and this check.
		assertTrue(text(R.id.assigned_time), text(R.id.assigned_time).matches("Time left: (10:00|09:5\\d)"));
		TextView time = view(R.id.assigned_time);
		assertEquals(activity.getColor(R.color.taxi_assigned_time_normal), time.getCurrentTextColor());
		assertTrue(dialog().isShowing());
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("50"));
		answer(DialogInterface.BUTTON_POSITIVE);

		// Pickup pin on the map.
		boolean pin = false;
		for (Overlay overlay : ((MapView) view(R.id.map)).getOverlays()) {
			pin |= overlay instanceof ItemizedOverlay
					&& new GeoPoint(55.7530, 37.6050).equals(((ItemizedOverlay<?>) overlay).getItem(0).getPoint());
		}
		assertTrue("pickup pin", pin);

		// Under two minutes left: warning; late: delay. The prize warning does not come back.
		order.takenAt = now() - 9 * 60;
		sync();
		assertEquals(activity.getColor(R.color.taxi_assigned_time_warning), time.getCurrentTextColor());
		order.takenAt = now() - 11 * 60;
		sync();
		assertEquals(activity.getColor(R.color.taxi_assigned_time_delay), time.getCurrentTextColor());
		assertTrue(text(R.id.assigned_time).startsWith("Time left: -"));
		assertFalse(dialog().isShowing());

		// The dispatcher edits the order: a warning with a sound.
		sounds.clear();
		order.addressFrom = "Lenina st. 12";
		// editedAt is set ahead of now, so the sync treats the change as a new edit.
		order.editedAt = now() + 1;
		sync();
		assertEquals("Lenina st. 12", text(R.id.assigned_address_from));
		assertTrue(dialog().isShowing());
		assertTrue(sounds.contains(DataSource.toDataSource(activity,
				CustomApplication.instance.getResourceUri(R.raw.snd_default))));
		answer(DialogInterface.BUTTON_POSITIVE);

		// The details fold after 10 s on the map tab; a tap unfolds them.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.assigned_changeable_wrap).getVisibility());
		tap(R.id.assigned_wrap);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view(R.id.assigned_changeable_wrap).getVisibility());
		// Lets the real-time refresh run; a further 11 s then folds the details again, showing
		// that the fold timer restarts after an unfold.
		refreshed();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.assigned_changeable_wrap).getVisibility());

		// The Order tab shows the order's panel, with its details unfolded.
		activity.getSupportActionBar().getTabAt(1).select();
		// Even after 11 s the details stay unfolded on the Order tab, unlike on the map tab.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.map_wrap).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.info_wrap).getVisibility());
		assertEquals("Lenina st. 12", text(R.id.order_info_address_from));
		assertEquals("two suitcases", text(R.id.order_info_note));
		assertEquals(View.VISIBLE, view(R.id.assigned_changeable_wrap).getVisibility());

		tap(R.id.assigned_arrived);
		waitFor("arrived stage", () -> view(R.id.arrived_wrap).getVisibility() == View.VISIBLE);
		assertEquals("arrived", order.status);
	}

	@Test
	public void arrivedThenClientInCar() {
		DispatchState.Order order = takeOrder(1001);
		call("driverApi/orderArrived", "orderId", 1001);
		order.arrivedAt = now() - 90;
		sync();
		// arrivedAt 90 s ago gives "01:30", and "01:31" allows for one more second passing; spaces
		// are stripped before matching.
		waitFor("wait time", () -> text(R.id.arrived_wait_time).replace(" ", "").matches("01:3[01]"));

		tap(R.id.arrived_activate);
		waitFor("meter", () -> view(R.id.active_wrap).getVisibility() == View.VISIBLE);
		assertEquals("active", order.status);
		assertTrue(meter().isActive);
		// The starting price of 100 shows zero-padded as "0100.00" once spaces are removed.
		assertEquals("0100.00", text(R.id.active_counter).replace(" ", ""));
	}

	/** Takes order 1001, the client gets in (through the server) and the tariff starts the meter. */
	private ServiceController<TrackingService> startTrip() {
		takeOrder(1001);
		call("driverApi/orderArrived", "orderId", 1001);
		call("driverApi/orderActivate", "orderId", 1001);
		sync();
		assertTrue(meter().isActive);
		// Skips the other started services until it reaches the TrackingService intent; if none
		// was started, the loop ends in a NullPointerException.
		Intent started = shadowOf(CustomApplication.instance).getNextStartedService();
		while (!TrackingService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(CustomApplication.instance).getNextStartedService();
		}
		// Built from the app's own intent but only created; each tick then calls startCommand, as
		// the alarm would.
		return Robolectric.buildService(TrackingService.class, started).create();
	}

	private Location a, b;

	/** A minute at the pickup, then 3.3 km north in town at 36 km/h. */
	private void driveInTown(ServiceController<TrackingService> tracking) {
		// A zero-speed fix followed by 60 s keeps the price at 100; the next fix, 0.03° north
		// (about 3.3 km) at 10 m/s, matches the 36 km/h above.
		a = fix(55.7380, 37.6050, 0);
		tick(tracking, 60);
		assertEquals(100, meter().currentPrice, 1e-9);
		b = fix(55.7680, 37.6050, 10);
		tick(tracking, 1);
	}

	/** Time passes; the tracking alarm starts the service again, which ticks the meter. */
	private void tick(ServiceController<TrackingService> tracking, int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		tracking.startCommand(0, 1);
		idle();
	}

	/**
	 * Fix times step by 1000 ms from a fixed base, so consecutive fixes are exactly one second
	 * apart whatever the real clock does.
	 */
	private long fixTime = 1700000000000L;

	private Location fix(double lat, double lon, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(fixTime += 1000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// A speed of 0 is left unset, so the fix reports no speed at all.
		if (speed > 0) {
			location.setSpeed(speed);
		}
		// Delivers the fix to the listeners registered with the shadow LocationManager.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		return location;
	}

	@Test
	public void taximeter() {
		ServiceController<TrackingService> tracking = startTrip();
		driveInTown(tracking); // past the minimum distance, charged per km
		assertFalse(meter().outOfTown);
		// Town rate: 100 plus 20 per km of the a-to-b distance; about 3.34 km gives about 166.7.
		assertEquals(100 + 20 * DriverUtils.distanceKm(a, b), meter().currentPrice, 1e-9);
		assertEquals(0, meter().downtimeMs);

		// Standing (no fixes): the speed falls below 5 km/h and the time becomes downtime at 5 a minute.
		double price = meter().currentPrice;
		long time = meter().totalTimeMs;
		// 120 ticks of 1 s each, with no new fixes.
		for (int i = 0; i < 120; i++) {
			tick(tracking, 1);
		}
		long downtime = meter().downtimeMs;
		assertEquals(time + 120000, meter().totalTimeMs);
		assertTrue(downtime > 60000 && downtime < 120000);
		// Downtime costs 5 per minute; 90000 ms of downtime would add 7.5.
		assertEquals(price + 5 * downtime / 60000.0, meter().currentPrice, 0.01); // downtime keeps whole ms

		// Out of the parking zones: out of town, where km and time are both charged.
		price = meter().currentPrice;
		double km = 0;
		Location last = b;
		// 121 fixes (i from 0 to 120), 0.0002° of latitude apart, about 22 m per one-second tick.
		for (int i = 0; i <= 120; i++) {
			Location next = fix(55.8000 + i * 0.0002, 37.6050, 15);
			km += DriverUtils.distanceKm(last, next);
			last = next;
			tick(tracking, 1);
		}
		assertTrue(meter().outOfTown);
		// Out-of-town rate: 30 per km plus 7 per minute for the 121 s, where 7 * 121 / 60 is about
		// 14.12.
		assertEquals(price + 30 * km + 7 * 121 / 60.0, meter().currentPrice, 1e-9);
		// Downtime also grows by the full 121 s while driving out of town.
		assertEquals(downtime + 121000, meter().downtimeMs);

		refreshed();
		// The counter shows the rounded price in %07.2f form; 231.6 shows as "0232.00".
		assertEquals(String.format(Locale.US, "%07.2f", (double) Math.round(meter().currentPrice)),
				text(R.id.active_counter).replace(" ", ""));
		assertTrue(text(R.id.active_stats).endsWith(Math.round(meter().takeGpsInfo(false).totalDistanceKm * 100) / 100.0
				+ " km, time " + DriverUtils.formatDuration(meter().totalTimeMs / 1000)));
		assertEquals(activity.getString(R.string.active_order_out_of_town), text(R.id.active_out_of_town_text));
		assertEquals(View.GONE, view(R.id.active_out_of_town_toggle).getVisibility());

		// 123 fixes were tracked; the queue keeps the newest 100 and one message carries them.
		sync();
		List<JSONObject> track = server.driver("driver1").track;
		assertEquals(100, track.size());
		// The newest fix is the last one kept.
		assertEquals(last.getLatitude(), ((Number) track.get(99).get("lat")).doubleValue(), 1e-9);
		assertEquals(meter().currentPrice, server.order(1001).amount, 1e-9);
	}

	@Test
	public void cancelOrder() {
		DispatchState.Order order = takeOrder(1001);
		tap(R.id.cancel); // the handler of the active order's cancel button, whose row stays hidden
		waitForScreen(CancelOrderFragment.class);
		((RadioButton) view(R.id.reason_other)).setChecked(true);
		// The other-reason option with no text puts an error on the field and leaves the order
		// assigned.
		tap(R.id.cancel);
		assertEquals(activity.getString(R.string.cancel_order_reason_other_required),
				((EditText) view(R.id.reason_other_text)).getError().toString());
		assertEquals("assigned", order.status);

		type(R.id.reason_other_text, "Flat tyre");
		tap(R.id.cancel);
		waitForScreen(MenuFragment.class);
		assertEquals("waiting", order.status);
		// The typed reason reaches driver1's history entry on the server.
		assertEquals("Flat tyre", server.history("driver1").get(0).get("cancellationReason"));
	}

	@Test
	public void refusedCancelSaysWhy() {
		DispatchState.Order order = takeOrder(1001);
		order.driverId = 2; // the dispatcher has given the order to someone else
		tap(R.id.cancel);
		waitForScreen(CancelOrderFragment.class);
		// The server refuses the cancel because the order is no longer driver1's; the refusal
		// shows as a toast while the cancel screen stays.
		tap(R.id.cancel);
		waitFor("refusal", () -> activity.getString(R.string.cancel_order_cancelling_error)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(screen() instanceof CancelOrderFragment);
	}

	@Test
	public void checkAndFinish() {
		// The prize of 30 is subtracted from the total while the bonus option is chosen.
		server.order(1001).prizeAmount = 30;
		driveInTown(startTrip());
		// The price is rounded to whole units, as the check screen and the server amount use it.
		double price = Math.round(meter().currentPrice);
		refreshed();
		tap(R.id.active_check);
		waitForScreen(CheckFragment.class);
		double km = Math.round(DriverUtils.distanceKm(a, b) * 100) / 100.0;
		assertEquals(km + " km", text(R.id.distance));
		// "01:01" is the 60 s standing at the pickup plus the 1 s to the second fix; the same 61 s
		// reaches the server as travelTime.
		assertEquals("01:01", text(R.id.time));
		assertEquals("00:00", text(R.id.downtime));
		assertEquals("30", text(R.id.bonus));
		assertEquals(DriverUtils.formatNumber(price - 30), text(R.id.total));
		((RadioGroup) view(R.id.use_bonus)).getChildAt(1).performClick(); // no prize
		assertEquals(DriverUtils.formatNumber(price), text(R.id.total));

		tap(R.id.finish);
		waitForScreen(FinishedOrderFragment.class);
		DispatchState.Order order = server.order(1001);
		assertEquals("finished", order.status);
		assertEquals(price, order.amount, 1e-9);
		assertEquals(0, order.prizeAmount, 0);
		assertEquals(61, order.travelTime);
		assertEquals(DriverUtils.distanceKm(a, b), order.distance, 1e-9);
		assertEquals(km + " km", text(R.id.distance));
		assertEquals(DriverUtils.formatNumber(price), text(R.id.total));

		tap(R.id.back);
		waitForScreen(MenuFragment.class);
	}

	@Test
	public void tripSurvivesRestart() {
		ServiceController<TrackingService> tracking = startTrip();
		driveInTown(tracking);
		sync();
		double price = meter().currentPrice;
		long time = meter().totalTimeMs;
		double km = meter().takeGpsInfo(false).totalDistanceKm;

		// The process ends and the launcher starts the app again.
		tracking.destroy();
		// Tearing the activity down and calling onCreate again on the same Application rebuilds
		// the meter from what loadState reads, as a new process would.
		controller.pause().stop().destroy();
		CustomApplication.instance.onCreate();
		startApp();
		waitForScreen(ActiveOrderFragment.class);
		assertTrue(meter().isActive);
		assertEquals(price, meter().currentPrice, 1e-9);
		assertEquals(time, meter().totalTimeMs);
		assertEquals(55.7530, meter().activeOrder.coords.getLatitude(), 1e-9); // the pickup point, from the saved state

		sync();
		// A fresh service built without an intent, as the alarm starts it after the restart.
		tracking = Robolectric.buildService(TrackingService.class).create();
		tick(tracking, 30);
		assertEquals(time + 30000, meter().totalTimeMs, 1000); // less the restart's own moments
		Location c = fix(55.7600, 37.6050, 10);
		tick(tracking, 1);
		// The distance resumes from b: the first fix after the restart adds only the b-to-c
		// stretch, about 0.89 km.
		assertEquals(km + DriverUtils.distanceKm(b, c), meter().takeGpsInfo(false).totalDistanceKm, 1e-9);
	}
}
