/*
 * Robolectric tests of the invite dialog. Contacts answers the phone query with one fixed number,
 * so picking a contact fills the phone field. A valid number closes the dialog and reaches the
 * server state. A number the server refuses leaves its text on the field, ends the progress dialog
 * and keeps the invite open.
 */
package org.zalnevex.taxi.driver.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.taxi.driver.AppTestCase;
import org.zalnevex.taxi.driver.R;

public class InviteTest extends AppTestCase {
	/** The contacts app's phone data, as its content provider answers. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			// MatrixCursor.addRow throws IllegalArgumentException when the value count differs
			// from the column count, so this reply works only for a projection of exactly one
			// column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"+7 900 123-45-67"});
			return cursor;
		}
		/**
		 * Every URI is reported as a phone data item.
		 */
		@Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Logs in, opens the additional page and taps "invite". */
	private AlertDialog openInvite() {
		startApp();
		login("driver1", "pass1");
		tapOnAdditionalPage(R.id.invite);
		return dialog();
	}

	private static boolean progressShown() {
		// Every shown dialog is scanned, not only the latest, because the invite alert stays shown
		// while the progress dialog is up.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void phonePickedFromContactsIsInvited() {
		// The provider must be set up before the dialog opens, because the picked result is read
		// from it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AlertDialog invite = openInvite();
		invite.findViewById(R.id.selectFromContactsBtn).performClick();
		// The test reads the pick intent the app actually started and returns the result against
		// that same intent.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pick.getType());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		idle();
		assertEquals("+7 900 123-45-67", ((EditText) invite.findViewById(R.id.phone)).getText().toString());

		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("invite closed", () -> !invite.isShowing());
		// The server receives the number with its spaces and dashes removed.
		assertEquals("+79001234567", server.state.invites.get(0).get("phone"));
		assertEquals("The invitation was sent", ShadowToast.getTextOfLatestToast());
		assertFalse(progressShown());
	}

	@Test
	public void serverRefusalsShowTheirTextAndEndTheProgress() {
		AlertDialog invite = openInvite();
		EditText phone = invite.findViewById(R.id.phone);
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty field is caught in the dialog itself, before any request is sent.
		assertEquals("Enter the phone number", String.valueOf(phone.getError()));
		String[][] cases = {
				{"12345", "Invalid phone number"},
				{"+79000000002", "This user already exists"},
				{"+15550001111", "Could not send the SMS (no SMS route to +15)"}};
		// Each number first shows the progress dialog; once the server's error text lands on the
		// field, the progress must be gone and the invite still open.
		for (String[] c : cases) {
			phone.setText(c[0]);
			invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(progressShown());
			waitFor(c[1], () -> phone.getError() != null);
			assertEquals(c[1], phone.getError().toString());
			assertFalse(progressShown());
			assertTrue(invite.isShowing());
		}
		// None of the refused numbers were stored by the server.
		assertTrue(server.state.invites.isEmpty());
	}
}
