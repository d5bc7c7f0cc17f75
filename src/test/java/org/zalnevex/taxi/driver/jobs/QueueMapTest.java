/*
 * Walks the queue and map screens reached from the home map page, with other drivers put on shift
 * through the API at chosen points. Each test logs driver1 or driver3 into the app, places other
 * drivers by token with onShiftAt, opens a screen with openFromMapPage and waits for server data.
 * The map helpers drive osmdroid by hand: fix feeds a GPS location, tapMap sends a touch at a
 * point's screen position, and settle advances the main looper and draws the view. Action bar tabs
 * choose the car kind, and the chosen kind carries over from one screen to the next.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.AvailableOrdersFragment;
import org.zalnevex.taxi.driver.fragments.MapFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.OrderListFragment;
import org.zalnevex.taxi.driver.map.overlay.AccuracyOverlay;
import org.zalnevex.taxi.driver.map.overlay.DriverMarker;
import org.zalnevex.taxi.driver.map.overlay.SelectableOverlay;

/** Car-kind tabs, the parking queues, the drivers' map and the alternative queue. */
public class QueueMapTest extends AppTestCase {
	@Test
	public void carKindTabsLoadAndKeepTheChosenKind() throws Exception {
		startApp();
		login("driver1", "pass1");
		// Another driver is put on shift, so a car kind has someone to count on the map.
		onShiftAt(apiLogin("driver3", "pass3"), 55.75, 37.60);
		synchronized (server.state) { // the stand-in answers once the screen has been seen waiting
			openFromMapPage(R.id.queue, OrderListFragment.class);
			// The progress view is checked while the lock is held, before the reply can arrive.
			assertEquals(View.VISIBLE, view(R.id.progressWrap).getVisibility());
		}
		ActionBar bar = activity.getSupportActionBar();
		waitFor("parkings", () -> view(R.id.items).getVisibility() == View.VISIBLE);
		// Two car kinds give two tabs, and the first, Econom, is selected by default.
		assertEquals(2, bar.getTabCount());
		assertEquals("Econom", bar.getSelectedTab().getText());
		assertEquals(View.GONE, view(R.id.progressWrap).getVisibility());

		back();
		openFromMapPage(R.id.map, MapFragment.class);
		// The kind chosen on the map screen must still be selected on the queue screen opened
		// next.
		bar.getTabAt(1).select();
		waitFor("Comfort drivers", () -> "1".equals(text(R.id.map_driver_statistic_online_count)));
		back();
		openFromMapPage(R.id.queue, OrderListFragment.class);
		assertEquals("Comfort", bar.getSelectedTab().getText());
	}

	@Test
	public void parkingQueueLeadsToItsDriversAndToTheMap() throws Exception {
		startApp();
		login("driver1", "pass1");
		onShiftAt(CustomApplication.instance.taxMeter.authToken, 55.753, 37.605);
		// Both drivers stand close together, and both appear in the same parking queue below.
		onShiftAt(apiLogin("driver2", "pass2"), 55.752, 37.604);
		openFromMapPage(R.id.queue, OrderListFragment.class);
		waitFor("parkings", () -> view(R.id.items).getVisibility() == View.VISIBLE);
		// row joins the texts of the given views with single spaces.
		assertEquals("Railway station * 2 (1)", row(0, R.id.name, R.id.count));

		shadowOf((ListView) view(R.id.items)).performItemClick(0);
		waitForScreen(AvailableOrdersFragment.class);
		waitFor("drivers", () -> ((ListView) view(R.id.items)).getCount() == 2);
		assertEquals("#1 * Ivan (101)", row(0, R.id.driver_position, R.id.driver_info));
		assertEquals("#2 Oleg (102)", row(1, R.id.driver_position, R.id.driver_info));

		// Tapping a driver opens the map, where that driver's balloon appears after the next sync.
		shadowOf((ListView) view(R.id.items)).performItemClick(1);
		waitForScreen(MapFragment.class);
		sync();
		waitFor("balloon", () -> activity.findViewById(R.id.driver_title) != null);
		assertTrue(text(R.id.driver_title).startsWith("Oleg (102)"));
	}

	@Test
	public void mapShowsDriversOfTheKindWithBalloonsAndFollowsOwnPosition() throws Exception {
		startApp();
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so that the simulated locations below reach the app.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		login("driver1", "pass1");
		onShiftAt(CustomApplication.instance.taxMeter.authToken, 55.7, 37.5);
		String oleg = apiLogin("driver2", "pass2");
		onShiftAt(oleg, 55.7003, 37.5005);
		// Oleg takes order 1002, and his marker then uses the busy icon.
		api("orderTake", "authorization", oleg, "orderId", 1002);
		onShiftAt(apiLogin("driver3", "pass3"), 55.7001, 37.4995);
		openFromMapPage(R.id.map, MapFragment.class);
		waitFor("drivers", () -> "2".equals(text(R.id.map_driver_statistic_online_count)));
		MapView map = (MapView) screen().getView().findViewById(R.id.map);
		// Tiles come from the server's base URL in zoom/x/y.png form.
		assertEquals(server.getBaseUrl() + "tiles/3/4/5.png",
				((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(new MapTile(3, 4, 5)));
		SelectableOverlay<?> drivers = overlay(map, SelectableOverlay.class);
		// Three drivers are on shift, yet the count shows 2 and only one marker, driver 2's, is
		// drawn.
		assertEquals(1, drivers.size());
		DriverMarker marker = (DriverMarker) drivers.getItem(0);
		assertEquals(2, marker.driverId);
		assertEquals(R.drawable.tax_driver_busy, shadowOf(marker.getMarker(0)).getCreatedFromResId());

		// The first own location centres the map on 55.7.
		fix(gps, 55.7, 37.5);
		assertEquals(55.7, center(map).getLatitude(), 1e-5);
		// Tapping Oleg's marker opens his balloon with name and car.
		tapMap(map, marker.getPoint());
		assertTrue(text(R.id.driver_title).startsWith("Oleg (102)"));
		assertEquals("Kia Rio B102BB", text(R.id.driver_car));
		// Once the balloon is open, a new own location no longer recentres the map: it stays on
		// Oleg's latitude, 55.7003.
		fix(gps, 55.7, 37.5);
		assertEquals(55.7003, center(map).getLatitude(), 1e-5);
		sync();
		assertTrue(text(R.id.driver_title).startsWith("Oleg (102)"));
		// A tap 0.0005 degrees south of the marker misses it and closes the balloon.
		tapMap(map, new GeoPoint(55.6998, 37.5));
		assertNull(map.findViewById(R.id.driver_title));
	}

	@Test
	public void alternativeQueueShowsZoneMapAndTimeInQueue() throws Exception {
		startApp();
		login("driver3", "pass3");
		onShiftAt(CustomApplication.instance.taxMeter.authToken, 55.75, 37.60);
		openFromMapPage(R.id.queue, OrderListFragment.class);
		ActionBar bar = activity.getSupportActionBar();
		// Tabs appear only after car kinds load, so the test waits before selecting the second
		// one.
		waitFor("car kinds", () -> bar.getTabCount() == 2);
		bar.getTabAt(1).select();
		// The second kind's queue is shown as a zone map in place of the list.
		waitFor("queue map", () -> view(R.id.map_wrap).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.items).getVisibility());
		// Just after joining, less than ten seconds have passed, so the text begins with 00:0.
		assertTrue(text(R.id.time_passed).startsWith("Time in queue: 00:0"));
		// overlay throws when no AccuracyOverlay is on the queue map, so this call is the
		// assertion.
		overlay((MapView) screen().getView().findViewById(R.id.map), AccuracyOverlay.class);
	}

	private void onShiftAt(String token, double lat, double lon) throws Exception {
		api("shift", "authorization", token, "action", "create");
		moveTo(token, lat, lon);
	}

	private void openFromMapPage(int button, Class<? extends android.support.v4.app.Fragment> screen) {
		// The buttons live on the activity's map page fragment; performClick returns false when no
		// click listener ran.
		assertTrue(activity.menuMapFragment.getView().findViewById(button).performClick());
		waitForScreen(screen);
	}

	private void back() {
		activity.onBackPressed();
		waitForScreen(MenuFragment.class);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String row(int position, int... ids) {
		ListView list = view(R.id.items);
		// A fresh row view is built from the adapter for the given position.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			// A space goes in only between texts, never before the first.
			b.append(b.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
		}
		return b.toString();
	}

	/**
	 * Returns the first overlay of the given type, or fails the test.
	 */
	private static <T> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on the map");
	}

	/** The own GPS fix, then the map's animation to its end. */
	private void fix(LocationManager gps, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(l);
		settle();
	}

	private GeoPoint center(MapView map) {
		return (GeoPoint) map.getMapCenter();
	}

	/** A finger's tap on the map where the point is shown. */
	private void tapMap(MapView map, GeoPoint at) {
		// Map pixels are turned into view coordinates by subtracting the scroll and adding half
		// the view size.
		Point p = map.getProjection().toMapPixels(at, null);
		float x = p.x - map.getScrollX() + map.getWidth() / 2f;
		float y = p.y - map.getScrollY() + map.getHeight() / 2f - 4;
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms later at the same spot make a single tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Lets the map finish its animation and draws it, as the screen does. */
	private void settle() {
		// 1.5 s of main-looper time lets the map's animations end before the draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		View root = screen().getView();
		// Drawing onto a bitmap the size of the view runs the overlays' drawing code, as on a real
		// screen.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}
}
