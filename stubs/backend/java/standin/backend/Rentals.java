// Stand-in for the car-sharing backend (not the real one): rates, orders, costing, payments and car control.
package standin.backend;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.*;
import standin.backend.BackendServer.*;
import standin.backend.Model.*;

import static standin.backend.Model.*;

class Rentals {
  static final List<String> EVENT_TYPES = List.of("Book", "Drive", "Park", "FinishRent", "Inspect");

  /** The action shape: {result, response:{isSuccess, userMessage, message, code, ...extra}, user}. */
  static JsonObject act(Model m, User u, boolean ok, String msg, Object... extra) {
    JsonObject r = o("isSuccess", ok, "userMessage", msg, "message", msg, "code", ok ? 0 : 1);
    for (int i = 0; i < extra.length; i += 2) r.add((String) extra[i], el(extra[i + 1]));
    return o("result", ok ? "ok" : "error", "response", r, "user", m.userJson(u));
  }

  static String clean(String id) {
    return id == null || id.isEmpty() || id.equals("null") ? null : id;
  }

  // ---- rates ----

  static List<JsonObject> ratesFor(Model m, Car c, String list) {
    List<JsonObject> l = new ArrayList<>();
    JsonArray allowed = c == null ? new JsonArray() : arr(c.d, "rateIds");
    for (JsonElement e : arr(obj(m.data, "rates"), list)) if (allowed.size() == 0 || allowed.contains(e.getAsJsonObject().get("id"))) l.add(e.getAsJsonObject());
    return l;
  }

  /** A per-minute rate with the user's active multipliers and insurance applied. */
  static JsonObject perMinuteJson(Model m, User u, JsonObject r) {
    double f = 1;
    for (JsonElement e : arr(m.data, "rateMultipliers")) {
      JsonObject x = e.getAsJsonObject();
      if (u != null && u.multipliers.getOrDefault(s(x, "id", ""), b(x, "active", false))) f *= d(x, "factor", 1);
    }
    long drive = Math.round(d(r, "DriveRate", 0) * f) + (u != null && u.insurance ? (long) d(m.settings(), "insurancePerMinuteInKops", 0) : 0);
    long park = Math.round(d(r, "ParkRate", 0) * f), over = (long) d(r, "OverrunCostPerKm", 0), unlock = (long) d(r, "UnlockPrice", 0);
    return o("id", s(r, "id", ""), "name", s(r, "name", ""), "lines", o("line1", "Drive " + money(drive) + " /min",
            "line2", "Parking " + money(park) + " /min", "line3", "Unlock " + money(unlock), "line4", (int) d(r, "RunIncluded", 0) + " km included",
            "line5", "Overrun " + money(over) + " /km"),
        "DriveRate", drive, "ParkRate", park, "BookRate", Math.round(d(r, "BookRate", 0) * f), "UnlockPrice", unlock,
        "OverrunCostPerKm", over, "RunIncluded", (int) d(r, "RunIncluded", 0), "DriveRateFormmatted", money(drive),
        "ParkRateFormmatted", money(park), "OverrunCostPerKmFormmatted", money(over));
  }

  static JsonObject packJson(JsonObject p) {
    long cost = (long) d(p, "costInKops", 0), over = (long) d(p, "overrunCostPerKm", 0);
    int min = (int) d(p, "minutesIncluded", 0), run = (int) d(p, "runIncluded", 0);
    return o("id", s(p, "id", ""), "name", s(p, "name", ""), "lines", o("line1", money(cost), "line2", min + " min included",
            "line3", run + " km included", "line4", "Overrun " + money(over) + " /km", "line5", "Valid " + (int) d(p, "validMinutes", min) + " min"),
        "costInKops", cost, "minutesIncluded", min, "runIncluded", run, "overrunCostPerKm", over, "CostFormmated", money(cost),
        "OverrunCostPerKmFormmatted", money(over));
  }

  static JsonObject rates(Model m, User u, String carId) {
    List<Object> per = new ArrayList<>(), packs = new ArrayList<>();
    for (JsonObject r : ratesFor(m, m.cars.get(String.valueOf(carId)), "perMinute")) per.add(perMinuteJson(m, u, r));
    for (JsonObject p : ratesFor(m, m.cars.get(String.valueOf(carId)), "ratePacks")) packs.add(packJson(p));
    return o("perMinuteRates", per, "ratePacks", packs);
  }

  static JsonObject currentPerMinute(Model m, User u, String carId) {
    Car c = m.cars.get(String.valueOf(carId));
    if (c == null) throw new Fail(404, "Car not found");
    Order o = c.orderId == null ? null : m.orders.get(c.orderId);
    JsonObject r = m.find("perMinute", o != null ? o.rateId : s(c.d, "rateId", null));
    return perMinuteJson(m, u, r != null ? r : ratesFor(m, c, "perMinute").get(0));
  }

  /** Takes a per-minute rate id or a rate pack id and fixes the order's prices. */
  static void applyRate(Model m, User u, Order o, String id) {
    Car c = m.cars.get(o.carId);
    JsonObject pack = m.find("ratePacks", id), rate = m.find("perMinute", id);
    if (rate == null) rate = m.find("perMinute", o.rateId != null ? o.rateId : s(c.d, "rateId", null));
    JsonObject r = perMinuteJson(m, u, rate != null ? rate : ratesFor(m, c, "perMinute").get(0));
    o.rateId = s(r, "id", "");
    o.driveRate = (long) d(r, "DriveRate", 0);
    o.parkRate = (long) d(r, "ParkRate", 0);
    o.bookRate = (long) d(r, "BookRate", 0);
    o.unlockPrice = (long) d(r, "UnlockPrice", 0);
    o.overrunPerKm = (long) d(r, "OverrunCostPerKm", 0);
    o.runIncluded = (int) d(r, "RunIncluded", 0);
    if (pack == null) return;
    o.packId = id;
    o.packMinutes = (int) d(pack, "minutesIncluded", 0);
    o.runIncluded = (int) d(pack, "runIncluded", 0);
    o.overrunPerKm = (long) d(pack, "overrunCostPerKm", o.overrunPerKm);
    o.packCost = id.equals(u.ticketPackId) && u.ticketUntil > m.now() ? 0 : (long) d(pack, "costInKops", 0);
  }

  // ---- costing ----

  /**
   * Costs an order from its events up to the given time: booking and inspection are free for the branding's free
   * seconds, then cost the book / park rate per started minute; driving and parking cost their rates; a rate pack
   * covers its minutes of driving. The run grows with driving time; run beyond the included km costs the overrun rate.
   */
  static Bill bill(Model m, Order o, long until) {
    Bill bl = new Bill();
    long driveSecs = 0;
    int packLeft = o.packMinutes;
    for (int i = 0; i < o.events.size() && !o.events.get(i).type().equals("FinishRent"); i++) {
      Ev e = o.events.get(i);
      Seg sg = new Seg();
      sg.type = e.type();
      sg.seconds = Math.max(0, ((i + 1 < o.events.size() ? o.events.get(i + 1).at() : until) - e.at()) / 1000);
      long free = e.type().equals("Book") ? m.freeBookSeconds() : e.type().equals("Inspect") ? m.freeInspectSeconds() : 0;
      sg.minutes = (int) ((Math.max(0, sg.seconds - free) + 59) / 60);
      sg.rate = e.type().equals("Drive") ? o.driveRate : e.type().equals("Book") ? o.bookRate : o.parkRate;
      int paid = sg.minutes;
      if (e.type().equals("Drive")) {
        driveSecs += sg.seconds;
        paid -= Math.min(packLeft, paid);
        packLeft -= sg.minutes - paid;
        bl.driveMinutes += sg.minutes;
        bl.driveKops += sg.cost = paid * sg.rate;
      } else {
        if (e.type().equals("Park")) bl.parkMinutes += sg.minutes;
        bl.parkKops += sg.cost = paid * sg.rate;
      }
      bl.segs.add(sg);
    }
    if (o.events.stream().anyMatch(e -> e.type().equals("Drive"))) bl.driveKops += o.unlockPrice;
    bl.runKm = Math.round(driveSecs / 60.0 * d(m.settings(), "kmPerDriveMinute", 0.5) * 10) / 10.0;
    bl.overrunKm = Math.max(0, bl.runKm - o.runIncluded);
    bl.overrunKops = Math.round(bl.overrunKm * o.overrunPerKm);
    bl.total = bl.driveKops + bl.parkKops + bl.overrunKops + o.packCost;
    return bl;
  }

  static void pay(Model m, User u, long bonus, long card, String what) {
    u.payments.add(o("bonusesAmount", money(bonus), "cardAmount", card > 0 ? money(card) : null, "dateTime", date(m.now()), "description", what));
  }

  /** Takes the amount from bonuses, then from the default card; without a card the rest becomes debt. */
  static long[] charge(Model m, User u, long kops, String what) {
    long bonus = Math.max(0, Math.min(u.bonusKops, kops)), rest = kops - bonus, card = u.defaultCard() != null ? rest : 0;
    u.bonusKops -= bonus;
    u.cashKops -= rest - card;
    if (kops > 0) pay(m, u, bonus, card, what);
    return new long[]{bonus, card, rest - card};
  }

  // ---- orders ----

  static Order orderOf(Model m, User u, String carId) {
    for (Order o : m.activeOrders(u)) if (carId == null || carId.isEmpty() || o.carId.equals(carId)) return o;
    return null;
  }

  static void event(Model m, Order o, String type, Req r) {
    Double lat = r.dq("lat"), lon = r.dq("lon");
    Car c = m.cars.get(o.carId);
    o.events.add(new Ev(type, m.now(), lat, lon));
    o.state = type;
    c.log.add(date(m.now()) + " " + type);
    if (lat == null || lon == null || type.equals("Book") || type.equals("Inspect")) return;
    c.lat = lat;
    c.lon = lon;
  }

  static void storePhotos(Model m, Req r, Car c, Order o) {
    r.parts.values().forEach(p -> {
      if (p.filename != null) c.photoIds.add(m.store(p.data));
    });
    JsonObject cond = r.partJson("model");
    if (cond.size() == 0) return;
    if (o != null) o.condition = cond;
    c.log.add(date(m.now()) + " condition " + cond);
  }

  static String refuse(Model m, User u, Car c) {
    if (c == null) return "Car not found";
    if (u.blocked) return "Your account is blocked";
    if (!u.validated) return "Your documents are still being checked";
    if (u.cashKops < 0) return "Please pay your debt of " + money(-u.cashKops) + " first";
    if (c.orderId != null || !c.active) return "This car is already taken";
    return orderOf(m, u, null) != null ? "You already have an active order" : null;
  }

  static Order newOrder(Model m, User u, Car c, String rateOrPack, String orgId, Req r) {
    Order o = new Order(m.newId(), u.id, c.id);
    o.orgId = orgId;
    m.orders.put(o.id, o);
    c.orderId = o.id;
    applyRate(m, u, o, rateOrPack);
    event(m, o, "Book", r);
    return o;
  }

  static JsonObject book(Model m, User u, String carId, Req r) {
    Car c = m.cars.get(carId);
    String why = refuse(m, u, c), org = clean(r.q("organizationId"));
    if (why != null) return act(m, u, false, why);
    if (u.cards.isEmpty() && u.bonusKops <= 0)
      return act(m, u, false, "Attach a bank card to book a car", "paymentUrl", r.base + "/payments/page?s=" + r.sessid());
    if (org != null && !u.orgIds.contains(org)) return act(m, u, false, "You may not ride for this organization");
    u.selectedRatePackId = clean(r.q("selectedRatePackId"));
    Order o = newOrder(m, u, c, u.selectedRatePackId, org != null ? org : u.currentOrgId, r);
    return act(m, u, true, "Car " + s(c.d, "regNumber", "") + " is booked for you", "orderId", o.id);
  }

  static JsonObject inspect(Model m, User u, String carId, Req r) {
    Order o = orderOf(m, u, carId);
    if (o == null) return act(m, u, false, "You have no booking for this car");
    if (o.state.equals("Book")) event(m, o, "Inspect", r);
    else if (!o.state.equals("Inspect")) return act(m, u, false, "The rent has already started");
    List<Object> gallery = new ArrayList<>();
    for (String id : m.cars.get(o.carId).photoIds)
      gallery.add(o("url", r.base + "/api/photos/" + id, "original", true, "order", gallery.size(), "creationDate", "", "troubleType", ""));
    return act(m, u, true, "Inspect the car", "galleryImages", gallery);
  }

  static JsonObject rent(Model m, User u, String carId, Req r) {
    Order o = orderOf(m, u, carId);
    if (o == null) return act(m, u, false, "You have no booking for this car");
    Car c = m.cars.get(o.carId);
    if (o.state.equals("Drive")) return act(m, u, false, "The rent is already running");
    if (c.immobilized) return act(m, u, false, "The car is blocked, please call support");
    if (clean(r.q("ratePackId")) != null && !o.state.equals("Park")) applyRate(m, u, o, r.q("ratePackId"));
    storePhotos(m, r, c, o);
    event(m, o, "Drive", r);
    c.locked = false;
    return act(m, u, true, "Have a nice trip");
  }

  static JsonObject park(Model m, User u, String carId, Req r) {
    Order o = orderOf(m, u, carId);
    int min = (int) d(m.settings(), "minPhotoCountOnPark", 0);
    if (o == null || !o.state.equals("Drive")) return act(m, u, false, "The car is not being driven");
    if (r.fileCount() < min) return act(m, u, false, "Take at least " + min + " photos of the car");
    Car c = m.cars.get(o.carId);
    storePhotos(m, r, c, o);
    event(m, o, "Park", r);
    c.locked = true;
    c.engine = false;
    return act(m, u, true, "The car is parked and locked");
  }

  /** Ray casting over [lon, lat] points. */
  static boolean inside(JsonArray pts, double lat, double lon) {
    boolean in = false;
    for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
      JsonArray a = pts.get(i).getAsJsonArray(), b = pts.get(j).getAsJsonArray();
      double xi = a.get(0).getAsDouble(), yi = a.get(1).getAsDouble(), xj = b.get(0).getAsDouble(), yj = b.get(1).getAsDouble();
      if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
    }
    return in;
  }

  static String zoneProblem(Model m, Req r) {
    Double lat = r.dq("lat"), lon = r.dq("lon");
    if (lat == null || lon == null) return null;
    for (JsonElement e : arr(obj(m.data, "zones"), "rentEndForbiddenZones"))
      if (inside(arr(e.getAsJsonObject(), "points"), lat, lon)) return "The rent cannot end in this area";
    for (JsonElement e : arr(obj(m.data, "zones"), "rentEndZones")) if (inside(arr(e.getAsJsonObject(), "points"), lat, lon)) return null;
    return "Please bring the car into the rent end zone";
  }

  static JsonObject finish(Model m, User u, String carId, Req r) {
    Order o = orderOf(m, u, carId);
    if (o == null) return act(m, u, false, "You have no active order for this car");
    boolean rented = o.state.equals("Drive") || o.state.equals("Park");
    int min = (int) d(m.settings(), "minPhotoCountOnFinishOrder", 0);
    String zone = rented ? zoneProblem(m, r) : null;
    if (zone != null) return act(m, u, false, zone);
    if (rented && r.fileCount() < min) return act(m, u, false, "Take at least " + min + " photos of the car");
    Car c = m.cars.get(o.carId);
    storePhotos(m, r, c, o);
    event(m, o, "FinishRent", r);
    Bill bl = o.bill = bill(m, o, m.now());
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
    long started = m.orders.values().stream().filter(x -> x.userId.equals(u.id) && x.events.stream().anyMatch(e -> e.type().equals("Drive"))).count();
    JsonObject report = o("bonusesUsedInKops", paid[0], "driveMinutes", bl.driveMinutes, "parkMinutes", bl.parkMinutes,
        "totalInKops", bl.total, "totalToPay", bl.total - paid[0], "overrunCost", bl.overrunKops, "overrun", bl.overrunKm,
        "totalOrdersCount", u.history.size(), "startedOrdersCount", started, "totalRun", bl.runKm, "driveTotalInKops", bl.driveKops,
        "parkTotalInKops", bl.parkKops, "chooseRatesCostInKops", o.packCost, "ratePacksSumInKops", o.packCost);
    return act(m, u, true, rented ? "The rent is finished, total " + money(bl.total) : "The booking is cancelled", "rentReport", report, "orderId", o.id);
  }

  /** unlock (for an electric lock: lock or unlock), horn and startEngine on the user's own car. */
  static JsonObject command(Model m, User u, String carId, String cmd) {
    Order o = orderOf(m, u, carId);
    if (o == null) return act(m, u, false, "You have no active order for this car");
    Car c = m.cars.get(o.carId);
    c.log.add(date(m.now()) + " " + cmd);
    // An electric lock is one lock/unlock button: the command turns it over.
    if (cmd.equals("unlock")) c.locked = s(c.d, "lockType", "").equals("Electric") && !c.locked;
    else if (cmd.equals("horn")) c.horns++;
    else if (!b(c.d, "canStartEngine", false)) return act(m, u, false, "This car cannot start its engine remotely");
    else c.engine = true;
    return act(m, u, true, cmd.equals("unlock") ? (c.locked ? "The car is locked" : "The car is unlocked") : cmd.equals("horn") ? "Horn sounded (" + c.horns + ")" : "The engine is started");
  }

  static JsonObject photo(Model m, User u, Req r) {
    Car c = m.cars.get(String.valueOf(r.q("carId")));
    if (c == null || r.fileCount() == 0 && r.partJson("model").size() == 0) return act(m, u, false, c == null ? "Car not found" : "No photos received");
    storePhotos(m, r, c, orderOf(m, u, c.id));
    if ("true".equals(r.q("isSelfie"))) u.askForSelfie = false;
    return act(m, u, true, "Photos received");
  }

  static JsonObject buyTicket(Model m, User u, Req r) {
    JsonObject p = m.find("ratePacks", r.q("ratePackId"));
    long cost = (long) d(p, "costInKops", 0);
    if (p == null) return act(m, u, false, "Unknown rate pack");
    if (u.ticketPackId != null && u.ticketUntil > m.now()) return act(m, u, false, "You already have a rate pack");
    if (u.defaultCard() == null && u.bonusKops < cost) return act(m, u, false, "Attach a bank card to buy a rate pack");
    charge(m, u, cost, "Rate pack " + s(p, "name", ""));
    u.ticketPackId = s(p, "id", "");
    u.ticketUntil = m.now() + 60000L * (long) d(p, "validMinutes", d(p, "minutesIncluded", 60));
    Order o = orderOf(m, u, r.q("carId"));
    if (o != null && !o.state.equals("Drive") && !o.state.equals("Park")) applyRate(m, u, o, u.ticketPackId);
    return act(m, u, true, "Rate pack " + s(p, "name", "") + " is bought");
  }

  /** The QR code is a car's regNumber or id; it books the car if needed and moves to inspection. */
  static JsonObject rentByQr(Model m, User u, Req r) {
    String code = String.valueOf(r.q("qrCode")).replaceAll("\\s", "");
    Car c = null;
    for (Car x : m.cars.values()) if (x.id.equalsIgnoreCase(code) || s(x.d, "regNumber", "").replaceAll("\\s", "").equalsIgnoreCase(code)) c = x;
    if (c == null) return act(m, u, false, "Unknown QR code");
    Order o = orderOf(m, u, c.id);
    String why = o == null ? refuse(m, u, c) : null;
    if (why != null) return act(m, u, false, why);
    if (o == null) o = newOrder(m, u, c, null, u.currentOrgId, r);
    if (o.state.equals("Book")) event(m, o, "Inspect", r);
    return act(m, u, true, "Car " + s(c.d, "regNumber", "") + " is yours, inspect it");
  }

  static JsonObject refueling(Model m, User u, String carId) {
    Order o = orderOf(m, u, carId);
    Car c = m.cars.get(String.valueOf(carId));
    JsonObject fc = c == null ? new JsonObject() : obj(c.d, "fuelCard");
    String no = o == null || c == null || o.state.matches("Book|Inspect") ? "Refuelling is possible only during your rent"
        : fc.size() == 0 ? "This car has no fuel card" : c.fuel >= 80 ? "Refuelling is not needed yet" : null;
    if (no != null) return o("response", o("isSuccess", false, "message", no));
    double liters = Math.round(d(c.d, "tankCapacity", 50) * (100 - c.fuel)) / 100.0;
    String card = s(fc, "cardNumber", ""), pin = s(fc, "pinCode", ""), fuel = s(fc, "fuelType", "");
    return o("response", o("isSuccess", true, "cardNumber", card, "pinCode", pin, "fuelType", fuel, "needToRefillLiters", liters,
        "message", "Fill up to " + liters + " l", "description", "<p>Card <b>" + card + "</b>, PIN " + pin + ", " + fuel + ", up to " + liters + " l.</p>"));
  }

  /** A radar searches while active and inside its time window, until a free matching car is within its radius. */
  static boolean radarSearching(Model m, JsonObject r) {
    long start = m.now();
    try {
      start = OffsetDateTime.parse(s(r, "timeToStartSearch", "")).toInstant().toEpochMilli();
    } catch (RuntimeException ignored) {
    }
    JsonObject t = obj(r, "timeToSearch");
    long end = start + 1000 * (long) (d(t, "days", 0) * 86400 + d(t, "hours", 0) * 3600 + d(t, "minutes", 0) * 60 + d(t, "seconds", 0));
    if (!b(r, "active", true) || m.now() < start || m.now() > end) return false;
    double lat = d(r, "centerLat", 0), lon = d(r, "centerLon", 0);
    for (Car c : m.cars.values()) {
      double dy = (c.lat - lat) * 111320, dx = (c.lon - lon) * 111320 * Math.cos(Math.toRadians(lat));
      boolean model = arr(r, "modelsFilter").size() == 0 || arr(r, "modelsFilter").contains(new JsonPrimitive(s(c.d, "model", "")));
      if (c.orderId == null && c.active && model && Math.hypot(dx, dy) <= d(r, "radiusMeters", 0)) return false;
    }
    return true;
  }

  /** Technician commands; rent, park and finishRent act on the car's current order. */
  static JsonObject admin(Model m, User u, String cmd, String carId, Req r) {
    if (!u.isTech()) throw new Fail(403, "Technicians only");
    Car c = m.cars.get(carId);
    if (c == null) throw new Fail(404, "Car not found");
    Order o = c.orderId == null ? null : m.orders.get(c.orderId);
    if (cmd.matches("rent|park|finishRent")) {
      if (o == null) return o("result", "error", "response", o("isSuccess", false, "userMessage", "The car has no order"));
      User owner = m.users.get(o.userId);
      JsonObject res = cmd.equals("rent") ? rent(m, owner, carId, r) : cmd.equals("park") ? park(m, owner, carId, r) : finish(m, owner, carId, r);
      res.remove("user");
      return res;
    }
    if (cmd.equals("changeAvaliability")) c.active = "true".equals(r.q("isAvaliable"));
    else if (cmd.matches("lock|unlock")) c.locked = cmd.equals("lock");
    else if (cmd.matches("immobilize|mobilize")) c.immobilized = cmd.equals("immobilize");
    else if (cmd.equals("horn")) c.horns++;
    else if (!cmd.equals("unlockBattery")) throw new Fail(404, "Unknown command");
    c.log.add(date(m.now()) + " admin " + cmd);
    String state = "active " + c.active + ", locked " + c.locked + ", immobilized " + c.immobilized + ", horn " + c.horns;
    return o("result", "ok", "response", o("isSuccess", true, "userMessage", "Car " + s(c.d, "regNumber", "") + ": " + cmd + " done; " + state));
  }

  // ---- order history ----

  static long day(String s) {
    for (String f : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"})
      try {
        return new SimpleDateFormat(f).parse(s).getTime();
      } catch (Exception ignored) {
      }
    return -1;
  }

  static JsonObject history(Model m, User u, Req r) {
    int page = r.dq("page") == null ? 0 : r.dq("page").intValue(), count = r.dq("count") == null ? 20 : Math.max(1, r.dq("count").intValue());
    long from = day(r.q("dateFrom")), to = day(r.q("dateTo"));
    List<Object> rows = new ArrayList<>();
    int n = 0;
    for (String id : u.history) {
      Order o = m.orders.get(id);
      if (from >= 0 && o.last() < from || to >= 0 && o.start() > to + 86400000L || n++ < page * count || rows.size() >= count) continue;
      long sec = (o.last() - o.start()) / 1000;
      rows.add(o("orderId", o.id, "carRegNumber", s(m.cars.get(o.carId).d, "regNumber", ""), "bookDateTime", date(o.start()),
          "endDateTime", date(o.last()), "duration", String.format("%d:%02d", sec / 3600, sec / 60 % 60), "totalCost", money(o.bill.total),
          "totalRun", Math.round(o.bill.runKm * 1000)));
    }
    return o("data", o("rows", rows, "total", n, "page", page, "count", count));
  }

  static JsonObject details(Model m, User u, String id) {
    Order o = m.orders.get(id);
    if (o == null || !o.finished || !o.userId.equals(u.id)) throw new Fail(404, "Order not found");
    Car c = m.cars.get(o.carId);
    List<Object> events = new ArrayList<>(), pays = new ArrayList<>();
    for (int i = 0; i < o.events.size(); i++) {
      Ev e = o.events.get(i);
      Seg sg = i < o.bill.segs.size() ? o.bill.segs.get(i) : new Seg();
      events.add(o("carTicket", o.packId == null ? "" : o.packId, "dateTime", date(e.at()), "dateTimeValue", iso(e.at()), "eventType", e.type(),
          "eventTypeValue", EVENT_TYPES.indexOf(e.type()), "lat", e.lat() == null ? c.lat : e.lat(), "lon", e.lon() == null ? c.lon : e.lon(),
          "periodCost", money(sg.cost), "rate", money(sg.rate), "rateInKops", sg.rate, "rateName", s(m.find("perMinute", o.rateId), "name", ""),
          "timeDelta", sg.minutes, "timeDeltaSeconds", sg.seconds));
    }
    if (o.bill.total > 0) pays.add(o("bonusesAmount", money(o.bonusesUsed), "cardAmount", o.cardPaid > 0 ? money(o.cardPaid) : null,
        "dateTime", date(o.last()), "description", o.debt > 0 ? "Unpaid " + money(o.debt) : "Paid"));
    return o("bookDateTime", date(o.start()), "driveMinutes", o.bill.driveMinutes, "endDateTime", date(o.last()),
        "freeBookMinutes", m.freeBookSeconds() / 60, "overrun", String.valueOf(o.bill.overrunKm), "overrunCost", money(o.bill.overrunKops),
        "parkMinutes", o.bill.parkMinutes, "totalCost", money(o.bill.total), "totalRun", String.valueOf(o.bill.runKm),
        "car", o("brand", s(c.d, "brand", ""), "color", s(c.d, "color", null), "licencePlate", s(c.d, "regNumber", ""),
            "model", s(c.d, "model", ""), "modelImageId", s(c.d, "modelImageId", c.id)), "events", events, "payments", pays);
  }
}
