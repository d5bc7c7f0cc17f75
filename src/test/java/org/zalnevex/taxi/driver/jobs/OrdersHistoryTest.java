/*
 * Checks the orders history screen. Twelve finished orders are created for driver1 directly
 * through the API, then the history list is scrolled until every page has loaded, and the newest
 * order is opened. Each order is put into server state under its lock and then driven through
 * take, arrived, activate and finish, in that order. The list asks for more only when its last row
 * is shown, so the wait keeps selecting the end.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.OrderDetailsFragment;
import org.zalnevex.taxi.driver.fragments.OrdersHistoryFragment;

import stubs.DispatchState;

public class OrdersHistoryTest extends AppTestCase {
	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** driver1's own call, through the same HTTP API. */
	private void post(String method, Object... kv) throws Exception {
		// api takes keys and values alternately; the authorization pair goes first, ahead of the
		// caller's pairs.
		Object[] call = new Object[kv.length + 2];
		call[0] = "authorization";
		call[1] = server.driver("driver1").token;
		System.arraycopy(kv, 0, call, 2, kv.length);
		api(method, call);
	}

	@Test
	public void historyLoadsPageByPageAndOpensAFinishedOrder() throws Exception {
		startApp();
		login("driver1", "pass1");
		// Twelve trips driven before, through the dispatch API.
		post("shift", "action", "create");
		// Ids 2001 to 2012 with amounts 301 to 312; 2012 is the newest and so comes first in the
		// history.
		for (int i = 1; i <= 12; i++) {
			synchronized (server.state) {
				DispatchState.Order o = new DispatchState.Order();
				o.id = 2000 + i;
				o.cityId = o.carKindId = 1;
				o.addressFrom = "Street " + i;
				o.addressesTo = Arrays.asList("Square " + i);
				// The option lists are empty, not null.
				o.options = new ArrayList<>();
				o.carOptions = new ArrayList<>();
				server.state.orders.put(o.id, o);
			}
			post("orderTake", "orderId", 2000 + i);
			post("orderArrived", "orderId", 2000 + i);
			post("orderActivate", "orderId", 2000 + i);
			// travelTime 1500 s is shown as 25:00, amount 312 for i = 12, and prizeAmount 20 as
			// 20.00.
			post("orderFinish", "orderId", 2000 + i, "amount", 300 + i, "travelTime", 1500, "distance", 12.5, "prizeAmount", 20);
		}

		tap(R.id.orders_history);
		waitForScreen(OrdersHistoryFragment.class);
		ListView list = view(R.id.orders);
		// Pages of five come in as the list end (its loader row) is shown.
		waitFor("all pages", () -> {
			// Selecting the last row shows the loader row, which asks for the next page; 12 rows
			// means pages of five, five and two.
			list.setSelection(list.getAdapter().getCount() - 1);
			return list.getAdapter().getCount() == 12;
		});
		// Newest first: index 0 is Street 12 and index 11 is Street 1.
		assertEquals("Street 12", CustomApplication.instance.taxMeter.historyEntries.get(0).getAddressFrom());
		assertEquals("Street 1", CustomApplication.instance.taxMeter.historyEntries.get(11).getAddressFrom());

		// A fresh row built by the adapter for position 0 serves as the clicked view.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitForScreen(OrderDetailsFragment.class);
		assertEquals("Finished", text(R.id.order_history_details_current_status));
		assertEquals("Street 12", text(R.id.order_history_details_source_address));
		assertEquals("Distance: 12.5 km", text(R.id.order_history_details_distanse));
		assertEquals("Time: 25:00", text(R.id.order_history_details_time));
		assertEquals("Amount: 312", text(R.id.order_history_details_amount));
		assertEquals("Bonus: 20.00", text(R.id.order_history_details_prize_amount));
	}
}
