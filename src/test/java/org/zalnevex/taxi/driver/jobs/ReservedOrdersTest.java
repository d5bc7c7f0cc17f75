/*
 * Covers the home screen's three order lists (reserved, my reserved and offered) and taking or
 * releasing orders from the order view. openFirst waits for a list button to show its count, then
 * opens that list and the top order's view. The first test takes reserved order 1003, releases it
 * with the reserved cancellation reason, then accepts offered order 1001. The second test checks
 * that taking needs an open shift, and that a take fails once another driver has already taken the
 * order.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.MenuFragment;
import org.zalnevex.taxi.driver.fragments.OrdersListFragment;
import org.zalnevex.taxi.driver.fragments.ViewOrderFragment;

import stubs.DispatchState;

public class ReservedOrdersTest extends AppTestCase {
	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** Opens one of the home screen's three lists and the order at the top of it. */
	private void openFirst(int listButton, String label) {
		// The label carries the list's count, so waiting for it ensures the synced list is there
		// before it is opened.
		waitFor(label, () -> text(listButton).equals(label));
		tap(listButton);
		waitForScreen(OrdersListFragment.class);
		ListView items = view(R.id.items);
		// A fresh view from the adapter stands for the tapped row.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		idle();
		waitForScreen(ViewOrderFragment.class);
	}

	@Test
	public void reservedOrderIsTakenRefusedAndAnOfferedOneBecomesActive() throws Exception {
		startApp();
		login("driver1", "pass1");
		tap(R.id.off_shift);
		waitFor("on shift", () -> shown(R.id.on_shift));

		openFirst(R.id.reserved, "Reserved (1)");
		assertEquals("Gagarina st. 7", text(R.id.order_info_address_from));
		assertEquals("Airport", text(R.id.order_info_addresses_to));
		assertEquals(activity.getString(R.string.order_option_reserved), text(R.id.order_info_options));
		// The info line is a countdown in hours, minutes and seconds, between 2:00:00 and 3:59:59
		// by the pattern.
		assertTrue(text(R.id.order_info_info), text(R.id.order_info_info).matches("[23]:[0-5]\\d:[0-5]\\d"));
		// An order not yet taken offers only accept.
		assertTrue(shown(R.id.accept) && !shown(R.id.cancel));
		tap(R.id.accept);
		waitFor("taken", () -> "taken".equals(server.order(1003).status));
		waitFor("toast", () -> activity.getString(R.string.assign_success).equals(ShadowToast.getTextOfLatestToast()));
		// The server's driverId is 1, which is driver1.
		assertEquals(1, server.order(1003).driverId);

		// After a successful take the app returns to the list by itself.
		waitForScreen(OrdersListFragment.class);
		activity.onBackPressed();
		waitForScreen(MenuFragment.class);
		openFirst(R.id.reserved_my, "My reserved (1)");
		// A taken reserved order offers only cancel.
		assertTrue(shown(R.id.cancel) && !shown(R.id.accept));
		tap(R.id.cancel);
		// Cancelling returns the order to waiting on the server and puts a cancelled entry, with
		// its reason, first in driver1's history.
		waitFor("released", () -> "waiting".equals(server.order(1003).status));
		waitForScreen(OrdersListFragment.class);
		JSONObject cancelled = server.history("driver1").get(0);
		assertEquals("cancelled", cancelled.get("displayStatus"));
		assertEquals(activity.getString(R.string.cancel_order_reserved_reason), cancelled.get("cancellationReason"));

		activity.onBackPressed();
		waitForScreen(MenuFragment.class);
		openFirst(R.id.accepted, "Offered (1)");
		assertEquals("Lenina st. 10", text(R.id.order_info_address_from));
		tap(R.id.accept);
		waitForScreen(ActiveOrderFragment.class);
		assertEquals(1001, server.driver("driver1").activeOrderId);
	}

	@Test
	public void takeNeedsTheShiftAndAnOrderTakenByAnotherDriverIsAlreadyAssigned() throws Exception {
		startApp();
		login("driver1", "pass1");
		openFirst(R.id.accepted, "Offered (1)");
		tap(R.id.accept);
		// Off shift, accept only shows a toast, and the order stays waiting.
		waitFor("toast", () -> activity.getString(R.string.view_order_must_be_on_shift).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("waiting", server.order(1001).status);

		// Two back presses: the first leaves the order view for the list, the second leaves the
		// list for home.
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		waitForScreen(MenuFragment.class);
		tap(R.id.off_shift);
		waitFor("on shift", () -> shown(R.id.on_shift));
		openFirst(R.id.accepted, "Offered (1)");

		// Another driver takes it after this driver's last sync.
		String token = (String) api("login", "login", "driver2", "password", "pass2").get("authorization");
		api("shift", "authorization", token, "action", "create");
		assertEquals("success", api("orderTake", "authorization", token, "orderId", 1001).get("status"));
		// o is read after driver2's take; driverId 2 below shows the app's own take did not change
		// it.
		DispatchState.Order o = server.order(1001);
		tap(R.id.accept);
		waitFor("already assigned", () -> activity.getString(R.string.assign_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, o.driverId);
		// On failure the app stays on the order view.
		assertTrue(screen() instanceof ViewOrderFragment);
	}
}
