// Stand-in for the car-sharing backend (not the real one): HTTP server, routing and account endpoints.
//
// JSON keys chosen for app model classes that are missing from the tree (plain camelCase of the field names):
//   CarBookingResponseData: {result, response:{isSuccess, userMessage, code, paymentUrl, rentReport{RentReport},
//                            galleryImages[GalleryImage]}, user:{UserData}}  (same "action" shape as other commands)
//   AvailableRates: {perMinuteRates:[PerMinuteRateData], ratePacks:[RatePackData]}
//   RateData: id, name, lines{line1..line5}; PerMinuteRateData adds DriveRate, ParkRate, BookRate, UnlockPrice,
//             OverrunCostPerKm, RunIncluded (kops / km), DriveRateFormmatted, ParkRateFormmatted, OverrunCostPerKmFormmatted;
//             RatePackData adds costInKops, minutesIncluded, runIncluded, overrunCostPerKm, CostFormmated,
//             OverrunCostPerKmFormmatted
//   BankCard (rows of GET /profile/bankcards): id, bankCardNumber, bankName, cardType (0-11), isDefaultCard
//   PersonalData: name, surname, patronymic, email, mobilePhoneNumber
//   OrderShortInfo (GET /profile/orders -> {data:{rows:[...]}}; page is 0-based): orderId, carRegNumber,
//             bookDateTime, endDateTime, duration ("h:mm"), totalCost (string), totalRun (km, number)
//   Place (top-level array): lat, lon, name, description, type (Unknown|Location|Attraction|Parking|Refueling|Hotel)
//   FuelStationData ({FuelStations:[...]}): lat, lon, name, address
//   RefuelingInfo ({response:{...}}): cardNumber, pinCode, fuelType, description (HTML), message, needToRefillLiters, isSuccess
//   ResponseData: isSuccess, userMessage; TimeSpanStruct: days, hours, minutes, seconds; OrderInfoForTechnitian: orderStage
//   VoucherActivationResult: balance, enrollBonuses. PotentialClient: any JSON object (stored as sent).
//   OrderData also carries carExists; UserData also carries needPayDebtBeforeBook and isDebtPaymentInitiated.
//   authentication.authenticationMode is the enum name "Sms" or "Password" (BackendServiceKt.gson has no AuthMode adapter).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.Model.Card;
import standin.backend.Model.Session;
import standin.backend.Model.Sms;
import standin.backend.Model.User;

import static standin.backend.Model.d;
import static standin.backend.Model.digits;
import static standin.backend.Model.o;
import static standin.backend.Model.s;

public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Model m;

    private BackendServer(int port, Path dataFile) throws IOException {
        m = new Model(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with the data file from -Dstandin.data or stubs/backend/data.json. */
    public static BackendServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("standin.data", "stubs/backend/data.json")));
    }

    public static BackendServer start(int port, Path dataFile) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        return new BackendServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to this phone (any format, compared by digits), or null. */
    public synchronized String lastSmsCode(String phone) {
        Sms s = m.sms.get(digits(phone));
        return s == null ? null : s.code;
    }

    /** Moves the server clock forward, so that tests can let rent time pass. */
    public synchronized void advanceClock(long seconds) {
        m.clockOffset += seconds * 1000;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in car-sharing backend on " + s.baseUrl() + " (Ctrl+C to stop)");
    }

    // ---- HTTP plumbing ----

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Part {
        String name, filename;
        byte[] data;
    }

    static final class Req {
        String method, path, base;
        final Map<String, String> q = new HashMap<>(), cookies = new HashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        byte[] body;

        String q(String k) {
            return q.get(k);
        }

        Double dq(String k) {
            try {
                return Double.valueOf(q.get(k));
            } catch (RuntimeException e) {
                return null;
            }
        }

        double dq(String k, double def) {
            Double v = dq(k);
            return v == null ? def : v;
        }

        String sessid() {
            return cookies.getOrDefault("sessid", "");
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return parse(text());
        }

        JsonObject partJson(String name) {
            Part p = parts.get(name);
            return p == null ? new JsonObject() : parse(new String(p.data, StandardCharsets.UTF_8));
        }

        int fileCount() {
            int n = 0;
            for (Part p : parts.values()) if (p.filename != null) n++;
            return n;
        }

        static JsonObject parse(String s) {
            try {
                JsonElement e = JsonParser.parseString(s); // lenient: also takes {code: "..."}
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final List<String> cookies = new ArrayList<>();

        static Resp of(int status, String type, byte[] body) {
            Resp r = new Resp();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp json(int status, JsonElement j) {
            return of(status, "application/json; charset=utf-8", Model.GSON.toJson(j).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String h) {
            return of(200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = read(ex);
            synchronized (this) {
                resp = route(r);
            }
        } catch (Fail f) {
            resp = Resp.json(f.status, o("message", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, o("message", "Stand-in server error: " + e));
        }
        for (String c : resp.cookies) ex.getResponseHeaders().add("Set-Cookie", c + "; Path=/");
        ex.getResponseHeaders().set("Content-Type", resp.type);
        byte[] b = resp.body == null ? new byte[0] : resp.body;
        ex.sendResponseHeaders(resp.status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            r.q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) r.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
            }
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            r.body = bo.toByteArray();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) multipart(r, ct);
        else if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
            for (String kv : r.text().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        return r;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void multipart(Req r, String ct) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        String s = new String(r.body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int head = s.indexOf("\r\n\r\n", start), next = s.indexOf("\r\n" + delim, head);
            if (head < 0 || next < 0) break;
            String headers = s.substring(start, head);
            Part p = new Part();
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            p.name = nm.find() ? nm.group(1) : "part" + r.parts.size();
            p.filename = fm.find() ? fm.group(1) : null;
            p.data = s.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            r.parts.put(p.name, p);
            pos = next + 2;
        }
    }

    // ---- routing ----

    private User user(Req r) {
        Session s = m.sessions.get(r.sessid());
        return s == null || s.userId == null ? null : m.users.get(s.userId);
    }

    private User need(Req r) {
        User u = user(r);
        if (u == null) throw new Fail(401, "Please sign in");
        return u;
    }

    private Resp route(Req r) {
        String p = r.path, meth = r.method;
        String[] seg = p.substring(1).split("/");
        boolean get = meth.equals("GET"), post = meth.equals("POST");
        JsonObject out;
        if (p.startsWith("/profile/signin")) return signIn(r, p.endsWith("/import"));
        if (p.equals("/profile/smstoken") && post) return smsToken(r);
        if (p.equals("/profile/userinfo")) {
            User u = user(r);
            return Resp.json(200, m.sessionJson(u, u == null ? null : "LoggedIn", false));
        }
        if (p.equals("/profile/signout") && post) {
            m.sessions.remove(r.sessid());
            Resp res = Resp.json(200, o("result", "ok"));
            res.cookies.add("sessid=");
            return res;
        }
        if (p.equals("/captcha/image")) return captcha();
        if (p.equals("/sign-up") && post) return signUp(r);
        if (p.equals("/admin/customer/potential") && post) {
            JsonObject c = r.json();
            c.addProperty("registrationSession", r.cookies.getOrDefault("registrationSession", ""));
            m.potentialClients.add(c);
            return Resp.json(200, o("result", "ok", "count", m.potentialClients.size()));
        }
        if (p.startsWith("/api/signup")) return Chat.handle(m, this, r, seg);
        if (p.equals("/branding/settings")) return Resp.json(200, Web.branding(m, r));
        if (p.startsWith("/api/photos/") && m.images.containsKey(seg[2])) return Resp.of(200, "image/jpeg", m.images.get(seg[2]));
        if (p.equals("/api/cars")) {
            User u = user(r);
            boolean tech = u != null && u.accessLevel.toLowerCase().matches(".*(technician|operator).*");
            JsonArray a = new JsonArray();
            for (Model.Car c : m.cars.values()) if (tech || c.active && c.orderId == null) a.add(m.carJson(c, tech));
            return Resp.json(200, o("cars", a));
        }
        if (p.equals("/api/zones")) return Resp.json(200, Web.zones(m, r));
        if (p.equals("/api/markers")) return Resp.json(200, Model.arr(m.data, "places"));
        if (p.equals("/api/fuelstations/list")) return Resp.json(200, o("FuelStations", Model.arr(m.data, "fuelStations")));
        if (p.equals("/api/rates") && get) return Resp.json(200, Rentals.rates(m, user(r), r.q("carId")));
        if (p.equals("/api/rates/perminute/current")) return Resp.json(200, Rentals.currentPerMinute(m, user(r), r.q("carId")));
        if (p.equals("/payments/page") || p.startsWith("/payments/acs") || p.startsWith("/payments/term")) return Web.payments(m, r);
        if (p.equals("/analytics/test") && post) {
            m.analytics.add(r.json());
            return Resp.json(200, o("result", "ok", "count", m.analytics.size()));
        }
        if (p.equals("/standin/clock") && post) {
            m.clockOffset += (long) (r.dq("addSeconds", 0) * 1000);
            return Resp.json(200, o("now", Model.date(m.now())));
        }
        Resp web = Web.page(m, r, user(r));
        if (web != null) return web;

        User u = need(r);
        if (p.equals("/payments/paymentUrl"))
            return Resp.of(200, "text/plain; charset=utf-8", (r.base + "/payments/page?s=" + r.sessid()).getBytes(StandardCharsets.UTF_8));
        String carId = r.q("carId");
        if (p.startsWith("/api/book/") && post) out = Rentals.book(m, u, seg[2], r);
        else if (p.equals("/api/inspect") && post) out = Rentals.inspect(m, u, carId, r);
        else if (p.equals("/api/rent") && post) out = Rentals.rent(m, u, carId, r);
        else if (p.equals("/api/park") && post) out = Rentals.park(m, u, carId, r);
        else if (p.equals("/api/finishRent") && post) out = Rentals.finish(m, u, carId, r);
        else if ((p.equals("/api/unlock") || p.equals("/api/horn") || p.equals("/api/startEngine")) && post)
            out = Rentals.carCommand(m, u, carId, seg[1]);
        else if (p.equals("/api/car/photo") && post) out = Rentals.photo(m, u, r);
        else if (p.equals("/api/buyticket") && post) out = Rentals.buyTicket(m, u, r);
        else if (p.equals("/api/rentByQRCode") && post) out = Rentals.rentByQr(m, u, r);
        else if (p.equals("/api/startRefueling") && get) out = Rentals.refueling(m, u, carId);
        else if (p.equals("/api/insurance/switch") && post) {
            u.insurance = !u.insurance;
            out = Rentals.act(m, u, true, u.insurance ? "Insurance is on" : "Insurance is off");
        } else if (p.equals("/api/switchRateMultiplierUsage") && post) out = multiplier(u, r);
        else if (p.equals("/profile/setCurrentOrganization") && post) {
            String id = Rentals.clean(r.q("id"));
            if (id != null && !u.orgIds.contains(id)) out = Rentals.act(m, u, false, "You are not a member of this organization");
            else {
                u.currentOrgId = id;
                out = Rentals.act(m, u, true, id == null ? "Personal rates" : "Rates of " + s(m.find("organizations", id), "name", id));
            }
        } else if (p.equals("/profile/radar") && meth.equals("PUT")) out = radar(u, r.json());
        else if (p.startsWith("/profile/radar/") && meth.equals("DELETE")) {
            boolean gone = u.radars.removeIf(x -> seg[2].equals(s(x, "radarId", "")));
            out = Rentals.act(m, u, gone, gone ? "Radar removed" : "No such radar");
        } else if (p.startsWith("/admin/car/control/") && post && seg.length >= 5) out = Rentals.admin(m, u, seg[3], seg[4], r);
        else if (p.equals("/profile/orders") && get) out = Rentals.history(m, u, r);
        else if (p.startsWith("/profile/orders/") && get) out = Rentals.details(m, u, seg[2]);
        else out = account(u, r, p, seg);
        if (out == null) throw new Fail(404, "Unknown endpoint " + meth + " " + p);
        return Resp.json(200, out);
    }

    /** Profile, cards, payments, vouchers and push tokens. */
    private JsonObject account(User u, Req r, String p, String[] seg) {
        String meth = r.method;
        if (p.equals("/profile/personaldata") && meth.equals("GET"))
            return o("name", u.name, "surname", u.surname, "patronymic", u.patronymic, "email", u.email, "mobilePhoneNumber", "+" + u.phone);
        if (p.equals("/profile/personaldata/password")) {
            String pw = s(r.json(), "password", "");
            if (pw.length() < 6) throw new Fail(400, "The password must have at least 6 characters");
            u.password = pw;
            return o("result", "ok");
        }
        if (p.equals("/profile/bankcards")) {
            JsonArray rows = new JsonArray();
            for (Card c : u.cards)
                rows.add(o("id", c.id, "bankCardNumber", c.number, "bankName", c.bank, "cardType", c.type, "isDefaultCard", c.isDefault));
            return o("rows", rows);
        }
        if (p.equals("/profile/card") && meth.equals("PUT")) {
            JsonObject b = r.json();
            String data = s(b, "Data", "");
            if (data.isEmpty()) throw new Fail(400, "No card data");
            if (data.toLowerCase().contains("3ds")) {
                String md = m.token();
                Session s = m.sessions.get(r.sessid());
                s.answers.put("3ds:" + md, data);
                return o("result", "3ds", "redirect3DS", o("acsUrl", r.base + "/payments/acs", "paReq", "PQ" + md.substring(0, 8),
                        "termUrl", r.base + "/payments/term", "mD", md));
            }
            u.addCard(m, data);
            return o("result", "ok");
        }
        if (p.equals("/profile/card3ds")) {
            JsonObject b = r.json();
            String data = m.sessions.get(r.sessid()).answers.remove("3ds:" + s(b, "TransactionId", ""));
            if (data == null) throw new Fail(400, "Unknown 3-DS transaction");
            if (s(b, "PaRes", "").isEmpty()) throw new Fail(400, "3-DS check failed");
            u.addCard(m, data);
            return o("result", "ok");
        }
        if (p.startsWith("/profile/card/makedefault/")) {
            boolean found = u.cards.stream().anyMatch(c -> c.id.equals(seg[3]));
            if (found) for (Card c : u.cards) c.isDefault = c.id.equals(seg[3]);
            return o("result", found ? "ok" : "not found");
        }
        if (p.startsWith("/profile/card/") && meth.equals("DELETE")) {
            if (!m.activeOrders(u).isEmpty() && u.cards.size() == 1)
                return o("result", "Finish your rent before removing the last card");
            boolean gone = u.cards.removeIf(c -> c.id.equals(seg[2]));
            if (gone && u.defaultCard() != null) u.defaultCard().isDefault = true;
            return o("result", gone ? "ok" : "not found");
        }
        if (p.equals("/profile/makezerobalance")) {
            if (u.cashKops >= 0) return o("result", "Your balance is not negative");
            if (u.defaultCard() == null) return o("result", "Attach a bank card to pay the debt");
            u.payments.add(o("bonusesAmount", "0.00", "cardAmount", Model.money(-u.cashKops), "dateTime", Model.date(m.now()),
                    "description", "Debt paid"));
            u.cashKops = 0;
            return o("result", "ok");
        }
        if (p.equals("/voucher")) {
            String code = digits(s(r.json(), "code", ""));
            JsonObject v = null;
            for (JsonElement e : Model.arr(m.data, "vouchers"))
                if (digits(s(e.getAsJsonObject(), "code", "")).equals(code)) v = e.getAsJsonObject();
            if (v == null || code.isEmpty()) throw new Fail(400, "Unknown voucher code");
            if (!m.usedVouchers.add(code)) throw new Fail(400, "This voucher has already been used");
            long bonus = (long) (d(v, "bonus", 0) * 100);
            u.bonusKops += bonus;
            return o("balance", Model.money(u.bonusKops), "enrollBonuses", Model.money(bonus));
        }
        if (p.equals("/firebase/iidtoken")) {
            u.fcmId = s(r.json(), "InstanceId", null);
            return o("result", "ok");
        }
        if (p.equals("/firebase/iidtoken/remove")) {
            if (s(r.json(), "InstanceId", "").equals(u.fcmId)) u.fcmId = null;
            return o("result", "ok");
        }
        return null;
    }

    private JsonObject multiplier(User u, Req r) {
        String id = r.q("rateMultiplierId");
        JsonObject mult = m.find("rateMultipliers", id);
        if (mult == null) throw new Fail(404, "Unknown rate option");
        if (Model.b(mult, "isReadOnly", false)) throw new Fail(400, "This rate option cannot be changed");
        u.multipliers.put(id, "true".equals(r.q("active")));
        return m.userJson(u);
    }

    private JsonObject radar(User u, JsonObject params) {
        JsonObject radar = Model.obj(m.data, "settings").getAsJsonObject("carRadar");
        if (radar != null && !Model.b(radar, "enabled", true)) throw new Fail(400, "The radar is switched off");
        String id = s(params, "radarId", null);
        u.radars.removeIf(x -> s(x, "radarId", "").equals(id));
        if (u.radars.size() >= (int) d(radar, "maxRadarsCountPerUser", 3)) return Rentals.act(m, u, false, "Too many radars");
        if (d(params, "radiusMeters", 0) > d(radar, "maxDistanceMeters", 5000))
            return Rentals.act(m, u, false, "The radius is larger than " + (int) d(radar, "maxDistanceMeters", 5000) + " m");
        if (id == null) params.addProperty("radarId", m.newId());
        if (!params.has("active") || params.get("active").isJsonNull()) params.addProperty("active", true);
        if (s(params, "timeToStartSearch", null) == null) params.addProperty("timeToStartSearch", Model.iso(m.now()));
        u.radars.add(params);
        return Rentals.act(m, u, true, "Radar " + s(params, "radarId", "") + " is searching");
    }

    // ---- sign-in ----

    Session newSession(Resp res) {
        Session s = new Session(m.token());
        m.sessions.put(s.id, s);
        res.cookies.add("sessid=" + s.id);
        return s;
    }

    private Resp smsToken(Req r) {
        JsonObject b = r.json(), a = m.auth();
        String phone = digits(s(b, "PhoneNumber", ""));
        if (phone.length() < 10) throw new Fail(400, "Invalid phone number");
        if (Model.b(a, "useCaptchaOnSignIn", false)) checkCaptcha(r, s(b, "Captcha", ""));
        Sms t = m.sms.computeIfAbsent(phone, k -> new Sms());
        long now = m.now(), delay = (long) d(a, "smsAuthCodeSubsequentCreationDelaySeconds", 30) * 1000;
        long life = (long) d(a, "smsAuthCodeLifetimeSeconds", 300) * 1000;
        boolean penalty = t.penaltyUntil > now;
        if (!penalty && (t.code == null || now - t.created >= delay)) {
            t.code = String.format("%06d", m.rnd.nextInt(1000000));
            t.created = now;
            t.attempts = 0;
            System.out.println("SMS to +" + phone + ": " + t.code);
        }
        return Resp.json(200, o("validForSeconds", Math.max(0, (t.created + life - now) / 1000.0),
                "cantRecreateTokenForSeconds", Math.max(0, (penalty ? t.penaltyUntil - now : t.created + delay - now) / 1000.0),
                "hasReachedMaxAttemptsCount", penalty));
    }

    private Resp signIn(Req r, boolean importing) {
        JsonObject b = r.json();
        Resp res = new Resp();
        if (b.has("email")) {
            User u = m.userByLogin(s(b, "email", ""));
            String result = u == null || !u.password.equals(s(b, "password", "")) ? "Rejected" : u.blocked ? "UserBlocked" : "LoggedIn";
            return login(res, u, result, false);
        }
        String phone = digits(s(b, "PhoneNumber", "")), code = s(b, "SmsCode", "");
        Sms t = m.sms.get(phone);
        JsonObject a = m.auth();
        long now = m.now();
        String result;
        if (t != null && t.penaltyUntil > now) result = "MaxNumberOfAttemptsExceeded";
        else if (t == null || t.code == null) result = "Rejected";
        else if (now - t.created > (long) d(a, "smsAuthCodeLifetimeSeconds", 300) * 1000) result = "CodeHasExpired";
        else if (!t.code.equals(code)) {
            result = ++t.attempts >= (int) d(a, "maxSmsAuthCodeSubmissionsAttempts", 3) ? "MaxNumberOfAttemptsExceeded" : "Rejected";
            if (result.startsWith("Max")) {
                t.penaltyUntil = now + (long) d(a, "maxNumberOfAttemptsExceededPenaltyTimeSeconds", 600) * 1000;
                t.code = null;
            }
        } else result = "LoggedIn";
        User u = m.userByPhone(phone);
        if (!result.equals("LoggedIn")) return login(res, u, result, false);
        JsonObject imp = null;
        for (JsonElement e : Model.arr(m.data, "importablePhones"))
            if (digits(s(e.getAsJsonObject(), "phone", "")).equals(phone)) imp = e.getAsJsonObject();
        if (u == null && importing && imp != null) {
            u = new User(m.newId());
            u.phone = phone;
            u.name = s(imp, "name", "");
            u.surname = s(imp, "surname", "");
            u.email = s(imp, "email", "");
            u.bonusKops = (long) (d(imp, "bonus", 0) * 100);
            u.validated = true;
            u.promoCode = "P" + u.id;
            m.users.put(u.id, u);
        }
        if (u == null) {
            // The verified phone is kept on a fresh session for the sign-up form or chat.
            Session s = newSession(res);
            s.phone = phone;
            res.cookies.add("registrationSession=" + s.id);
            return login(res, null, "UserNotFound", imp != null);
        }
        t.code = null;
        return login(res, u, u.blocked ? "UserBlocked" : "LoggedIn", false);
    }

    private Resp login(Resp res, User u, String result, boolean canImport) {
        if (result.equals("LoggedIn")) newSession(res).userId = u.id;
        Resp j = Resp.json(200, m.sessionJson(result.equals("LoggedIn") ? u : null, result, canImport));
        j.cookies.addAll(res.cookies);
        return j;
    }

    // ---- captcha and sign-up ----

    private Resp captcha() {
        String key = m.token(), text = "";
        for (int i = 0; i < 5; i++) text += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(m.rnd.nextInt(32));
        m.captchas.put(key, text);
        Resp r = Resp.of(200, "image/png", Web.png(text, 160, 60, m.rnd.nextInt()));
        r.cookies.add("captcha_key=" + key);
        return r;
    }

    private void checkCaptcha(Req r, String answer) {
        String want = m.captchas.remove(r.cookies.getOrDefault("captcha_key", ""));
        if (want == null || !want.equalsIgnoreCase(answer.trim())) throw new Fail(400, "The captcha is wrong, please try again");
    }

    private Resp signUp(Req r) {
        JsonObject mo = r.partJson("model");
        List<String> missing = new ArrayList<>();
        for (String f : new String[]{"name", "surname", "email", "mobilePhoneNumber", "password"})
            if (s(mo, f, "").trim().isEmpty()) missing.add(f);
        for (String f : new String[]{"passportScan1", "passportScan2", "driversLicence1", "driversLicence2", "driversSelfie"})
            if (!r.parts.containsKey(f) || r.parts.get(f).data.length == 0) missing.add(f);
        if (!missing.isEmpty()) throw new Fail(400, "Please fill in: " + String.join(", ", missing));
        if (!s(mo, "password", "").equals(s(mo, "passwordConfirmation", ""))) throw new Fail(400, "The passwords do not match");
        if (!s(mo, "email", "").contains("@")) throw new Fail(400, "The e-mail address is not valid");
        if (Model.b(m.settings(), "isUseCaptchaOnSignUp", false)) checkCaptcha(r, s(mo, "captcha", ""));
        String phone = digits(s(mo, "mobilePhoneNumber", ""));
        Session reg = m.sessions.get(r.cookies.getOrDefault("registrationSession", ""));
        if (reg != null && !reg.phone.isEmpty() && !reg.phone.equals(phone)) throw new Fail(400, "Use the phone number you confirmed by SMS");
        if (m.userByPhone(phone) != null || m.userByLogin(s(mo, "email", "")) != null)
            throw new Fail(400, "A user with this phone or e-mail already exists");
        User u = createUser(phone, s(mo, "name", ""), s(mo, "surname", ""), s(mo, "email", ""), s(mo, "promoCode", ""));
        u.patronymic = s(mo, "patronymic", "");
        u.password = s(mo, "password", "");
        for (Part p : r.parts.values())
            if (p.filename != null) {
                String id = m.newId();
                m.images.put(id, p.data);
                u.documents.put(p.name, id);
            }
        Resp res = Resp.json(200, o("result", "ok", "userId", u.id));
        newSession(res).userId = u.id;
        return res;
    }

    /** A new, not yet validated user; a known promo code or another user's code adds the sign-up bonus. */
    User createUser(String phone, String name, String surname, String email, String promo) {
        User u = new User(m.newId());
        u.phone = phone;
        u.name = name;
        u.surname = surname;
        u.email = email;
        u.promoCode = "P" + u.id + (phone.length() > 3 ? phone.substring(phone.length() - 3) : "");
        u.validated = Model.b(m.settings(), "autoValidateNewUsers", true);
        u.askForSelfie = true;
        JsonObject bonuses = Model.obj(m.data, "bonuses");
        for (JsonElement e : Model.arr(m.data, "promoCodes"))
            if (s(e.getAsJsonObject(), "code", "").equalsIgnoreCase(promo)) u.bonusKops += (long) (d(e.getAsJsonObject(), "bonus", 0) * 100);
        for (User f : m.users.values())
            if (!promo.isEmpty() && f.promoCode.equalsIgnoreCase(promo)) {
                u.bonusKops += (long) (d(bonuses, "signupBonus", 0) * 100);
                f.bonusKops += (long) (d(bonuses, "friendsBonus", 0) * 100);
            }
        m.users.put(u.id, u);
        return u;
    }
}
