// Part of the stand-in for the school's servers (see StandIn): the school's API server. It checks
// the headers of the app's two clients, then hands the request to the area that serves its path:
// here the school, login, device and menu calls; Messages, Modules (calendar, albums, attendance,
// course, classes), Portfolio, Contact, Booking, Chat and Emergency for the rest. Files under
// /files/ (pictures, attachments, uploads) are served as a CDN would, with no header check.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

final class Api {
    private Api() {
    }

    static void handle(Req r, JsonObject school, Store s) throws IOException {
        if (r.path.startsWith("/files/")) {
            byte[] file = s.files.get(r.path);
            if (file == null) throw new Req.Refused(404, "no file " + r.path);
            r.send(200, Web.mime(r.path), file);
            return;
        }
        String key = Store.key(r.host);
        if (r.path.startsWith("/rest/")) {
            if (!r.host.equals(r.header("HTTP_X_REST_USERNAME")) || !key.equals(r.header("HTTP_X_REST_PASSWORD"))
                    || !"2.1".equals(r.header("HTTP_X_REST_VERSION"))) {
                throw new Req.Refused(401, "wrong REST credentials");
            }
        } else if (r.path.startsWith("/api/")) {
            if (!key.equals(r.header("SelnoNorKey")) || !"2.1".equals(r.header("ApiVersion"))) {
                throw new Req.Refused(401, "wrong SelnoNorKey or ApiVersion");
            }
        } else {
            throw new Req.Refused(404, "no such path " + r.path);
        }
        if (!(account(r, school, s) || Messages.handle(r, school, s) || Modules.handle(r, school, s)
                || Portfolio.handle(r, school, s) || Contact.handle(r, school, s) || Booking.handle(r, school, s)
                || Chat.handle(r, school, s) || Emergency.handle(r, school, s))) {
            throw new Req.Refused(404, "no such path " + r.path);
        }
    }

    /** The customer object of a school: CustomerInfo keys, its user types and its sub-schools. */
    static JsonObject customerInfo(Store s, JsonObject school) {
        JsonObject c = Store.pub(school.getAsJsonObject("customer")).getAsJsonObject();
        c.add("appUserTypes", Store.pub(school.getAsJsonArray("appUserTypes")));
        JsonArray subs = new JsonArray();
        for (JsonObject sub : s.where("schools", x -> Store.num(x, "_parentCustomerID") == Store.customerID(school))) {
            subs.add(customerInfo(s, sub));
        }
        if (!c.has("subCustomers")) c.add("subCustomers", subs); // a school set to list none (null) keeps that
        return c;
    }

    static JsonArray list(JsonObject school, String key) {
        return school.has(key) ? school.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * The items of a school list that the user's type may see (items may name "_userTypes");
     * with no user, only the public ones ("isPublic" 1) when the items have that key.
     */
    static JsonArray forUser(JsonObject school, String key, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list(school, key)) {
            JsonObject o = e.getAsJsonObject();
            boolean shown = user == null ? !o.has("isPublic") || Store.num(o, "isPublic") == 1
                    : !o.has("_userTypes") || Store.ints(o, "_userTypes").contains(user.get("userTypeID").getAsInt());
            if (shown) {
                out.add(Store.pub(o));
            }
        }
        return out;
    }

    private static boolean account(Req r, JsonObject school, Store s) throws IOException {
        JsonObject customer = school.getAsJsonObject("customer");
        int customerID = Store.customerID(school);
        switch (r.path) {
            case "/api/checkUpdates":
                r.ok(s.db.get("appVersion"));
                return true;
            case "/api/getCustomerInfo":
                r.ok(customerInfo(s, school));
                return true;
            case "/api/grantLoginPageAccess":
                if (!Store.sha1(Store.str(school, "_loginPagePassword")).equals(r.need("loginPagePassword"))) {
                    throw new Req.Refused(403, "wrong login page password");
                }
                r.ok(null);
                return true;
            case "/api/userLogin": {
                String name = r.need("username"), password = r.need("password");
                JsonObject user = first(s, u -> Store.num(u, "_customerID") == customerID && Store.num(u, "isGuest") == 0
                        && Store.str(u, "username").equalsIgnoreCase(name.trim()));
                if (user == null || Store.str(user, "_password").isEmpty() || !Store.passwordOK(user, password)) {
                    loginRefused(r);
                } else {
                    r.ok(login(s, user));
                }
                return true;
            }
            case "/api/googleLogin": {
                String email = googleEmail(r.need("idToken"));
                JsonObject user = first(s, u -> Store.num(u, "_customerID") == customerID
                        && !email.isEmpty() && email.equalsIgnoreCase(Store.str(u, "_googleAccount")));
                if (user == null || !Store.flag(customer, "allowGoogleLogin")) {
                    loginRefused(r);
                } else {
                    r.ok(login(s, user));
                }
                return true;
            }
            case "/api/guestUserLogin": {
                r.need("deviceType");
                JsonObject user = first(s, u -> Store.num(u, "_customerID") == customerID && Store.num(u, "isGuest") == 1);
                if (user == null || !Store.flag(customer, "allowGuestLogin")) {
                    loginRefused(r);
                } else {
                    r.ok(login(s, user));
                }
                return true;
            }
            case "/api/getUserInfo":
                r.ok(Store.pub(s.user(school, r.i("userID"))));
                return true;
            case "/api/getRelatedUsers":
                r.ok(Store.pubAll(s.children(s.user(school, r.i("userID")))));
                return true;
            case "/api/updateLastLoginTime":
                s.user(school, r.i("userID")).addProperty("_lastLoginTime", r.need("lastLoginTime"));
                r.ok(null);
                return true;
            case "/api/validatePassword": {
                JsonObject user = s.user(school, r.i("userID"));
                r.answer(Store.passwordOK(user, r.need("password")), null);
                return true;
            }
            case "/api/changePassword": {
                JsonObject user = s.user(school, r.i("userID"));
                String newPassword = r.need("newPassword");
                boolean ok = Store.flag(customer, "allowChangePassword") && Contact.can(school, user, "canChangePassword")
                        && Store.passwordOK(user, r.need("oldPassword")) && newPassword.matches("[0-9a-f]{32}")
                        && !newPassword.equals(Store.md5(""));
                if (ok) user.addProperty("_passwordMd5", newPassword);
                r.answer(ok, null);
                return true;
            }
            case "/api/registerUserDevice": {
                JsonObject user = s.user(school, r.i("userID"));
                JsonObject device = new JsonObject();
                device.addProperty("udid", "standin-" + java.util.UUID.randomUUID());
                device.add("_userIDs", new JsonArray());
                device.getAsJsonArray("_userIDs").add(user.get("userID"));
                device.addProperty("deviceType", r.need("deviceType"));
                s.arr("devices").add(device);
                JsonObject data = new JsonObject();
                data.addProperty("udid", device.get("udid").getAsString());
                r.ok(data);
                return true;
            }
            case "/api/updateUserDevice": {
                String udid = r.need("udid");
                JsonObject device = device(s, udid);
                if (device == null) {
                    device = new JsonObject();
                    device.addProperty("udid", udid);
                    s.arr("devices").add(device);
                }
                JsonArray users = new JsonArray();
                for (String id : r.need("userID").split(",")) users.add(s.user(school, Integer.parseInt(id.trim())).get("userID"));
                device.add("_userIDs", users);
                for (String k : Arrays.asList("deviceType", "deviceModel", "enableSound", "enableVibration", "deviceToken")) {
                    device.addProperty(k, r.need(k));
                }
                r.ok(null);
                return true;
            }
            case "/api/verifyUserDevice": {
                JsonObject device = device(s, r.need("udid"));
                r.answer(device != null && Store.ints(device, "_userIDs").contains(r.i("userID")), null);
                return true;
            }
            case "/api/unRegisterUserDevice": {
                JsonObject device = device(s, r.need("udid"));
                boolean known = device != null && Store.ints(device, "_userIDs").contains(r.i("userID"));
                if (known) s.arr("devices").remove(device);
                r.answer(known, null);
                return true;
            }
            case "/api/getAppPolicies":
                r.ok(Store.pub(list(school, "appPolicies")));
                return true;
            case "/rest/appMenuItems": {
                JsonObject data = new JsonObject();
                data.add("appMenuItems", Store.pub(list(school, "appMenuItems")));
                r.ok(data);
                return true;
            }
            case "/api/getMobileSideMenu":
                r.ok(forUser(school, "sideMenu", s.user(school, r.i("userID"))));
                return true;
            case "/api/getPages":
                r.ok(forUser(school, "pages", r.p("userID") == null ? null : s.user(school, r.i("userID"))));
                return true;
            case "/api/getStartupPages":
                r.ok(Store.pub(list(school, "startupPages")));
                return true;
            case "/api/getMessageTypes":
                r.ok(Store.pub(list(school, "messageTypes")));
                return true;
            case "/api/getWebViewNotificationCount": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                String path = r.need("path");
                r.ok(new com.google.gson.JsonPrimitive(s.where("webViewNotifications",
                        n -> Store.num(n, "_userID") == userID && path.equals(Store.str(n, "path"))).size()));
                return true;
            }
            case "/api/contactCustomer": {
                String type = r.need("enquiryType");
                if (!type.equals("forgetPassword") && !type.equals("technical")) throw new Req.Refused(400, "bad enquiryType");
                // the form's required fields: the contact the school's delivery channel uses, and the question
                String channel = customer.has("settings") ? Store.str(customer.getAsJsonObject("settings"), "forgetPasswordDeliveryChannel") : "";
                for (String k : new String[]{"studentName", "parentName", "username", channel.equals("Email") ? "email" : "mobilePhone",
                        channel.equals("Both") ? "email" : "username", type.equals("technical") ? "technicalSupport" : "username"}) {
                    if (r.p(k) == null || r.p(k).trim().isEmpty()) {
                        r.answer(false, null);
                        return true;
                    }
                }
                JsonObject enquiry = new JsonObject();
                enquiry.addProperty("_customerID", customerID);
                for (String k : r.params.keySet()) enquiry.addProperty(k, r.p(k));
                enquiry.addProperty("createTime", Store.now());
                s.arr("enquiries").add(enquiry);
                r.ok(null);
                return true;
            }
            default:
                return false;
        }
    }

    private static JsonObject first(Store s, java.util.function.Predicate<JsonObject> test) {
        java.util.List<JsonObject> found = s.where("users", test);
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonObject device(Store s, String udid) {
        java.util.List<JsonObject> found = s.where("devices", d -> udid.equals(Store.str(d, "udid")));
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonObject login(Store s, JsonObject user) {
        user.addProperty("_lastLoginTime", Store.now());
        JsonObject data = new JsonObject();
        data.add("user", Store.pub(user));
        data.add("relatedUsers", Store.pubAll(s.children(user)));
        return data;
    }

    private static void loginRefused(Req r) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", "Invalid login");
        r.json(200, o);
    }

    /** The e-mail address in a Google ID token (a JWT), or the token itself when it is not one. */
    private static String googleEmail(String idToken) {
        String[] parts = idToken.split("\\.");
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return Store.str(claims, "email");
        } catch (RuntimeException notJwt) {
            return idToken.trim();
        }
    }
}
