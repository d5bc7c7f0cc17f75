/*
 * Builds one info request from a list of named actions chosen by the flags and the current driver
 * and tracker state. It then hands each section of the reply to its matching sync part, passing
 * the same flags to each handler. Bit 1 of flags asks for a full sync. Bit 2 drops the second
 * step, which otherwise broadcasts local:ActivateCommand.Every and, on a full sync,
 * local:ActivateCommand.Full.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import java.util.ArrayList;

import org.json.simple.JSONObject;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.sync.CarKindDriversPart;
import org.zalnevex.taxi.driver.sync.CarKindsPart;
import org.zalnevex.taxi.driver.sync.DriverStatePart;
import org.zalnevex.taxi.driver.sync.HelpersPart;
import org.zalnevex.taxi.driver.sync.LocationsPart;
import org.zalnevex.taxi.driver.sync.ParkingDriversPart;
import org.zalnevex.taxi.driver.sync.PreassignedOrdersPart;
import org.zalnevex.taxi.driver.sync.SelectedCarKindPart;
import org.zalnevex.taxi.driver.sync.ThreatsPart;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.net.ApiClient.ApiResponse;

public class StateSyncCommand extends CommandChain
{
	// бит 1 — полная синхронизация, бит 2 — без рассылки уведомлений
	public StateSyncCommand(final int flags)
	{
		// отправляем серверу состояние
		queue.add(new ApiStep(this)
		{
			final TaxMeter    taxMeter     = CustomApplication.instance.taxMeter;
			final TrackerState trackerState = CustomApplication.instance.trackerState;
			// Action names collected by execute and sent as the actions parameter; payloads go
			// into params under the same names.
			final ArrayList<String> actions = new ArrayList<String>();

			@Override
			protected void execute()
			{
				// Without authorization nothing is built or sent.
				if (!checkAuthorized())
					return;

				// While isHelpingInTrouble is set, only a full sync (bit 1) asks for anything, and then
				// just the threat and helper parts.
				if (taxMeter.isHelpingInTrouble)
				{
					// Here a full sync asks only for threats and helpers, skipping state,
					// preassigned orders and every tracker section.
					if ((flags & 1) != 0)
					{
						addAction(actions, params, "activeThreats",   ThreatsPart.createPayload());
						addAction(actions, params, "threatHelpers",   HelpersPart.createPayload());
					}
				}
				else
				{
					// The preassigned action is added on every sync, full or not, while there is
					// no active order.
					if (!taxMeter.hasActiveOrder)
						addAction(actions, params, "preassigned",      PreassignedOrdersPart.createDismissedPayload());

					if ((flags & 1) != 0)
					{
						addAction(actions, params, "state",            DriverStatePart.createPayload());
						addAction(actions, params, "activeThreats",   ThreatsPart.createPayload());

						// Each optional section depends on its own tracker switch, and only on a
						// full sync.
						if (trackerState.syncCarKinds)
						addAction(actions, params, "carKinds",        CarKindsPart.createPayload());

						if (trackerState.syncQueueCounts)
						addAction(actions, params, "driversInQueueCount",   SelectedCarKindPart.createPayload());

						if (trackerState.syncQueueDetails)
						addAction(actions, params, "driversInQueueDetails", ParkingDriversPart.createPayload());

						if (trackerState.syncDriversOnMap)
						addAction(actions, params, "driversOnMap",           CarKindDriversPart.createPayload());

						if (trackerState.isTrackingEnabled)
						addAction(actions, params, "updateCoordinates",       LocationsPart.createPayload());
					}
				}
				// With no actions, for example while helping in trouble without bit 1, no request
				// is sent at all.
				if (!actions.isEmpty())
				{
					params.put("authorization", taxMeter.authToken);
					params.put("actions", actions);

					request("info");
				}
			}

			@Override
			protected void onResult(final ApiResponse response)
			{
				if (errorCode == null)
				{
					final Object result = response.getData();
					// A serverTimestamp missing from the reply becomes 0.
					taxMeter.serverTimeSec = DriverUtils.getIntOrZero(result, "serverTimestamp");

					// Each part's handler runs only when the reply holds its section, in this
					// fixed order, with the same flags.
					if (DriverUtils.hasValue(result, "activeThreats"))
						ThreatsPart.handleThreats(DriverUtils.getValue(result, "activeThreats"), flags);

					if (DriverUtils.hasValue(result, "preassigned"))
						PreassignedOrdersPart.handlePreassignedStatus(DriverUtils.getValue(result, "preassigned"), flags);

					if (DriverUtils.hasValue(result, "state"))
						DriverStatePart.handleDriverState(DriverUtils.getValue(result, "state"), flags);

					if (DriverUtils.hasValue(result, "threatHelpers"))
						HelpersPart.handleHelpers(DriverUtils.getValue(result, "threatHelpers"), flags);

					if (DriverUtils.hasValue(result, "carKinds"))
						CarKindsPart.handleCarKinds(DriverUtils.getValue(result, "carKinds"), flags);

					if (DriverUtils.hasValue(result, "driversInQueueCount"))
						SelectedCarKindPart.handleSelectedCarKind(DriverUtils.getValue(result, "driversInQueueCount"), flags);

					if (DriverUtils.hasValue(result, "driversInQueueDetails"))
						ParkingDriversPart.handleParkingDrivers(DriverUtils.getValue(result, "driversInQueueDetails"), flags);

					if (DriverUtils.hasValue(result, "driversOnMap"))
						CarKindDriversPart.handleCarKindDrivers(DriverUtils.getValue(result, "driversOnMap"), flags);

					if (DriverUtils.hasValue(result, "updateCoordinates"))
						CarKindDriversPart.handleCarKindDrivers(DriverUtils.getValue(result, "updateCoordinates"), flags);
				}
			}
		});

		// Flags 3, as used after login and shift changes, add no broadcast step at all; flags 1
		// sends both Every and Full; flags 0 sends only Every.
		if ((flags & 2) == 0)
			queue.add(new ApiStep(this)
			{
				@Override
				protected void execute()
				{
					// Every is sent even when the request failed, with errorCode as its extra.
					CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:ActivateCommand.Every").putExtra("EXTRA_ERROR", errorCode));
					if ((flags & 1) != 0)
						CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:ActivateCommand.Full").putExtra("EXTRA_ERROR", errorCode));
				}
			});
	}

	public static void start(final int flags)
	{
		CommandQueue.enqueue(new StateSyncCommand(flags));
	}

	/**
	 * The name is always listed; a null payload means the action is requested with no parameters
	 * of its own.
	 */
	protected static void addAction(final ArrayList<String> actions, final JSONObject params, final String name, final JSONObject payload)
	{
		actions.add(name);
		if (payload != null)
			params.put(name, payload);
	}
}
