package org.zalnevex.taxi.driver;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.DispatchServer;

/**
 * The app's start here: the stand-in servers from stubs/ on this machine, then the manifest's
 * launcher activity under Robolectric with the server address set to them. Prints the texts the
 * first screen shows and writes target/start-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The system property stub.port chooses the port; when it is unset, 0 is passed, and the
		// actual port is read back with getPort.
		DispatchServer server = DispatchServer.start(Integer.getInteger("stub.port", 0));
		try {
			String address = "127.0.0.1:" + server.getPort();
			System.out.println("Stand-in servers at " + server.getBaseUrl());
			// commit writes synchronously, so the address is stored before the launcher activity
			// is built.
			CustomApplication.instance.getPreferences().edit().putString(R.string.key_server, address).commit();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(CustomApplication.instance.getPackageName());
			// The first resolved launcher activity is used; if none resolves, get(0) throws.
			List<ResolveInfo> launchers = CustomApplication.instance.getPackageManager().queryIntentActivities(main, 0);
			Class<? extends AppCompatActivity> type = Class.forName(launchers.get(0).activityInfo.name)
					.asSubclass(AppCompatActivity.class);
			AppCompatActivity activity = Robolectric.buildActivity(type, main).setup().get();
			// Runs the tasks posted during setup, so the first fragment is attached before it is
			// read.
			ShadowLooper.idleMainLooper();
			System.out.println("Title: " + activity.getSupportActionBar().getTitle());
			System.out.println("Screen: " + activity.getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container).getClass().getSimpleName());
			View root = activity.getWindow().getDecorView();
			printTexts(activity.findViewById(R.id.fragment_container));
			// Uses the decor view's laid-out size; the NATIVE graphics mode makes draw produce
			// real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The relative path resolves against the working directory, and the target directory
			// must already exist.
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start-screen.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = String.valueOf(text.getText());
			// An empty field prints its hint in parentheses; a hint of Login prints "(Login)".
			if (shown.isEmpty() && text.getHint() != null) {
				shown = "(" + text.getHint() + ")";
			}
			if (!shown.isEmpty()) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
