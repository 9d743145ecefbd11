// Stand-in for the car-sharing backend (not the real one): in-memory state, data file and the JSON shapes the app parses.
package standin.backend;

import com.google.gson.*;
import java.io.IOException;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/** All state of one server. Callers hold the server lock. Money is kept in kops. */
class Model {
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  final JsonObject data;
  final Random rnd = new SecureRandom();
  long clockOffset;
  String base = ""; // of the request being answered
  int seq = 100;
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, Car> cars = new LinkedHashMap<>();
  final Map<String, Session> sessions = new HashMap<>();
  final Map<String, Sms> sms = new HashMap<>();
  final Map<String, String> captchas = new HashMap<>();
  final Map<String, Order> orders = new LinkedHashMap<>();
  final Map<String, byte[]> images = new HashMap<>();
  final Set<String> usedVouchers = new HashSet<>();
  final List<JsonObject> potentialClients = new ArrayList<>(), analytics = new ArrayList<>();

  Model(Path file) throws IOException {
    data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    for (JsonElement e : arr(data, "cars")) {
      Car c = new Car(e.getAsJsonObject());
      cars.put(c.id, c);
    }
    for (JsonElement e : arr(data, "users")) {
      JsonObject j = e.getAsJsonObject();
      User u = new User(s(j, "id", newId()));
      u.phone = digits(s(j, "phone", ""));
      u.email = s(j, "email", "");
      u.password = s(j, "password", "");
      u.name = s(j, "name", "");
      u.surname = s(j, "surname", "");
      u.patronymic = s(j, "patronymic", "");
      u.bonusKops = (long) (d(j, "bonus", 0) * 100);
      u.cashKops = (long) (d(j, "cash", 0) * 100);
      u.accessLevel = s(j, "accessLevel", "");
      u.blocked = b(j, "blocked", false);
      u.validated = b(j, "validated", true);
      u.promoCode = s(j, "promoCode", "P" + u.id);
      u.needUploadDocuments = b(j, "needUploadDocuments", false);
      u.askForSelfie = b(j, "askForSelfie", false);
      u.magicButton = obj(j, "magicButton");
      u.notifications = arr(j, "notifications");
      for (JsonElement o : arr(j, "organizations")) u.orgIds.add(o.getAsString());
      for (JsonElement c : arr(j, "cards")) u.addCard(this, c.getAsString());
      users.put(u.id, u);
    }
  }

  // ---- helpers ----

  long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  String newId() {
    return Integer.toString(++seq);
  }

  String token() {
    return String.format("%016x%016x", rnd.nextLong(), rnd.nextLong());
  }

  String store(byte[] image) {
    String id = newId();
    images.put(id, image);
    return id;
  }

  static String digits(String s) {
    return s == null ? "" : s.replaceAll("[^0-9]", "");
  }

  static String money(long kops) {
    return String.format(Locale.US, "%.2f", kops / 100.0);
  }

  /** The app parses these with "dd.MM.yyyy HH:mm:ss". */
  static String date(long ms) {
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(ms));
  }

  static String iso(long ms) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(ms));
  }

  static JsonObject o(Object... kv) {
    JsonObject j = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
    return j;
  }

  static JsonElement el(Object v) {
    if (v == null) return JsonNull.INSTANCE;
    if (v instanceof JsonElement) return (JsonElement) v;
    if (v instanceof Number) return new JsonPrimitive((Number) v);
    if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
    if (!(v instanceof Collection)) return new JsonPrimitive(v.toString());
    JsonArray a = new JsonArray();
    for (Object x : (Collection<?>) v) a.add(el(x));
    return a;
  }

  static JsonArray arr(JsonObject j, String k) {
    return j != null && j.get(k) instanceof JsonArray ? j.getAsJsonArray(k) : new JsonArray();
  }

  static JsonObject obj(JsonObject j, String k) {
    return j != null && j.get(k) instanceof JsonObject ? j.getAsJsonObject(k) : new JsonObject();
  }

  static String s(JsonObject j, String k, String def) {
    return j != null && j.get(k) instanceof JsonPrimitive ? j.get(k).getAsString() : def;
  }

  static double d(JsonObject j, String k, double def) {
    try {
      return j != null && j.get(k) instanceof JsonPrimitive ? j.get(k).getAsDouble() : def;
    } catch (NumberFormatException e) {
      return def;
    }
  }

  static boolean b(JsonObject j, String k, boolean def) {
    return j != null && j.get(k) instanceof JsonPrimitive ? j.get(k).getAsBoolean() : def;
  }

  JsonObject settings() {
    return obj(data, "settings");
  }

  JsonObject auth() {
    return obj(data, "authentication");
  }

  /** An entry with this id in a data list ("cars", "vouchers", ...) or in rates.perMinute / rates.ratePacks. */
  JsonObject find(String list, String id) {
    JsonArray a = list.equals("perMinute") || list.equals("ratePacks") ? arr(obj(data, "rates"), list) : arr(data, list);
    for (JsonElement e : a) if (id != null && id.equals(s(e.getAsJsonObject(), "id", null))) return e.getAsJsonObject();
    return null;
  }

  User userByPhone(String phone) {
    String p = digits(phone);
    for (User u : users.values()) if (!p.isEmpty() && p.equals(u.phone)) return u;
    return null;
  }

  User userByLogin(String login) {
    for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(login.trim())) return u;
    return userByPhone(login);
  }

  long freeBookSeconds() {
    return (long) d(settings(), "freeBookSeconds", 900);
  }

  int freeInspectSeconds() {
    return (int) d(settings(), "freeInspectSeconds", 300);
  }

  List<Order> activeOrders(User u) {
    List<Order> l = new ArrayList<>();
    for (Order o : orders.values()) if (!o.finished && o.userId.equals(u.id)) l.add(o);
    return l;
  }

  // ---- state ----

  static class Session {
    final String id;
    String userId, phone = "";
    final List<JsonObject> chat = new ArrayList<>();
    final Map<String, String> answers = new LinkedHashMap<>(), chatImages = new HashMap<>(), pending3ds = new HashMap<>();

    Session(String id) {
      this.id = id;
    }
  }

  static class Sms {
    String code, last;
    long created, penaltyUntil;
    int attempts;
  }

  static class Card {
    String id, number;
    int type;
    boolean isDefault;
  }

  static class User {
    final String id;
    String phone = "", email = "", password = "", name = "", surname = "", patronymic = "";
    String accessLevel = "", promoCode = "", fcmId, currentOrgId, selectedRatePackId, ticketPackId;
    long bonusKops, cashKops, ticketUntil;
    boolean blocked, validated, needUploadDocuments, askForSelfie, insurance;
    final List<String> orgIds = new ArrayList<>(), history = new ArrayList<>();
    final Map<String, Boolean> multipliers = new HashMap<>();
    final List<JsonObject> radars = new ArrayList<>(), payments = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final Map<String, String> documents = new LinkedHashMap<>();
    JsonObject registration, magicButton = new JsonObject();
    JsonArray notifications = new JsonArray();

    User(String id) {
      this.id = id;
    }

    boolean isTech() {
      return accessLevel.toLowerCase().matches(".*(technician|operator).*");
    }

    /** Card number and type come from the digits of the card data, when it has any. */
    Card addCard(Model m, String data) {
      String dg = digits(data);
      Card c = new Card();
      c.id = m.newId();
      char first = dg.isEmpty() ? '4' : dg.charAt(0);
      c.type = first == '4' ? 1 : first == '5' ? 3 : first == '6' ? 4 : first == '3' ? 5 : first == '2' ? 9 : 0;
      c.number = (dg.length() >= 6 ? dg.substring(0, 6) : first + "00000") + "******"
          + (dg.length() >= 4 ? dg.substring(dg.length() - 4) : String.format("%04d", m.rnd.nextInt(10000)));
      c.isDefault = cards.isEmpty();
      cards.add(c);
      return c;
    }

    Card defaultCard() {
      for (Card c : cards) if (c.isDefault) return c;
      return cards.isEmpty() ? null : cards.get(0);
    }
  }

  static class Car {
    final String id;
    final JsonObject d;
    double lat, lon, run;
    int fuel, horns;
    boolean active, locked = true, immobilized, engine;
    String orderId;
    final List<String> photoIds = new ArrayList<>(), log = new ArrayList<>();

    Car(JsonObject d) {
      this.d = d;
      id = s(d, "id", "");
      lat = d(d, "lat", 0);
      lon = d(d, "lon", 0);
      run = d(d, "run", 0);
      fuel = (int) d(d, "fuelLevel", 50);
      active = b(d, "active", true);
    }
  }

  record Ev(String type, long at, Double lat, Double lon) {
  }

  static class Order {
    final String id, userId, carId;
    String state, rateId, packId, orgId;
    long driveRate, parkRate, bookRate, unlockPrice, overrunPerKm, packCost, bonusesUsed, cardPaid, debt;
    int runIncluded, packMinutes;
    final List<Ev> events = new ArrayList<>();
    JsonObject condition;
    boolean finished;
    Bill bill;

    Order(String id, String userId, String carId) {
      this.id = id;
      this.userId = userId;
      this.carId = carId;
    }

    long start() {
      return events.get(0).at();
    }

    long last() {
      return events.get(events.size() - 1).at();
    }
  }

  /** One billed period of an order: an event and the time until the next one. */
  static class Seg {
    String type;
    long seconds, rate, cost;
    int minutes;
  }

  static class Bill {
    final List<Seg> segs = new ArrayList<>();
    int driveMinutes, parkMinutes;
    long driveKops, parkKops, overrunKops, total;
    double runKm, overrunKm;
  }

  // ---- JSON the app parses ----

  JsonObject carJson(Car c, boolean tech) {
    JsonObject d = c.d;
    String type = s(d, "modelType", "ICE"), trans = s(d, "transmissionType", "2"), image = s(d, "modelImageId", c.id);
    JsonObject j = o("Id", c.id, "Lat", c.lat, "Lon", c.lon, "Brand", s(d, "brand", ""), "Model", s(d, "model", ""),
        "Discount", d(d, "discount", 0), "FuelLevel", c.fuel, "FuelDistance", c.fuel * 6, "Run", String.valueOf((long) c.run),
        "RegNumber", s(d, "regNumber", ""), "Color", s(d, "color", ""), "TransmissionType", trans, "ModelImageId", image,
        "PartnerName", s(d, "partnerName", ""), "IsCharging", b(d, "isCharging", false), "modelType", type,
        "lockParameters", o("type", s(d, "lockType", "Remote"), "pIN", s(d, "pin", null)),
        "bluetooth", d.has("bluetoothCode") ? o("code", d.get("bluetoothCode"), "checkAcc", false, "checkDoors", true, "doorsInverted", false) : null,
        "CarModel", o("Id", s(d, "model", ""), "Brand", s(d, "brand", ""), "ModelName", s(d, "model", ""), "CarModelType", type,
            "IsElectricVehicle", type.startsWith("E"), "ModelImageId", image, "SeatsNumber", (int) d(d, "seats", 5),
            "TankCapacity", d(d, "tankCapacity", 50), "TransmissionType", Integer.parseInt(trans)),
        "canStartEngine", b(d, "canStartEngine", false), "engineStarted", c.engine, "LicensePlateFormat", s(d, "licensePlateFormat", null),
        "IsOnline", true, "IsActive", c.active, "Azimuth", (int) d(d, "azimuth", 0), "carsharing", "lanvavex", "parking", "");
    Order o = c.orderId == null ? null : orders.get(c.orderId);
    if (tech) j.add("Order", o == null ? null : o("orderStage", o.state));
    return j;
  }

  JsonObject orderJson(Order o) {
    Bill bl = Rentals.bill(this, o, now());
    long in = (now() - o.last()) / 1000, rate = o.state.equals("Drive") ? o.driveRate : o.state.equals("Park") ? o.parkRate : 0;
    if (o.state.equals("Book") && in > freeBookSeconds()) rate = o.bookRate;
    if (o.state.equals("Inspect") && in > freeInspectSeconds()) rate = o.parkRate;
    return o("state", o.state, "stateDuration", in, "rate", money(rate), "totalCost", money(bl.total),
        "freeBookSeconds", freeBookSeconds(), "freeInspectSeconds", freeInspectSeconds(), "overrunPriceFor1Km", money(o.overrunPerKm),
        "overrunCost", money(bl.overrunKops), "car", carJson(cars.get(o.carId), false), "overrunCostValue", bl.overrunKops,
        "overrunForCurrentOrderInKm", (int) Math.ceil(bl.overrunKm), "rateId", o.rateId, "ratePackId", o.packId,
        "selectedRatePackId", o.packId, "carExists", true);
  }

  JsonObject userJson(User u) {
    List<Object> orders = new ArrayList<>(), mults = new ArrayList<>(), orgs = new ArrayList<>(), radars = new ArrayList<>();
    for (Order o : activeOrders(u)) orders.add(orderJson(o));
    JsonObject ticket = null, cur = null;
    if (u.ticketPackId != null && u.ticketUntil > now()) {
      JsonObject p = find("ratePacks", u.ticketPackId);
      long left = (u.ticketUntil - now()) / 1000;
      ticket = o("ratePackId", u.ticketPackId, "validUntil", date(u.ticketUntil), "runIncluded", (int) d(p, "runIncluded", 0),
          "overrunCostPerKmInKops", (int) d(p, "overrunCostPerKm", 0),
          "validFor", o("days", left / 86400, "hours", left / 3600 % 24, "minutes", left / 60 % 60, "seconds", left % 60));
    }
    for (JsonElement e : arr(data, "rateMultipliers")) {
      JsonObject r = e.getAsJsonObject();
      mults.add(o("id", s(r, "id", ""), "active", u.multipliers.getOrDefault(s(r, "id", ""), b(r, "active", false)),
          "displayName", s(r, "displayName", ""), "description", s(r, "description", ""), "isReadOnly", b(r, "isReadOnly", false)));
    }
    for (String id : u.orgIds) {
      JsonObject org = o("id", id, "name", s(find("organizations", id), "name", id));
      orgs.add(org);
      if (id.equals(u.currentOrgId)) cur = org;
    }
    for (JsonObject r : u.radars) radars.add(o("isSearchingNow", Rentals.radarSearching(this, r), "carRadarParams", r));
    long seconds = 0, cost = 0;
    double run = 0;
    for (String id : u.history) {
      Order o = this.orders.get(id);
      seconds += (o.last() - o.start()) / 1000;
      cost += o.bill.total;
      run += o.bill.runKm;
    }
    return o("id", u.id, "customerIsBlocked", u.blocked, "customersBalance", money(u.bonusKops), "cashBalance", money(u.cashKops),
        "email", u.email, "hasBankCard", !u.cards.isEmpty(), "isValidatedBySecurity", u.validated,
        "freeInspectSeconds", freeInspectSeconds(), "name", u.name, "firstName", u.name, "surname", u.surname, "orders", orders,
        "carTicket", ticket, "promoCode", u.promoCode, "accessLevel", u.accessLevel, "useRatesMultipliers", !mults.isEmpty(),
        "currentOrganization", cur, "ratesMultipliers", mults, "allowedOrganizations", orgs,
        "needUploadDocuments", u.needUploadDocuments, "carRadars", radars, "selectedRatePackId", u.selectedRatePackId,
        "fcmId", u.fcmId, "ridesCount", u.history.size(), "totalRun", (int) run,
        "ordersTotalTime", String.format("%d:%02d", seconds / 3600, seconds / 60 % 60), "ordersTotalCost", cost / 100.0,
        "notifications", u.notifications, "askForSelfie", u.askForSelfie, "isInsuranceEnabled", u.insurance,
        "magicButton", u.magicButton.size() == 0 ? null : o("iconUrl", base + s(u.magicButton, "iconUrl", ""), "popupUrl", base + s(u.magicButton, "popupUrl", "")),
        "freeBookSeconds", freeBookSeconds(), "needPayDebtBeforeBook", u.cashKops < 0, "isDebtPaymentInitiated", false);
  }

  JsonObject sessionJson(User u, String loginResult, boolean canImport) {
    return o("isLoggedIn", u != null && "LoggedIn".equals(loginResult), "user", u == null ? null : userJson(u),
        "loginResult", loginResult, "canImport", canImport);
  }
}
