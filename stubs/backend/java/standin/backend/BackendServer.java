// Stand-in for the car-sharing backend (not the real one): HTTP server, routing and account endpoints.
//
// JSON keys chosen for app model classes missing from the tree (camelCase of their field names):
//   CarBookingResponseData: the action shape {result, response:{isSuccess, userMessage, code, paymentUrl,
//     rentReport{RentReport}, galleryImages[GalleryImage]}, user:{UserData}}
//   AvailableRates: {perMinuteRates:[PerMinuteRateData], ratePacks:[RatePackData]}; RateData: id, name, lines{line1..line5};
//     PerMinuteRateData: DriveRate, ParkRate, BookRate, UnlockPrice, OverrunCostPerKm (kops), RunIncluded (km),
//     DriveRateFormmatted, ParkRateFormmatted, OverrunCostPerKmFormmatted;
//     RatePackData: costInKops, minutesIncluded, runIncluded, overrunCostPerKm, CostFormmated, OverrunCostPerKmFormmatted
//   BankCard ({rows:[...]}): id, bankCardNumber, bankName, cardType (0-11), isDefaultCard
//   PersonalData: name, surname, patronymic, email, mobilePhoneNumber
//   OrderShortInfo ({data:{rows:[...]}}, page is 0-based): orderId, carRegNumber, bookDateTime, endDateTime,
//     duration ("h:mm"), totalCost, totalRun (metres)
//   Place (top-level array): lat, lon, name, description, type (Unknown|Location|Attraction|Parking|Refueling|Hotel)
//   FuelStationData ({FuelStations:[...]}): lat, lon, name, address
//   RefuelingInfo ({response:{...}}): cardNumber, pinCode, fuelType, description (HTML), message, needToRefillLiters, isSuccess
//   ResponseData: isSuccess, userMessage; TimeSpanStruct: days, hours, minutes, seconds; OrderInfoForTechnitian: orderStage
//   VoucherActivationResult: balance, enrollBonuses; PotentialClient: any object, stored as sent
//   Extra keys: OrderData.carExists, UserData.needPayDebtBeforeBook and isDebtPaymentInitiated.
//   authentication.authenticationMode is the name "Sms" or "Password" (BackendServiceKt.gson has no AuthMode adapter).
//   user.carTicket.validUntil is "dd.MM.yyyy HH:mm:ss" (CarTicketData.gson), but ISO 8601 in the answers that the app
//   parses with BackendServiceKt.gson (radar, insurance, setCurrentOrganization, rentByQRCode).
package standin.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import standin.backend.Model.*;

import static java.nio.charset.StandardCharsets.*;
import static standin.backend.Model.*;

public final class BackendServer {
  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "standin-backend");
    t.setDaemon(true);
    return t;
  });
  private final Model m;

  private BackendServer(int port, Path dataFile) throws IOException {
    m = new Model(dataFile);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  /** Starts on 127.0.0.1 (port 0 = any free port) with the data file -Dstandin.data, default stubs/backend/data.json. */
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

  /** The last SMS code sent to the phone (compared by digits), or null. */
  public synchronized String lastSmsCode(String phone) {
    Sms s = m.sms.get(digits(phone));
    return s == null ? null : s.last;
  }

  /** For tests: the text of a captcha image served and not yet answered (what the sign-in captcha push carries). */
  public synchronized String pendingCaptcha() {
    return m.captchas.values().stream().findFirst().orElse(null);
  }

  /** The sizes of the document photos stored for the user with this phone (compared by digits), by part name. */
  public synchronized Map<String, Integer> documentSizes(String phone) {
    Map<String, Integer> sizes = new LinkedHashMap<>();
    User u = m.userByPhone(digits(phone));
    if (u != null) u.documents.forEach((name, id) -> sizes.put(name, m.images.get(id).length));
    return sizes;
  }

  /** The potential clients reported so far (abandoned sign-ups), as sent. */
  public synchronized List<JsonObject> potentialClients() {
    return new ArrayList<>(m.potentialClients);
  }

  /** The push token that the user's device registered, or null. */
  public synchronized String pushToken(String phone) {
    User u = m.userByPhone(phone);
    return u == null ? null : u.fcmId;
  }

  /** Sets a line of the translation table that the branding carries, as the operator's console would. */
  public synchronized void putTranslation(String key, String value) {
    if (!m.data.has("translations")) m.data.add("translations", new JsonObject());
    m.data.getAsJsonObject("translations").addProperty(key, value);
  }

  /** Moves the server clock forward, so that tests can let rent time pass. */
  public synchronized void advanceClock(long seconds) {
    m.clockOffset += seconds * 1000;
  }

  /** For tests: the car as the stand-in holds it, {locked, engine, horns, fuel, log, order:{state, finished, total}}. */
  public synchronized JsonObject car(String id) {
    Car c = m.cars.get(id);
    Order o = null;
    for (Order x : m.orders.values()) if (x.carId.equals(id)) o = x;
    return o("locked", c.locked, "engine", c.engine, "horns", c.horns, "fuel", c.fuel, "photos", c.photoIds.size(), "log", c.log,
        "order", o == null ? null : o("state", o.state, "finished", o.finished, "total", o.bill == null ? null : o.bill.total));
  }

  /** For tests: the user with this phone as the app reads it (insurance, radars, organization, ...). */
  public synchronized JsonObject user(String phone) {
    return m.userJson(m.userByPhone(digits(phone)));
  }

  public static void main(String[] args) throws IOException {
    BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Stand-in car-sharing backend on " + s.baseUrl() + " (Ctrl+C stops it)");
  }

  // ---- HTTP plumbing ----

  static class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  static class Part {
    String filename;
    byte[] data;
  }

  static class Req {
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

    String sessid() {
      return cookies.getOrDefault("sessid", "");
    }

    JsonObject json() {
      return parse(new String(body, UTF_8));
    }

    JsonObject partJson(String name) {
      return parse(parts.containsKey(name) ? new String(parts.get(name).data, UTF_8) : "");
    }

    int fileCount() {
      return (int) parts.values().stream().filter(p -> p.filename != null).count();
    }

    static JsonObject parse(String s) {
      try {
        JsonElement e = JsonParser.parseString(s); // lenient, so it also reads {code: "..."}
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
      } catch (RuntimeException e) {
        return new JsonObject();
      }
    }
  }

  static class Resp {
    int status;
    String type;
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
      return of(status, "application/json; charset=utf-8", GSON.toJson(j).getBytes(UTF_8));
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
    ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(resp.body);
    }
  }

  private static Req read(HttpExchange ex) throws IOException {
    Req r = new Req();
    r.method = ex.getRequestMethod();
    r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
    String host = ex.getRequestHeaders().getFirst("Host");
    r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String c : h.split(";")) {
        int i = c.indexOf('=');
        if (i > 0) r.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
      }
    try (InputStream in = ex.getRequestBody()) {
      r.body = in.readAllBytes();
    }
    String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    form(r, ex.getRequestURI().getRawQuery());
    if (ct.startsWith("application/x-www-form-urlencoded")) form(r, new String(r.body, UTF_8));
    Matcher bm = Pattern.compile("multipart/.*boundary=\"?([^\";]+)").matcher(ct);
    if (!bm.find()) return r;
    // Multipart bodies are split as ISO-8859-1 text, which maps bytes one to one.
    String s = "\r\n" + new String(r.body, ISO_8859_1), delim = "\r\n--" + bm.group(1);
    for (int pos = s.indexOf(delim); pos >= 0 && !s.startsWith("--", pos + delim.length()); ) {
      int head = s.indexOf("\r\n\r\n", pos + delim.length()), next = s.indexOf(delim, head);
      if (head < 0 || next < 0) break;
      String h = s.substring(pos + delim.length(), head);
      Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(h), fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
      Part p = new Part();
      p.filename = fm.find() ? fm.group(1) : null;
      p.data = s.substring(head + 4, next).getBytes(ISO_8859_1);
      r.parts.put(nm.find() ? nm.group(1) : "part" + r.parts.size(), p);
      pos = next;
    }
    return r;
  }

  private static void form(Req r, String query) {
    if (query != null) for (String kv : query.split("&")) {
      int i = kv.indexOf('=');
      if (!kv.isEmpty()) r.q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
  }

  // ---- routing ----

  private User user(Req r) {
    Session s = m.sessions.get(r.sessid());
    return s == null || s.userId == null ? null : m.users.get(s.userId);
  }

  private Resp route(Req r) {
    String p = r.path, meth = r.method;
    String[] seg = p.substring(1).split("/");
    boolean post = meth.equals("POST");
    User u = user(r);
    m.base = r.base;
    JsonObject out = null;
    if (p.startsWith("/profile/signin")) return signIn(r, p.endsWith("/import"));
    if (p.equals("/profile/smstoken") && post) return smsToken(r);
    if (p.equals("/profile/userinfo")) return Resp.json(200, m.sessionJson(u, u == null ? null : u.blocked ? "UserBlocked" : "LoggedIn", false));
    if (p.equals("/captcha/image")) return captcha();
    if (p.equals("/sign-up") && post) return signUp(r);
    if (p.startsWith("/api/signup")) return Chat.handle(m, this, r, seg);
    if (p.startsWith("/api/photos/") && m.images.containsKey(seg[2])) return Resp.of(200, "image/jpeg", m.images.get(seg[2]));
    if (p.equals("/profile/signout") && post) {
      m.sessions.remove(r.sessid());
      out = o("result", "ok");
    } else if (p.equals("/admin/customer/potential") && post) {
      JsonObject c = r.json();
      c.addProperty("registrationSession", r.cookies.getOrDefault("registrationSession", ""));
      m.potentialClients.add(c);
      out = o("result", "ok", "count", m.potentialClients.size());
    } else if (p.equals("/branding/settings")) out = Web.branding(m, r);
    else if (p.equals("/api/cars")) {
      boolean tech = u != null && u.isTech();
      List<Object> cars = new ArrayList<>();
      for (Car c : m.cars.values()) if (tech || c.active && c.orderId == null) cars.add(m.carJson(c, tech));
      out = o("cars", cars);
    } else if (p.equals("/api/zones")) out = Web.zones(m, r);
    else if (p.equals("/api/markers")) return Resp.json(200, arr(m.data, "places"));
    else if (p.equals("/api/fuelstations/list")) out = o("FuelStations", arr(m.data, "fuelStations"));
    else if (p.equals("/api/rates") && meth.equals("GET")) out = Rentals.rates(m, u, r.q("carId"));
    else if (p.equals("/api/rates/perminute/current")) out = Rentals.currentPerMinute(m, u, r.q("carId"));
    else if (p.equals("/analytics/test") && post) {
      m.analytics.add(r.json());
      out = o("result", "ok", "count", m.analytics.size());
    } else if (p.equals("/analytics/test")) out = o("events", m.analytics);
    else if (p.equals("/standin/clock") && post) {
      Double add = r.dq("addSeconds");
      m.clockOffset += (long) ((add == null ? 0 : add) * 1000);
      out = o("now", date(m.now()));
    } else if (p.equals("/firebase/iidtoken/remove") && post) {
      // The token names the device, so it is removed whether or not the session is still open (logout ends it at once).
      String token = s(r.json(), "InstanceId", "");
      for (User x : m.users.values()) if (token.equals(x.fcmId)) x.fcmId = null;
      out = o("result", "ok");
    }
    if (out != null) return Resp.json(200, out);
    Resp web = Web.page(m, r, u);
    if (web != null) return web;
    if (u == null) throw new Fail(401, "Please sign in");
    String carId = r.q("carId");
    if (p.equals("/payments/paymentUrl")) return Resp.of(200, "text/plain", (r.base + "/payments/page?processor=cloudpayments&publicId=pk_standin&s=" + r.sessid()).getBytes(UTF_8));
    else if (p.startsWith("/api/book/") && post) out = Rentals.book(m, u, seg[2], r);
    else if (p.equals("/api/inspect") && post) out = Rentals.inspect(m, u, carId, r);
    else if (p.equals("/api/rent") && post) out = Rentals.rent(m, u, carId, r);
    else if (p.equals("/api/park") && post) out = Rentals.park(m, u, carId, r);
    else if (p.equals("/api/finishRent") && post) out = Rentals.finish(m, u, carId, r);
    else if (p.matches("/api/(unlock|horn|startEngine)") && post) out = Rentals.command(m, u, carId, seg[1]);
    else if (p.equals("/api/car/photo") && post) out = Rentals.photo(m, u, r);
    else if (p.equals("/api/buyticket") && post) out = Rentals.buyTicket(m, u, r);
    else if (p.equals("/api/rentByQRCode") && post) out = Rentals.rentByQr(m, u, r);
    else if (p.equals("/api/startRefueling")) out = Rentals.refueling(m, u, carId);
    else if (p.startsWith("/admin/car/control/") && post && seg.length > 4) out = Rentals.admin(m, u, seg[3], seg[4], r);
    else if (p.equals("/profile/orders")) out = Rentals.history(m, u, r);
    else if (p.startsWith("/profile/orders/")) out = Rentals.details(m, u, seg[2]);
    else if (p.equals("/api/insurance/switch") && post) {
      u.insurance = !u.insurance;
      out = Rentals.act(m, u, true, u.insurance ? "Insurance is on" : "Insurance is off");
    } else if (p.equals("/api/switchRateMultiplierUsage") && post) {
      JsonObject mult = m.find("rateMultipliers", r.q("rateMultiplierId"));
      if (mult == null || b(mult, "isReadOnly", false)) throw new Fail(400, "This rate option cannot be changed");
      u.multipliers.put(s(mult, "id", ""), "true".equals(r.q("active")));
      out = m.userJson(u);
    } else if (p.equals("/profile/setCurrentOrganization") && post) {
      String id = Rentals.clean(r.q("id"));
      boolean ok = id == null || u.orgIds.contains(id);
      if (ok) u.currentOrgId = id;
      out = Rentals.act(m, u, ok, !ok ? "You are not a member of this organization" : id == null ? "Personal rates" : "Organization rates");
    } else if (p.equals("/profile/radar") && meth.equals("PUT")) out = radar(u, r.json());
    else if (p.startsWith("/profile/radar/") && meth.equals("DELETE")) {
      boolean gone = u.radars.removeIf(x -> seg[2].equals(s(x, "radarId", "")));
      out = Rentals.act(m, u, gone, gone ? "Radar removed" : "No such radar");
    } else out = account(u, r, p, seg);
    if (out == null) throw new Fail(404, "Unknown endpoint " + meth + " " + p);
    // These answers are parsed by BackendServiceKt.gson, which reads java.util.Date as ISO 8601.
    JsonObject ticket = obj(obj(out, "user"), "carTicket");
    if (ticket.has("validUntil") && p.matches("/profile/radar.*|/api/insurance/switch|/profile/setCurrentOrganization|/api/rentByQRCode"))
      ticket.addProperty("validUntil", iso(u.ticketUntil));
    return Resp.json(200, out);
  }

  /** Profile, cards, debt, vouchers and push tokens. */
  private JsonObject account(User u, Req r, String p, String[] seg) {
    JsonObject b = r.json();
    Session ses = m.sessions.get(r.sessid());
    if (p.equals("/profile/personaldata") && r.method.equals("GET"))
      return o("name", u.name, "surname", u.surname, "patronymic", u.patronymic, "email", u.email, "mobilePhoneNumber", "+" + u.phone);
    if (p.equals("/profile/personaldata/password")) {
      if (s(b, "password", "").length() < 6) throw new Fail(400, "The password must have at least 6 characters");
      u.password = s(b, "password", "");
      return o("result", "ok");
    }
    if (p.equals("/profile/bankcards")) {
      List<Object> rows = new ArrayList<>();
      for (Card c : u.cards) rows.add(o("id", c.id, "bankCardNumber", c.number, "bankName", "Stand-in Bank", "cardType", c.type, "isDefaultCard", c.isDefault));
      return o("rows", rows);
    }
    if (p.equals("/profile/card") && r.method.equals("PUT")) {
      String data = s(b, "Data", "");
      if (data.isEmpty()) throw new Fail(400, "No card data");
      // The app's card form sends the CloudPayments stand-in's cryptogram, "STUB" + base64 of "v1;publicId;number;MMYY;cvv";
      // such a card always goes through 3-D Secure.
      boolean form = data.startsWith("STUB");
      if (form) data = new String(Base64.getDecoder().decode(data.substring(4)), UTF_8).split(";")[2];
      if (!form && !data.toLowerCase().contains("3ds")) return o("result", u.addCard(m, data) != null ? "ok" : "error");
      String md = m.token();
      ses.pending3ds.put(md, data.toLowerCase().replace("3ds", ""));
      return o("result", "3ds", "redirect3DS", o("acsUrl", r.base + "/payments/acs", "paReq", "PQ" + md.substring(0, 8),
          "termUrl", r.base + "/payments/term", "mD", md));
    }
    if (p.equals("/profile/card3ds")) {
      String data = ses.pending3ds.remove(s(b, "TransactionId", ""));
      if (data == null || s(b, "PaRes", "").isEmpty()) throw new Fail(400, "The 3-D Secure check failed");
      u.addCard(m, data);
      return o("result", "ok");
    }
    if (p.startsWith("/profile/card/makedefault/")) {
      boolean found = u.cards.stream().anyMatch(c -> c.id.equals(seg[3]));
      if (found) for (Card c : u.cards) c.isDefault = c.id.equals(seg[3]);
      return o("result", found ? "ok" : "not found");
    }
    if (p.startsWith("/profile/card/") && r.method.equals("DELETE")) {
      boolean gone = u.cards.removeIf(c -> c.id.equals(seg[2]));
      if (gone && u.defaultCard() != null) u.defaultCard().isDefault = true;
      return o("result", gone ? "ok" : "not found");
    }
    if (p.equals("/profile/makezerobalance")) {
      if (u.cashKops >= 0) return o("result", "Your balance is not negative");
      if (u.defaultCard() == null) return o("result", "Attach a bank card to pay the debt");
      Rentals.pay(m, u, 0, -u.cashKops, "Debt paid");
      u.cashKops = 0;
      return o("result", "ok");
    }
    if (p.equals("/voucher")) {
      String code = digits(s(b, "code", ""));
      JsonObject v = null;
      for (JsonElement e : arr(m.data, "vouchers")) if (digits(s(e.getAsJsonObject(), "code", "")).equals(code)) v = e.getAsJsonObject();
      if (v == null || code.isEmpty()) throw new Fail(400, "Unknown voucher code");
      if (!m.usedVouchers.add(code)) throw new Fail(400, "This voucher has already been used");
      u.bonusKops += (long) (d(v, "bonus", 0) * 100);
      return o("balance", money(u.bonusKops), "enrollBonuses", money((long) (d(v, "bonus", 0) * 100)));
    }
    if (p.equals("/firebase/iidtoken")) u.fcmId = s(b, "InstanceId", null);
    return p.equals("/firebase/iidtoken") ? o("result", "ok") : null;
  }

  private JsonObject radar(User u, JsonObject params) {
    JsonObject set = obj(m.settings(), "carRadar");
    String id = s(params, "radarId", null);
    u.radars.removeIf(x -> s(x, "radarId", "").equals(id));
    if (!b(set, "enabled", true)) throw new Fail(400, "The radar is switched off");
    if (u.radars.size() >= d(set, "maxRadarsCountPerUser", 3)) return Rentals.act(m, u, false, "Too many radars");
    if (d(params, "radiusMeters", 0) > d(set, "maxDistanceMeters", 5000)) return Rentals.act(m, u, false, "The radius is too large");
    if (id == null) params.addProperty("radarId", m.newId());
    if (params.get("active") == null || params.get("active").isJsonNull()) params.addProperty("active", true);
    if (s(params, "timeToStartSearch", null) == null) params.addProperty("timeToStartSearch", iso(m.now()));
    u.radars.add(params);
    return Rentals.act(m, u, true, "The radar is searching");
  }

  // ---- sign-in and sign-up ----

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
    if (b(a, "useCaptchaOnSignIn", false)) checkCaptcha(r, s(b, "Captcha", ""));
    Sms t = m.sms.computeIfAbsent(phone, k -> new Sms());
    long now = m.now(), delay = (long) d(a, "smsAuthCodeSubsequentCreationDelaySeconds", 30) * 1000;
    boolean penalty = t.penaltyUntil > now;
    if (!penalty && (t.code == null || now - t.created >= delay)) {
      t.code = t.last = String.format("%06d", m.rnd.nextInt(1000000));
      t.created = now;
      t.attempts = 0;
      System.out.println("SMS to +" + phone + ": " + t.code);
    }
    return Resp.json(200, o("validForSeconds", Math.max(0, (t.created + 1000 * d(a, "smsAuthCodeLifetimeSeconds", 300) - now) / 1000),
        "cantRecreateTokenForSeconds", Math.max(0, ((penalty ? t.penaltyUntil : t.created + delay) - now) / 1000.0),
        "hasReachedMaxAttemptsCount", penalty));
  }

  private Resp signIn(Req r, boolean importing) {
    JsonObject b = r.json(), a = m.auth();
    Resp res = new Resp();
    if (b.has("email")) {
      User u = m.userByLogin(s(b, "email", ""));
      return login(res, u, u == null || !u.password.equals(s(b, "password", "")) ? "Rejected" : "LoggedIn", false);
    }
    String phone = digits(s(b, "PhoneNumber", ""));
    Sms t = m.sms.get(phone);
    long now = m.now();
    String result = "LoggedIn";
    // An import comes on the session on which the code has just confirmed the phone (UserNotFound).
    Session confirmed = m.sessions.get(r.sessid());
    if (importing && confirmed != null && !phone.isEmpty() && phone.equals(confirmed.phone)) result = "LoggedIn";
    else if (t != null && t.penaltyUntil > now) result = "MaxNumberOfAttemptsExceeded";
    else if (t == null || t.code == null) result = "Rejected";
    else if (now - t.created > d(a, "smsAuthCodeLifetimeSeconds", 300) * 1000) result = "CodeHasExpired";
    else if (!t.code.equals(s(b, "SmsCode", "")) && ++t.attempts < d(a, "maxSmsAuthCodeSubmissionsAttempts", 3)) result = "Rejected";
    else if (!t.code.equals(s(b, "SmsCode", ""))) {
      result = "MaxNumberOfAttemptsExceeded";
      t.penaltyUntil = now + (long) d(a, "maxNumberOfAttemptsExceededPenaltyTimeSeconds", 600) * 1000;
      t.code = null;
    }
    User u = m.userByPhone(phone);
    if (!result.equals("LoggedIn")) return login(res, u, result, false);
    JsonObject imp = null;
    for (JsonElement e : arr(m.data, "importablePhones")) if (digits(s(e.getAsJsonObject(), "phone", "")).equals(phone)) imp = e.getAsJsonObject();
    if (u == null && importing && imp != null) {
      u = createUser(phone, s(imp, "name", ""), s(imp, "surname", ""), s(imp, "email", ""), "");
      u.bonusKops = (long) (d(imp, "bonus", 0) * 100);
      u.askForSelfie = false;
    }
    if (u == null) {
      // The confirmed phone stays on a fresh session for the sign-up form or chat.
      Session s = newSession(res);
      s.phone = phone;
      res.cookies.add("registrationSession=" + s.id);
      return login(res, null, "UserNotFound", imp != null);
    }
    if (t != null) t.code = null;
    return login(res, u, "LoggedIn", false);
  }

  private Resp login(Resp res, User u, String result, boolean canImport) {
    if (u != null && u.blocked && result.equals("LoggedIn")) result = "UserBlocked";
    if (result.equals("LoggedIn")) newSession(res).userId = u.id;
    Resp j = Resp.json(200, m.sessionJson(result.equals("LoggedIn") ? u : null, result, canImport));
    j.cookies.addAll(res.cookies);
    return j;
  }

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
    // A password is asked for only when users sign in with one.
    String required = "name surname email mobilePhoneNumber" + ("Password".equals(s(m.auth(), "authenticationMode", "")) ? " password" : "");
    for (String f : required.split(" ")) if (s(mo, f, "").isBlank()) missing.add(f);
    for (String f : "passportScan1 passportScan2 driversLicence1 driversLicence2 driversSelfie".split(" "))
      if (!r.parts.containsKey(f) || r.parts.get(f).data.length == 0) missing.add(f);
    if (!missing.isEmpty()) throw new Fail(400, "Please fill in: " + String.join(", ", missing));
    if (!s(mo, "password", "").equals(s(mo, "passwordConfirmation", ""))) throw new Fail(400, "The passwords do not match");
    if (!s(mo, "email", "").contains("@")) throw new Fail(400, "The e-mail address is not valid");
    if (b(m.settings(), "isUseCaptchaOnSignUp", false)) checkCaptcha(r, s(mo, "captcha", ""));
    String phone = digits(s(mo, "mobilePhoneNumber", ""));
    Session reg = m.sessions.get(r.cookies.getOrDefault("registrationSession", ""));
    if (reg != null && !reg.phone.isEmpty() && !reg.phone.equals(phone)) throw new Fail(400, "Use the phone number you confirmed by SMS");
    if (m.userByPhone(phone) != null || m.userByLogin(s(mo, "email", "")) != null) throw new Fail(400, "This phone or e-mail is already registered");
    User u = createUser(phone, s(mo, "name", ""), s(mo, "surname", ""), s(mo, "email", ""), s(mo, "promoCode", ""));
    u.patronymic = s(mo, "patronymic", "");
    u.password = s(mo, "password", "");
    u.registration = mo;
    r.parts.forEach((name, part) -> {
      if (part.filename != null) u.documents.put(name, m.store(part.data));
    });
    Resp res = Resp.json(200, o("result", "ok", "userId", u.id));
    newSession(res).userId = u.id;
    return res;
  }

  /** A new user; a known promo code, or another user's code, adds the sign-up bonus. */
  User createUser(String phone, String name, String surname, String email, String promo) {
    User u = new User(m.newId());
    u.phone = phone;
    u.name = name;
    u.surname = surname;
    u.email = email;
    u.promoCode = "P" + u.id;
    u.validated = b(m.settings(), "autoValidateNewUsers", true);
    u.askForSelfie = true;
    for (JsonElement e : arr(m.data, "promoCodes"))
      if (s(e.getAsJsonObject(), "code", "").equalsIgnoreCase(promo)) u.bonusKops += (long) (d(e.getAsJsonObject(), "bonus", 0) * 100);
    for (User f : m.users.values())
      if (!promo.isEmpty() && f.promoCode.equalsIgnoreCase(promo)) {
        u.bonusKops += (long) (d(obj(m.data, "bonuses"), "signupBonus", 0) * 100);
        f.bonusKops += (long) (d(obj(m.data, "bonuses"), "friendsBonus", 0) * 100);
      }
    m.users.put(u.id, u);
    return u;
  }
}
