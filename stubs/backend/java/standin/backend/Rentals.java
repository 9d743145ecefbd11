// Stand-in for the car-sharing backend (not the real one): rates, orders, costing, payments and car control.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.backend.BackendServer.Fail;
import standin.backend.BackendServer.Req;
import standin.backend.Model.Bill;
import standin.backend.Model.Car;
import standin.backend.Model.Ev;
import standin.backend.Model.Order;
import standin.backend.Model.Seg;
import standin.backend.Model.User;

import static standin.backend.Model.arr;
import static standin.backend.Model.b;
import static standin.backend.Model.d;
import static standin.backend.Model.money;
import static standin.backend.Model.o;
import static standin.backend.Model.s;

final class Rentals {
    private Rentals() {
    }

    static final String[] EVENT_TYPES = {"Book", "Drive", "Park", "FinishRent", "Inspect"};

    /** The "action" shape: {result, response:{isSuccess,userMessage,message,code,...}, user}. */
    static JsonObject act(Model m, User u, boolean ok, String msg, Object... extra) {
        JsonObject r = o("isSuccess", ok, "userMessage", msg, "message", msg, "code", ok ? 0 : 1);
        for (int i = 0; i < extra.length; i += 2) r.add((String) extra[i], Model.el(extra[i + 1]));
        return o("result", ok ? "ok" : "error", "response", r, "user", u == null ? null : m.userJson(u));
    }

    // ---- rates ----

    static double factor(Model m, User u) {
        double f = 1;
        for (JsonElement e : arr(m.data, "rateMultipliers")) {
            JsonObject r = e.getAsJsonObject();
            if (u != null && u.multipliers.getOrDefault(s(r, "id", ""), b(r, "active", false))) f *= d(r, "factor", 1);
        }
        return f;
    }

    static List<JsonObject> ratesFor(Model m, Car c, String list) {
        List<JsonObject> l = new ArrayList<>();
        JsonArray allowed = c == null ? null : arr(c.d, "rateIds");
        for (JsonElement e : arr(Model.obj(m.data, "rates"), list)) {
            JsonObject r = e.getAsJsonObject();
            if (allowed == null || allowed.size() == 0 || allowed.contains(r.get("id"))) l.add(r);
        }
        return l;
    }

    static JsonObject perMinuteJson(Model m, User u, JsonObject r) {
        double f = factor(m, u);
        long drive = Math.round(d(r, "DriveRate", 0) * f) + (u != null && u.insurance ? (long) d(m.settings(), "insurancePerMinuteInKops", 0) : 0);
        long park = Math.round(d(r, "ParkRate", 0) * f);
        long over = (long) d(r, "OverrunCostPerKm", 0);
        return o("id", s(r, "id", ""), "name", s(r, "name", ""), "lines", o("line1", "Drive " + money(drive) + " /min",
                        "line2", "Parking " + money(park) + " /min", "line3", "Unlock " + money((long) d(r, "UnlockPrice", 0)),
                        "line4", d(r, "RunIncluded", 0) + " km included", "line5", "Overrun " + money(over) + " /km"),
                "DriveRate", drive, "ParkRate", park, "BookRate", Math.round(d(r, "BookRate", d(r, "ParkRate", 0)) * f),
                "UnlockPrice", (long) d(r, "UnlockPrice", 0), "OverrunCostPerKm", over, "RunIncluded", (int) d(r, "RunIncluded", 0),
                "DriveRateFormmatted", money(drive), "ParkRateFormmatted", money(park), "OverrunCostPerKmFormmatted", money(over));
    }

    static JsonObject packJson(JsonObject p) {
        long cost = (long) d(p, "costInKops", 0), over = (long) d(p, "overrunCostPerKm", 0);
        return o("id", s(p, "id", ""), "name", s(p, "name", ""), "lines", o("line1", money(cost), "line2",
                        (int) d(p, "minutesIncluded", 0) + " min included", "line3", (int) d(p, "runIncluded", 0) + " km included",
                        "line4", "Overrun " + money(over) + " /km", "line5", "Valid " + (int) d(p, "validMinutes", 0) + " min"),
                "costInKops", cost, "minutesIncluded", (int) d(p, "minutesIncluded", 0), "runIncluded", (int) d(p, "runIncluded", 0),
                "overrunCostPerKm", over, "CostFormmated", money(cost), "OverrunCostPerKmFormmatted", money(over));
    }

    static JsonObject rates(Model m, User u, String carId) {
        Car c = carId == null ? null : m.cars.get(carId);
        List<Object> per = new ArrayList<>(), packs = new ArrayList<>();
        for (JsonObject r : ratesFor(m, c, "perMinute")) per.add(perMinuteJson(m, u, r));
        for (JsonObject p : ratesFor(m, c, "ratePacks")) packs.add(packJson(p));
        return o("perMinuteRates", per, "ratePacks", packs);
    }

    static JsonObject currentPerMinute(Model m, User u, String carId) {
        Car c = m.cars.get(carId);
        if (c == null) throw new Fail(404, "Car not found");
        Order o = c.orderId == null ? null : m.orders.get(c.orderId);
        JsonObject r = m.find("perMinute", o != null ? o.rateId : s(c.d, "rateId", null));
        if (r == null) r = ratesFor(m, c, "perMinute").get(0);
        return perMinuteJson(m, u, r);
    }

    /** Takes a per-minute rate id or a rate pack id and fixes the order's prices from it. */
    static void applyRate(Model m, User u, Order o, String id) {
        Car c = m.cars.get(o.carId);
        JsonObject pack = m.find("ratePacks", id);
        JsonObject rate = m.find("perMinute", pack == null && id != null ? id : o.rateId != null ? o.rateId : s(c.d, "rateId", null));
        if (rate == null) rate = ratesFor(m, c, "perMinute").get(0);
        JsonObject pj = perMinuteJson(m, u, rate);
        o.rateId = s(rate, "id", "");
        o.driveRate = pj.get("DriveRate").getAsLong();
        o.parkRate = pj.get("ParkRate").getAsLong();
        o.bookRate = pj.get("BookRate").getAsLong();
        o.unlockPrice = pj.get("UnlockPrice").getAsLong();
        o.overrunPerKm = pj.get("OverrunCostPerKm").getAsLong();
        o.runIncluded = pj.get("RunIncluded").getAsInt();
        if (pack != null) {
            o.packId = id;
            o.packMinutes = (int) d(pack, "minutesIncluded", 0);
            o.runIncluded = (int) d(pack, "runIncluded", 0);
            o.overrunPerKm = (long) d(pack, "overrunCostPerKm", o.overrunPerKm);
            o.packFromTicket = id.equals(u.ticketPackId) && u.ticketUntil > m.now();
            o.packCost = o.packFromTicket ? 0 : (long) d(pack, "costInKops", 0);
        }
    }

    // ---- costing ----

    static Bill bill(Model m, Order o, long until) {
        Bill bl = new Bill();
        long driveSecs = 0;
        int packLeft = o.packMinutes;
        for (int i = 0; i < o.events.size(); i++) {
            Ev e = o.events.get(i);
            if (e.type.equals("FinishRent")) break;
            long end = i + 1 < o.events.size() ? o.events.get(i + 1).at : until;
            Seg sg = new Seg();
            sg.type = e.type;
            sg.start = e.at;
            sg.seconds = Math.max(0, (end - e.at) / 1000);
            long billable = sg.seconds;
            if (e.type.equals("Book")) {
                billable = Math.max(0, billable - m.freeBookSeconds());
                sg.rate = o.bookRate;
            } else if (e.type.equals("Inspect")) {
                billable = Math.max(0, billable - m.freeInspectSeconds());
                sg.rate = o.parkRate;
            } else {
                sg.rate = e.type.equals("Drive") ? o.driveRate : o.parkRate;
            }
            sg.minutes = (int) ((billable + 59) / 60);
            int paid = sg.minutes;
            if (e.type.equals("Drive")) {
                driveSecs += sg.seconds;
                int covered = Math.min(packLeft, paid);
                packLeft -= covered;
                paid -= covered;
                bl.driveMinutes += sg.minutes;
                sg.cost = paid * sg.rate;
                bl.driveKops += sg.cost;
            } else {
                sg.cost = paid * sg.rate;
                bl.parkKops += sg.cost;
                if (e.type.equals("Park")) bl.parkMinutes += sg.minutes;
                else bl.bookMinutes += sg.minutes;
            }
            bl.segs.add(sg);
        }
        boolean drove = o.events.stream().anyMatch(e -> e.type.equals("Drive"));
        if (drove) bl.driveKops += o.unlockPrice;
        bl.runKm = Math.round(driveSecs / 60.0 * d(m.settings(), "kmPerDriveMinute", 0.5) * 10) / 10.0;
        bl.overrunKm = Math.max(0, bl.runKm - o.runIncluded);
        bl.overrunKops = Math.round(bl.overrunKm * o.overrunPerKm);
        bl.total = bl.driveKops + bl.parkKops + bl.overrunKops + o.packCost;
        return bl;
    }

    /** Takes the amount from bonuses, then the default card; without a card the rest becomes debt. */
    static long[] charge(Model m, User u, long kops, String what) {
        long bonus = Math.max(0, Math.min(u.bonusKops, kops)), rest = kops - bonus, card = 0, debt = 0;
        u.bonusKops -= bonus;
        if (rest > 0 && u.defaultCard() != null) card = rest;
        else debt = rest;
        u.cashKops -= debt;
        if (kops > 0) u.payments.add(o("bonusesAmount", money(bonus), "cardAmount", card > 0 ? money(card) : null,
                "dateTime", Model.date(m.now()), "description", what));
        return new long[]{bonus, card, debt};
    }

    // ---- orders ----

    static Order orderOf(Model m, User u, String carId) {
        for (Order o : m.activeOrders(u)) if (carId == null || carId.isEmpty() || o.carId.equals(carId)) return o;
        return null;
    }

    static void event(Model m, Order o, String type, Req r) {
        Double lat = r.dq("lat"), lon = r.dq("lon");
        o.events.add(new Ev(type, m.now(), lat, lon));
        o.state = type;
        Car c = m.cars.get(o.carId);
        if (lat != null && lon != null && !type.equals("Book") && !type.equals("Inspect")) {
            c.lat = lat;
            c.lon = lon;
        }
        c.log.add(Model.date(m.now()) + " " + type);
    }

    static List<String> storePhotos(Model m, Req r, Car c, Order o) {
        List<String> ids = new ArrayList<>();
        for (BackendServer.Part p : r.parts.values()) {
            if (p.filename == null) continue;
            String id = m.newId();
            m.images.put(id, p.data);
            ids.add(id);
            c.photoIds.add(id);
            if (o != null) o.photoIds.add(id);
        }
        JsonObject cond = r.partJson("model");
        if (cond.size() > 0) {
            if (o != null) o.condition = cond;
            c.log.add(Model.date(m.now()) + " condition " + cond);
        }
        return ids;
    }

    static String refuse(Model m, User u, Car c) {
        if (c == null) return "Car not found";
        if (u.blocked) return "Your account is blocked";
        if (!u.validated) return "Your documents are still being checked";
        if (u.cashKops < 0) return "Please pay your debt of " + money(-u.cashKops) + " first";
        if (c.orderId != null || !c.active) return "This car is already taken";
        if (orderOf(m, u, null) != null) return "You already have an active order";
        return null;
    }

    static Order newOrder(Model m, User u, Car c, String packOrRate, String orgId, Req r) {
        Order o = new Order(m.newId(), u.id, c.id);
        o.orgId = orgId;
        m.orders.put(o.id, o);
        c.orderId = o.id;
        applyRate(m, u, o, packOrRate);
        event(m, o, "Book", r);
        return o;
    }

    static String clean(String id) {
        return id == null || id.isEmpty() || id.equals("null") ? null : id;
    }

    static JsonObject book(Model m, User u, String carId, Req r) {
        Car c = m.cars.get(carId);
        String why = refuse(m, u, c);
        if (why != null) return act(m, u, false, why);
        if (u.cards.isEmpty() && u.bonusKops <= 0)
            return act(m, u, false, "Attach a bank card to book a car", "paymentUrl", r.base + "/payments/page?s=" + r.sessid());
        String org = clean(r.q("organizationId"));
        if (org != null && !u.orgIds.contains(org)) return act(m, u, false, "You may not ride for this organization");
        String pack = clean(r.q("selectedRatePackId"));
        u.selectedRatePackId = pack;
        Order o = newOrder(m, u, c, pack, org != null ? org : u.currentOrgId, r);
        return act(m, u, true, "Car " + s(c.d, "regNumber", "") + " is booked for you", "orderId", o.id);
    }

    static List<Object> gallery(Model m, Req r, Car c) {
        List<Object> l = new ArrayList<>();
        int n = 0;
        for (String id : c.photoIds)
            l.add(o("url", r.base + "/api/photos/" + id, "original", true, "order", n++, "creationDate", "", "troubleType", ""));
        return l;
    }

    static JsonObject inspect(Model m, User u, String carId, Req r) {
        Order o = orderOf(m, u, carId);
        if (o == null) return act(m, u, false, "You have no booking for this car");
        if (o.state.equals("Book")) event(m, o, "Inspect", r);
        else if (!o.state.equals("Inspect")) return act(m, u, false, "The rent has already started");
        return act(m, u, true, "Inspect the car", "galleryImages", gallery(m, r, m.cars.get(o.carId)));
    }

    static JsonObject rent(Model m, User u, String carId, Req r) {
        Order o = orderOf(m, u, carId);
        if (o == null) return act(m, u, false, "You have no booking for this car");
        if (o.state.equals("Drive")) return act(m, u, false, "The rent is already running");
        Car c = m.cars.get(o.carId);
        if (c.immobilized) return act(m, u, false, "The car is blocked, please call support");
        String pick = clean(r.q("ratePackId"));
        if (pick != null && !o.state.equals("Park")) applyRate(m, u, o, pick);
        storePhotos(m, r, c, o);
        event(m, o, "Drive", r);
        c.locked = false;
        return act(m, u, true, "Have a nice trip");
    }

    static JsonObject park(Model m, User u, String carId, Req r) {
        Order o = orderOf(m, u, carId);
        if (o == null || !o.state.equals("Drive")) return act(m, u, false, "The car is not being driven");
        int min = (int) d(m.settings(), "minPhotoCountOnPark", 0), got = r.fileCount();
        if (got < min) return act(m, u, false, "Take at least " + min + " photos of the car");
        Car c = m.cars.get(o.carId);
        storePhotos(m, r, c, o);
        event(m, o, "Park", r);
        c.locked = true;
        c.engine = false;
        return act(m, u, true, "The car is parked and locked");
    }

    static boolean inside(JsonArray pts, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            double xi = pts.get(i).getAsJsonArray().get(0).getAsDouble(), yi = pts.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = pts.get(j).getAsJsonArray().get(0).getAsDouble(), yj = pts.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    static String zoneProblem(Model m, Req r) {
        Double lat = r.dq("lat"), lon = r.dq("lon");
        if (lat == null || lon == null) return null;
        JsonObject z = Model.obj(m.data, "zones");
        for (JsonElement e : arr(z, "rentEndForbiddenZones"))
            if (inside(arr(e.getAsJsonObject(), "points"), lat, lon)) return "The rent cannot end in this area";
        for (JsonElement e : arr(z, "rentEndZones")) if (inside(arr(e.getAsJsonObject(), "points"), lat, lon)) return null;
        return "Please bring the car into the rent end zone";
    }

    static JsonObject finish(Model m, User u, String carId, Req r) {
        Order o = orderOf(m, u, carId);
        if (o == null) return act(m, u, false, "You have no active order for this car");
        boolean rented = o.state.equals("Drive") || o.state.equals("Park");
        if (rented) {
            String zone = zoneProblem(m, r);
            if (zone != null) return act(m, u, false, zone);
            int min = (int) d(m.settings(), "minPhotoCountOnFinishOrder", 0);
            if (r.fileCount() < min) return act(m, u, false, "Take at least " + min + " photos of the car");
        }
        Car c = m.cars.get(o.carId);
        storePhotos(m, r, c, o);
        event(m, o, "FinishRent", r);
        Bill bl = bill(m, o, m.now());
        o.bill = bl;
        o.finished = true;
        long[] paid = charge(m, u, bl.total, "Order " + o.id + ", car " + s(c.d, "regNumber", ""));
        o.bonusesUsed = paid[0];
        o.cardPaid = paid[1];
        o.debt = paid[2];
        u.history.add(0, o.id);
        c.orderId = null;
        c.locked = true;
        c.engine = false;
        c.run += bl.runKm;
        c.fuel = Math.max(0, c.fuel - (int) Math.round(bl.runKm * d(m.settings(), "fuelPercentPerKm", 0.2)));
        int started = 0;
        for (Order x : m.orders.values()) if (x.userId.equals(u.id) && x.events.stream().anyMatch(e -> e.type.equals("Drive"))) started++;
        JsonObject report = o("bonusesUsedInKops", paid[0], "driveMinutes", bl.driveMinutes, "parkMinutes", bl.parkMinutes,
                "totalInKops", bl.total, "totalToPay", bl.total - paid[0], "overrunCost", bl.overrunKops, "overrun", bl.overrunKm,
                "totalOrdersCount", u.history.size(), "startedOrdersCount", started, "totalRun", bl.runKm,
                "driveTotalInKops", bl.driveKops, "parkTotalInKops", bl.parkKops, "chooseRatesCostInKops", o.packCost,
                "ratePacksSumInKops", o.packCost);
        String msg = rented ? "The rent is finished, total " + money(bl.total) : "The booking is cancelled";
        return act(m, u, true, msg, "rentReport", report, "orderId", o.id);
    }

    static JsonObject carCommand(Model m, User u, String carId, String cmd) {
        Order o = orderOf(m, u, carId);
        if (o == null) return act(m, u, false, "You have no active order for this car");
        Car c = m.cars.get(o.carId);
        c.log.add(Model.date(m.now()) + " " + cmd);
        if (cmd.equals("unlock")) {
            c.locked = false;
            return act(m, u, true, "The car is unlocked");
        }
        if (cmd.equals("horn")) {
            c.horns++;
            return act(m, u, true, "Horn sounded (" + c.horns + ")");
        }
        if (!b(c.d, "canStartEngine", false)) return act(m, u, false, "This car cannot start its engine remotely");
        c.engine = true;
        return act(m, u, true, "The engine is started");
    }

    static JsonObject photo(Model m, User u, Req r) {
        Car c = m.cars.get(r.q("carId"));
        if (c == null) return act(m, u, false, "Car not found");
        if (r.fileCount() == 0) return act(m, u, false, "No photos received");
        storePhotos(m, r, c, orderOf(m, u, c.id));
        if ("true".equals(r.q("isSelfie"))) u.askForSelfie = false;
        return act(m, u, true, "Photos received");
    }

    static JsonObject buyTicket(Model m, User u, Req r) {
        JsonObject p = m.find("ratePacks", r.q("ratePackId"));
        if (p == null) return act(m, u, false, "Unknown rate pack");
        if (u.ticketPackId != null && u.ticketUntil > m.now()) return act(m, u, false, "You already have a rate pack");
        long cost = (long) d(p, "costInKops", 0);
        if (u.defaultCard() == null && u.bonusKops < cost) return act(m, u, false, "Attach a bank card to buy a rate pack");
        charge(m, u, cost, "Rate pack " + s(p, "name", ""));
        u.ticketPackId = s(p, "id", "");
        u.ticketUntil = m.now() + 60000L * (long) d(p, "validMinutes", d(p, "minutesIncluded", 60));
        Order o = orderOf(m, u, r.q("carId"));
        if (o != null && !o.state.equals("Drive") && !o.state.equals("Park")) applyRate(m, u, o, u.ticketPackId);
        return act(m, u, true, "Rate pack " + s(p, "name", "") + " is bought");
    }

    static JsonObject rentByQr(Model m, User u, Req r) {
        String code = r.q("qrCode") == null ? "" : r.q("qrCode").replaceAll("\\s", "");
        Car c = null;
        for (Car x : m.cars.values())
            if (x.id.equalsIgnoreCase(code) || s(x.d, "regNumber", "").replaceAll("\\s", "").equalsIgnoreCase(code)) c = x;
        if (c == null) return act(m, u, false, "Unknown QR code");
        Order o = orderOf(m, u, c.id);
        if (o == null) {
            String why = refuse(m, u, c);
            if (why != null) return act(m, u, false, why);
            o = newOrder(m, u, c, null, u.currentOrgId, r);
        }
        if (o.state.equals("Book")) event(m, o, "Inspect", r);
        return act(m, u, true, "Car " + s(c.d, "regNumber", "") + " is yours, inspect it");
    }

    static JsonObject refueling(Model m, User u, String carId) {
        Order o = orderOf(m, u, carId);
        Car c = m.cars.get(carId);
        if (o == null || c == null || !(o.state.equals("Drive") || o.state.equals("Park")))
            return o("response", o("isSuccess", false, "message", "Refuelling is possible only during your rent"));
        JsonObject fc = Model.obj(c.d, "fuelCard");
        double liters = Math.round(d(c.d, "tankCapacity", 50) * (100 - c.fuel)) / 100.0;
        if (c.fuel >= 80 || fc.size() == 0)
            return o("response", o("isSuccess", false, "message", fc.size() == 0 ? "This car has no fuel card" : "Refuelling is not needed yet"));
        return o("response", o("isSuccess", true, "cardNumber", s(fc, "cardNumber", ""), "pinCode", s(fc, "pinCode", ""),
                "fuelType", s(fc, "fuelType", ""), "needToRefillLiters", liters, "message", "Fill up to " + liters + " l",
                "description", "<p>Use card <b>" + s(fc, "cardNumber", "") + "</b>, PIN " + s(fc, "pinCode", "") + ", fuel "
                        + s(fc, "fuelType", "") + ". Fill up to " + liters + " l.</p>"));
    }

    // ---- radar ----

    static boolean radarSearching(Model m, JsonObject r) {
        if (!b(r, "active", true)) return false;
        long start;
        try {
            start = OffsetDateTime.parse(s(r, "timeToStartSearch", "")).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            start = m.now();
        }
        JsonObject t = Model.obj(r, "timeToSearch");
        long len = 1000L * ((long) d(t, "days", 0) * 86400 + (long) d(t, "hours", 0) * 3600 + (long) d(t, "minutes", 0) * 60 + (long) d(t, "seconds", 0));
        if (m.now() < start || m.now() > start + len) return false;
        double lat = d(r, "centerLat", 0), lon = d(r, "centerLon", 0), radius = d(r, "radiusMeters", 0);
        for (Car c : m.cars.values()) {
            if (c.orderId != null || !c.active) continue;
            JsonArray models = arr(r, "modelsFilter");
            if (models.size() > 0 && !models.toString().contains("\"" + s(c.d, "model", "") + "\"")) continue;
            double dy = (c.lat - lat) * 111320, dx = (c.lon - lon) * 111320 * Math.cos(Math.toRadians(lat));
            if (Math.sqrt(dx * dx + dy * dy) <= radius) return false;
        }
        return true;
    }

    // ---- technician control ----

    static JsonObject admin(Model m, User u, String cmd, String carId, Req r) {
        if (!u.accessLevel.toLowerCase(Locale.ROOT).matches(".*(technician|operator).*")) throw new Fail(403, "Technicians only");
        Car c = m.cars.get(carId);
        if (c == null) throw new Fail(404, "Car not found");
        Order o = c.orderId == null ? null : m.orders.get(c.orderId);
        String msg;
        switch (cmd) {
            case "changeAvaliability":
                c.active = "true".equals(r.q("isAvaliable"));
                msg = c.active ? "available" : "not available";
                break;
            case "lock": case "unlock":
                c.locked = cmd.equals("lock");
                msg = cmd + "ed";
                break;
            case "immobilize": case "mobilize":
                c.immobilized = cmd.equals("immobilize");
                msg = cmd + "d";
                break;
            case "horn":
                c.horns++;
                msg = "horn sounded";
                break;
            case "unlockBattery":
                msg = "battery unlocked";
                break;
            case "rent": case "park": case "finishRent":
                if (o == null) return o("result", "error", "response", o("isSuccess", false, "userMessage", "The car has no order"));
                User owner = m.users.get(o.userId);
                JsonObject res = cmd.equals("finishRent") ? finish(m, owner, carId, r)
                        : cmd.equals("park") ? park(m, owner, carId, r) : rent(m, owner, carId, r);
                res.remove("user");
                return res;
            default:
                throw new Fail(404, "Unknown command");
        }
        c.log.add(Model.date(m.now()) + " admin " + cmd);
        return o("result", "ok", "response", o("isSuccess", true, "userMessage", "Car " + s(c.d, "regNumber", "") + ": " + msg));
    }

    // ---- order history ----

    static long parseDay(String s) {
        if (s == null || s.isEmpty()) return -1;
        for (String f : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
            try {
                return new SimpleDateFormat(f).parse(s).getTime();
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    static JsonObject history(Model m, User u, Req r) {
        int page = Math.max(0, (int) r.dq("page", 0)), count = Math.max(1, (int) r.dq("count", 20));
        long from = parseDay(r.q("dateFrom")), to = parseDay(r.q("dateTo"));
        List<Object> rows = new ArrayList<>();
        int n = 0;
        for (String id : u.history) {
            Order o = m.orders.get(id);
            long start = o.events.get(0).at, end = o.events.get(o.events.size() - 1).at;
            if (from >= 0 && end < from || to >= 0 && start > to + 86400000L) continue;
            if (n++ < page * count || rows.size() >= count) continue;
            long sec = (end - start) / 1000;
            Car c = m.cars.get(o.carId);
            rows.add(o("orderId", o.id, "carRegNumber", s(c.d, "regNumber", ""), "bookDateTime", Model.date(start),
                    "endDateTime", Model.date(end), "duration", String.format("%d:%02d", sec / 3600, sec / 60 % 60),
                    "totalCost", money(o.bill.total), "totalRun", o.bill.runKm));
        }
        return o("data", o("rows", rows, "total", n, "page", page, "count", count));
    }

    static JsonObject details(Model m, User u, String id) {
        Order o = m.orders.get(id);
        if (o == null || !o.finished || !o.userId.equals(u.id)) throw new Fail(404, "Order not found");
        Car c = m.cars.get(o.carId);
        List<Object> evs = new ArrayList<>();
        for (int i = 0; i < o.events.size(); i++) {
            Ev e = o.events.get(i);
            Seg sg = i < o.bill.segs.size() ? o.bill.segs.get(i) : null;
            int type = java.util.Arrays.asList(EVENT_TYPES).indexOf(e.type);
            evs.add(o("carTicket", o.packId == null ? "" : o.packId, "dateTime", Model.date(e.at), "dateTimeValue", Model.iso(e.at),
                    "eventType", e.type, "eventTypeValue", type, "lat", e.lat == null ? c.lat : e.lat, "lon", e.lon == null ? c.lon : e.lon,
                    "periodCost", money(sg == null ? 0 : sg.cost), "rate", money(sg == null ? 0 : sg.rate), "rateInKops", sg == null ? 0 : sg.rate,
                    "rateName", s(m.find("perMinute", o.rateId), "name", ""), "timeDelta", sg == null ? 0 : sg.minutes,
                    "timeDeltaSeconds", sg == null ? 0 : sg.seconds));
        }
        List<Object> pays = new ArrayList<>();
        if (o.bill.total > 0) pays.add(o("bonusesAmount", money(o.bonusesUsed), "cardAmount", o.cardPaid > 0 ? money(o.cardPaid) : null,
                "dateTime", Model.date(o.events.get(o.events.size() - 1).at), "description", o.debt > 0 ? "Unpaid " + money(o.debt) : "Paid"));
        return o("bookDateTime", Model.date(o.events.get(0).at), "driveMinutes", o.bill.driveMinutes,
                "endDateTime", Model.date(o.events.get(o.events.size() - 1).at), "freeBookMinutes", (int) (m.freeBookSeconds() / 60),
                "overrun", String.valueOf(o.bill.overrunKm), "overrunCost", money(o.bill.overrunKops), "parkMinutes", o.bill.parkMinutes,
                "totalCost", money(o.bill.total), "totalRun", String.valueOf(o.bill.runKm),
                "car", o("brand", s(c.d, "brand", ""), "color", s(c.d, "color", null), "licencePlate", s(c.d, "regNumber", ""),
                        "model", s(c.d, "model", ""), "modelImageId", s(c.d, "modelImageId", c.id)),
                "events", evs, "payments", pays);
    }
}
