/*
 * Creates the app-wide state when the process starts and exposes it through the static instance.
 * onCreate builds the main-thread handler, the preferences wrapper, the TaxMeter and the
 * TrackerState. It then has the meter reload its saved state and parkings, and copies the login
 * fields and the server address out of preferences. Other classes reach all of this through
 * CustomApplication.instance, so it is usable only after onCreate has run. The remaining methods
 * are helpers: the broadcast manager, the version code, an android.resource URI for a resource id,
 * and one-shot sound playback.
 */
package org.zalnevex.taxi.driver;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.network.SingletonProvider;

/**
 * Holds the state shared by the whole app and restores what was saved on the previous run.
 */
public class CustomApplication extends Application {

	/**
	 * Static handle read by receivers, models and tests; it stays null until onCreate assigns it,
	 * which is why the receivers check it for null.
	 */
	public static CustomApplication instance;

	public TaxMeter taxMeter;
	public TrackerState trackerState;
	public Handler handler;
	/**
	 * The pattern prints up to two decimals and drops trailing zeros; in a locale with a dot
	 * separator, 12.5 prints as "12.5" and 3.0 as "3".
	 */
	public NumberFormat numberFormat = new DecimalFormat("0.##");
	/**
	 * Set while the mock-location result has to be computed again.
	 */
	public boolean mockCheckPending = true;
	public boolean mockLocationDetected = false;
	public SingletonProvider singletonProvider;

	protected SharedPreferences preferences;

	@Override
	public void onCreate() {
		// Set first: the state objects and the screens read it while they are built.
		instance = this;
		super.onCreate();
		this.handler = new Handler(Looper.getMainLooper());
		// Must exist before the preference reads below and before any caller of getPreferences.
		this.preferences = new SharedPreferences(this);
		this.taxMeter = new TaxMeter();
		this.trackerState = new TrackerState();

		// The login fields are assigned after loadState, so afterwards the meter holds the values
		// from preferences.
		this.taxMeter.loadState();
		this.taxMeter.loadParkings();
		// Written by LoginFragment after a successful login and cleared by MainActivity.logout.
		this.taxMeter.authToken = this.preferences.getString(R.string.key_auth_token, null);
		// With nothing stored, the token is null, the user id is 0 and the name is empty; Message
		// compares sender ids against this userId.
		this.taxMeter.userId = this.preferences.getInt(R.string.key_user_id, 0);
		this.taxMeter.fullName = this.preferences.getString(R.string.key_full_name, "");
		// Server 0 is not part of the saved state.
		ApiClient.setBaseUrl(0, this.preferences.getString(R.string.key_server, getString(R.string.def_server)));
	}

	public SharedPreferences getPreferences() {
		return this.preferences;
	}

	public LocalBroadcastManager getBroadcastManager() {
		return LocalBroadcastManager.getInstance(this);
	}

	public int getVersionCode() {
		try {
			// Any failure here is logged and reported as version 0 instead of being thrown.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			DriverUtils.logError(e);
			return 0;
		}
	}

	public Uri getResourceUri(int resId) {
		return Uri.parse("android.resource://" + getPackageName() + "/" + resId);
	}

	/**
	 * Plays a raw sound once on the notification stream.
	 */
	public void playSound(int rawId) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.setDataSource(this, getResourceUri(rawId));
			// The player releases itself when playback ends, so the caller keeps no reference to
			// it.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			// prepare runs synchronously; a failure in any step reaches the catch, which releases
			// the player and logs the error.
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			DriverUtils.logError(e);
		}
	}
}
