// Stand-in for the car-sharing backend (not the real one): the scripted sign-up chat.
package standin.backend;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.util.*;
import standin.backend.BackendServer.*;
import standin.backend.Model.*;

import static standin.backend.Model.*;

/**
 * Steps come from "signupChat" in the data file: {id, texts[], answer: Button|Input|Photo, items[{text, data, opt, next}],
 * opt, field and validate ("email") for Input, next, final}. A button's own "next" wins, so the path depends on the answer.
 * Photo parts are named by the items' data. Reaching a "final" step registers the user on the chat's session.
 */
class Chat {
  static Resp handle(Model m, BackendServer srv, Req r, String[] seg) {
    Resp res = new Resp(), out;
    Session s = m.sessions.get(r.sessid());
    if (s == null) s = srv.newSession(res);
    if (r.path.equals("/api/signup/conversation")) {
      if (s.chat.isEmpty()) s.chat.add(render(m, s, arr(m.data, "signupChat").get(0).getAsJsonObject()));
      out = Resp.json(200, o("Steps", s.chat));
    } else if (r.path.startsWith("/api/signup/image/") && s.chatImages.containsKey(seg[3])) {
      out = Resp.of(200, "image/jpeg", m.images.get(s.chatImages.get(seg[3])));
    } else if (r.path.equals("/api/signup/answer") && r.method.equals("POST")) {
      out = Resp.json(200, answer(m, srv, s, r));
    } else throw new Fail(404, "Not found");
    out.cookies.addAll(res.cookies);
    return out;
  }

  static JsonObject step(Model m, String id) {
    for (JsonElement e : arr(m.data, "signupChat")) if (id.equals(s(e.getAsJsonObject(), "id", ""))) return e.getAsJsonObject();
    throw new Fail(500, "The chat script has no step " + id);
  }

  static JsonObject render(Model m, Session s, JsonObject d) {
    String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(m.now())), type = s(d, "answer", "Button");
    List<Object> reqs = new ArrayList<>(), items = new ArrayList<>();
    for (JsonElement t : arr(d, "texts")) {
      String text = t.getAsString();
      for (Map.Entry<String, String> a : s.answers.entrySet()) text = text.replace("{" + a.getKey() + "}", a.getValue());
      reqs.add(o("Type", "Text", "Text", text, "Data", null, "Requested", now, "Opt", null));
    }
    if (type.equals("Input")) items.add(o("Text", "", "Opt", s(d, "opt", "Text"), "Data", s(d, "field", "")));
    for (JsonElement e : arr(d, "items")) {
      JsonObject i = e.getAsJsonObject();
      items.add(o("Text", s(i, "text", ""), "Opt", s(i, "opt", null), "Data", s(i, "data", "")));
    }
    return o("Id", s(d, "id", ""), "Requests", reqs, "Answer", o("Type", type, "Answered", null, "Requested", now, "Items", items));
  }

  static JsonObject answer(Model m, BackendServer srv, Session s, Req r) {
    JsonObject body = r.partJson("model"), cur = s.chat.isEmpty() ? null : s.chat.get(s.chat.size() - 1);
    String id = s(body, "Id", ""), data = s(body, "Data", "").trim();
    if (cur == null || !id.equals(s(cur, "Id", ""))) throw new Fail(400, "This question has already been answered");
    JsonObject d = step(m, id);
    String type = s(d, "answer", "Button"), next = s(d, "next", null), answered = data;
    if (type.equals("Button")) {
      JsonObject item = null;
      for (JsonElement e : arr(d, "items")) if (data.equals(s(e.getAsJsonObject(), "data", ""))) item = e.getAsJsonObject();
      if (item == null) throw new Fail(400, "Please choose one of the buttons");
      next = s(item, "next", next);
      answered = s(item, "text", data);
    } else if (type.equals("Input")) {
      if (data.isEmpty()) throw new Fail(400, "Please type an answer");
      if ("email".equals(s(d, "validate", "")) && !data.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        throw new Fail(400, "This does not look like an e-mail address");
      s.answers.put(s(d, "field", id), data);
      if ("Secure".equals(s(d, "opt", ""))) answered = "******";
    } else {
      List<String> missing = new ArrayList<>();
      for (JsonElement e : arr(d, "items")) {
        Part p = r.parts.get(s(e.getAsJsonObject(), "data", ""));
        if (p == null || p.data.length == 0) missing.add(s(e.getAsJsonObject(), "text", ""));
      }
      if (!missing.isEmpty()) throw new Fail(400, "Please take these photos: " + String.join(", ", missing));
      for (JsonElement e : arr(d, "items")) s.chatImages.put(s(e.getAsJsonObject(), "data", ""), m.store(r.parts.get(s(e.getAsJsonObject(), "data", "")).data));
      answered = arr(d, "items").size() + " photos";
    }
    cur.getAsJsonObject("Answer").addProperty("Answered", answered);
    // The app shows an answered step by its first item: the chosen button, or the typed answer as its Data.
    JsonArray items = cur.getAsJsonObject("Answer").getAsJsonArray("Items");
    for (int i = items.size() - 1; i >= 0 && type.equals("Button"); i--) if (!data.equals(s(items.get(i).getAsJsonObject(), "Data", ""))) items.remove(i);
    if (type.equals("Input")) items.get(0).getAsJsonObject().addProperty("Data", answered);
    JsonObject nextStep = null;
    if (next != null) {
      JsonObject nd = step(m, next);
      if (b(nd, "final", false) && s.userId == null) register(m, srv, s);
      s.chat.add(nextStep = render(m, s, nd));
    }
    return o("Finished", cur, "Next", nextStep);
  }

  /** The chat's answers and photos become a user, signed in on the chat's session. */
  static void register(Model m, BackendServer srv, Session s) {
    Map<String, String> a = s.answers;
    String phone = digits(a.getOrDefault("phone", s.phone));
    if (!phone.isEmpty() && m.userByPhone(phone) != null) throw new Fail(400, "A user with this phone already exists");
    User u = srv.createUser(phone, a.getOrDefault("name", ""), a.getOrDefault("surname", ""), a.getOrDefault("email", ""), a.getOrDefault("promoCode", ""));
    u.password = a.getOrDefault("password", "");
    u.documents.putAll(s.chatImages);
    s.userId = u.id;
  }
}
