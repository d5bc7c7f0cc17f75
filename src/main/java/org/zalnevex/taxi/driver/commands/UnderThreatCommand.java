/*
 * Sends the driver's under-threat signal to the server with the auth token and, on success, shows
 * the common OK toast through showToastIfInForeground. A second step shows the server error
 * otherwise.
 */
package org.zalnevex.taxi.driver.commands;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class UnderThreatCommand extends CommandChain
{
	public UnderThreatCommand()
	{
		// отправка сигнала на сервер
		queue.add(new ApiStep(this)
		{
			final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("authorization", taxMeter.authToken);

				request("underThreat");
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				// Only a successful reply shows the toast; errors are left to the next step.
				if (errorCode == null)
					DriverUtils.showToastIfInForeground(R.string.common_ok);
			}
		});

		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				// выводим сообщение об ошибке
				if (errorCode != null)
				{
					ApiClient.handleError(errorCode, errorText);
				}
			}
		});
	}

	public static void start()
	{
		CommandQueue.enqueue(new UnderThreatCommand());
	}
}
