// Stand-in for the car-sharing backend (not the real one): the scripted sign-up chat.
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.backend.BackendServer.Fail;
import standin.backend.BackendServer.Part;
import standin.backend.BackendServer.Req;
import standin.backend.BackendServer.Resp;
import standin.backend.Model.Session;
import standin.backend.Model.User;

import static standin.backend.Model.arr;
import static standin.backend.Model.o;
import static standin.backend.Model.s;

/**
 * Steps come from "signupChat" in the data file: {id, texts[], answer: Button|Input|Photo, items[{text,data,opt,next}],
 * opt and field (Input), validate ("email"), next, final}. The next step depends on the button pressed.
 */
final class Chat {
    private Chat() {
    }

    static Resp handle(Model m, BackendServer srv, Req r, String[] seg) {
        Session s = m.sessions.get(r.sessid());
        Resp res = new Resp();
        if (s == null) s = srv.newSession(res);
        JsonObject out;
        if (r.path.equals("/api/signup/conversation") && r.method.equals("GET")) {
            if (s.chat.isEmpty()) s.chat.add(render(m, s, arr(m.data, "signupChat").get(0).getAsJsonObject()));
            List<Object> steps = new ArrayList<>(s.chat);
            out = o("Steps", steps);
        } else if (r.path.startsWith("/api/signup/image/") && seg.length > 3) {
            String id = s.chatImages.get(seg[3]);
            if (id == null) throw new Fail(404, "No such image");
            Resp img = Resp.of(200, "image/jpeg", m.images.get(id));
            img.cookies.addAll(res.cookies);
            return img;
        } else if (r.path.equals("/api/signup/answer") && r.method.equals("POST")) {
            out = answer(m, srv, s, r);
        } else throw new Fail(404, "Unknown endpoint");
        Resp j = Resp.json(200, out);
        j.cookies.addAll(res.cookies);
        return j;
    }

    static JsonObject def(Model m, String id) {
        for (JsonElement e : arr(m.data, "signupChat")) if (id.equals(s(e.getAsJsonObject(), "id", ""))) return e.getAsJsonObject();
        throw new Fail(500, "The chat script has no step " + id);
    }

    static String now(Model m) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(m.now()));
    }

    static JsonObject render(Model m, Session s, JsonObject d) {
        List<Object> reqs = new ArrayList<>(), items = new ArrayList<>();
        for (JsonElement t : arr(d, "texts")) {
            String text = t.getAsString();
            for (Map.Entry<String, String> a : s.answers.entrySet()) text = text.replace("{" + a.getKey() + "}", a.getValue());
            reqs.add(o("Type", "Text", "Text", text, "Data", null, "Requested", now(m), "Opt", null));
        }
        String type = s(d, "answer", "Button");
        if (type.equals("Input")) items.add(o("Text", "", "Opt", s(d, "opt", "Text"), "Data", s(d, "field", "")));
        for (JsonElement e : arr(d, "items")) {
            JsonObject i = e.getAsJsonObject();
            items.add(o("Text", s(i, "text", ""), "Opt", s(i, "opt", null), "Data", s(i, "data", "")));
        }
        return o("Id", s(d, "id", ""), "Requests", reqs, "Answer", o("Type", type, "Answered", null, "Requested", now(m), "Items", items));
    }

    static JsonObject answer(Model m, BackendServer srv, Session s, Req r) {
        JsonObject body = r.partJson("model");
        if (s.chat.isEmpty()) throw new Fail(400, "The conversation has not started");
        JsonObject cur = s.chat.get(s.chat.size() - 1);
        String id = s(body, "Id", ""), data = s(body, "Data", "").trim();
        if (!id.equals(s(cur, "Id", ""))) throw new Fail(400, "This question has already been answered");
        JsonObject d = def(m, id);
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
                String part = s(e.getAsJsonObject(), "data", "");
                Part p = r.parts.get(part);
                if (p == null || p.data.length == 0) missing.add(s(e.getAsJsonObject(), "text", part));
            }
            if (!missing.isEmpty()) throw new Fail(400, "Please take these photos: " + String.join(", ", missing));
            for (JsonElement e : arr(d, "items")) {
                String part = s(e.getAsJsonObject(), "data", ""), img = m.newId();
                m.images.put(img, r.parts.get(part).data);
                s.chatImages.put(part, img);
            }
            answered = s.chatImages.size() + " photos";
        }
        JsonObject ans = cur.getAsJsonObject("Answer");
        ans.addProperty("Answered", answered);
        JsonObject nextStep = null;
        if (next != null) {
            JsonObject nd = def(m, next);
            if (Model.b(nd, "final", false) && s.userId == null) register(m, srv, s);
            nextStep = render(m, s, nd);
            s.chat.add(nextStep);
        }
        return o("Finished", cur, "Next", nextStep);
    }

    /** The chat's answers and photos become a user signed in on this session. */
    static void register(Model m, BackendServer srv, Session s) {
        Map<String, String> a = s.answers;
        String phone = Model.digits(a.getOrDefault("phone", s.phone));
        if (!phone.isEmpty() && m.userByPhone(phone) != null) throw new Fail(400, "A user with this phone already exists");
        User u = srv.createUser(phone, a.getOrDefault("name", ""), a.getOrDefault("surname", ""), a.getOrDefault("email", ""),
                a.getOrDefault("promoCode", ""));
        u.password = a.getOrDefault("password", "");
        u.documents.putAll(s.chatImages);
        s.userId = u.id;
    }
}
