/*
 * Third page of the menu pager, with four buttons that open the car-review web page, the messages
 * screen, the invite dialog and the feedback list. updateViews shows the inspections and invite
 * buttons only after the shared driver state has synced. A phone number picked from contacts is
 * passed to the invite dialog. The dialog is built once in onCreate, so the invite click and the
 * contact result both act on that one instance.
 */
package org.zalnevex.taxi.driver.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.dialogs.InviteDialog;

public class AdditionalFeaturesFragment extends MenuBaseFragment {
	protected Button inspectionsButton;
	protected Button messageButton;
	protected Button inviteButton;
	protected Button feedbackButton;
	/**
	 * Set in onCreate and null before then, which onActivityResult checks before passing a phone
	 * to it.
	 */
	protected InviteDialog inviteDialog;

	/* Fragment lifecycle */

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_additional_features, container, false);

		inspectionsButton = (Button) rootView.findViewById(R.id.inspections);
		messageButton = (Button) rootView.findViewById(R.id.message);
		inviteButton = (Button) rootView.findViewById(R.id.invite);
		feedbackButton = (Button) rootView.findViewById(R.id.feedback);

		inspectionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The url field is set before the fragment is shown, so the web view fragment has
				// the car review address from ApiClient when it opens.
				activity.webViewFragment.url = ApiClient.getCarReviewUrl();
				activity.showFragment(activity.webViewFragment);
			}
		});
		messageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared messages list is reset to empty before the messages screen opens.
				CustomApplication.instance.taxMeter.messages = new ArrayList<>();
				activity.showFragment(activity.messageFragment);
			}
		});
		inviteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Any exception from showing the dialog is logged, and the click then does
					// nothing.
					inviteDialog.show(activity.getSupportFragmentManager());
				}
				catch (Exception e) {
					DriverUtils.logError(e);
				}
			}
		});
		feedbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(activity.feedbackListFragment);
			}
		});

		return rootView;
	}

	@Override
	protected void updateViews() {
		// Runs on start and after each error-free activate result; without an attached activity no
		// view is touched.
		if (getActivity() == null) {
			return;
		}

		// Both buttons stay hidden until the state has synced. Inspections also need userSubtype to
		// equal "brigadier".
		inspectionsButton.setVisibility(driverState.isUpdated && "brigadier".equals(driverState.userSubtype)
				? View.VISIBLE : View.GONE);
		// Referral invites need both a synced state and referralsEnabled set.
		inviteButton.setVisibility(driverState.isUpdated && driverState.referralsEnabled
				? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of picking a contact's phone number
		if (requestCode == 10002) {
			// A cancelled pick, or a result with no data URI, is ignored without a message.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				String phone = null;
				// Only the NUMBER column is requested, so column 0 holds the phone. Only the first
				// row is read, and the cursor is closed whether or not a row existed.
				Cursor c = activity.getContentResolver().query(
						data.getData(),
						new String[] {Phone.NUMBER}, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						phone = c.getString(0);
					}
					c.close();
				}
				// A missing or empty number shows a toast. A number found while inviteDialog is
				// still null is dropped.
				if (phone == null || phone.length() == 0) {
					DriverUtils.showToast(R.string.menu_phone_not_found);
				}
				else if (inviteDialog != null) {
					inviteDialog.setPhone(phone);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before any click or activity result can reach this fragment.
		inviteDialog  = InviteDialog.newInstance();
	}
}
