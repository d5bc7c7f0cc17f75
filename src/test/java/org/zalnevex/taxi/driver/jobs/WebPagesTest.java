/*
 * Tests the in-app web pages against the stub server. The registration page loads from the
 * configured address, and an HTTP auth challenge is answered with the "user:password" given there.
 * A failed load shows a bundled error page, and back steps through the page history before asking
 * whether to close. The inspections page opens with the driver's token in its URL and closes
 * through the page's appApi bridge.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.LoginFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.WebViewFragment;

public class WebPagesTest extends AppTestCase {
	/**
	 * Filled by the auth handler callback in the first test, then reused to prove that those
	 * credentials pass the server.
	 */
	private String user;

	/** The HTTP status of a GET of url with the given "user:password". */
	private static int get(String url, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		// getResponseCode sends the request; the stub server answers 401 unless the header matches
		// its basicAuth.
		return c.getResponseCode();
	}

	@Test
	public void registerPageAuthErrorPageHistoryAndClose() throws Exception {
		// The server demands web:secret, and the saved server address carries the same credentials
		// before the host, where the app's web client can take them for an auth challenge.
		server.basicAuth = "web:secret";
		CustomApplication.instance.getPreferences().edit()
				.putString(R.string.key_server, "web:secret@127.0.0.1:" + server.getPort()).commit();
		startApp();
		tap(R.id.register);
		waitForScreen(WebViewFragment.class);
		WebView web = view(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		String page = server.getBaseUrl() + "site/driverRegistration";
		assertEquals(page, shadow.getLastLoadedUrl());
		WebViewClient client = shadow.getWebViewClient();
		// Calls the client as the WebView would on a 401; the anonymous handler records what the
		// client passes to proceed, and "stub" is the realm the server announces.
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String name, String password) {
				user = name + ":" + password;
			}
		}, "127.0.0.1", "stub");
		// 200 shows the client answered the challenge with web:secret.
		assertEquals(200, get(page, user));

		// ShadowWebView keeps its own history, so entries are pushed by hand to give back
		// navigation somewhere to go.
		shadow.pushEntryToHistory(page);
		String missing = server.getBaseUrl() + "site/missing";
		shadow.pushEntryToHistory(missing);
		// Simulates a DNS failure on the missing page; the client then loads the bundled error
		// page, with the failed URL encoded in its query.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", missing);
		String error = shadow.getLastLoadedUrl();
		assertTrue(error, error.startsWith("file:///android_asset/web/error.html?url=" + java.net.URLEncoder.encode(missing, "UTF-8")));
		shadow.pushEntryToHistory(error);
		// shouldInterceptRequest serves the asset page for the error URL, and its text is checked.
		try (InputStream in = client.shouldInterceptRequest(web, error).getData()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("The page could not be loaded"));
		}

		// History is page, missing, error; one back skips both the error page and the failed URL,
		// lands on the registration page and stays in WebViewFragment.
		activity.onBackPressed();
		idle();
		assertEquals(page, web.getUrl());
		assertTrue(screen() instanceof WebViewFragment);
		// With no earlier page left, back asks before closing, and the positive answer returns to
		// LoginFragment.
		activity.onBackPressed();
		idle();
		assertEquals("Close this page?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen() instanceof LoginFragment);
	}

	@Test
	public void inspectionsOpenCarReviewWithTokenAndPageCloses() throws Exception {
		startApp();
		login("driver1", "pass1");
		tapOnAdditionalPage(R.id.inspections);
		waitForScreen(WebViewFragment.class);
		ShadowWebView shadow = shadowOf((WebView) view(R.id.webview));
		// The page URL carries driver1's session token, the one the stub server issued at login.
		String token = server.driver("driver1").token;
		assertEquals(server.getBaseUrl() + "site/carReviewMobile?appId=driver&authorization=" + token,
				shadow.getLastLoadedUrl());
		// basicAuth is not set in this test, so the dummy credentials are not checked; 200 also
		// means the token belongs to a brigadier, since carReview answers 403 otherwise.
		assertEquals(200, get(shadow.getLastLoadedUrl(), "-:-"));

		// appApi is the JavaScript interface the pages call; close is found and invoked by
		// reflection, as the page's Close button would do, and setAccessible lets the call through
		// even if the class is not public.
		Object appApi = shadow.getJavascriptInterface("appApi");
		java.lang.reflect.Method close = appApi.getClass().getMethod("close");
		close.setAccessible(true);
		close.invoke(appApi);
		// The close takes effect only once the main looper runs, hence the idle before
		// MenuFragment is checked.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(screen() instanceof MenuFragment);
	}
}
