// Stand-in for the car-sharing backend (not the real one): in-memory state, data file and JSON shapes.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** All state of one server instance. Callers hold the instance lock while using it. */
final class Model {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final JsonObject data;
    final Random rnd = new SecureRandom();
    long clockOffset;
    int seq = 100;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Car> cars = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Set<String> usedVouchers = new HashSet<>();
    final List<JsonObject> potentialClients = new ArrayList<>();
    final List<JsonObject> analytics = new ArrayList<>();

    Model(Path file) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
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
            u.promoCode = s(j, "promoCode", "P" + u.id.toUpperCase(Locale.ROOT));
            for (JsonElement o : arr(j, "organizations")) u.orgIds.add(o.getAsString());
            for (JsonElement c : arr(j, "cards")) u.addCard(this, c.getAsString());
            users.put(u.id, u);
        }
    }

    // ---- small helpers ----

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String newId() {
        return Integer.toString(++seq);
    }

    String token() {
        return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String money(long kops) {
        return String.format(Locale.US, "%.2f", kops / 100.0);
    }

    static String date(long ms) {
        // The app parses SessionData dates with "dd.MM.yyyy hh:mm:ss"; 24-hour digits parse leniently.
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
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(JsonObject j, String k) {
        return j != null && j.has(k) && j.get(k).isJsonArray() ? j.getAsJsonArray(k) : new JsonArray();
    }

    static JsonObject obj(JsonObject j, String k) {
        return j != null && j.has(k) && j.get(k).isJsonObject() ? j.getAsJsonObject(k) : new JsonObject();
    }

    static String s(JsonObject j, String k, String def) {
        return j != null && j.has(k) && !j.get(k).isJsonNull() && j.get(k).isJsonPrimitive() ? j.get(k).getAsString() : def;
    }

    static double d(JsonObject j, String k, double def) {
        try {
            return j != null && j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsDouble() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    static boolean b(JsonObject j, String k, boolean def) {
        return j != null && j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsBoolean() : def;
    }

    JsonObject settings() {
        return obj(data, "settings");
    }

    JsonObject auth() {
        return obj(data, "authentication");
    }

    JsonObject find(String list, String id) {
        if (id == null) return null;
        JsonArray a = list.equals("perMinute") || list.equals("ratePacks") ? arr(obj(data, "rates"), list) : arr(data, list);
        for (JsonElement e : a) if (id.equals(s(e.getAsJsonObject(), "id", null))) return e.getAsJsonObject();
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

    // ---- state classes ----

    static final class Session {
        final String id;
        String userId;
        String phone = "";
        final List<JsonObject> chat = new ArrayList<>();
        final Map<String, String> answers = new LinkedHashMap<>();
        final Map<String, String> chatImages = new HashMap<>();

        Session(String id) {
            this.id = id;
        }
    }

    static final class Sms {
        String code;
        long created;
        int attempts;
        long penaltyUntil;
    }

    static final class Card {
        String id, number, bank;
        int type;
        boolean isDefault;
    }

    static final class User {
        final String id;
        String phone = "", email = "", password = "", name = "", surname = "", patronymic = "";
        String accessLevel = "", promoCode = "", fcmId, currentOrgId, selectedRatePackId;
        long bonusKops, cashKops;
        boolean blocked, validated, needUploadDocuments, askForSelfie, insurance;
        String ticketPackId;
        long ticketUntil;
        final List<String> orgIds = new ArrayList<>();
        final Map<String, Boolean> multipliers = new HashMap<>();
        final List<JsonObject> radars = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        final List<String> history = new ArrayList<>();
        final Map<String, String> documents = new LinkedHashMap<>();
        final List<JsonObject> payments = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        Card addCard(Model m, String data) {
            String dg = digits(data);
            Card c = new Card();
            c.id = m.newId();
            String last = dg.length() >= 4 ? dg.substring(dg.length() - 4) : String.format("%04d", m.rnd.nextInt(10000));
            char first = dg.isEmpty() ? '4' : dg.charAt(0);
            c.type = first == '4' ? 1 : first == '5' ? 3 : first == '6' ? 4 : first == '3' ? 5 : first == '2' ? 9 : 0;
            c.number = (dg.length() >= 6 ? dg.substring(0, 6) : first + "00000") + "******" + last;
            c.bank = "Stand-in Bank";
            c.isDefault = cards.isEmpty();
            cards.add(c);
            return c;
        }

        Card defaultCard() {
            for (Card c : cards) if (c.isDefault) return c;
            return cards.isEmpty() ? null : cards.get(0);
        }
    }

    static final class Car {
        final String id;
        final JsonObject d;
        double lat, lon, run;
        int fuel;
        boolean active, locked = true, immobilized, engine;
        String orderId;
        int horns;
        final List<String> photoIds = new ArrayList<>();
        final List<String> log = new ArrayList<>();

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

    static final class Ev {
        final String type;
        final long at;
        final Double lat, lon;

        Ev(String type, long at, Double lat, Double lon) {
            this.type = type;
            this.at = at;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Order {
        final String id, userId, carId;
        String state = "Book", rateId, packId, orgId;
        boolean packFromTicket;
        long driveRate, parkRate, bookRate, unlockPrice, overrunPerKm;
        int runIncluded, packMinutes;
        long packCost;
        final List<Ev> events = new ArrayList<>();
        final List<String> photoIds = new ArrayList<>();
        JsonObject condition;
        boolean finished;
        Bill bill;
        long bonusesUsed, cardPaid, debt;

        Order(String id, String userId, String carId) {
            this.id = id;
            this.userId = userId;
            this.carId = carId;
        }
    }

    /** One billed period of an order. */
    static final class Seg {
        String type;
        long start, seconds, rate, cost;
        int minutes;
    }

    static final class Bill {
        final List<Seg> segs = new ArrayList<>();
        int bookMinutes, driveMinutes, parkMinutes;
        long driveKops, parkKops, overrunKops, total;
        double runKm, overrunKm;
    }

    // ---- JSON shapes the app parses ----

    JsonObject carJson(Car c, boolean tech) {
        JsonObject d = c.d;
        String modelType = s(d, "modelType", "ICE");
        String trans = s(d, "transmissionType", "2");
        Order o = c.orderId == null ? null : orders.get(c.orderId);
        JsonObject carModel = o("Id", s(d, "modelId", s(d, "model", "")), "Brand", s(d, "brand", ""), "ModelName", s(d, "model", ""),
                "CarModelType", modelType, "IsElectricVehicle", modelType.startsWith("E"), "ModelImageId", s(d, "modelImageId", c.id),
                "SeatsNumber", (int) d(d, "seats", 5), "TankCapacity", d(d, "tankCapacity", 50), "TransmissionType", Integer.parseInt(trans));
        JsonObject j = o("Id", c.id, "Lat", c.lat, "Lon", c.lon, "Brand", s(d, "brand", ""), "Model", s(d, "model", ""),
                "Discount", d(d, "discount", 0), "FuelLevel", c.fuel, "FuelDistance", (int) (c.fuel * d(d, "kmPerFuelPercent", 6)),
                "Run", String.valueOf((long) c.run), "RegNumber", s(d, "regNumber", ""), "Color", s(d, "color", ""),
                "TransmissionType", trans, "ModelImageId", s(d, "modelImageId", c.id), "PartnerName", s(d, "partnerName", ""),
                "IsCharging", b(d, "isCharging", false), "modelType", modelType,
                "lockParameters", o("type", s(d, "lockType", "Remote"), "pIN", s(d, "pin", null)),
                "bluetooth", d.has("bluetoothCode") ? o("code", d.get("bluetoothCode"), "checkAcc", false, "checkDoors", true, "doorsInverted", false) : null,
                "CarModel", carModel, "canStartEngine", b(d, "canStartEngine", false), "engineStarted", c.engine,
                "LicensePlateFormat", s(d, "licensePlateFormat", null), "IsOnline", true, "IsActive", c.active,
                "Azimuth", (int) d(d, "azimuth", 0), "carsharing", s(d, "carsharing", "lanvavex"), "parking", s(d, "parking", ""));
        if (tech) {
            j.add("Order", o == null ? JsonNull.INSTANCE : o("orderStage", o.state));
            j.addProperty("isLocked", c.locked);
            j.addProperty("isImmobilized", c.immobilized);
        }
        return j;
    }

    JsonObject orderJson(Order o) {
        Car c = cars.get(o.carId);
        Bill bl = Rentals.bill(this, o, now());
        long stateStart = o.events.get(o.events.size() - 1).at;
        long rate = o.state.equals("Drive") ? o.driveRate : o.state.equals("Park") ? o.parkRate : 0;
        if (o.state.equals("Book") && now() - stateStart > 1000L * freeBookSeconds()) rate = o.bookRate;
        if (o.state.equals("Inspect") && now() - stateStart > 1000L * freeInspectSeconds()) rate = o.parkRate;
        return o("state", o.state, "stateDuration", (int) ((now() - stateStart) / 1000), "rate", money(rate),
                "totalCost", money(bl.total), "freeBookSeconds", freeBookSeconds(), "freeInspectSeconds", freeInspectSeconds(),
                "overrunPriceFor1Km", money(o.overrunPerKm), "overrunCost", money(bl.overrunKops), "car", carJson(c, false),
                "overrunCostValue", (int) bl.overrunKops, "overrunForCurrentOrderInKm", (int) Math.ceil(bl.overrunKm),
                "rateId", o.rateId, "ratePackId", o.packId, "selectedRatePackId", o.packId, "carExists", c != null);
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

    JsonObject userJson(User u) {
        List<Object> ords = new ArrayList<>();
        for (Order o : activeOrders(u)) ords.add(orderJson(o));
        JsonObject ticket = null;
        if (u.ticketPackId != null && u.ticketUntil > now()) {
            JsonObject p = find("ratePacks", u.ticketPackId);
            long left = (u.ticketUntil - now()) / 1000;
            ticket = o("ratePackId", u.ticketPackId, "validUntil", date(u.ticketUntil), "runIncluded", (int) d(p, "runIncluded", 0),
                    "overrunCostPerKmInKops", (int) d(p, "overrunCostPerKm", 0),
                    "validFor", o("days", left / 86400, "hours", left / 3600 % 24, "minutes", left / 60 % 60, "seconds", left % 60));
        }
        List<Object> mults = new ArrayList<>();
        for (JsonElement e : arr(data, "rateMultipliers")) {
            JsonObject r = e.getAsJsonObject();
            String id = s(r, "id", "");
            mults.add(o("id", id, "active", u.multipliers.getOrDefault(id, b(r, "active", false)), "displayName", s(r, "displayName", id),
                    "description", s(r, "description", ""), "isReadOnly", b(r, "isReadOnly", false)));
        }
        List<Object> orgs = new ArrayList<>();
        JsonObject cur = null;
        for (String id : u.orgIds) {
            JsonObject org = find("organizations", id);
            if (org == null) continue;
            orgs.add(o("id", id, "name", s(org, "name", id)));
            if (id.equals(u.currentOrgId)) cur = o("id", id, "name", s(org, "name", id));
        }
        List<Object> radars = new ArrayList<>();
        for (JsonObject r : u.radars) radars.add(o("isSearchingNow", Rentals.radarSearching(this, r), "carRadarParams", r));
        long ridesSeconds = 0, ridesCost = 0;
        double ridesRun = 0;
        for (String id : u.history) {
            Order o = orders.get(id);
            ridesSeconds += (o.events.get(o.events.size() - 1).at - o.events.get(0).at) / 1000;
            ridesCost += o.bill.total;
            ridesRun += o.bill.runKm;
        }
        return o("id", u.id, "customerIsBlocked", u.blocked, "customersBalance", money(u.bonusKops), "cashBalance", money(u.cashKops),
                "email", u.email, "hasBankCard", !u.cards.isEmpty(), "isValidatedBySecurity", u.validated,
                "freeInspectSeconds", freeInspectSeconds(), "name", u.name, "firstName", u.name, "surname", u.surname,
                "orders", ords, "carTicket", ticket, "promoCode", u.promoCode, "accessLevel", u.accessLevel,
                "useRatesMultipliers", !mults.isEmpty(), "currentOrganization", cur, "ratesMultipliers", mults,
                "allowedOrganizations", orgs, "needUploadDocuments", u.needUploadDocuments, "carRadars", radars,
                "selectedRatePackId", u.selectedRatePackId, "fcmId", u.fcmId, "ridesCount", u.history.size(),
                "totalRun", (int) ridesRun, "ordersTotalTime", String.format("%d:%02d", ridesSeconds / 3600, ridesSeconds / 60 % 60),
                "ordersTotalCost", ridesCost / 100.0, "notifications", new JsonArray(), "askForSelfie", u.askForSelfie,
                "isInsuranceEnabled", u.insurance, "magicButton", null, "freeBookSeconds", freeBookSeconds(),
                "needPayDebtBeforeBook", u.cashKops < 0, "isDebtPaymentInitiated", false);
    }

    JsonObject sessionJson(User u, String loginResult, boolean canImport) {
        boolean in = u != null && "LoggedIn".equals(loginResult);
        return o("isLoggedIn", in, "user", u == null ? null : userJson(u), "loginResult", loginResult, "canImport", canImport);
    }
}
