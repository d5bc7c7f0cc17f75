/*
 * Sends a text message through the message server to the given recipient types in the driver's
 * city, optionally tied to an order, then adds a local copy to TaxMeter.messages. The second step
 * broadcasts local:SendMessageCommand on success or shows the error. start does nothing when the
 * second postman server URL is null or empty.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import java.util.ArrayList;

import org.json.simple.JSONObject;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Message;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class SendMessageCommand extends CommandChain
{
	public SendMessageCommand(final String text, final ArrayList<String> recipientTypes, final int causeOrderId)
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// отправка сообщения
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("token",  taxMeter.authToken);
				params.put("text",   text);
				params.put("lifePeriod", 60);

				// The recipient filter pairs the list of recipient types with the driver's cityId.
				final JSONObject query = new JSONObject();
				query.put("type", recipientTypes);
				query.put("cityId", taxMeter.cityId);

				params.put("query", query);

				// A causeOrderId of 0 means no order, and then the meta object is left out.
				if (causeOrderId != 0)
				{
					final JSONObject meta = new JSONObject();
					meta.put("orderId", causeOrderId);

					params.put("meta", meta);
				}

				requestFromServer("message/send", 1);
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					DriverUtils.showToastIfInForeground(R.string.message_send_ok);

					// The local copy takes the id and send time from the reply, plus the sent text
					// and current fullName and cityId. It appears without another download.
					final int sentId = DriverUtils.getIntegerOrZero(response.getData(), "id");
					// A field missing from the reply yields 0 for both the id and the send time.
					final long sentAt = DriverUtils.getLongOrZero(response.getData(), "sentAtTimestamp");

					// The copy is appended at the end, after any messages already held.
					taxMeter.messages.add(new Message(sentId, text, sentAt, causeOrderId, taxMeter.fullName, taxMeter.cityId));
				}
			}
		});

		// уведомляем о завершении
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				// EXTRA_ERROR is always null here, since this branch runs only without an error.
				if (errorCode == null)
					CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:SendMessageCommand").
						putExtra("EXTRA_ERROR", errorCode));
				else
					ApiClient.handleError(errorCode, errorText);
			}
		});
	}

	public static void start(final String text, final ArrayList<String> recipientTypes, final int causeOrderId)
	{
		final String url = CustomApplication.instance.taxMeter.postmanServerUrls[1];
		if (url == null || url.length() == 0)
			return;

		CommandQueue.enqueue(new SendMessageCommand(text, recipientTypes, causeOrderId));
	}
}
