/*
 * Asks the server to invite a driver by phone and broadcasts local:InviteCommand with the error
 * code and text, whether or not the request failed. errorMessage turns those two values into the
 * text to show.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class InviteCommand extends CommandChain
{
	public InviteCommand(final String phone)
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// регистрация водителя
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("authorization", taxMeter.authToken);
				params.put("phone", phone);

				request("invite");
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				// Sent on success and failure alike; a null EXTRA_ERROR marks success.
				CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:InviteCommand").
					putExtra("EXTRA_ERROR", errorCode).
					putExtra("EXTRA_ADDITIONAL_MESSAGE", errorText));
			}
		});
	}

	public static String errorMessage(final String errorCode, String errorText)
	{
		String errorMessage = null;
		final CustomApplication app = CustomApplication.instance;

		// The three invite-specific codes get their own strings and keep errorText as a suffix;
		// for example SmsSendError with text timeout yields the SMS string followed by (timeout).
		// Any other code, null included, is handed to ApiClient.getErrorMessage and gets no
		// suffix.
		if ("InvalidPhoneError".equals(errorCode))
			errorMessage = app.getString(R.string.invite_error_invalid_phone);
		else if ("UserAlreadyExistsError".equals(errorCode))
			errorMessage = app.getString(R.string.invite_error_user_already_exists);
		else if ("SmsSendError".equals(errorCode))
			errorMessage = app.getString(R.string.invite_error_sms_send);
		else
		{
			errorMessage = ApiClient.getErrorMessage(errorCode, errorText);
			// для общих ошибок текст в скобках не добавляется
			errorText = null;
		}

		if (errorText != null)
			errorMessage += " (" + errorText + ")";

		return errorMessage;
	}

	public static void start(final String phone)
	{
		CommandQueue.enqueue(new InviteCommand(phone));
	}
}
