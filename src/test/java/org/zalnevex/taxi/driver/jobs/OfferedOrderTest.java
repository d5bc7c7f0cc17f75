/*
 * Drives a pre-assigned order offer from start to end: the driver logs in and opens a shift, a
 * sync brings an offer card with its sound, the driver dismisses it, and later accepts a reserved
 * order that arrives while the app is in the background. Syncs are started by hand with
 * StateSyncCommand.start, so a server-side change is seen only after the next start call. The
 * played list is filled from the media player create listener through the app handler, so the test
 * polls it with waitFor rather than reading it once. Server state is edited inside
 * synchronized(server.state), as the other tests do.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.sync.PreassignedOrdersPart;

import stubs.DispatchState;

public class OfferedOrderTest extends AppTestCase {
	/**
	 * Data sources of every media player the app created, in creation order; appended on the app
	 * handler, so it is read only inside waitFor.
	 */
	private final List<DataSource> played = new ArrayList<>();

	/**
	 * Builds the same DataSource the app's player gets for a raw resource, so it serves both as
	 * the media info key and for comparison with the entries of played.
	 */
	private DataSource sound(int rawId) {
		return DataSource.toDataSource(CustomApplication.instance, CustomApplication.instance.getResourceUri(rawId));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void offeredOrderIsShownWithSoundDismissedAndAccepted() {
		// Each sound the test may hear is registered with a 100 ms duration, because the shadow
		// player needs registered media info for any data source it is given.
		for (int raw : new int[] { R.raw.snd_order, R.raw.snd_reserved, R.raw.snd_additional }) {
			ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		// The data source is read in a posted task rather than in the listener itself, because at
		// creation time the app has not yet set it on the new player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> CustomApplication.instance.handler.post(() -> played.add(shadow.getDataSource())));
		startApp();
		login("driver1", "pass1");
		assertFalse(shown(R.id.preassigned_wrap));
		tap(R.id.off_shift);
		waitFor("on shift", () -> shown(R.id.on_shift));
		StateSyncCommand.start(0);
		waitFor("offer", () -> shown(R.id.preassigned_wrap));
		assertEquals("Lenina st. 10", text(R.id.preassigned_address_from));
		assertEquals("Airport, terminal B", text(R.id.preassigned_addresses_to));
		assertEquals("two suitcases", text(R.id.preassigned_note));
		// An ordinary offer shows neither the reserved time nor the nonstandard-distribution mark;
		// both appear for the reserved order further down.
		assertFalse(shown(R.id.preassigned_reserved) || shown(R.id.preassigned_nonstandard_distribution));
		waitFor("order sound", () -> played.contains(sound(R.raw.snd_order)));

		tap(R.id.preassigned_dismiss);
		assertFalse(shown(R.id.preassigned_wrap));
		// Right after the tap the dismissal is only held locally: the payload for the next sync
		// lists order 1001 under "dismissed".
		assertEquals(Arrays.asList(1001), PreassignedOrdersPart.createDismissedPayload().get("dismissed"));
		StateSyncCommand.start(1);
		// The first sync after dismissing sends that payload, and the server records the refusal.
		waitFor("refused on the server", () -> server.driver("driver1").refused.contains(1001));
		StateSyncCommand.start(1);
		// A second sync is needed before taxMeter clears its offer flag.
		waitFor("no offer", () -> !CustomApplication.instance.taxMeter.hasPreassignedOrder);
		assertFalse(shown(R.id.preassigned_wrap));

		// The dispatcher reserves an order for this driver while the app is in the background.
		synchronized (server.state) {
			DispatchState.Order o = server.order(1003);
			o.assignedTo = 1;
			// reservedAt is in Unix seconds, 20 minutes from now, which is why the card reads
			// 20:00, or 19:59 if a second has passed.
			o.reservedAt = System.currentTimeMillis() / 1000 + 20 * 60;
		}
		// The earlier wake lock is released, so isHeld below holds only if the app took a wake
		// lock again for the reserved order.
		ShadowPowerManager.getLatestWakeLock().release();
		// With the activity paused, the reserved order has to bring MainActivity back, which the
		// started intent confirms.
		controller.pause();
		StateSyncCommand.start(1);
		waitFor("reserved sound", () -> played.contains(sound(R.raw.snd_reserved)));
		Intent started = shadowOf(CustomApplication.instance).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		idle();
		assertTrue(shown(R.id.preassigned_wrap) && shown(R.id.preassigned_nonstandard_distribution));
		// The failure message is the text actually shown.
		assertTrue(text(R.id.preassigned_reserved), Arrays.asList("Reserved for you: 20:00", "Reserved for you: 19:59")
				.contains(text(R.id.preassigned_reserved)));
		assertEquals("Gagarina st. 7", text(R.id.preassigned_address_from));
		// For a reserved order the accept button carries the confirm label.
		assertEquals(activity.getString(R.string.activity_main_preassigned_confirm), text(R.id.preassigned_accept));

		tap(R.id.preassigned_accept);
		waitForScreen(ActiveOrderFragment.class);
		assertFalse(shown(R.id.preassigned_wrap));
		assertEquals(1003, server.driver("driver1").activeOrderId);
	}
}
