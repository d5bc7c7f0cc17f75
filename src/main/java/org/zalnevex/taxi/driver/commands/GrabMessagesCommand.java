/*
 * Fetches newly arrived messages from the message server and appends them to the local message
 * list. It then either broadcasts local:MessageStatusCommand or shows the error. start queues
 * nothing when the second postman server URL is null or empty.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Message;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class GrabMessagesCommand extends CommandChain
{
	public GrabMessagesCommand()
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// получаем входящие сообщения
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("token", taxMeter.authToken);

				requestFromServer("message/grab", 1);
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
					for (final Object itemPayload : DriverUtils.toList(response.getData()))
						taxMeter.messages.add(new Message(itemPayload, false));
			}
		});

		// извещаем пользователя
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (errorCode == null)
					CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:MessageStatusCommand").
						putExtra("EXTRA_ERROR", errorCode));
				else
					ApiClient.handleError(errorCode, errorText);
			}
		});
	}

	public static void start()
	{
		// Index 1 here is the same server index passed to requestFromServer, so the command is
		// skipped outright when that server has no URL.
		final String url = CustomApplication.instance.taxMeter.postmanServerUrls[1];
		if (url == null || url.length() == 0)
			return;

		CommandQueue.enqueue(new GrabMessagesCommand());
	}
}
