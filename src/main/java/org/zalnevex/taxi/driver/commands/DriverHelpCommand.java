/*
 * Tells the server that the driver is going to help a colleague under threat, or is leaving that
 * help, in a chain of two steps. The first step checks authorization and sends a driverHelp
 * request with the auth token. The second step shows the server error if there was one. start
 * wraps the chain and queues it.
 */
package org.zalnevex.taxi.driver.commands;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class DriverHelpCommand extends CommandChain
{
	public DriverHelpCommand(final int driverUnderThreatId)
	{
		// параметры помощи водителю под угрозой
		queue.add(new ApiStep(this)
		{
			final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

			@Override
			protected void execute()
			{
				if (!checkAuthorized())
					return;

				params.put("authorization", taxMeter.authToken);
				// A nonzero id means helping that driver; zero means leaving, and then no driver
				// id is sent.
				if (driverUnderThreatId != 0)
				{
					params.put("action", "helping");
					params.put("driverUnderThreatId", driverUnderThreatId);
				}
				else
					params.put("action", "leave");

				request("driverHelp");
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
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

	public static void start(final int driverUnderThreatId)
	{
		CommandQueue.enqueue(new DriverHelpCommand(driverUnderThreatId));
	}
}
