/*
 * Robolectric tests of driver messages. Messages are sent through the server API as a second
 * driver; a NotificationService built by hand picks them up and shows them one dialog at a time.
 * The chat screen loads newest messages first, pages in older ones on scrolling to the top, and
 * sends either to the dispatcher for the active order or to roles ticked in a dialog. texts reads
 * message texts from the adapter and skips null items.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.ActiveOrderFragment;
import org.zalnevex.taxi.driver.fragments.MessageFragment;
import org.zalnevex.taxi.driver.model.Message;
import org.zalnevex.taxi.driver.services.NotificationService;

import stubs.DispatchState;

public class MessagesTest extends AppTestCase {
	@Test
	public void incomingMessagesShowOneAfterAnother() throws Exception {
		startApp();
		login("driver1", "pass1");
		String token = (String) call("driverApi/login", "login", "driver2", "password", "pass2").get("authorization");
		for (String text : new String[] {"first", "second", "third"}) {
			// Each message is addressed to drivers in city 1.
			call("message/send", "token", token, "text", text, "query", obj("type", Arrays.asList("driver"), "cityId", 1));
		}
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		grab(service);
		waitFor("first message", () -> shown("first"));
		assertEquals("Oleg Sidorov (102)", ((TextView) dialog().findViewById(R.id.text_sender)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown("second"));
		// Dismissing with back must still let the queued third message show.
		dialog().onBackPressed();
		idle();
		assertTrue("back must not stop the next message", shown("third"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		// Running the service again must not show any message that was already seen.
		grab(service);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse("a message is shown once", dialog().isShowing());
	}

	@Test
	public void chatLoadsOlderMessagesAndSendsToDispatcher() throws Exception {
		// The setup goes through the API before the app starts: 25 messages from the other driver,
		// a shift and order 1001 taken, so the login lands on the active order.
		String other = (String) call("driverApi/login", "login", "driver2", "password", "pass2").get("authorization");
		for (int i = 1; i <= 25; i++) {
			call("message/send", "token", other, "text", "old " + i, "query", obj("type", Arrays.asList("driver"), "cityId", 1));
		}
		String own = (String) call("driverApi/login", "login", "driver1", "password", "pass1").get("authorization");
		call("driverApi/shift", "authorization", own, "action", "create");
		call("driverApi/orderTake", "authorization", own, "orderId", 1001);
		startApp();
		type(R.id.login, "driver1");
		type(R.id.password, "pass1");
		tap(R.id.action);
		editText(dialog().getWindow().getDecorView()).setText("help");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForScreen(ActiveOrderFragment.class);
		tap(R.id.send_message);
		waitForScreen(MessageFragment.class);
		ListView list = view(R.id.items);
		// The first page holds the newest 20 of 25, so it starts at "old 6".
		waitFor("the newest page", () -> texts(list).size() == 20);
		assertEquals("old 6", texts(list).get(0));
		list.setSelection(0);
		// Selecting row 0 loads the five older messages, so the list starts at "old 1".
		waitFor("older messages", () -> texts(list).size() == 25);
		assertEquals("old 1", texts(list).get(0));

		tap(R.id.send_message);
		// Empty text is refused with a toast and nothing is sent.
		assertEquals(activity.getString(R.string.message_no_text), ShadowToast.getTextOfLatestToast());
		editText(screen().getView()).setText("Stuck in traffic");
		tap(R.id.send_message);
		waitFor("the sent row", () -> texts(list).size() == 26);
		assertEquals("Stuck in traffic", texts(list).get(25));
		int rows = list.getAdapter().getCount();
		assertTrue("a sent row", ((Message) list.getAdapter().getItem(rows - 1)).own);
		assertFalse("received rows", ((Message) list.getAdapter().getItem(rows - 2)).own);
		DispatchState.Message sent = server.state.messages.get(server.state.messages.size() - 1);
		assertEquals("Stuck in traffic", sent.text);
		// From the active order the message goes to the "employee" type and carries the order's
		// id.
		assertEquals(Arrays.asList("employee"), sent.types);
		assertEquals(1001, sent.orderId);
		// The server holds the 25 old messages plus the one sent.
		assertEquals(26, server.state.messages.size());
	}

	@Test
	public void messageToTickedRolesWithoutOrder() throws Exception {
		startApp();
		login("driver1", "pass1");
		tapOnAdditionalPage(R.id.message);
		waitForScreen(MessageFragment.class);
		editText(screen().getView()).setText("Road closed on Lenina");
		tap(R.id.send_message);
		// The roles list is looked up by type inside the dialog's view tree; ticking row 0 selects
		// the "driver" type asserted below.
		ListView roles = find(dialog().getWindow().getDecorView(), ListView.class);
		roles.performItemClick(null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		ListView list = view(R.id.items);
		waitFor("the sent row", () -> texts(list).contains("Road closed on Lenina"));
		DispatchState.Message sent = server.state.messages.get(0);
		assertEquals(Arrays.asList("driver"), sent.types);
		// Sent without an active order, the message carries order id 0.
		assertEquals(0, sent.orderId);
		assertTrue(sent.recipients.contains(2));
		assertFalse("the driver's city goes out", sent.recipients.contains(4));
	}

	private void grab(ServiceController<NotificationService> service) {
		// The main looper is advanced ten seconds so delayed work can run, then the service
		// receives a start command with start id 1.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		service.startCommand(0, 1);
	}

	private boolean shown(String text) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// A missing or hidden latest dialog counts as nothing shown rather than failing.
		TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message_text);
		return message != null && text.equals(message.getText().toString());
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Message message = (Message) list.getAdapter().getItem(i);
			// Null items are skipped, so the counts waited on are real messages only.
			if (message != null) {
				texts.add(message.text);
			}
		}
		return texts;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first and returns the first match in child order, including the
		// starting view itself.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
