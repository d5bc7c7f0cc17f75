/*
 * Follows a driver's shift on the home screen: one tap opens it, closing it needs a confirmed
 * dialog, and a shift opened on the server shows up at the next sync. Each step waits for the
 * buttons to swap and checks the server's onShift flag.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;

public class ShiftTest extends AppTestCase {
	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void shiftOpensAndClosesAfterAskingAndHomeFollowsTheServer() {
		startApp();
		login("driver1", "pass1");
		waitFor("start shift button", () -> shown(R.id.off_shift));
		assertFalse(shown(R.id.on_shift));

		tap(R.id.off_shift);
		waitFor("shift opened", () -> shown(R.id.on_shift));
		assertTrue(server.driver("driver1").onShift);
		assertFalse(shown(R.id.off_shift));

		tap(R.id.on_shift);
		assertEquals(activity.getString(R.string.dialog_off_shift_warn_message),
				((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// Cancelling the warning leaves the shift open on the server.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(server.driver("driver1").onShift);
		tap(R.id.on_shift);
		// Only the positive answer closes the shift.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("shift closed", () -> shown(R.id.off_shift));
		assertFalse(server.driver("driver1").onShift);

		// The operator opens the shift on the server: the next sync shows it.
		synchronized (server.state) {
			// The flag is set under the state lock, as the other tests do when editing server
			// state.
			server.driver("driver1").onShift = true;
		}
		StateSyncCommand.start(1);
		waitFor("shift from the server", () -> shown(R.id.on_shift));
	}
}
