/*
 * Sets a fixed tariff on the application's TaxMeter and runs trips through it: a reset, GPS
 * updates carrying a distance and a steady speed, a main-looper advance, then one run of the
 * tracking tick, whose currentPrice is checked. Every expected sum starts at the minimal price of
 * 100, and the "before" mode, the "after" mode, the kilometre, minute and speed minimums, out of
 * town prices and Order's rounding decide which parts are added.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.TrackingTimers;

/** The tariff rules the meter applies on each tick. */
@RunWith(RobolectricTestRunner.class)
public class TaxMeterRulesTest {
	private TaxMeter meter;

	@Before
	public void tariff() {
		// The same meter instance that TrackingTimers.tickTask prices, so the tariff written here
		// is what each tick uses; modeBefore, modeAfter and outOfTown are set only by the tests
		// that need them.
		meter = CustomApplication.instance.taxMeter;
		meter.minimalPrice = 100;
		meter.pricePerKilometer = 20;
		meter.pricePerDowntimeMinute = 5;
		meter.pricePerKilometerOot = 30;
		meter.pricePerDowntimeMinuteOot = 7;
		meter.minKilometers = 3;
		meter.minMinutes = 5;
		meter.minSpeedKmh = 10;
		// outOfTownPrices depends on this for its first sum, 100 + 30 + 7.
		meter.modeAfterOot = "and";
		meter.isActive = true;
	}

	/** A new trip, then kilometres covered at a steady speed and a tick seconds later. */
	private double trip(double km, double kmh, int seconds) {
		// Starts a new trip so distance and downtime from an earlier trip in the same test are not
		// carried in.
		meter.resetTrip(true);
		Location location = new Location("gps");
		meter.updateGps(location, km, kmh);
		// The reported average speed can differ from the speed just given, so zero-distance
		// updates at the same speed repeat until takeGpsInfo shows exactly kmh; the tick then sees
		// a steady speed.
		while (meter.takeGpsInfo(false).avgSpeedKmh != kmh) {
			meter.updateGps(location, 0, kmh);
		}
		// Advances the main looper by the trip's duration, so the tick measures that much time: 60
		// s is one minute and 360 s is six.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		TrackingTimers.tickTask.run();
		return meter.currentPrice;
	}

	@Test
	public void minimumsAndTheModeBefore() {
		// "and" after the minimums charges time and distance in full at any speed, so only the
		// "before" rule changes the sums below.
		meter.modeAfter = "and";
		assertEquals(100, trip(2, 120, 60), 1e-9); // under both minimums: the minimal price only
		// 4 km passes the 3 km minimum, but one minute is under five, so the default mode charges
		// 100 + 80 + 5 = 185.
		assertEquals(100 + 20 * 4 + 5, trip(4, 240, 60), 1e-9); // "or": past one minimum, both count
		// Under modeAfter "and" the whole minute counts as downtime even at 240 km/h, which gives
		// the 5 above.
		assertEquals(60000, meter.downtimeMs);
		meter.modeBefore = "and";
		assertEquals(100 + 20 * 4, trip(4, 240, 60), 1e-9); // "and": only the kilometres are past theirs
		assertEquals(0, meter.downtimeMs);
		// 2 km at speed 0 over 360 s passes only the five-minute minimum: 100 + 5 * 6 = 130.
		assertEquals(100 + 5 * 6, trip(2, 0, 360), 1e-9); // and only the minutes here
	}

	@Test
	public void theModeAfterBySpeed() {
		// Both minimums are zero, so every trip is past them and modeAfter alone decides.
		meter.minKilometers = 0;
		meter.minMinutes = 0;
		assertEquals(100 + 20, trip(1, 20, 60), 1e-9); // at or above the minimum speed: distance only
		assertEquals(0, meter.downtimeMs);
		// 5 km/h is half the 10 km/h minimum, so half the 0.1 km is charged and half the minute,
		// 30 s, is downtime: 100 + 1 + 2.5 = 103.5.
		assertEquals(100 + 20 * 0.1 * 0.5 + 5 * 0.5, trip(0.1, 5, 60), 1e-9); // below it: shared by speed
		assertEquals(30000, meter.downtimeMs);
		assertEquals(100 + 5, trip(0, 0, 60), 1e-9); // standing: time only
		assertEquals(60000, meter.downtimeMs);
		meter.modeAfter = "and";
		assertEquals(100 + 20 + 5, trip(1, 20, 60), 1e-9); // "and": both in full
	}

	@Test
	public void outOfTownPrices() {
		meter.minKilometers = 0;
		meter.minMinutes = 0;
		meter.outOfTown = true;
		assertEquals(100 + 30 + 7, trip(1, 20, 60), 1e-9); // its own prices, in its own "and" mode
		meter.modeAfterOot = "or";
		// In "or" mode, 20 km/h is at or above the minimum speed, so only the 30 per kilometre is
		// added.
		assertEquals(100 + 30, trip(1, 20, 60), 1e-9);
	}

	@Test
	public void theFareShownIsRounded() {
		Order order = new Order();
		meter.rounding = 5;
		assertEquals(100, order.getRoundedPrice(), 0); // before the client is in: the minimal price
		order.clientSitInCarAt = new Date();
		meter.currentPrice = 123.4;
		// 123.4 becomes 125 with a step of 5, 123.5 with a step of 0.5, and stays 123.4 when the
		// step is 0.
		assertEquals(125, order.getRoundedPrice(), 1e-9);
		meter.rounding = 0.5;
		assertEquals(123.5, order.getRoundedPrice(), 1e-9);
		meter.rounding = 0;
		assertEquals(123.4, order.getRoundedPrice(), 1e-9);
	}
}
