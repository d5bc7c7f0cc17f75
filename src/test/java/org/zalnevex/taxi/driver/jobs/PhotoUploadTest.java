/*
 * Exercises the registration page's upload bridge. The page's appApi.chooseAndUpload is called by
 * reflection, the app starts a chooser for a result, and the test answers it. The app then uploads
 * the file and reports back by loading a javascript: URL that calls the named callback. openPage
 * sets the shadow WebView, so it must run before pick or callback. callback compares each URL with
 * lastJs, so every call waits for a new javascript: URL rather than returning the one seen before.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.WebViewFragment;

import stubs.DispatchServer;

public class PhotoUploadTest extends AppTestCase {
	private ShadowWebView web;
	/**
	 * The last javascript: URL returned by callback; the next call waits for a different one.
	 */
	private String lastJs;

	/** Opens the registration page, as "register" on the login screen does. */
	private String openPage() {
		startApp();
		tap(R.id.register);
		waitForScreen(WebViewFragment.class);
		web = shadowOf((WebView) view(R.id.webview));
		return web.getLastLoadedUrl();
	}

	/** The page's script calls appApi.chooseAndUpload; returns the chooser the app starts. */
	private Intent chooseAndUpload() throws Exception {
		pick("done_licence");
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void pick(String callback) throws Exception {
		Object appApi = web.getJavascriptInterface("appApi");
		// The method is looked up by its three String parameters, and setAccessible lets the call
		// go through even if the bridge class is not public.
		Method m = appApi.getClass().getMethod("chooseAndUpload", String.class, String.class, String.class);
		m.setAccessible(true);
		// Arguments are the upload path with its query, the form field name, and the name of the
		// page function that receives the result.
		m.invoke(appApi, "upload?kind=licence", "photo", callback);
		idle();
	}

	private static boolean progressShown() {
		// Dismissed dialogs stay in the shown list, so isShowing decides whether a dialog is still
		// up.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the page's callback, which the app loads as a javascript: URL. */
	private String callback() {
		waitFor("callback", () -> {
			// The main looper is run in 100 ms steps until a new javascript: URL has been loaded.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return web.getLastLoadedUrl().startsWith("javascript:") && !web.getLastLoadedUrl().equals(lastJs);
		});
		return lastJs = web.getLastLoadedUrl();
	}

	@Test
	public void photoTakenWithCameraIsUploadedAndReplyReachesPage() throws Exception {
		// The server demands basic auth, and the server preference carries the user and password
		// in its authority, so the upload has to send them.
		server.basicAuth = "web:secret";
		CustomApplication.instance.getPreferences().edit()
				.putString(R.string.key_server, "web:secret@127.0.0.1:" + server.getPort()).commit();
		String page = openPage();
		// The page's session cookie must travel with the upload; up.cookie is checked below.
		CookieManager.getInstance().setCookie(page, "sid=42");
		Intent chooser = chooseAndUpload();
		// The chooser wraps the camera intent, whose output extra names the file a camera would
		// write.
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] bytes = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
		// The test writes the photo file itself, in place of the camera.
		Files.write(photo.toPath(), bytes);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()); // the photo is in the file, not in the intent
		// The progress dialog stays up while the upload is pending and is gone after the callback.
		assertTrue(progressShown());

		String js = callback();
		DispatchServer.Upload up = server.uploads.get(0);
		assertArrayEquals(bytes, up.bytes);
		assertEquals("photo", up.field);
		assertEquals(photo.getName(), up.fileName);
		assertEquals("licence", up.query.get("kind"));
		assertTrue(up.cookie, up.cookie.contains("sid=42"));
		// The reply JSON is passed as a quoted string, so its quotes appear escaped; size must
		// equal the 10 bytes written.
		assertTrue(js, js.startsWith("javascript:done_licence && done_licence(\"{"));
		assertTrue(js, js.contains("\\\"size\\\":" + bytes.length));
		assertFalse(progressShown());
	}

	@Test
	public void pickedFileIsUploadedOnceAndNoPickGivesNull() throws Exception {
		String page = openPage();
		// A picked file comes back as the result's data URI, unlike the camera case.
		File picked = new File(CustomApplication.instance.getCacheDir(), "car.png");
		Files.write(picked.toPath(), new byte[] {1, 2, 3, 4});
		synchronized (server.state) { // the stand-in holds the upload while the page asks for a second one
			shadowOf(activity).receiveResult(chooseAndUpload(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			pick("done_car");
			// A second chooseAndUpload made while an upload is still in progress starts no
			// chooser.
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
		}
		// The reply goes to done_licence, the first request's callback, and never to done_car.
		assertTrue(callback(), lastJs.startsWith("javascript:done_licence") && lastJs.contains("car.png"));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, server.uploads.get(0).bytes);
		web.pushEntryToHistory(page); // a javascript: URL leaves a real WebView on its page; the shadow's getUrl does not

		// An empty result, with no data and no camera file written, uploads nothing and calls back
		// with null.
		shadowOf(activity).receiveResult(chooseAndUpload(), Activity.RESULT_OK, new Intent());
		assertEquals("javascript:done_licence && done_licence(null);", callback());
		// Only the first pick reached the server: neither the blocked second pick nor the empty
		// third one added an upload.
		assertEquals(1, server.uploads.size());
	}
}
