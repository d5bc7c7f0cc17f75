/*
 * Loads older messages from the message server and puts them in front of the messages already
 * held. It then broadcasts local:MessageHistoryCommand with how many arrived, or shows the error.
 * start skips it when the second postman server URL is null or empty.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import java.util.ArrayList;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Message;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class MessageHistoryCommand extends CommandChain
{
	/**
	 * Number of messages the last reply held; stays 0 if the request failed.
	 */
	protected int downloadedCount;

	public MessageHistoryCommand()
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// получаем историю сообщений
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("token",  taxMeter.authToken);
				// The offset is the count already held locally, so each call asks for the next
				// older batch.
				params.put("offset", taxMeter.messages.size());

				requestFromServer("message/grab-all", 1);
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					final ArrayList<Message> messageList = new ArrayList<Message>();

					// добавляем в список старые сообщения
					for (final Object itemPayload : DriverUtils.toList(response.getData()))
						messageList.add(new Message(itemPayload, true));

					// Counted before local messages are appended; for example 10 downloaded and 4
					// held gives a list of 14 with the 10 first, and downloadCount 10.
					downloadedCount = messageList.size();

					// добавляем в список все последние сообщения из локальной памяти
					messageList.addAll(taxMeter.messages);

					taxMeter.messages = messageList;
				}
			}
		});

		// извещаем пользователя
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (errorCode == null)
					CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:MessageHistoryCommand").
						putExtra("EXTRA_ERROR", errorCode).
						putExtra("downloadCount", downloadedCount));
				else
					ApiClient.handleError(errorCode, errorText);
			}
		});
	}

	public static void start()
	{
		final String url = CustomApplication.instance.taxMeter.postmanServerUrls[1];
		if (url == null || url.length() == 0)
			return;

		CommandQueue.enqueue(new MessageHistoryCommand());
	}
}
