// Stand-in for the car-sharing backend (not the real one): branding, zones, web pages, PNG and PDF files.
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.backend.BackendServer.Part;
import standin.backend.BackendServer.Req;
import standin.backend.BackendServer.Resp;
import standin.backend.Model.Car;
import standin.backend.Model.Order;
import standin.backend.Model.Session;
import standin.backend.Model.User;

import static standin.backend.Model.arr;
import static standin.backend.Model.money;
import static standin.backend.Model.o;
import static standin.backend.Model.obj;
import static standin.backend.Model.s;

final class Web {
    private Web() {
    }

    // ---- branding and zones ----

    static JsonObject branding(Model m, Req r) {
        String base = r.base, pdf = base + "/Content/docs/pdf/";
        JsonObject settings = m.settings().deepCopy();
        settings.addProperty("nextAppUrl", base + "/nextapp/");
        settings.addProperty("registrationPageUrl", base + "/sign-up");
        JsonObject j = o("company", obj(m.data, "company"), "i18n", obj(m.data, "i18n"), "restrictions", obj(m.data, "restrictions"),
                "bonuses", obj(m.data, "bonuses"), "settings", settings, "authentication", m.auth(),
                "signUpDocuments", arr(m.data, "signUpDocuments").deepCopy(), "licenceAgreementUrl", pdf + "eula.pdf",
                "socialMedia", obj(m.data, "socialMedia"),
                "links", o("helpUrl", base + "/help", "ratesUrl", base + "/api/rates/html", "rulesUrl", base + "/docs/rules",
                        "privacyPolicyUrl", pdf + "private_data.pdf", "licenceAgreementUrl", pdf + "eula.pdf", "contractUrl", pdf + "contract.pdf",
                        "refuelingRulesUrl", base + "/docs/refueling-rules", "privateDataProcessingConsent", pdf + "private_data.pdf"));
        for (JsonElement e : j.getAsJsonArray("signUpDocuments")) {
            JsonObject d = e.getAsJsonObject();
            if (s(d, "url", "").startsWith("/")) d.addProperty("url", base + s(d, "url", ""));
        }
        StringBuilder table = new StringBuilder();
        for (Map.Entry<String, JsonElement> t : obj(m.data, "translations").entrySet())
            table.append(t.getKey()).append(": '").append(t.getValue().getAsString().replace("'", "\\'").replace("\n", "\\n")).append("'\n");
        String hash = sha(table.toString());
        // The app keeps its table when the response has none, so an unchanged hash gets no table.
        j.add("translationTable", hash.equals(r.q("translationTableHash")) ? null : o("translationTableHash", hash,
                "translationTable", Base64.getEncoder().encodeToString(table.toString().getBytes(StandardCharsets.UTF_8))));
        return j;
    }

    static String sha(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(String.format("%02x", h[i]));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject zones(Model m, Req r) {
        JsonObject z = obj(m.data, "zones").deepCopy();
        for (String kind : new String[]{"rentEndZones", "rentEndForbiddenZones", "driveZones"}) {
            if (!z.has(kind)) z.add(kind, new com.google.gson.JsonArray());
            for (JsonElement e : arr(z, kind))
                if (s(e.getAsJsonObject(), "zoneMarkerUrl", "").isEmpty())
                    e.getAsJsonObject().addProperty("zoneMarkerUrl", r.base + "/img/" + kind + ".png");
        }
        return z;
    }

    // ---- pages ----

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Resp html(Model m, String title, String body) {
        return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>" + body
                + "<p><small>" + esc(s(obj(m.data, "company"), "name", "")) + " (stand-in backend)</small></p></body></html>");
    }

    /** GET pages the app opens on the base URL; null when the path is not a page. */
    static Resp page(Model m, Req r, User u) {
        String p = r.path;
        if (p.startsWith("/CarModel/Image/") || p.startsWith("/img/")) {
            String id = p.substring(p.lastIndexOf('/') + 1).replace(".png", ""), label = id;
            for (Car c : m.cars.values())
                if (id.equals(s(c.d, "modelImageId", c.id))) label = s(c.d, "brand", "") + " " + s(c.d, "model", "");
            return Resp.of(200, "image/png", png(label, 320, 180, id.hashCode()));
        }
        if (p.startsWith("/Content/docs/pdf/")) {
            String name = p.substring(p.lastIndexOf('/') + 1).replace(".pdf", "");
            return Resp.of(200, "application/pdf", pdf(s(obj(m.data, "company"), "name", "") + ": " + name.replace('_', ' '),
                    "This document is generated by the stand-in backend.", "It is not a real " + name.replace('_', ' ') + "."));
        }
        if (p.equals("/imagesUploader/upload") && r.method.equals("POST")) {
            Session s = m.sessions.get(r.q.getOrDefault("sessid", r.sessid()));
            User owner = s == null || s.userId == null ? null : m.users.get(s.userId);
            if (owner == null) return html(m, "Upload", "<p>Please sign in first.</p>");
            for (Part part : r.parts.values())
                if (part.filename != null && part.data.length > 0) {
                    String id = m.newId();
                    m.images.put(id, part.data);
                    owner.documents.put(part.name + "_" + id, id);
                }
            owner.needUploadDocuments = false;
            return html(m, "Upload", "<p>Thank you, " + owner.documents.size() + " documents are on file.</p>");
        }
        if (!r.method.equals("GET")) return null;
        switch (p) {
            case "/":
                return html(m, "Stand-in car-sharing backend", "<p>" + m.cars.size() + " cars, " + m.users.size() + " users.</p>");
            case "/profile/act": {
                Order o = u == null ? null : Rentals.orderOf(m, u, r.q("carId"));
                if (o == null) return html(m, "Acceptance act", "<p>There is no active order.</p>");
                Car c = m.cars.get(o.carId);
                StringBuilder b = new StringBuilder("<p>Car " + esc(s(c.d, "brand", "") + " " + s(c.d, "model", "")) + ", "
                        + esc(s(c.d, "regNumber", "")) + ", order " + o.id + ", state " + o.state + "</p>");
                b.append("<p>Condition: ").append(esc(o.condition == null ? "no remarks" : o.condition.toString())).append("</p>");
                for (String id : c.photoIds) b.append("<img width=\"120\" src=\"/api/photos/").append(id).append("\">");
                return html(m, "Acceptance act", b.toString());
            }
            case "/api/rates/html": {
                JsonObject rate = m.find("perMinute", r.q("rateId")), pack = m.find("ratePacks", r.q("ratePackId"));
                JsonObject shown = pack != null ? Rentals.packJson(pack) : rate != null ? Rentals.perMinuteJson(m, u, rate)
                        : Rentals.currentPerMinute(m, u, r.q.getOrDefault("carId", m.cars.keySet().iterator().next()));
                StringBuilder b = new StringBuilder("<ul>");
                for (Map.Entry<String, JsonElement> e : shown.getAsJsonObject("lines").entrySet())
                    b.append("<li>").append(esc(e.getValue().getAsString())).append("</li>");
                return html(m, s(shown, "name", "Rates"), b + "</ul>");
            }
            case "/docs/refueling-rules":
            case "/docs/rules":
            case "/help":
                return html(m, p.substring(p.lastIndexOf('/') + 1).replace('-', ' '), "<p>" + esc(s(obj(m.data, "texts"), p, "")) + "</p>");
            case "/imagesUploader/index":
                return html(m, "Upload documents", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"/imagesUploader/upload?sessid="
                        + esc(r.q.getOrDefault("sessid", r.sessid())) + "\"><input type=\"file\" name=\"document\" accept=\"image/*\" multiple>"
                        + "<button>Send</button></form>");
            case "/Content/profile/index.html":
                return html(m, "Profile", "<p>To restore your password, sign in with an SMS code and set a new password in your profile.</p>"
                        + "<p>Support: " + esc(s(obj(m.data, "company"), "phoneNumber", "")) + "</p>");
            case "/Content/profile/tpl/profile.terms.html":
                return html(m, "Terms of use", "<p>" + esc(s(obj(m.data, "texts"), "terms", "")) + "</p>");
            case "/sign-up": {
                String promo = r.q.getOrDefault("promo", "");
                String from = "";
                for (User f : m.users.values()) if (!promo.isEmpty() && f.promoCode.equalsIgnoreCase(promo)) from = f.name;
                return html(m, "Sign up", from.isEmpty() ? "<p>Install the app and sign up with your phone number.</p>"
                        : "<p>" + esc(from) + " invites you. Use promo code <b>" + esc(promo) + "</b> and get "
                        + s(obj(m.data, "bonuses"), "signupBonus", "0") + " bonuses.</p>");
            }
            case "/chat/webview/html":
                return html(m, "Support chat", "<p>Hello" + (u == null ? "" : ", " + esc(u.name)) + "! Write to "
                        + esc(s(obj(m.data, "company"), "email", "")) + " or call " + esc(s(obj(m.data, "company"), "phoneNumber", ""))
                        + ".</p><textarea rows=\"4\" style=\"width:100%\"></textarea>");
            default:
                if (p.startsWith("/nextapp"))
                    return html(m, "Next app", "<p>" + (u == null ? "Not signed in." : esc(u.name) + ", bonus balance " + money(u.bonusKops)) + "</p>");
                return null;
        }
    }

    /** The card payment page, the 3-DS "bank" page and its return page. */
    static Resp payments(Model m, Req r) {
        if (r.path.startsWith("/payments/acs"))
            return html(m, "3-D Secure", "<form method=\"post\" action=\"" + esc(r.q.getOrDefault("TermUrl", r.base + "/payments/term"))
                    + "\"><input type=\"hidden\" name=\"MD\" value=\"" + esc(r.q.getOrDefault("MD", "")) + "\">"
                    + "<input type=\"hidden\" name=\"PaRes\" value=\"PR" + esc(r.q.getOrDefault("PaReq", "")) + "\">"
                    + "<p>Confirm the payment of 1.00 to check the card.</p><button>Confirm</button></form>");
        if (r.path.startsWith("/payments/term")) return html(m, "Card check finished", "<p>You can go back to the app.</p>");
        Session s = m.sessions.get(r.q.getOrDefault("s", r.sessid()));
        User u = s == null || s.userId == null ? null : m.users.get(s.userId);
        if (u == null) return html(m, "Payment", "<p>Please sign in in the app first.</p>");
        if (r.method.equals("POST")) {
            String number = Model.digits(r.q.getOrDefault("number", ""));
            if (number.length() < 12) return html(m, "Payment", "<p>The card number is too short. <a href=\"?s=" + esc(s.id) + "\">Back</a></p>");
            Model.Card c = u.addCard(m, number);
            return html(m, "Card attached", "<p>Card " + esc(c.number) + " is attached to " + esc(u.name) + ".</p>");
        }
        return html(m, "Attach a card", "<form method=\"post\"><input type=\"hidden\" name=\"s\" value=\"" + esc(s.id) + "\">"
                + "<p><input name=\"number\" placeholder=\"Card number\" inputmode=\"numeric\"></p>"
                + "<p><input name=\"holder\" placeholder=\"Holder name\"></p><button>Attach</button></form>");
    }

    // ---- generated files ----

    static byte[] png(String text, int w, int h, int seed) {
        Random rnd = new Random(seed);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(200 + rnd.nextInt(56), 200 + rnd.nextInt(56), 200 + rnd.nextInt(56)));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
            g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h));
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
        int tw = g.getFontMetrics().stringWidth(text);
        g.drawString(text, Math.max(4, (w - tw) / 2), h / 2 + h / 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] pdf(String... lines) {
        StringBuilder content = new StringBuilder("BT /F1 14 Tf 50 790 Td");
        for (String l : lines) content.append(" (").append(l.replaceAll("[^ -~]", "?").replace("\\", "\\\\")
                .replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -22 Td");
        content.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer << /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
