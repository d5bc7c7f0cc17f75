// Stand-in for the servers the app talks to (not the real dispatch server): the in-memory state
// and the rules behind driverApi/* and message/*, seeded from seed.json. Written for the tests and
// the README's start; DispatchServer puts it on HTTP.
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class DispatchState {
    /** A server-side error: the app reads {"error": code, "additional": text}. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final String code;
        public final String additional;
        public final int httpStatus;

        public ApiError(String code, String additional, int httpStatus) {
            super(code);
            this.code = code;
            this.additional = additional;
            this.httpStatus = httpStatus;
        }
    }

    public static class Driver {
        public int id, carKindId, cityId;
        public String login, password, callsign, fullName, phone, car, carShortcut, company;
        public boolean brigadier, blocked;
        public double balance;
        public String token;
        public boolean onShift, underThreat, hasCoords;
        public long shiftStartedAt, queueSince, threatAt, coordsAt, parkingSince;
        public double lat, lon;
        public int parkingId, helpingId, activeOrderId;
        public final Set<Integer> refused = new HashSet<>();
        public final Map<Integer, Long> offers = new LinkedHashMap<>();
        /** Finished and cancelled orders as ordersHistory sends them, oldest first. */
        public final List<JSONObject> history = new ArrayList<>();
        public final Set<Integer> delivered = new HashSet<>();
        public final Set<Integer> votes = new HashSet<>();
        /** The points updateCoordinates brought, oldest first. */
        public final List<JSONObject> track = new ArrayList<>();
    }

    public static class Order {
        public int id, cityId, carKindId, driverId, assignedTo, travelTime, downtime;
        public String addressFrom, addressFromNote, note, phone, smsStatus = "", cancellationReason = "";
        /** waiting, taken (a reserved order held by a driver), assigned, arrived, active, finished. */
        public String status = "waiting";
        public List<String> addressesTo, options, carOptions;
        public double lat, lon, amount, distance, prizeAmount;
        public boolean outOfTown;
        public long createdAt, reservedAt, takenAt, arrivedAt, sitInCarAt, finishedAt;
        /** When the dispatcher last changed the order after it was created (0: never). */
        public long editedAt;
    }

    public static class Message {
        public int id, orderId, senderId, senderCityId;
        public String text, senderInfo;
        public long sentAt, expiresAt;
        public final List<String> types = new ArrayList<>();
        public final Set<Integer> recipients = new HashSet<>();
    }

    public final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> carKinds = new LinkedHashMap<>();
    public final List<JSONObject> parkings = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<JSONObject> invites = new ArrayList<>();
    protected final JSONObject seed;
    protected String baseUrl = "";
    protected int nextId = 1;

    public DispatchState(JSONObject seed) {
        this.seed = seed;
        long now = now();
        for (Object o : list(seed, "carKinds")) {
            carKinds.put(num(o, "id").intValue(), (JSONObject) o);
        }
        for (Object o : list(seed, "parkings")) {
            parkings.add((JSONObject) o);
        }
        for (Object o : list(seed, "drivers")) {
            Driver d = new Driver();
            d.id = num(o, "id").intValue();
            d.login = str(o, "login");
            d.password = str(o, "password");
            d.callsign = str(o, "callsign");
            d.fullName = str(o, "fullName");
            d.carKindId = num(o, "carKindId").intValue();
            d.cityId = num(o, "cityId").intValue();
            d.phone = str(o, "phone");
            d.brigadier = Boolean.TRUE.equals(((JSONObject) o).get("brigadier"));
            d.blocked = Boolean.TRUE.equals(((JSONObject) o).get("blocked"));
            d.balance = num(o, "balance").doubleValue();
            d.car = str(o, "car");
            d.carShortcut = str(o, "carShortcut");
            d.company = str(o, "company");
            drivers.put(d.id, d);
        }
        for (Object o : list(seed, "orders")) {
            Order r = new Order();
            r.id = num(o, "id").intValue();
            r.cityId = num(o, "cityId").intValue();
            r.carKindId = num(o, "carKindId").intValue();
            r.assignedTo = num(o, "assignedTo").intValue();
            r.createdAt = now - 60 * num(o, "createdMinutesAgo").longValue();
            r.reservedAt = num(o, "reservedInMinutes").longValue() == 0 ? 0 : now + 60 * num(o, "reservedInMinutes").longValue();
            r.addressFrom = str(o, "addressFrom");
            r.addressFromNote = str(o, "addressFromNote");
            r.note = str(o, "note");
            r.phone = str(o, "phone");
            r.addressesTo = strings(list(o, "addressesTo"));
            r.options = strings(list(o, "options"));
            r.carOptions = strings(list(o, "carOptions"));
            r.outOfTown = r.options.contains("outOfTown");
            r.lat = num(o, "lat").doubleValue();
            r.lon = num(o, "lon").doubleValue();
            orders.put(r.id, r);
        }
    }

    /** Answers one API call: path is "driverApi/<method>" or "message/<method>". */
    public synchronized Object call(String path, JSONObject req) {
        if (path.equals("driverApi/login")) {
            return login(str(req, "login"), str(req, "password"));
        }
        Driver d = byToken(str(req, path.startsWith("message/") ? "token" : "authorization"));
        if (d == null) {
            throw new ApiError("LoginError", null, 401);
        }
        switch (path) {
            case "driverApi/info": return info(d, req);
            case "driverApi/shift": return shift(d, str(req, "action"));
            case "driverApi/orderTake": return orderTake(d, order(req));
            case "driverApi/orderRefuse": return orderRefuse(d, order(req), str(req, "reason"));
            case "driverApi/orderArrived": return orderStage(d, order(req), "arrived");
            case "driverApi/orderActivate": return orderStage(d, order(req), "active");
            case "driverApi/orderFinish": return orderFinish(d, order(req), req);
            case "driverApi/ordersHistory": return page(reversed(d.history), req, 5);
            case "driverApi/underThreat":
                d.underThreat = true;
                d.threatAt = now();
                return status("success");
            case "driverApi/driverHelp": return driverHelp(d, str(req, "action"), num(req, "driverUnderThreatId").intValue());
            case "driverApi/invite": return invite(d, str(req, "phone"));
            case "driverApi/feedbackInfo":
                return obj("categories", seed.get("feedbackCategories"), "types", seed.get("feedbackTypes"));
            case "driverApi/feedbackItems": return obj("items", page(feedbackOfType(str(req, "type")), req, 5));
            case "driverApi/feedbackAdd": return feedbackAdd(d, req);
            case "driverApi/feedbackVote": return feedbackVote(d, num(req, "itemId").intValue(), num(req, "value").intValue());
            case "message/send": return messageSend(d, req);
            case "message/grab": return messageGrab(d);
            case "message/grab-all": return messageGrabAll(d, num(req, "offset").intValue());
            default: throw new ApiError("UnknownMethodError", path, 404);
        }
    }

    // ---------------------------------------------------------------------------------------------
    protected Object login(String login, String password) {
        for (Driver d : drivers.values()) {
            if (d.login.equals(login) && d.password.equals(password)) {
                if (d.blocked) {
                    throw new ApiError("UserBlockedError", null, 200);
                }
                d.token = UUID.randomUUID().toString();
                return obj("userId", d.id, "authorization", d.token, "fullName", d.fullName);
            }
        }
        throw new ApiError("LoginError", null, 200);
    }

    protected Object shift(Driver d, String action) {
        if ("create".equals(action)) {
            if (!carKinds.containsKey(d.carKindId)) {
                throw new ApiError("CarRequiredError", null, 200);
            }
            if (!d.onShift) {
                d.onShift = true;
                d.shiftStartedAt = d.queueSince = now();
            }
        } else if ("finish".equals(action)) {
            if (d.activeOrderId != 0) {
                throw new ApiError("ActiveOrderError", null, 200);
            }
            d.onShift = false;
        } else {
            throw new ApiError("ValidationError", "action", 200);
        }
        return status("success");
    }

    protected Object orderTake(Driver d, Order o) {
        if (o == null || !"waiting".equals(o.status) || (o.assignedTo != 0 && o.assignedTo != d.id)) {
            return status("alreadyAssigned");
        }
        if (!d.onShift || o.cityId != d.cityId || o.carKindId != d.carKindId) {
            throw new ApiError("DriverNotSuitable", null, 200);
        }
        long now = now();
        o.driverId = d.id;
        o.takenAt = now;
        if (o.reservedAt - now > 60 * num(seed, "reservedLeadMinutes").longValue()) {
            o.status = "taken";
            return status("success");
        }
        if (d.activeOrderId != 0) {
            o.driverId = 0;
            return status("hasActiveOrder");
        }
        o.status = "assigned";
        d.activeOrderId = o.id;
        return status("success");
    }

    protected Object orderRefuse(Driver d, Order o, String reason) {
        if (o == null) {
            return status("notFound");
        }
        d.refused.add(o.id);
        if (o.driverId == d.id && !"finished".equals(o.status)) {
            o.cancellationReason = reason == null ? "" : reason;
            d.history.add(summary(o, "cancelled"));
            o.status = "waiting";
            o.driverId = 0;
            o.arrivedAt = o.sitInCarAt = 0;
            o.amount = o.distance = o.prizeAmount = 0;
            o.travelTime = o.downtime = 0;
            o.smsStatus = "";
            if (d.activeOrderId == o.id) {
                d.activeOrderId = 0;
                d.queueSince = now();
            }
        } else if (!"waiting".equals(o.status)) {
            return status("notFound");
        }
        return status("success");
    }

    protected Object orderStage(Driver d, Order o, String stage) {
        if (o == null || o.id != d.activeOrderId) {
            throw new ApiError("OrderNotFoundError", null, 200);
        }
        if (stage.equals("arrived") && o.status.equals("assigned")) {
            o.status = stage;
            o.arrivedAt = now();
            o.smsStatus = "delivered";
        } else if (stage.equals("active") && !o.status.equals("active")) {
            o.status = stage;
            o.sitInCarAt = now();
        } else if (!o.status.equals(stage)) {
            throw new ApiError("OrderStateError", o.status, 200);
        }
        return status("success");
    }

    protected Object orderFinish(Driver d, Order o, JSONObject req) {
        if (o == null || o.id != d.activeOrderId || !"active".equals(o.status)) {
            return status("notActive");
        }
        o.amount = num(req, "amount").doubleValue();
        o.travelTime = num(req, "travelTime").intValue();
        o.downtime = num(req, "downtimePerTrip").intValue();
        o.distance = num(req, "distance").doubleValue();
        o.prizeAmount = num(req, "prizeAmount").doubleValue();
        o.status = "finished";
        o.finishedAt = now();
        d.history.add(summary(o, "finished"));
        d.balance -= o.amount * num(seed, "commissionPercent").doubleValue() / 100;
        d.activeOrderId = 0;
        d.queueSince = o.finishedAt;
        return status("success");
    }

    protected Object driverHelp(Driver d, String action, int threatenedId) {
        if ("helping".equals(action)) {
            Driver t = drivers.get(threatenedId);
            if (t == null || !underThreat(t)) {
                throw new ApiError("ThreatNotFoundError", null, 200);
            }
            d.helpingId = threatenedId;
        } else {
            d.helpingId = 0;
        }
        return status("success");
    }

    protected Object invite(Driver d, String phone) {
        String p = phone == null ? "" : phone.replaceAll("[\\s()-]", "");
        if (!p.matches("\\+\\d{10,14}")) {
            throw new ApiError("InvalidPhoneError", null, 200);
        }
        for (Driver other : drivers.values()) {
            if (p.equals(other.phone)) {
                throw new ApiError("UserAlreadyExistsError", null, 200);
            }
        }
        for (JSONObject i : invites) {
            if (p.equals(i.get("phone"))) {
                throw new ApiError("UserAlreadyExistsError", null, 200);
            }
        }
        boolean routed = false;
        for (String code : strings(list(seed, "smsCountryCodes"))) {
            routed |= p.startsWith(code);
        }
        if (!routed) {
            throw new ApiError("SmsSendError", "no SMS route to " + p.substring(0, 3), 200);
        }
        invites.add(obj("phone", p, "invitedBy", d.id, "at", now()));
        return status("success");
    }

    protected Object feedbackAdd(Driver d, JSONObject req) {
        String type = str(req, "type");
        String typeName = null;
        for (Object t : list(seed, "feedbackTypes")) {
            if (str(t, "id").equals(type)) {
                typeName = str(t, "name");
            }
        }
        boolean knownCategory = false;
        for (Object c : list(seed, "feedbackCategories")) {
            knownCategory |= str(c, "name").equals(str(req, "category"));
        }
        if (typeName == null || !knownCategory || str(req, "shortDescription").trim().isEmpty()) {
            throw new ApiError("ValidationError", typeName == null ? "type" : !knownCategory ? "category" : "shortDescription", 200);
        }
        feedback.add(obj("id", nextId++, "yesCount", 0, "noCount", 0, "category", str(req, "category"),
                "date", format("dd.MM.yyyy HH:mm", now()), "description", str(req, "description"),
                "authorFullName", d.fullName, "shortDescription", str(req, "shortDescription"),
                "status", "new", "statusDisplay", "New", "type", type, "typeDisplay", typeName, "authorId", d.id));
        return status("success");
    }

    protected Object feedbackVote(Driver d, int itemId, int value) {
        for (JSONObject item : feedback) {
            if (num(item, "id").intValue() == itemId) {
                if (!d.votes.add(itemId)) {
                    return status("alreadyVoted");
                }
                String key = value == 1 ? "yesCount" : "noCount";
                item.put(key, num(item, key).intValue() + 1);
                return status("success");
            }
        }
        throw new ApiError("NotFoundError", null, 200);
    }

    protected List<JSONObject> feedbackOfType(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : feedback) {
            if (item.get("type").equals(type)) {
                out.add(item);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    protected Object messageSend(Driver d, JSONObject req) {
        if (str(req, "text").trim().isEmpty()) {
            throw new ApiError("ValidationError", "text", 200);
        }
        Message m = new Message();
        m.id = nextId++;
        m.text = str(req, "text");
        m.sentAt = now();
        m.expiresAt = m.sentAt + 60 * (num(req, "lifePeriod").longValue() == 0 ? 60 : num(req, "lifePeriod").longValue());
        m.orderId = num(req.get("meta"), "orderId").intValue();
        m.senderId = d.id;
        m.senderCityId = d.cityId;
        m.senderInfo = d.fullName + " (" + d.callsign + ")";
        Object query = req.get("query");
        m.types.addAll(strings(list(query, "type")));
        int cityId = num(query, "cityId").intValue();
        for (Driver r : drivers.values()) {
            if (r != d && m.types.contains("driver") && (cityId == 0 || r.cityId == cityId)) {
                m.recipients.add(r.id);
            }
        }
        messages.add(m);
        return obj("id", m.id, "sentAtTimestamp", m.sentAt);
    }

    protected Object messageGrab(Driver d) {
        JSONArray out = new JSONArray();
        for (Message m : messages) {
            if (m.recipients.contains(d.id) && m.expiresAt > now() && d.delivered.add(m.id)) {
                out.add(message(m));
            }
        }
        return out;
    }

    protected Object messageGrabAll(Driver d, int held) {
        List<Message> mine = new ArrayList<>();
        for (Message m : messages) {
            if (m.recipients.contains(d.id) || m.senderId == d.id) {
                mine.add(m);
            }
        }
        int end = Math.max(0, mine.size() - held);
        JSONArray out = new JSONArray();
        for (Message m : mine.subList(Math.max(0, end - 20), end)) {
            d.delivered.add(m.id);
            out.add(message(m));
        }
        return out;
    }

    protected JSONObject message(Message m) {
        return obj("id", m.id, "text", m.text, "sentAtTimestamp", m.sentAt, "orderId", m.orderId,
                "senderUser", obj("id", m.senderId, "cityId", m.senderCityId, "info", m.senderInfo));
    }

    // ---------------------------------------------------------------------------------------------
    /** driverApi/info: coordinates first, so the queues below see where the driver is now. */
    protected Object info(Driver d, JSONObject req) {
        JSONObject out = obj("serverTimestamp", now());
        List<String> actions = strings(list(req, "actions"));
        if (actions.contains("updateCoordinates")) {
            updateCoordinates(d, req.get("updateCoordinates"));
        }
        for (String action : actions) {
            Object p = req.get(action);
            int kindId = num(p, "carKindId").intValue() == 0 ? d.carKindId : num(p, "carKindId").intValue();
            switch (action) {
                case "preassigned": out.put(action, preassigned(d, list(p, "dismissed"))); break;
                case "state": out.put(action, state(d, p instanceof JSONObject ? (JSONObject) p : new JSONObject())); break;
                case "activeThreats": out.put(action, obj("threats", operators(d, 0))); break;
                case "threatHelpers": out.put(action, obj("helpers", operators(d, num(p, "driverId").intValue()))); break;
                case "carKinds": out.put(action, obj("carKinds", new ArrayList<>(carKinds.values()))); break;
                case "driversInQueueCount": out.put(action, queueCount(d, kindId)); break;
                case "driversInQueueDetails":
                    out.put(action, obj("drivers", queueDrivers(queue(d.cityId, num(p, "parkingId").intValue(), kindId))));
                    break;
                case "driversOnMap": out.put(action, obj("drivers", driversOnMap(d, num(p, "carKindId").intValue()))); break;
                default: break; // updateCoordinates has no reply the app reads
            }
        }
        return out;
    }

    protected void updateCoordinates(Driver d, Object payload) {
        for (Object point : list(payload, "locations")) {
            d.track.add((JSONObject) point);
            if (num(point, "t").longValue() >= d.coordsAt) {
                d.lat = num(point, "lat").doubleValue();
                d.lon = num(point, "lon").doubleValue();
                d.coordsAt = num(point, "t").longValue();
                d.hasCoords = true;
            }
        }
        int parkingId = 0;
        for (JSONObject p : parkings) {
            if (num(p, "cityId").intValue() == d.cityId && d.hasCoords && inside(list(p, "coordinates"), d.lon, d.lat)) {
                parkingId = num(p, "id").intValue();
            }
        }
        if (parkingId != d.parkingId) {
            d.parkingId = parkingId;
            d.parkingSince = now();
        }
    }

    protected Object preassigned(Driver d, List<Object> dismissed) {
        Set<Integer> hidden = new HashSet<>();
        for (Object id : dismissed) {
            int v = ((Number) id).intValue();
            hidden.add(Math.abs(v));
            if (v > 0) {
                d.refused.add(v);
            }
        }
        long now = now();
        long offerSeconds = num(seed, "offerSeconds").longValue();
        Order best = null;
        if (d.onShift && d.activeOrderId == 0) {
            for (Order o : orders.values()) {
                Long at = d.offers.get(o.id);
                if (suits(d, o) && (o.reservedAt == 0 || o.assignedTo == d.id) && !d.refused.contains(o.id) && !hidden.contains(o.id)
                        && (at == null || now - at < offerSeconds) && (best == null || o.assignedTo > best.assignedTo)) {
                    best = o;
                }
            }
        }
        if (best == null) {
            return obj("status", "empty");
        }
        if (!d.offers.containsKey(best.id)) {
            d.offers.put(best.id, now);
        }
        JSONObject out = base(best);
        out.put("status", "success");
        out.put("wasEditedTimestamp", best.createdAt);
        out.put("reservedAtTimestamp", best.reservedAt);
        out.put("assignedToMe", best.assignedTo == d.id);
        out.put("nonstandardDistribution", best.assignedTo != 0);
        return out;
    }

    protected Object state(Driver d, JSONObject p) {
        long now = now();
        if (d.activeOrderId == 0) {
            for (Order o : orders.values()) {
                if ("taken".equals(o.status) && o.driverId == d.id
                        && o.reservedAt - now <= 60 * num(seed, "reservedLeadMinutes").longValue()) {
                    o.status = "assigned";
                    d.activeOrderId = o.id;
                    break;
                }
            }
        }
        Order active = orders.get(d.activeOrderId);
        boolean taxIsActive = Boolean.TRUE.equals(p.get("taxIsActive"));
        if (active != null && "active".equals(active.status) && taxIsActive && num(p, "currentOrderId").intValue() == active.id) {
            active.amount = Math.max(active.amount, num(p, "amount").doubleValue());
            active.travelTime = Math.max(active.travelTime, num(p, "travelTimeInSeconds").intValue());
            active.downtime = Math.max(active.downtime, num(p, "downtimePerTripInSeconds").intValue());
            active.distance = Math.max(active.distance, num(p, "distance").doubleValue());
            active.outOfTown |= Boolean.TRUE.equals(p.get("outOfTown"));
        }
        JSONObject out = obj("common", common(d, active));
        if (active != null) {
            out.put("activeOrder", activeOrder(active, now));
            if ("active".equals(active.status) && !taxIsActive) {
                out.put("taximeter", seed.get("tariff"));
            }
        } else if (num(p, "currentOrderId").intValue() != 0) {
            String ended = "removed";
            for (JSONObject h : d.history) {
                if (num(h, "id").intValue() == num(p, "currentOrderId").intValue()) {
                    ended = str(h, "displayStatus");
                }
            }
            out.put("activeOrder", obj("status", ended));
        }
        String version = str(seed, "parkingsVersion");
        if (!version.equals(String.valueOf(p.get("parkingsVersion")))) {
            JSONArray list = new JSONArray();
            for (JSONObject pk : parkings) {
                if (num(pk, "cityId").intValue() == d.cityId) {
                    list.add(obj("id", pk.get("id"), "coordinates", pk.get("coordinates")));
                }
            }
            out.put("parkingsGeometry", obj("version", version, "parkings", list));
        }
        return out;
    }

    protected JSONObject common(Driver d, Order active) {
        long now = now();
        JSONArray accepted = new JSONArray(), reserved = new JSONArray(), reservedMy = new JSONArray();
        for (Order o : orders.values()) {
            boolean mine = "taken".equals(o.status) && o.driverId == d.id;
            if (suits(d, o) || mine) {
                JSONObject j = base(o);
                j.put("time", o.reservedAt == 0 ? now - o.createdAt : o.reservedAt - now);
                j.put("reservedAtTimestamp", o.reservedAt);
                (mine ? reservedMy : o.reservedAt == 0 ? accepted : reserved).add(j);
            }
        }
        JSONObject kind = carKinds.get(d.carKindId);
        boolean alternative = kind != null && Boolean.TRUE.equals(kind.get("alternativeQueueAlghoritm"));
        List<Driver> atParking = queue(d.cityId, d.parkingId, d.carKindId);
        return obj("accepted", accepted, "reserved", reserved, "reservedMy", reservedMy,
                "onShift", d.onShift, "hasActiveOrder", active != null, "callsign", d.callsign,
                "balance", d.balance, "carsAtParking", d.parkingId == 0 ? 0 : atParking.size(),
                "positionAtParking", atParking.indexOf(d) + 1, "userSubtype", d.brigadier ? "brigadier" : "driver",
                "showRejectionOfDiscount", seed.get("showRejectionOfDiscount"), "alternativeQueueAlghoritm", alternative,
                "serverLatitude", d.lat, "serverLongitude", d.lon, "alternativeTimePassed", timePassed(d, alternative),
                "cityId", d.cityId, "isReferralsEnabled", seed.get("referralsEnabled"),
                "tileServerUrl", baseUrl + "tiles/", "outOfTownKm", seed.get("outOfTownKm"), "postmanDomain", baseUrl);
    }

    protected JSONObject activeOrder(Order o, long now) {
        JSONObject j = base(o);
        j.put("status", "success");
        j.put("phone", o.phone);
        j.put("subState", o.status);
        j.put("carArrivedAtTimestamp", o.arrivedAt == 0 ? null : o.arrivedAt);
        j.put("clientSitInCarAtTimestamp", o.sitInCarAt == 0 ? null : o.sitInCarAt);
        j.put("amount", o.amount);
        j.put("travelTimeInSeconds", o.travelTime);
        j.put("downtimePerTripInSeconds", o.downtime);
        j.put("distance", o.distance);
        j.put("prizeAmount", o.prizeAmount);
        j.put("outOfTown", o.outOfTown);
        j.put("time", o.takenAt + 60 * num(seed, "arrivalMinutes").longValue() - now);
        j.put("wasEditedTimestamp", Math.max(o.createdAt, o.editedAt));
        j.put("lastSMSOrCallStatus", o.smsStatus);
        j.put("coords", obj("lat", o.lat, "long", o.lon));
        return j;
    }

    protected JSONObject base(Order o) {
        JSONObject kind = carKinds.get(o.carKindId);
        return obj("id", o.id, "addressFrom", o.addressFrom, "addressFromNote", o.addressFromNote, "note", o.note,
                "carKind", kind == null ? "" : kind.get("name"), "carKindIconKey", kind == null ? "" : kind.get("key"),
                "options", new ArrayList<>(o.options), "addressesTo", new ArrayList<>(o.addressesTo),
                "carOptions", new ArrayList<>(o.carOptions));
    }

    protected JSONObject summary(Order o, String status) {
        List<String> options = new ArrayList<>(o.options);
        options.addAll(o.carOptions);
        return obj("id", o.id, "createdAt", format("dd.MM.yyyy HH:mm", o.createdAt), "displayStatus", status,
                "displayStatusText", status.equals("finished") ? "Finished" : "Cancelled", "addressFrom", o.addressFrom,
                "addressTo", String.join(", ", o.addressesTo), "options", String.join(", ", options),
                "travelTime", o.travelTime, "cancellationReason", o.cancellationReason, "amount", o.amount,
                "distance", String.format(Locale.US, "%.1f", o.distance),
                "prizeAmount", String.format(Locale.US, "%.2f", o.prizeAmount),
                "startedAt", o.sitInCarAt, "finishedAt", o.finishedAt, "downtime", o.downtime);
    }

    /** Threatened drivers of the city (helpersOf 0), or the drivers helping helpersOf whose position is known. */
    protected JSONArray operators(Driver d, int helpersOf) {
        JSONArray out = new JSONArray();
        for (Driver o : drivers.values()) {
            boolean listed = helpersOf == 0 ? o != d && o.cityId == d.cityId && underThreat(o) : o.helpingId == helpersOf && o.hasCoords;
            if (listed) {
                out.add(obj("id", o.id, "fullName", o.fullName, "callsign", o.callsign, "lat", o.lat, "long", o.lon));
            }
        }
        return out;
    }

    protected boolean underThreat(Driver d) {
        if (d.underThreat && now() - d.threatAt > 60 * num(seed, "threatMinutes").longValue()) {
            d.underThreat = false;
        }
        return d.underThreat;
    }

    protected JSONObject queueCount(Driver d, int kindId) {
        JSONObject kind = carKinds.get(kindId);
        if (kind != null && Boolean.TRUE.equals(kind.get("alternativeQueueAlghoritm"))) {
            List<Driver> free = new ArrayList<>();
            for (Driver o : drivers.values()) {
                if (o.onShift && o.activeOrderId == 0 && o.cityId == d.cityId && o.carKindId == kindId) {
                    free.add(o);
                }
            }
            free.sort((a, b) -> Long.compare(a.queueSince, b.queueSince));
            return obj("drivers", queueDrivers(free));
        }
        JSONArray list = new JSONArray();
        for (JSONObject p : parkings) {
            if (num(p, "cityId").intValue() == d.cityId) {
                List<Driver> q = queue(d.cityId, num(p, "id").intValue(), kindId);
                list.add(obj("id", p.get("id"), "name", p.get("name"), "count", q.size(), "position", q.indexOf(d) + 1));
            }
        }
        return obj("parkings", list);
    }

    /** Free drivers on shift standing in a parking, in the order they arrived there. */
    protected List<Driver> queue(int cityId, int parkingId, int kindId) {
        List<Driver> q = new ArrayList<>();
        for (Driver o : drivers.values()) {
            if (parkingId != 0 && o.parkingId == parkingId && o.cityId == cityId && o.carKindId == kindId
                    && o.onShift && o.activeOrderId == 0) {
                q.add(o);
            }
        }
        q.sort((a, b) -> Long.compare(a.parkingSince, b.parkingSince));
        return q;
    }

    protected JSONArray queueDrivers(List<Driver> list) {
        JSONArray out = new JSONArray();
        for (Driver o : list) {
            out.add(obj("userId", o.id, "firstName", firstName(o), "callsign", o.callsign,
                    "carShortcut", o.carShortcut, "unavailable", unavailable(o)));
        }
        return out;
    }

    protected JSONArray driversOnMap(Driver d, int kindId) {
        JSONArray out = new JSONArray();
        for (Driver o : drivers.values()) {
            JSONObject kind = carKinds.get(o.carKindId);
            if (o.onShift && o.hasCoords && o.cityId == d.cityId && kind != null && (kindId == 0 || o.carKindId == kindId)) {
                boolean alternative = Boolean.TRUE.equals(kind.get("alternativeQueueAlghoritm"));
                out.add(obj("id", o.id, "status", o.activeOrderId == 0 ? "active" : "busy", "firstName", firstName(o),
                        "car", o.car, "companyName", o.company, "callsign", o.callsign,
                        "shiftStartedAt", format("HH:mm", o.shiftStartedAt), "unavailable", unavailable(o),
                        "alternativeQueueAlghoritm", alternative, "serverLatitude", o.lat, "serverLongitude", o.lon,
                        "alternativeTimePassed", timePassed(o, alternative),
                        "totalZoneRadiusInKm", kind.get("totalZoneRadiusInKm"),
                        "parkingZoneRadiusInKm", kind.get("parkingZoneRadiusInKm"), "lonlat", list2(o.lon, o.lat)));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    protected boolean suits(Driver d, Order o) {
        return "waiting".equals(o.status) && o.cityId == d.cityId && o.carKindId == d.carKindId
                && (o.assignedTo == 0 || o.assignedTo == d.id);
    }

    /** No coordinates for five minutes: the driver is shown as out of reach. */
    protected boolean unavailable(Driver d) {
        return !d.hasCoords || now() - d.coordsAt > 300;
    }

    protected long timePassed(Driver d, boolean alternative) {
        return alternative && d.onShift && d.activeOrderId == 0 ? now() - d.queueSince : -1;
    }

    protected static String firstName(Driver d) {
        return d.fullName.split(" ")[0];
    }

    /** Ray casting over [[lon, lat], ...]. */
    protected static boolean inside(List<Object> ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = num(((List<?>) ring.get(i)).get(0)), yi = num(((List<?>) ring.get(i)).get(1));
            double xj = num(((List<?>) ring.get(j)).get(0)), yj = num(((List<?>) ring.get(j)).get(1));
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    public Driver byToken(String token) {
        for (Driver d : drivers.values()) {
            if (token != null && token.equals(d.token)) {
                return d;
            }
        }
        return null;
    }

    protected Order order(JSONObject req) {
        return orders.get(num(req, "orderId").intValue());
    }

    protected static JSONArray page(List<JSONObject> all, JSONObject req, int defLimit) {
        int offset = Math.max(0, num(req, "offset").intValue());
        int limit = req.get("limit") == null ? defLimit : num(req, "limit").intValue();
        JSONArray out = new JSONArray();
        out.addAll(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + Math.max(0, limit))));
        return out;
    }

    protected static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    protected static JSONObject status(String s) {
        return obj("status", s);
    }

    protected static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

    protected static JSONArray list2(Object a, Object b) {
        JSONArray l = new JSONArray();
        l.add(a);
        l.add(b);
        return l;
    }

    protected static List<Object> list(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    protected static List<String> strings(List<Object> list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            out.add(String.valueOf(o));
        }
        return out;
    }

    protected static String str(Object o, String key) {
        Object v = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        return v == null ? "" : v.toString();
    }

    /** A number from a map; missing or unreadable values give 0. */
    protected static Number num(Object o, String key) {
        Object v = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        if (v instanceof Number) {
            return (Number) v;
        }
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static double num(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    protected static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    protected static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
