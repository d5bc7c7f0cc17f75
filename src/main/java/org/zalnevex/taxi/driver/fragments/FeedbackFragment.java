/*
 * Collects a feedback report (type, category, short and full description) and sends it with
 * CreateFeedbackCommand. The type and category spinners are filled from lists held on the shared
 * TaxMeter. start registers a receiver for the command's result and stop removes it. A result
 * without an error leaves the screen through the activity's back handling.
 */
package org.zalnevex.taxi.driver.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Spinner;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CreateFeedbackCommand;

public class FeedbackFragment extends BaseFragment {

	protected ViewGroup root;
	protected Button sendButton;
	protected Spinner categorySpinner;
	protected Spinner typeSpinner;
	protected EditText descriptionInput;
	protected EditText shortDescriptionInput;

	protected BroadcastReceiver feedbackSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The screen closes only when EXTRA_ERROR is absent; the command shows the error.
			if (intent.getStringExtra("EXTRA_ERROR") == null) {
				activity.onBackPressed();
			}
		}
	};

	@SuppressLint("StringFormatMatches")
	@Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_add_feedback, container, false);
		sendButton = (Button) root.findViewById(R.id.send_feedback);
		descriptionInput = (EditText) root.findViewById(R.id.description);
		shortDescriptionInput = (EditText) root.findViewById(R.id.short_description);
		typeSpinner = (Spinner) root.findViewById(R.id.types);
		categorySpinner = (Spinner) root.findViewById(R.id.categories);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("StringFormatMatches")
            @Override
			public void onClick(View v) {
				String shortDescription = shortDescriptionInput.getText().toString().trim();
				String description = descriptionInput.getText().toString().trim();
				int type = typeSpinner.getSelectedItemPosition();
				// Both fields are trimmed before checking. An empty description or a short
				// description over 120 characters shows the toast with 120 filled in, so a
				// 121-character summary is rejected. An empty short description is accepted.
				if (shortDescription.length() > 120 ||
						description.length() == 0) {
					DriverUtils.showToastIfInForeground(String.format(
							activity.getString(R.string.add_feedback_error_input),
							120));
				} else if (type >= 0 && type < CustomApplication.instance.taxMeter.feedbackTypeIds.size()) {
					// The type is looked up by spinner position in feedbackTypeIds. That list
					// must line up index by index with feedbackTypeNames, which fills the type
					// spinner. Until the types are loaded nothing is picked, and nothing is sent.
					CreateFeedbackCommand.create(
							CustomApplication.instance.taxMeter.feedbackTypeIds.get(type),
							(String) categorySpinner.getSelectedItem(),
							description, shortDescription);
				}
			}
		});

		// The hint and the length check each use their own literal 120, so the two must be changed
		// together.
		shortDescriptionInput.setHint(String.format(activity.getString(R.string.add_feedback_short_description_hint),
				120));

		// Category is sent as the selected spinner text itself, not as an id.
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, CustomApplication.instance.taxMeter.feedbackCategories);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, CustomApplication.instance.taxMeter.feedbackTypeNames);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

        return root;
    }

	@Override
	public void start() {
		super.start();
		// Registered in start and removed in stop, so a result arriving while stopped does not
		// close the screen.
		broadcastManager.registerReceiver(feedbackSentReceiver,
				new IntentFilter("local:CreateFeedbackCommand"));
	}

	@Override
	public void stop() {
		broadcastManager.unregisterReceiver(feedbackSentReceiver);
		super.stop();
	}
}
