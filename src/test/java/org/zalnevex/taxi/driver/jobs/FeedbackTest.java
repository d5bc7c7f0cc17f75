/*
 * Robolectric tests of the feedback board. openBoard files one suggestion and a chosen number of
 * problems through the server API as a second driver, then logs in as the first driver and opens
 * the board. Each test then drives the type tabs, the rows, the details screen or the new-feedback
 * form. Rows are read both through the list adapter and through the laid-out child views, which is
 * why the row helpers offset the position by the first visible one. item maps a board row back to
 * the server state's feedback list.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.FeedbackDetailsFragment;
import org.zalnevex.taxi.driver.fragments.FeedbackFragment;
import org.zalnevex.taxi.driver.fragments.FeedbackListFragment;
import org.zalnevex.taxi.driver.model.Feedback;

public class FeedbackTest extends AppTestCase {
	@Test
	public void boardHasATabPerTypeAndLoadsFiveAtATime() throws Exception {
		// Seven problems make a first page of five and a second page of two.
		ListView list = openBoard(7);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Suggestion", bar.getTabAt(0).getText());
		assertEquals("Problem", bar.getTabAt(1).getText());
		assertEquals("suggestion 1", ((Feedback) list.getAdapter().getItem(0)).shortDescription);
		// The count of six is the five loaded problems plus one more row at position 5, the row
		// that rowOpensDetailsAndBackReturnsToTheBoard finds opens nothing.
		showProblems(list, 6);
		assertEquals("problem 1", text(list, 0, R.id.description));
		idle();
		// Idling alone must not fetch the next page; only moving the selection to position 5, the
		// last row, asks for it.
		assertEquals("the rest waits for the list's end", 6, list.getAdapter().getCount());
		list.setSelection(5);
		// With all seven problems loaded the extra row is gone, so the count is exactly 7 rather
		// than 8.
		waitFor("the last page", () -> list.getAdapter().getCount() == 7);
		assertEquals("problem 7", ((Feedback) list.getAdapter().getItem(6)).shortDescription);
		idle();
		assertEquals("no more pages are asked for", 7, list.getAdapter().getCount());
	}

	@Test
	public void voteCountsOnceOnARowAndOnTheDetails() throws Exception {
		// Two problems fit in one page, so showProblems waits for a count of exactly 2 with no
		// extra row.
		ListView list = openBoard(2);
		showProblems(list, 2);
		tap(list, 0, R.id.positive_vote);
		waitFor("the yes count", () -> "1".equals(text(list, 0, R.id.positive_count)));
		// A second vote on the same row, even the opposite one, is refused with a toast and leaves
		// the no count at 0.
		tap(list, 0, R.id.negative_vote);
		waitFor("already counted", () -> activity.getString(R.string.feedback_vote_create_already_voted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(list, 0, R.id.negative_count));
		// Row 1 has not been voted on yet, so its vote on the details screen must count.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitForScreen(FeedbackDetailsFragment.class);
		tap(R.id.negative_vote);
		waitFor("the no count", () -> "1".equals(((TextView) view(R.id.negative_count)).getText().toString()));
		idle();
		assertEquals("1", ((TextView) view(R.id.negative_count)).getText().toString());
		// The server state confirms one yes on row 0 and exactly one no, without a yes, on row 1.
		assertEquals(1, item(0).get("yesCount"));
		assertEquals(1, item(1).get("noCount"));
		assertEquals(0, item(1).get("yesCount"));
	}

	@Test
	public void rowOpensDetailsAndBackReturnsToTheBoard() throws Exception {
		ListView list = openBoard(6);
		showProblems(list, 6);
		// With six problems only five are loaded, so position 5 is the extra row; a null view is
		// passed because the test only needs the click to reach the list's listener.
		list.performItemClick(null, 5, 5);
		idle();
		assertTrue("the loading row opens nothing", screen() instanceof FeedbackListFragment);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForScreen(FeedbackDetailsFragment.class);
		assertEquals("Oleg Sidorov", text(R.id.feedback_author));
		assertEquals("Dispatch", text(R.id.feedback_category));
		// The date is compared with the value the server stored, taken as it is, rather than with
		// a fixed text.
		assertEquals(item(0).get("date"), text(R.id.feedback_date));
		assertEquals("details of problem 1", text(R.id.feedback_description));
		assertEquals("0", text(R.id.positive_count));
		assertEquals("New", text(R.id.feedback_status));
		assertEquals("Problem", text(R.id.feedback_type));
		tap(R.id.back);
		waitForScreen(FeedbackListFragment.class);
		// After going back the rows are loaded again, so the test waits until row 0 holds an item.
		waitFor("the board's rows", () -> ((ListView) view(R.id.items)).getAdapter().getItem(0) != null);
	}

	@Test
	public void newFeedbackIsSentAndTheFormClosesOnlyOnSuccess() throws Exception {
		// With no problems the board holds only the suggestion, so item(0) below is the feedback
		// this form sends.
		openBoard(0);
		tap(R.id.new_request);
		waitForScreen(FeedbackFragment.class);
		Spinner types = view(R.id.types);
		Spinner categories = view(R.id.categories);
		assertEquals(2, types.getCount());
		assertEquals("Tariffs", categories.getItemAtPosition(2));
		types.setSelection(0);
		categories.setSelection(2);
		type(R.id.description, "The fare was counted twice");
		// A 121-character short description is one over the 120 named in the error text, and is
		// refused before anything is sent.
		type(R.id.short_description, new String(new char[121]).replace('\0', 'x'));
		tap(R.id.send_feedback);
		assertEquals(String.format(activity.getString(R.string.add_feedback_error_input), 120), ShadowToast.getTextOfLatestToast());
		// A single space passes the length check but the server refuses it; the form stays open
		// and the server still holds only openBoard's suggestion.
		type(R.id.short_description, " ");
		tap(R.id.send_feedback);
		waitFor("the server's refusal", () -> ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.api_error_unknown)));
		assertTrue(screen() instanceof FeedbackFragment);
		assertEquals(1, server.state.feedback.size());
		type(R.id.short_description, "Double fare");
		tap(R.id.send_feedback);
		waitForScreen(FeedbackListFragment.class);
		// Type position 0 is sent as "suggestion", and category position 2 as "Tariffs".
		assertEquals("suggestion", item(0).get("type"));
		assertEquals("Tariffs", item(0).get("category"));
		ListView list = view(R.id.items);
		// The sent suggestion appears as row 1, after the suggestion openBoard filed.
		waitFor("the new suggestion after the old one", () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(1) != null);
		assertEquals("Double fare", ((Feedback) list.getAdapter().getItem(1)).shortDescription);
	}

	@Test
	public void sendBeforeTheTypesHaveComeSendsNothing() {
		startApp();
		login("driver1", "pass1");
		synchronized (server.state) { // the stand-in holds the types' reply
			tapOnAdditionalPage(R.id.feedback);
			waitForScreen(FeedbackListFragment.class);
			tap(R.id.new_request);
			waitForScreen(FeedbackFragment.class);
			type(R.id.description, "The fare was counted twice");
			tap(R.id.send_feedback);
			assertTrue(screen() instanceof FeedbackFragment);
		}
		// The count is 0, not 1, because this test never calls openBoard, so nothing was filed
		// beforehand.
		assertEquals(0, server.state.feedback.size());
	}

	/** Another driver files the problems; this driver logs in and opens the board on "Problem". */
	private ListView openBoard(int problems) throws Exception {
		// The second driver's authorization token is used for every feedbackAdd call below.
		String token = (String) call("driverApi/login", "login", "driver2", "password", "pass2").get("authorization");
		call("driverApi/feedbackAdd", "authorization", token, "type", "suggestion", "category", "Application",
				"shortDescription", "suggestion 1", "description", "details of suggestion 1");
		for (int i = 1; i <= problems; i++) {
			call("driverApi/feedbackAdd", "authorization", token, "type", "problem", "category", "Dispatch",
					"shortDescription", "problem " + i, "description", "details of problem " + i);
		}
		startApp();
		login("driver1", "pass1");
		tapOnAdditionalPage(R.id.feedback);
		waitForScreen(FeedbackListFragment.class);
		ActionBar bar = activity.getSupportActionBar();
		waitFor("the type tabs", () -> bar.getTabCount() == 2);
		ListView list = view(R.id.items);
		// The board first shows the Suggestion tab, with its single row, and showProblems switches
		// to the Problem tab afterwards.
		waitFor("the suggestion", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
		return list;
	}

	private void showProblems(ListView list, int rows) {
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		// The wait also needs the first rows laid out as child views, two or fewer when fewer rows
		// exist (for example min(6, 2) = 2), so the child-view helpers can reach positions 0 and
		// 1.
		waitFor("the problems", () -> list.getAdapter().getCount() == rows && list.getChildCount() >= Math.min(rows, 2));
	}

	/** The stand-in's item on the board's row, after the suggestion openBoard files first. */
	private JSONObject item(int row) {
		// openBoard always files the suggestion first, so board row 0 is feedback index 1.
		return server.state.feedback.get(1 + row);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(ListView list, int position, int id) {
		// Child views cover only the visible rows, so the position is shifted by the first visible
		// one; position 5 with row 3 first visible is child 2.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	private void tap(ListView list, int position, int id) {
		// performClick returns true only when a click listener ran, so the assert fails on a view
		// with no handler; idle lets the resulting work finish.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id).performClick());
		idle();
	}
}
