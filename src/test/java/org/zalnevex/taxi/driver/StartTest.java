/*
 * Checks a first launch with no saved login. After setup and a looper drain, the test requires
 * three things: the activity belongs to CustomApplication.instance, the fragment container holds
 * LoginFragment, and the action bar is titled with app_name.
 */
package org.zalnevex.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.fragments.LoginFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsLogin() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Identity comparison: the static instance must be the same Application object that
		// Robolectric created for the activity.
		assertTrue(CustomApplication.instance == activity.getApplication());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
	}
}
