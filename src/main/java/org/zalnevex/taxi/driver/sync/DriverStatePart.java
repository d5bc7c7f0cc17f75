/*
 * Exchanges the driver's shift and trip state with the server. createPayload reports the meter's
 * flags and, while a trip is running, the fare, times and distance. handleDriverState applies up
 * to four optional response sections into the shared TaxMeter in a fixed order: common,
 * activeOrder, taximeter, parkingsGeometry. Each section sees the fields written by the ones
 * before it, so applyActiveOrder can clear the hasActiveOrder that applyCommon just set.
 * prevHasActiveOrder is captured once before any section runs, so applyCommon and applyActiveOrder
 * both compare against the state from before this response.
 */
package org.zalnevex.taxi.driver.sync;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Area;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.ReservedOrder;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.net.TrackingTimers;
import org.json.simple.JSONObject;

public class DriverStatePart {
    public static JSONObject createPayload() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        JSONObject message = new JSONObject();
        message.put("stateUpdated", taxMeter.isUpdated);
        message.put("parkingsVersion", taxMeter.parkingsVersion);
        message.put("hasActiveOrder", taxMeter.hasActiveOrder);
        message.put("taxIsActive", taxMeter.isActive);

        // Trip figures go out only while an order is held and the meter is running; otherwise the
        // message carries only the flags and, with an order, currentOrderId.
        if (taxMeter.hasActiveOrder) {
            Order activeOrder = taxMeter.activeOrder;
            // currentOrderId is the order id only while activeOrder.updated is true, otherwise 0;
            // applyActiveOrder resets updated to false together with id when the server drops the
            // order.
            message.put("currentOrderId", activeOrder.updated ? activeOrder.id : 0);
            if (taxMeter.isActive) {
                message.put("amount", taxMeter.currentPrice);
                // Integer division truncates to whole seconds before the int cast, e.g. 125900 ms
                // is sent as 125.
                message.put("travelTimeInSeconds", (int)(taxMeter.totalTimeMs / 1000L));
                message.put("downtimePerTripInSeconds", (int)(taxMeter.downtimeMs / 1000L));
                message.put("distance", taxMeter.takeGpsInfo(false).totalDistanceKm);
                message.put("outOfTown", taxMeter.outOfTown);
            }
        }
        return message;
    }

    public static void handleDriverState(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        boolean prevHasActiveOrder = taxMeter.hasActiveOrder;

        // Each section is applied only when its key is present; a response with none of them
        // changes nothing but the tracking switch below.
        if (DriverUtils.hasValue(response, "common")) {
            applyCommon(DriverUtils.getValue(response, "common"), prevHasActiveOrder, flags);
        }
        if (DriverUtils.hasValue(response, "activeOrder")) {
            applyActiveOrder(DriverUtils.getValue(response, "activeOrder"), prevHasActiveOrder, flags);
        }
        if (DriverUtils.hasValue(response, "taximeter")) {
            applyTariff(DriverUtils.getValue(response, "taximeter"), flags);
        }
        if (DriverUtils.hasValue(response, "parkingsGeometry")) {
            applyParkings(DriverUtils.getValue(response, "parkingsGeometry"), flags);
        }

        // Uses the final onShift and hasActiveOrder after every section has been applied.
        TrackingTimers.setTracking(taxMeter.onShift || taxMeter.hasActiveOrder);
    }

    /**
     * Applies the "common" section: rebuilds the three offer lists, copies shift, balance, parking
     * queue and server settings, then decides meter and notification changes by comparing against
     * values captured before the call.
     */
    protected static void applyCommon(Object commonData, boolean prevHasActiveOrder, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        TrackerState tracker = CustomApplication.instance.trackerState;
        boolean prevOnShift = taxMeter.onShift;
        // isUpdated is set true further down and never cleared here, so only the first common
        // section applied is treated as first and raises no sound or toast.
        boolean isFirstStateUpdate = !taxMeter.isUpdated;
        boolean hasNewOffers = false;

        // The three applyOffers calls are separate statements so each one runs and replaces its
        // list even after an earlier one has reported new offers.
        if (applyOffers(taxMeter.acceptedOrders, DriverUtils.getList(commonData, "accepted"), false)) {
            hasNewOffers = true;
        }
        if (applyOffers(taxMeter.reservedOrders, DriverUtils.getList(commonData, "reserved"), false)) {
            hasNewOffers = true;
        }
        if (applyOffers(taxMeter.reservedMyOrders, DriverUtils.getList(commonData, "reservedMy"), true)) {
            hasNewOffers = true;
        }

        taxMeter.onShift = DriverUtils.getBooleanOrFalse(commonData, "onShift");
        taxMeter.hasActiveOrder = DriverUtils.getBooleanOrFalse(commonData, "hasActiveOrder");
        taxMeter.callsign = DriverUtils.getStringOrEmpty(commonData, "callsign");
        taxMeter.balance = DriverUtils.getDoubleOrZero(commonData, "balance");
        taxMeter.carsAtParking = DriverUtils.getIntOrZero(commonData, "carsAtParking");
        taxMeter.positionAtParking = DriverUtils.getIntOrZero(commonData, "positionAtParking");

        taxMeter.userSubtype = DriverUtils.getStringOrEmpty(commonData, "userSubtype");
        taxMeter.showDiscountRejection = DriverUtils.getBooleanOrFalse(commonData, "showRejectionOfDiscount");
        taxMeter.alternativeQueueAlgorithm = DriverUtils.getBooleanOrFalse(commonData, "alternativeQueueAlghoritm");
        taxMeter.serverLatitude = DriverUtils.getDoubleOrZero(commonData, "serverLatitude");
        taxMeter.serverLongitude = DriverUtils.getDoubleOrZero(commonData, "serverLongitude");
        taxMeter.alternativeTimePassedSec = DriverUtils.getIntOrZero(commonData, "alternativeTimePassed");
        taxMeter.cityId = DriverUtils.getIntOrZero(commonData, "cityId");
        taxMeter.referralsEnabled = DriverUtils.getBooleanOrFalse(commonData, "isReferralsEnabled");

        taxMeter.tileServerUrl = DriverUtils.getString(commonData, "tileServerUrl", null);
        // Clamped to at least 0.05 km, so a zero or negative "outOfTownKm" becomes 0.05.
        taxMeter.outOfTownKm = Math.max(0.05, DriverUtils.getDoubleOrZero(commonData, "outOfTownKm"));

        String serverUrl = DriverUtils.getStringOrEmpty(commonData, "postmanDomain");
        // ApiClient gets a new base URL only when the domain differs from the stored one,
        // including the first time while serverUrl is still null; an unchanged domain does no
        // work.
        if (tracker.serverUrl == null || !tracker.serverUrl.equals(serverUrl)) {
            tracker.serverUrl = serverUrl;
            ApiClient.setBaseUrl(1, serverUrl);
        }

        // Losing the order stops the meter; newly gaining one resets the trip and clears
        // prizeWarningShown.
        if (!taxMeter.hasActiveOrder) {
            taxMeter.isActive = false;
        }
        else if (!prevHasActiveOrder) {
            taxMeter.prizeWarningShown = false;
            taxMeter.resetTrip(false);
        }

        // Set after every field above is copied; createPayload sends it back as stateUpdated.
        taxMeter.isUpdated = true;

        // bit 4 of the flags suppresses notifications
        if (!isFirstStateUpdate && (flags & 4) == 0) {
            // Only the first matching event is announced, in this priority: order assigned, shift
            // ended, shift started, new offers. For example, a response that both assigns an order
            // and adds an offer plays only the order sound.
            if (taxMeter.hasActiveOrder && !prevHasActiveOrder) {
                DriverUtils.showToastOrNotify(R.string.status_operator_assign, R.raw.snd_order);
            }
            else if (prevOnShift && !taxMeter.onShift) {
                DriverUtils.showToastOrNotify(R.string.status_operator_off_shift, R.raw.snd_default);
            }
            else if (!prevOnShift && taxMeter.onShift) {
                DriverUtils.showToastOrNotify(R.string.status_operator_on_shift, R.raw.snd_default);
            }
            else if (hasNewOffers) {
                CustomApplication.instance.playSound(R.raw.snd_additional);
            }
        }
    }

    /**
     * Replaces target with the parsed src entries and returns true if any parsed id was not among
     * the ids target held before. Old ids {3,5} with new {5,7} return true because of 7; new {3}
     * returns false, since removals alone never count. An empty src clears target and returns
     * false.
     */
    protected static boolean applyOffers(List<ReservedOrder> target, List<Object> src, boolean skipExpired) {
        boolean hasNewOffers = false;
        Set<Integer> oldIds = new HashSet<>();
        for (ReservedOrder offer : target) {
            oldIds.add(offer.id);
        }

        target.clear();
        for (Object offer : src) {
            // skipExpired is passed through to ReservedOrder; applyCommon passes true only for
            // reservedMyOrders.
            ReservedOrder parsedOffer = new ReservedOrder(offer, skipExpired);
            target.add(parsedOffer);
            if (!oldIds.contains(parsedOffer.id)) {
                hasNewOffers = true;
            }
        }
        return hasNewOffers;
    }

    /**
     * Loads the tariff rates and modes, then starts a fresh trip and switches the meter on.
     * handleDriverState runs it after applyActiveOrder, so it reads outOfTownSurcharge from the
     * order just parsed and sets isActive true even if applyActiveOrder set it false for the same
     * response.
     */
    protected static void applyTariff(Object tariffData, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        taxMeter.minimalPrice = DriverUtils.getDoubleOrZero(tariffData, "priceMinimal");
        taxMeter.pricePerKilometer = DriverUtils.getDoubleOrZero(tariffData, "pricePerKilometer");
        taxMeter.modeAfter = DriverUtils.getStringOrEmpty(tariffData, "taxModeAfter");
        taxMeter.pricePerDowntimeMinute = DriverUtils.getDoubleOrZero(tariffData, "pricePerMinuteDowntime");
        taxMeter.minKilometers = DriverUtils.getDoubleOrZero(tariffData, "minKilometers");
        taxMeter.modeBefore = DriverUtils.getStringOrEmpty(tariffData, "taxModeBefore");
        taxMeter.minMinutes = DriverUtils.getDoubleOrZero(tariffData, "minMinutes");
        taxMeter.minSpeedKmh = DriverUtils.getDoubleOrZero(tariffData, "minSpeedInKm");
        taxMeter.pricePerKilometerOot = DriverUtils.getDoubleOrZero(tariffData, "pricePerKilometerOot");
        taxMeter.modeAfterOot = DriverUtils.getStringOrEmpty(tariffData, "taxModeAfterOot");
        taxMeter.pricePerDowntimeMinuteOot = DriverUtils.getDoubleOrZero(tariffData, "pricePerMinuteDowntimeOot");
        taxMeter.rounding = DriverUtils.getDoubleOrZero(tariffData, "rounding");

        taxMeter.resetTrip(true);
        taxMeter.outOfTown = taxMeter.activeOrder.outOfTownSurcharge;
        taxMeter.isActive = true;
    }

    /**
     * Either drops the active order or parses it and, once the client is in the car, merges the
     * server's trip figures into the meter; the meter state is saved in both cases.
     */
    protected static void applyActiveOrder(Object orderData, boolean prevHasActiveOrder, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        Order activeOrder = taxMeter.activeOrder;
        String status = DriverUtils.getStringOrEmpty(orderData, "status");

        // Any status other than "success" drops the active order; only three known statuses raise
        // a notification, and bit value 4 in flags silences them.
        if (!"success".equals(status)) {
            activeOrder.id = 0;
            activeOrder.updated = false;
            taxMeter.hasActiveOrder = false;
            taxMeter.prizeWarningShown = true;

            if ((flags & 4) == 0) {
                if ("finished".equals(status)) {
                    DriverUtils.showToastOrNotify(R.string.active_order_error_finished, R.raw.snd_default);
                }
                else if ("cancelled".equals(status)) {
                    DriverUtils.showToastOrNotify(R.string.active_order_error_cancelled, R.raw.snd_default);
                }
                else if ("removed".equals(status)) {
                    DriverUtils.showToastOrNotify(R.string.active_order_error_removed, R.raw.snd_default);
                }
            }
        }
        else {
            activeOrder.parse(orderData);
            if (!prevHasActiveOrder) {
                // When the order is newly held, the stored edit time starts equal to the order's
                // edit time.
                activeOrder.lastEditedTimestamp = activeOrder.wasEditedTimestamp;
            }

            if (activeOrder.clientSitInCarAt == null) {
                // isActive stays false until the order reports clientSitInCarAt.
                taxMeter.isActive = false;
            }
            else {
                // Each figure only moves up: the larger of the server and local values wins, so
                // local progress is kept. A local 120 s against a server 90 s keeps 120 s, while a
                // server 150 s replaces it. Seconds are multiplied by 1000L as long values before
                // comparing with the millisecond counters.
                if (activeOrder.amount > taxMeter.currentPrice) {
                    taxMeter.currentPrice = activeOrder.amount;
                }
                if ((activeOrder.travelTimeInSeconds * 1000L) > taxMeter.totalTimeMs) {
                    taxMeter.totalTimeMs = (activeOrder.travelTimeInSeconds * 1000L);
                }
                if ((activeOrder.downtimePerTripInSeconds * 1000L) > taxMeter.downtimeMs) {
                    taxMeter.downtimeMs = (activeOrder.downtimePerTripInSeconds * 1000L);
                }
                if (activeOrder.distance > taxMeter.takeGpsInfo(false).totalDistanceKm) {
                    taxMeter.setTotalDistance(activeOrder.distance);
                }
            }
        }

        CustomApplication.instance.taxMeter.saveState();
    }

    /**
     * Records the version that createPayload sends back as parkingsVersion, rebuilds parkingZones
     * from "parkings", drops entries with no points, and then persists the zones.
     */
    protected static void applyParkings(Object parkingsData, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;

        taxMeter.parkingsVersion = DriverUtils.getStringOrEmpty(parkingsData, "version");
        taxMeter.parkingZones.clear();

        for (Object parking : DriverUtils.getList(parkingsData, "parkings")) {
            Area parkingZone = new Area(parking);
            if (!parkingZone.points.isEmpty()) {
                taxMeter.parkingZones.add(parkingZone);
            }
        }
        taxMeter.saveParkings();
    }
}
