/*
 * One test follows the home screen after login. It checks the header filled by the first sync and
 * the three pager tabs. It then edits the server state directly while holding its lock and runs
 * StateSyncCommand, so the app picks up first a queue place and then an assigned order.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.AdditionalFeaturesFragment;
import org.zalnevex.taxi.driver.fragments.MenuMapFragment;
import org.zalnevex.taxi.driver.fragments.OrdersMenuFragment;
import org.zalnevex.taxi.driver.utils.PagerSlidingTabStrip;

import stubs.DispatchState;

public class HomeScreenTest extends AppTestCase {
	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void homeShowsServerStateTabsAndGoesToTheActiveOrder() {
		startApp();
		login("driver1", "pass1");
		waitFor("callsign", () -> text(R.id.callsign).equals("Callsign: 101"));
		assertEquals("Balance: 500", text(R.id.balance));
		// The queue line stays empty while the driver is not on shift.
		assertEquals("", text(R.id.queue_position));

		PagerSlidingTabStrip tabs = view(R.id.tabs);
		ViewPager pager = view(R.id.pager);
		assertEquals(3, tabs.getChildCount());
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof OrdersMenuFragment);
		// A tab click must move the pager to the same page.
		tabs.getChildAt(1).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(activity.menuMapFragment.isResumed() && activity.menuMapFragment instanceof MenuMapFragment);
		tabs.getChildAt(2).performClick();
		idle();
		assertTrue(tabs.getChildAt(2).isSelected() && activity.additionalFeaturesFragment instanceof AdditionalFeaturesFragment);

		// On shift, standing second in the railway station's queue.
		DispatchState.Driver me = server.driver("driver1"), other = server.driver("driver2");
		// Both drivers are changed while holding the server state's monitor, so a request served
		// at that moment does not see only one of them changed.
		synchronized (server.state) {
			for (DispatchState.Driver d : new DispatchState.Driver[] { other, me }) {
				d.onShift = true;
				d.parkingId = 1;
				// The other driver parked 60 seconds earlier and so ranks first, which puts this
				// driver at 2 of 2.
				d.parkingSince = System.currentTimeMillis() / 1000 - (d == other ? 60 : 0);
			}
		}
		StateSyncCommand.start(1);
		waitFor("queue position", () -> text(R.id.queue_position).equals("Queue: 2 of 2"));

		// The dispatcher gives the driver an order: home moves to the active-order screen.
		synchronized (server.state) {
			DispatchState.Order o = server.order(1001);
			o.status = "assigned";
			o.driverId = me.id;
			o.takenAt = System.currentTimeMillis() / 1000;
			// The driver's activeOrderId is set together with the order's own fields, so both
			// sides of the assignment agree.
			me.activeOrderId = o.id;
		}
		StateSyncCommand.start(1);
		waitForScreen(ActiveOrderFragment.class);
	}
}
