/*
 * Opens or closes the driver's shift on the server. On success it records the new state in
 * TaxMeter.onShift and queues a state sync, then it reports the outcome.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class ShiftCommand extends CommandChain
{
	public ShiftCommand(final boolean onShift)
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// отправляем на сервер открытие или закрытие смены
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("authorization", taxMeter.authToken);
				// true sends create, false sends finish.
				params.put("action", onShift ? "create" : "finish");

				request("shift");
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					// The local flag changes only after the server accepts, so a failed request
					// leaves the previous shift state.
					taxMeter.onShift = onShift;

					// обновляем состояние водителя
					CommandQueue.enqueueFirst(new StateSyncCommand(3));
				}
			}
		});

		// уведомляем о результате
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				// The error is shown first, but the broadcast goes out in every case, carrying
				// null on success.
				if (errorCode != null)
					ApiClient.handleError(errorCode, errorText);

				CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:OnShiftCommand").
					putExtra("EXTRA_ERROR", errorCode));
			}
		});
	}

	public static void start(final boolean onShift)
	{
		CommandQueue.enqueue(new ShiftCommand(onShift));
	}
}
