/*
 * Keeps the driver app's shared session state: tariff settings, trip counters, a GPS accumulator,
 * order lists, parking zones and many screen flags. GPS fixes enter through updateGps and
 * setTotalDistance, and readers take a snapshot with takeGpsInfo. These methods and resetTrip lock
 * the gpsInfo object, so distance, speed and the update flag change together. toJson and
 * restoreFromJson turn the tariff, trip counters, active order and GPS data into one JSON object,
 * which saveState and loadState keep under a single preferences key. Parking polygons are stored
 * under separate keys, and resetOrder, resetAll and stopTaxi each clear more than the one before.
 */
package org.zalnevex.taxi.driver.model;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TaxMeter {

	// ~ Classes
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public static class GpsInfo {

		/**
		 * Last fix passed to updateGps; toJson saves it under "prevLocation".
		 */
		public volatile Location location = null;

		/**
		 * Kilometres added up by updateGps, which skips the distance of a fix while the meter is
		 * paused.
		 */
		public volatile double totalDistanceKm = 0;

		/**
		 * Smoothed speed: updateGps moves it toward each reported speed, and takeGpsInfo(true)
		 * decays it when no fix came in between.
		 */
		public volatile double avgSpeedKmh = 0;

		/**
		 * Set by updateGps and cleared by takeGpsInfo(true), so it tells whether a fix arrived
		 * since the last clearing snapshot.
		 */
		public volatile boolean isUpdated = false;

		public void reset() {

			this.location = null;
			this.totalDistanceKm = 0;
			this.avgSpeedKmh = 0;
			this.isUpdated = false;
		}

		/**
		 * Reads the map written by toJson. The Location is rebuilt only from provider, latitude,
		 * longitude and time, so its other properties start from the Location defaults. A failure
		 * while rebuilding it is logged, and the three remaining fields are still read.
		 */
		public void restoreFromJson(Object o) {

			if (DriverUtils.hasValue(o, "prevLocation")) {
				HashMap m = DriverUtils.getMap(o, "prevLocation");

				try {
					this.location =
					    new Location(DriverUtils.getStringOrEmpty(m, "provider"));

					this.location.setLatitude(DriverUtils.getDoubleOrZero(m, "latitude"));
					this.location.setLongitude(DriverUtils.getDoubleOrZero(m, "longitude"));
					this.location.setTime(DriverUtils.getLongOrZero(m, "time"));
				}
				catch (Exception e) {
					DriverUtils.logError(e);
				}
			}

			this.totalDistanceKm =
			    DriverUtils.getDoubleOrZero(o, "totalDistanceInKm");
			this.avgSpeedKmh = DriverUtils.getDoubleOrZero(o, "avgSpeedInKm");
			this.isUpdated = DriverUtils.getBooleanOrFalse(o, "updated");
		}

		/**
		 * Field-by-field copy; the Location object is shared with the source, not duplicated.
		 */
		public void copyFrom(GpsInfo info) {

			this.location = info.location;
			this.totalDistanceKm = info.totalDistanceKm;
			this.avgSpeedKmh = info.avgSpeedKmh;
			this.isUpdated = info.isUpdated;
		}

		/**
		 * The key names must stay in step with restoreFromJson; "prevLocation" is written only
		 * when a fix exists.
		 */
		public JSONObject toJson() {

			JSONObject m = new JSONObject();

			if (this.location != null) {
				JSONObject lm = new JSONObject();

				lm.put("provider", this.location.getProvider());
				lm.put("latitude", this.location.getLatitude());
				lm.put("longitude", this.location.getLongitude());
				lm.put("time", this.location.getTime());

				m.put("prevLocation", lm);
			}

			m.put("totalDistanceInKm", this.totalDistanceKm);
			m.put("avgSpeedInKm", this.avgSpeedKmh);
			m.put("updated", this.isUpdated);
			return m;
		}
	}

	// ~ Instance variables
	// //////////////////////////////////////////////////////////////////////////////

	public int selectedIndex = -1;
	/**
	 * Two slots; only index 1 is written by toJson and read back by restoreFromJson.
	 */
	public String[] postmanServerUrls = new String[2];
	/**
	 * Parallel to postmanServerUrls; again only index 1 is persisted.
	 */
	public String[] postmanServerAuths = new String[2];
	public String login = "";
	public String password = "";

	public String serverAddress = "";
	public String fullName = "";

	public boolean authErrorShown = false;
	public boolean hasConnection = true;

	/**
	 * Cleared to 0 by resetAll.
	 */
	public int userId = 0;
	/**
	 * The server clock in seconds from the last sync reply.
	 */
	public int serverTimeSec = 0;

	/**
	 * Set to null by resetAll.
	 */
	public String authToken = null;
	public int cityId = 0;
	public int cityIndex = 0;

	/**
	 * The tariff fields from here to rounding are saved by toJson under keys prefixed "tax".
	 */
	public double minimalPrice = 0;
	public double pricePerKilometer = 0;
	public double pricePerDowntimeMinute = 0;
	public double pricePerKilometerOot = 0;
	public double pricePerDowntimeMinuteOot = 0;
	public double minKilometers = 0;
	public double minMinutes = 0;
	public double minSpeedKmh = 0;
	/**
	 * "or" is also the fallback restoreFromJson uses for the three mode fields.
	 */
	public String modeBefore = "or";
	public String modeAfter = "or";
	public String modeAfterOot = "or";
	public double rounding = 0;
	/**
	 * Together with hasActiveOrder and activeOrder.updated, decides whether restoreFromJson
	 * restarts lastTickMs and whether TrackPoint reports an order status.
	 */
	public boolean isUpdated = false;
	public boolean onShift = false;
	public boolean hasActiveOrder = false;

	public boolean hasPreassignedOrder = false;

	public List<ReservedOrder> acceptedOrders = new CopyOnWriteArrayList<ReservedOrder>(
	    );
	public List<ReservedOrder> reservedOrders = new CopyOnWriteArrayList<ReservedOrder>();
	public List<ReservedOrder> reservedMyOrders = new CopyOnWriteArrayList<ReservedOrder>(
	    );

	public Order activeOrder = new Order();
	public PendingOrder preassignedOrder = new PendingOrder();
	public Estimate finishedOrder = new Estimate();

	public int carsAtParking = 0;
	public int positionAtParking = 0;
	public String callsign = "";

	public double balance = 0;
	public boolean prizeWarningShown = true;
	public List<TimedFlag> answeredPreassignedOrders = new CopyOnWriteArrayList<TimedFlag>();

	/**
	 * While true, updateGps still records the location and speed but adds no distance.
	 */
	public boolean isPaused = false;
	/**
	 * Set together with the GPS total by setTotalDistance and zeroed by resetTrip.
	 */
	public double prevDistanceKm = 0;
	/**
	 * A SystemClock.elapsedRealtime value. It is not saved; resetTrip sets it, and restoreFromJson
	 * sets it to the current time only when the meter and the order are both live.
	 */
	public long lastTickMs = 0;

	public volatile boolean  isActive = false;
	public volatile long     totalTimeMs = 0;
	public volatile long     downtimeMs = 0;
	public volatile double   currentPrice = 0;
	public volatile boolean  outOfTown = false;
	/**
	 * The lock object for all GPS updates and snapshots.
	 */
	public volatile GpsInfo  gpsInfo = new GpsInfo();
	/**
	 * Reused buffer that takeGpsInfo returns. Every call overwrites it, so an earlier result
	 * changes under the caller.
	 */
	protected GpsInfo gpsInfoCopy = new GpsInfo();

	public volatile boolean isInForeground = false;
	public String pendingNotificationText = null;
	public boolean carKindsReceived = false;

	public ArrayList<Zone> carKinds = new ArrayList<Zone>();
	public ZoneSnapshot queueSnapshot = new ZoneSnapshot();
	public LinkedList<DriverStatus> driversOnMap = new LinkedList<DriverStatus>();
	public LinkedList<Driver> parkingDrivers = new LinkedList<Driver>();

	public int selectedParkingId = 0;
	public Zone selectedCarKind = null;

	public boolean showDiscountRejection = true;
	public boolean alternativeQueueAlgorithm = false;

	public double serverLatitude = 0;
	public double serverLongitude = 0;

	public String parkingsVersion = "";
	public int alternativeTimePassedSec = -1;
	public LinkedList<Area> parkingZones = new LinkedList<Area>();
	public Area currentZone = null;
	public boolean referralsEnabled = false;

	public String tileServerUrl = null;
	/**
	 * Also the floor restoreFromJson applies to the saved value.
	 */
	public double outOfTownKm = 0.05;
	public String userSubtype = "";
	public ArrayList<Operator> threats = new ArrayList<Operator>();
	public HashSet<Integer> announcedThreatIds = new HashSet<Integer>();
	public int threatDriverId = 0;
	public boolean isHelpingInTrouble = false;
	public boolean isTroubleShown = false;
	public ArrayList<Operator> threatHelpers = new ArrayList<Operator>();
	public ArrayList<Message> messages = new ArrayList<Message>();
	public boolean isMessageDialogShown = false;
	public boolean messageHistoryRequested = false;
	public boolean feedbackItemsRequested = false;
	public int errorCount = 0;
	public int retryAttempts = 0;
	/**
	 * Filled lazily by getFeedbackList, one list per topic.
	 */
	protected HashMap<String, ArrayList<Feedback>> feedbackByTopic =
	    new HashMap<String, ArrayList<Feedback>>();
	public ArrayList<String> feedbackTypeNames = new ArrayList<String>();
	public ArrayList<String> feedbackTypeIds = new ArrayList<String>();
	public ArrayList<String> feedbackCategories = new ArrayList<String>();
	public Location lastLocation = null;
	public double bearing = 0;
	public ArrayList<OrderSummary> historyEntries = new ArrayList<OrderSummary>();
	public boolean ordersHistoryRequested = false;

	// ~ Methods
	// ////////////////////////////////////////////////////////////////////////////////////////////

	protected JSONObject toJson() {

		// Each key here must match the key restoreFromJson reads, or that value is lost across a
		// save and load.
		JSONObject m = new JSONObject();

		m.put("taxPriceMinimal", this.minimalPrice);
		m.put("taxPricePerKilometer", this.pricePerKilometer);
		m.put("taxPricePerMinuteDowntime", this.pricePerDowntimeMinute);
		m.put("taxPricePerKilometerOot", this.pricePerKilometerOot);
		m.put("taxPricePerMinuteDowntimeOot", this.pricePerDowntimeMinuteOot);
		m.put("taxMinKilometers", this.minKilometers);
		m.put("taxMinMinutes", this.minMinutes);
		m.put("taxMinSpeedInKm", this.minSpeedKmh);
		m.put("taxModeBefore", this.modeBefore);
		m.put("taxModeAfter", this.modeAfter);
		m.put("taxModeAfterOot", this.modeAfterOot);
		m.put("taxRounding", this.rounding);
		m.put("updated", this.isUpdated);
		m.put("onShift", this.onShift);
		m.put("hasActiveOrder", this.hasActiveOrder);

		m.put("taxIsPaused", this.isPaused);
		m.put("taxPrevDistanceInKm", this.prevDistanceKm);
		m.put("taxIsActive", this.isActive);
		m.put("taxTotalTimeInMilliseconds", this.totalTimeMs);
		m.put("taxDowntimeInMilliseconds", this.downtimeMs);
		m.put("taxCurrentPrice", this.currentPrice);
		m.put("taxOutOfTown", this.outOfTown);

		m.put("showRejectionOfDiscount", this.showDiscountRejection);

		// Only the second server slot is stored.
		m.put("postmanServerUrl", this.postmanServerUrls[1]);
		m.put("postmanServerAuth", this.postmanServerAuths[1]);

		m.put("cityId", this.cityId);

		m.put("tileServerUrl", this.tileServerUrl);

		m.put("outOfTownKm", this.outOfTownKm);

		// The order and the GPS data are nested as their own JSON objects.
		m.put("activeOrder", this.activeOrder.toMap());
		m.put("taxGpsInfoPrimary", this.gpsInfo.toJson());

		return m;
	}

	/**
	 * Looks up the list for the topic, and on a miss creates an empty list and stores it. Callers
	 * therefore always get a non-null list, and anything they add is there on the next call. A
	 * null topic is allowed as a HashMap key.
	 */
	public ArrayList<Feedback> getFeedbackList(String topic) {

		ArrayList<Feedback> l = feedbackByTopic.get(topic);

		if (l == null) {
			l = new ArrayList<Feedback>();
			feedbackByTopic.put(topic, l);
		}

		return l;
	}

	public void setTotalDistance(double km) {

		// Both values change under the GPS lock, so a snapshot never sees one updated without the
		// other.
		synchronized (this.gpsInfo) {
			this.gpsInfo.totalDistanceKm = km;
			this.prevDistanceKm = km;
		}
	}

	/**
	 * Records a fix and smooths the speed. If the reported speed differs from the average by more
	 * than 1 km/h, the average moves 70% of the way: an average of 40 and a reading of 50 give 40
	 * + 7 = 47. A smaller gap is taken as is: 40 and 40.6 give 40.6.
	 */
	public void updateGps(Location location, double distance, double speedKmh) {

		synchronized (this.gpsInfo) {
			this.gpsInfo.location = location;

			if (!this.isPaused)
				this.gpsInfo.totalDistanceKm += distance;

			double delta = speedKmh - this.gpsInfo.avgSpeedKmh;

			if (delta < -1 || delta > +1) {
				delta *= 0.7;

				this.gpsInfo.avgSpeedKmh += delta;
			}
			else
				this.gpsInfo.avgSpeedKmh = speedKmh;

			this.gpsInfo.isUpdated = true;
		}
	}

	/**
	 * Reverses toJson. Key names must match, and postman slot 1 and tileServerUrl fall back to
	 * null.
	 */
	protected void restoreFromJson(Object o) {

		minimalPrice = DriverUtils.getDoubleOrZero(o, "taxPriceMinimal");
		pricePerKilometer =
		    DriverUtils.getDoubleOrZero(o, "taxPricePerKilometer");
		pricePerDowntimeMinute =
		    DriverUtils.getDoubleOrZero(o, "taxPricePerMinuteDowntime");
		pricePerKilometerOot =
		    DriverUtils.getDoubleOrZero(o, "taxPricePerKilometerOot");
		pricePerDowntimeMinuteOot =
		    DriverUtils.getDoubleOrZero(o, "taxPricePerMinuteDowntimeOot");
		minKilometers = DriverUtils.getDoubleOrZero(o, "taxMinKilometers");
		minMinutes = DriverUtils.getDoubleOrZero(o, "taxMinMinutes");
		minSpeedKmh = DriverUtils.getDoubleOrZero(o, "taxMinSpeedInKm");
		modeBefore = DriverUtils.getString(o, "taxModeBefore", "or");
		modeAfter = DriverUtils.getString(o, "taxModeAfter", "or");
		modeAfterOot = DriverUtils.getString(o, "taxModeAfterOot", "or");
		rounding = DriverUtils.getDouble(o, "taxRounding", 0.0);
		isUpdated = DriverUtils.getBooleanOrFalse(o, "updated");
		onShift = DriverUtils.getBooleanOrFalse(o, "onShift");
		hasActiveOrder = DriverUtils.getBooleanOrFalse(o, "hasActiveOrder");

		isPaused = DriverUtils.getBooleanOrFalse(o, "taxIsPaused");
		prevDistanceKm =
		    DriverUtils.getDoubleOrZero(o, "taxPrevDistanceInKm");
		isActive = DriverUtils.getBooleanOrFalse(o, "taxIsActive");
		totalTimeMs =
		    DriverUtils.getLongOrZero(o, "taxTotalTimeInMilliseconds");
		downtimeMs =
		    DriverUtils.getLongOrZero(o, "taxDowntimeInMilliseconds");
		currentPrice = DriverUtils.getDoubleOrZero(o, "taxCurrentPrice");
		outOfTown = DriverUtils.getBooleanOrFalse(o, "taxOutOfTown");

		showDiscountRejection =
		    DriverUtils.getBooleanOrFalse(o, "showRejectionOfDiscount");

		postmanServerUrls[1] =
		    DriverUtils.getString(o, "postmanServerUrl", null);
		postmanServerAuths[1] =
		    DriverUtils.getString(o, "postmanServerAuth", null);

		cityId = DriverUtils.getIntOrZero(o, "cityId");
		tileServerUrl = DriverUtils.getString(o, "tileServerUrl", null);

		// Values below 0.05, including a missing or zero entry, become 0.05; a saved 0.2 is kept
		// as 0.2.
		outOfTownKm =
		    Math.max(0.05, DriverUtils.getDoubleOrZero(o, "outOfTownKm"));

		activeOrder.parse(DriverUtils.getMap(o, "activeOrder"));
		gpsInfo.restoreFromJson(DriverUtils.getMap(o, "taxGpsInfoPrimary"));

		// Restarts the tick clock at the current moment only when the meter was running for a
		// live, updated order.
		if (this.isActive && this.isUpdated && this.hasActiveOrder &&
		    this.activeOrder.updated)
			this.lastTickMs = SystemClock.elapsedRealtime();
	}

	/**
	 * The trip starts from the minimal price or from 0. The distance, the time counters and the
	 * GPS data are cleared, under the gpsInfo lock so that a fix arriving meanwhile is not half kept.
	 */
	public void resetTrip(boolean setMinimalPrice) {

		synchronized (this.gpsInfo) {
			this.prevDistanceKm = 0;
			// The time counters begin from this instant.
			this.lastTickMs = SystemClock.elapsedRealtime();
			this.totalTimeMs = 0;
			this.downtimeMs = 0;
			this.currentPrice = (setMinimalPrice ? this.minimalPrice : 0);
			this.gpsInfo.reset();
		}
	}

	/**
	 * Each zone becomes {"id", "coordinates"}, where coordinates is a list of [lon, lat] pairs
	 * with longitude first.
	 */
	protected JSONArray parkingsToJson() {

		JSONArray a = new JSONArray();

		for (Area z : this.parkingZones) {
			JSONArray ra = new JSONArray();

			for (Coordinate c : z.points) {
				JSONArray rc = new JSONArray();

				rc.add(c.lon);
				rc.add(c.lat);

				ra.add(rc);
			}

			JSONObject m = new JSONObject();

			m.put("id", z.id);
			m.put("coordinates", ra);

			a.add(m);
		}

		return a;
	}

	/**
	 * Copies the live GPS data into gpsInfoCopy under the lock. With clear set, a pending update
	 * flag is consumed. If no fix came since the last clearing call, the speed decays by 20%
	 * instead, as in 10 → 8 → 6.4, and becomes exactly 0 once it falls below 0.001. With clear
	 * false nothing changes.
	 */
	public GpsInfo takeGpsInfo(boolean clear) {

		synchronized (this.gpsInfo) {

			this.gpsInfoCopy.copyFrom(this.gpsInfo);

			if (clear) {

				if (this.gpsInfo.isUpdated)
					this.gpsInfo.isUpdated = false;
				else {

					this.gpsInfo.avgSpeedKmh *= 0.8;

					if (this.gpsInfo.avgSpeedKmh < 0.001)
						this.gpsInfo.avgSpeedKmh = 0;
				}
			}
		}

		return this.gpsInfoCopy;
	}

	/**
	 * Replaces the zones, building one Area from each list element. If building fails midway the
	 * list is left partly filled, and loadParkings empties it in its catch block.
	 */
	protected void restoreParkings(Object o) {

		this.parkingZones.clear();

		for (Object v : DriverUtils.toList(o))
			this.parkingZones.add(new Area(v));
	}

	/**
	 * Изменить адрес сервера.
	 *
	 * @param address адрес сервера.
	 */
	public void setServerUrl(String address) {

		SharedPreferences p = CustomApplication.instance.getPreferences();

		final String s = p.getString(R.string.key_server, "");

		if (!s.equals(address))
			clearParkings();

		SharedPreferences.Editor e = p.edit();

		e.putString(R.string.key_server, address);

		// commit is synchronous and returns false if the write failed; a toast then tells the
		// user.
		if (!e.commit())
			DriverUtils.showToast(R.string.common_write_error);
	}

	/**
	 * Writes the whole toJson snapshot under one preferences key.
	 */
	public void saveState() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		SharedPreferences.Editor e = p.edit();
		e.putString(R.string.key_shared_data, this.toJson().toString());
		if (!e.commit())
			DriverUtils.showToast(R.string.common_write_error);
	}

	/**
	 * Nothing happens when no snapshot is stored or it is empty. If parsing or restoring throws,
	 * resetOrder runs, which also wipes the stored snapshot.
	 */
	public void loadState() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		final String serialized = p.getString(R.string.key_shared_data, null);
		if (serialized != null && serialized.length() > 0) {
			try {
				this.restoreFromJson(org.json.simple.JSONValue.parseWithException(serialized));
			}
			catch (Exception e) {
				this.resetOrder();
			}
		}
	}

	public void clearSavedState() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		SharedPreferences.Editor e = p.edit();
		e.putString(R.string.key_shared_data, null);
		if (!e.commit())
			DriverUtils.showToast(R.string.common_write_error);
	}

	/**
	 * The version string and the geometry are written in one commit; currentZone is dropped so it
	 * is found again against the saved zones.
	 */
	public void saveParkings() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		SharedPreferences.Editor e = p.edit();
		e.putString(R.string.key_parkings_version, this.parkingsVersion);
		e.putString(R.string.key_parkings_geometry, this.parkingsToJson()
		    .toString());
		this.currentZone = null;
		if (!e.commit())
			DriverUtils.showToast(R.string.common_write_error);
	}

	/**
	 * Reads the version and the geometry. An empty or missing geometry, or one that fails to
	 * parse, leaves parkingZones empty, and parse errors are logged.
	 */
	public void loadParkings() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		this.parkingsVersion =
		    p.getString(R.string.key_parkings_version, "");
		final String serialized = p.getString(R.string.key_parkings_geometry, null);
		this.currentZone = null;
		if (serialized != null && serialized.length() > 0) {
			try {
				this.restoreParkings(org.json.simple.JSONValue.parseWithException(serialized));
			}
			catch (Exception e) {
				this.parkingZones.clear();
				DriverUtils.logError(e);
			}
		}
		else
			this.parkingZones.clear();
	}

	/**
	 * Writes empty strings, which loadParkings treats as no geometry. The in-memory parkingZones
	 * list is left as is.
	 */
	public void clearParkings() {

		SharedPreferences p = CustomApplication.instance.getPreferences();
		SharedPreferences.Editor e = p.edit();
		e.putString(R.string.key_parkings_version, "");
		e.putString(R.string.key_parkings_geometry, "");
		this.currentZone = null;
		if (!e.commit())
			DriverUtils.showToast(R.string.common_write_error);
	}

	/**
	 * Сброс данных о работающем заказе.
	 */
	public void resetOrder() {

		this.isUpdated = false;
		this.carKindsReceived = false;
		this.hasActiveOrder = false;
		this.activeOrder.id = 0;
		this.activeOrder.updated = false;
		this.authErrorShown = false;
		this.hasConnection = true;

		this.isHelpingInTrouble = false;
		this.messages = new ArrayList<Message>();
		this.isMessageDialogShown = false;
		this.messageHistoryRequested = false;
		this.feedbackItemsRequested = false;
		this.errorCount = 0;
		this.retryAttempts = 0;

		// Also removes the persisted snapshot, so a later loadState restores nothing.
		this.clearSavedState();
		this.messages = new ArrayList<Message>();
	}

	/**
	 * This also clears the auth token and the user id, then everything resetOrder clears.
	 */
	public void resetAll() {

		this.authToken = null;
		this.userId = 0;
		this.resetOrder();
	}

	/**
	 * Turns the meter off, forgets the server address, then runs resetAll, which clears the login
	 * data and the order state.
	 */
	public void stopTaxi() {

		this.isActive = false;
		this.serverAddress = "";

		this.resetAll();
	}
}
