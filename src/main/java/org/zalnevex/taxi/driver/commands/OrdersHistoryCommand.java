/*
 * Loads the next page of at most five past orders into TaxMeter.historyEntries. It then broadcasts
 * local:OrdersHistoryCommand with the error code and whether the whole history is loaded. Calling
 * start again fetches the following page, because the offset is the number of entries already
 * held.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.OrderSummary;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class OrdersHistoryCommand extends CommandChain
{
	/**
	 * Set only when a page comes back short; remains false on error.
	 */
	protected boolean finished = false;

	public OrdersHistoryCommand()
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// получаем очередную страницу истории заказов
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("authorization", taxMeter.authToken);
				params.put("offset", taxMeter.historyEntries.size());
				params.put("limit", 5);

				request("ordersHistory");
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					for (final Object itemPayload : DriverUtils.toList(response.getData()))
						taxMeter.historyEntries.add(new OrderSummary(itemPayload));

					// если пришло меньше объектов чем мы просили, значит история загружена полностью
					if (DriverUtils.toList(response.getData()).size() < 5)
						finished = true;
				}
				else
				{
					ApiClient.showError(errorCode, errorText, R.string.active_order_arrived_no_connection);
				}
			}
		});

		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:OrdersHistoryCommand").
					putExtra("EXTRA_ERROR", errorCode).
					putExtra("EXTRA_IS_FINISH_DOWNLOADING", finished));
			}
		});
	}

	public static void start()
	{
		CommandQueue.enqueue(new OrdersHistoryCommand());
	}
}
