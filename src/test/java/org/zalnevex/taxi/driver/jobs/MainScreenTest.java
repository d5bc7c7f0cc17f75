/*
 * Robolectric tests of the main screen's banners, the changelog, rotation, the up arrow and a
 * screen change made while the app is in the background. The connection banner is driven by
 * stopping the server and starting a new one on the same port. The GPS and mock-location banners
 * are driven by changing the shadowed system state and then calling onWindowFocusChanged.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.dialogs.ChangelogDialog;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.OrdersHistoryFragment;

import stubs.DispatchServer;

/** Banners, the changelog, rotation and the up arrow on the main screen. */
public class MainScreenTest extends AppTestCase {
	private final CustomApplication app = CustomApplication.instance;

	private void loginAndWaitForSync() {
		startApp();
		login("driver1", "pass1");
		// A non-empty callsign shows that the first sync has filled the header.
		waitFor("first sync", () -> ((TextView) view(R.id.callsign)).getText().length() > 0);
	}

	private boolean changelogShown() {
		return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChangelogDialog);
	}

	private boolean upArrowShown() {
		// The up arrow is shown exactly when DISPLAY_HOME_AS_UP is set in the action bar's option
		// bits.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void bannersFollowConnectionGpsAndMockLocations() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before login, so the GPS banner starts hidden.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		loginAndWaitForSync();
		View noConnection = view(R.id.no_connection_wrap);
		assertEquals(View.GONE, noConnection.getVisibility());
		// The port and the driver's token are kept, so a new server at the same address accepts
		// the existing session.
		int port = server.getPort();
		String token = server.driver("driver1").token;
		server.stop();
		StateSyncCommand.start(1);
		waitFor("no connection banner", () -> noConnection.getVisibility() == View.VISIBLE);
		server = new DispatchServer(port, null);
		server.driver("driver1").token = token;
		StateSyncCommand.start(1);
		waitFor("no connection banner gone", () -> noConnection.getVisibility() == View.GONE);

		assertEquals(View.GONE, view(R.id.enable_gps_wrap).getVisibility());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The banners are checked again when the window regains focus, which is why each change
		// below is followed by this call.
		activity.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, view(R.id.enable_gps_wrap).getVisibility());
		tap(R.id.enable_gps);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		assertEquals(View.GONE, view(R.id.enabled_mock_location).getVisibility());
		// Both the secure setting and an installed package that asks for the mock-location
		// permission are set up before the check.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		PackageInfo mocker = new PackageInfo();
		mocker.packageName = "org.example.mocker";
		mocker.applicationInfo = new ApplicationInfo();
		mocker.applicationInfo.packageName = mocker.packageName;
		mocker.requestedPermissions = new String[] { "android.permission.ACCESS_MOCK_LOCATION" };
		shadowOf(app.getPackageManager()).installPackage(mocker);
		activity.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, view(R.id.enabled_mock_location).getVisibility());
		tap(R.id.disable_mock_location);
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void changelogShowsOnceForANewVersion() {
		startApp();
		// On a first start the stored version is the default 0, so the changelog shows.
		assertTrue(changelogShown());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(changelogShown());
		// Accepting the changelog stores the current version code, so a later start with the same
		// code shows nothing.
		assertEquals(app.getVersionCode(), app.getPreferences().getInt(R.string.key_app_version, 0));
		controller.pause().stop().destroy();
		startApp();
		assertFalse(changelogShown());
	}

	@Test
	public void rotationRebuildsTheScreenAndTheUpArrowGoesBack() {
		loginAndWaitForSync();
		View before = screen().getView();
		String callsign = ((TextView) view(R.id.callsign)).getText().toString();
		// The "+land" qualifier plus configurationChange rebuild the activity in landscape: same
		// screen type, a new view, the same callsign.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertTrue(screen() instanceof MenuFragment);
		assertNotSame(before, screen().getView());
		assertEquals(callsign, ((TextView) view(R.id.callsign)).getText().toString());

		assertFalse(upArrowShown());
		tap(R.id.orders_history);
		assertTrue(screen() instanceof OrdersHistoryFragment);
		assertTrue(upArrowShown());
		// Clicking android.R.id.home acts as the up arrow and returns to the menu.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idle();
		assertTrue(screen() instanceof MenuFragment);
		assertFalse(upArrowShown());
	}

	@Test
	public void aScreenShownWhileTheAppIsAwayIsThereOnReturn() {
		loginAndWaitForSync();
		// The fragment is switched after the state is saved and the activity stopped; after
		// restart and resume the history screen must still be there.
		controller.pause().stop().saveInstanceState(new Bundle());
		activity.showFragment(activity.ordersHistoryFragment);
		idle();
		controller.restart().resume();
		idle();
		assertTrue(screen() instanceof OrdersHistoryFragment);
	}
}
