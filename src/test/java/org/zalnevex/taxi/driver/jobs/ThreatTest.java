/*
 * Robolectric tests, through the AppTestCase helpers, of the help alarm between the app and the
 * stub dispatch server. One test covers the SOS menu item, which marks the signed-in driver under
 * threat. Another covers another driver's threat, which raises a banner with looping sound and
 * vibration until the server clears it. The last covers declining, which shows the next threat,
 * and agreeing, which opens a help map and returns to the menu when the threat ends. Server state
 * is read and changed directly through server.driver(...) and api(...), and sync() is called after
 * each server-side change before the screen is checked.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.TroubleMapFragment;

/** SOS, the alarm about another driver under threat, and helping him. */
public class ThreatTest extends AppTestCase {
	@Before
	public void playableSounds() {
		// Robolectric's ShadowMediaPlayer fails on a data source it has no MediaInfo for; giving
		// every source a default one lets the alarm sound prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void sosMenuItemSendsUnderThreat() throws Exception {
		startApp();
		// menu() builds a fresh menu on each call, so the item's visibility is read again after
		// login changes the app's state.
		assertFalse(menu().findItem(R.id.main_alarm).isVisible());
		login("driver1", "pass1");
		MenuItem alarm = menu().findItem(R.id.main_alarm);
		assertTrue(alarm.isVisible());
		assertEquals("help", alarm.getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.main_alarm);
		// The click only starts the request; waitFor polls the server until driver1's underThreat
		// flag is set.
		waitFor("underThreat", () -> server.driver("driver1").underThreat);
		// Seen from another driver's session, the threat is listed under driver1's callsign, 101.
		JSONObject reply = api("info", "authorization", apiLogin("driver2", "pass2"), "actions", Arrays.asList("activeThreats"));
		List<?> threats = (List<?>) ((Map<?, ?>) reply.get("activeThreats")).get("threats");
		assertEquals("101", ((Map<?, ?>) threats.get(0)).get("callsign"));
	}

	@Test
	public void threatOfAnotherDriverRaisesAlarmUntilItEnds() throws Exception {
		startApp();
		login("driver1", "pass1");
		// driver2 raises the threat through the API directly, not through the app, so only sync()
		// lets the app see it.
		api("underThreat", "authorization", apiLogin("driver2", "pass2"));
		sync();
		assertEquals(View.VISIBLE, view(R.id.trouble_wrap).getVisibility());
		assertEquals("Driver 102 needs help!", ((TextView) view(R.id.trouble_message)).getText().toString());
		// The player is a private field of the activity, read by reflection to check that it plays
		// and loops.
		MediaPlayer player = ReflectionHelpers.getField(activity, "alarmPlayer");
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(player.isPlaying() && player.isLooping());
		assertTrue(shadowOf(vibrator).isVibrating());

		// Clearing the flag on the server ends the threat; after the next sync the banner hides,
		// sound and vibration stop, and a toast reports the cancellation.
		server.driver("driver2").underThreat = false;
		sync();
		assertEquals(View.GONE, view(R.id.trouble_wrap).getVisibility());
		assertFalse(player.isPlaying());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals("The help request was cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void declineShowsNextThreatAndAgreeOpensHelpMapUntilThreatEnds() throws Exception {
		startApp();
		login("driver1", "pass1");
		api("underThreat", "authorization", apiLogin("driver2", "pass2"));
		String anna = apiLogin("driver3", "pass3");
		// driver3's position is set before the threat, so the help map has a point to show,
		// checked below at 55.70.
		moveTo(anna, 55.70, 37.50);
		api("underThreat", "authorization", anna);
		sync();
		// Declining the first threat, driver2's, moves the banner to the next one, driver3 with
		// callsign 203.
		tap(R.id.disagree_help);
		assertEquals("Driver 203 needs help!", ((TextView) view(R.id.trouble_message)).getText().toString());

		tap(R.id.agree_help);
		waitForScreen(TroubleMapFragment.class);
		// Agreeing is recorded on the server as driver1 helping the driver with id 3.
		waitFor("helping", () -> server.driver("driver1").helpingId == 3);
		// The meter's authToken is driver1's own session, so this moves the helper; after sync,
		// threatHelpers holds one entry.
		moveTo(CustomApplication.instance.taxMeter.authToken, 55.71, 37.51); // the helper's own position
		sync();
		assertEquals(1, CustomApplication.instance.taxMeter.threatHelpers.size());
		ItemizedIconOverlay<?> checkpoint = null;
		// Keeps the last overlay whose class is exactly ItemizedIconOverlay, so subclasses are
		// skipped; its first item is the checkpoint at the threatened driver's position.
		for (Overlay o : ((MapView) screen().getView().findViewById(R.id.map)).getOverlays()) {
			checkpoint = o.getClass() == ItemizedIconOverlay.class ? (ItemizedIconOverlay<?>) o : checkpoint;
		}
		assertEquals(55.70, checkpoint.getItem(0).getPoint().getLatitude(), 1e-6);

		// Ending driver3's threat takes the app back to MenuFragment, and the server then records
		// that driver1 has left, with helpingId 0.
		server.driver("driver3").underThreat = false;
		sync();
		waitForScreen(MenuFragment.class);
		waitFor("leave", () -> server.driver("driver1").helpingId == 0);
		sync();
		assertEquals(View.GONE, view(R.id.trouble_wrap).getVisibility());
	}

	/**
	 * A RoboMenu filled by the activity's create and then prepare calls, in the order Android
	 * makes them, so the visibility rules applied in prepare take effect.
	 */
	private Menu menu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
