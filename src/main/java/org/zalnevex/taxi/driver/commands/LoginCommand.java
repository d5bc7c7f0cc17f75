/*
 * Logs the driver in with login and password, stores the user id, token and full name in the
 * shared TaxMeter, and broadcasts local:LoginCommand with the outcome. A reply lacking a usable
 * token or user id is turned into a LoginError, and a good one queues a state sync with flags 3.
 * errorMessage maps the error codes to display text.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class LoginCommand extends CommandChain
{
	public LoginCommand(final String login, final String password)
	{
		final TaxMeter taxMeter = CustomApplication.instance.taxMeter;

		// авторизация и получение информации о пользователе
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				params.put("login", login);
				params.put("password", password);

				// No checkAuthorized call here, since this request is what obtains the token.
				request("login", false);
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					final Object responseResult = response.getData();

					taxMeter.userId = DriverUtils.getIntOrZero(responseResult, "userId");

					taxMeter.authToken = DriverUtils.getString(responseResult, "authorization", null);
					taxMeter.fullName = DriverUtils.getStringOrEmpty(responseResult, "fullName");

					// An empty or missing token or a zero userId counts as a failed login even
					// though the server answered without error. The taxi is stopped and errorCode
					// becomes LoginError, which errorMessage maps to auth_error_login.
					if (taxMeter.authToken == null || taxMeter.authToken.length() == 0 || taxMeter.userId == 0)
					{
						taxMeter.stopTaxi();
						errorCode = "LoginError";
						return;
					}

					// сразу подгружаем состояние водителя
					CommandQueue.enqueueFirst(new StateSyncCommand(3));
				}
			}
		});

		// уведомляем об авторизации
		queue.add(new ApiStep(this)
		{
			@Override
			protected void execute()
			{
				CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:LoginCommand").
					putExtra("EXTRA_ERROR", errorCode).
					putExtra("EXTRA_ADDITIONAL_MESSAGE", errorText));
			}
		});
	}

	public static void start(final String login, final String password)
	{
		CommandQueue.enqueue(new LoginCommand(login, password));
	}

	public static String errorMessage(final String errorCode, String errorText)
	{
		String errorMessage = null;
		final CustomApplication app = CustomApplication.instance;

		// Only LoginError and UserTypeError keep errorText as a bracketed suffix; every other code
		// goes through ApiClient.getErrorMessage without it.
		if ("LoginError".equals(errorCode))
			errorMessage = app.getString(R.string.auth_error_login);
		else if ("UserTypeError".equals(errorCode))
			errorMessage = app.getString(R.string.auth_error_user_type);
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
}
