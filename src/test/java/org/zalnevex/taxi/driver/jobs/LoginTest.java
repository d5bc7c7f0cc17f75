package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.MenuFragment;

public class LoginTest extends AppTestCase {
	@Test
	public void loginShowsHomeAndSavesToken() {
		startApp();
		login("driver1", "pass1");
		assertTrue(screen() instanceof MenuFragment);
		assertNotNull(CustomApplication.instance.getPreferences().getString(R.string.key_auth_token, null));
		assertEquals("help", CustomApplication.instance.getPreferences().getString(R.string.key_alarm, null));
	}
}
