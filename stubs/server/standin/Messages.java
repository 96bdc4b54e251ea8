// Part of the stand-in for the school's servers (see StandIn): messages (circulars). Each stored
// message has the app's "message" and "sender" objects, one "messageStatus" row per recipient
// (read mark, replies, reply time) and its "messageQuestions"; flexible answers are kept in
// "messageReplies". A reply is refused (403) when the password is wrong or missing where the type
// or the school asks for one, when the user can't reply to the type or for that recipient, when
// the message has expired, or when it was answered already and can't be changed; a missing
// answer is 400.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class Messages {
    private Messages() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        switch (r.path) {
            case "/api/getMessageDetail": {
                JsonObject me = s.user(school, r.i("defaultUserID"));
                JsonObject m = message(s, school, r.i("messageID"));
                List<Integer> users = new ArrayList<>();
                for (String id : r.keyed("userID").values()) {
                    if (s.actsFor(me, Integer.parseInt(id))) users.add(Integer.parseInt(id));
                }
                JsonArray status = statuses(m, users);
                if (m == null || status.size() == 0) {
                    r.answer(false, null);
                } else {
                    r.ok(out(m, status));
                }
                return true;
            }
            case "/api/getMessageList": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                int type = r.i("messageTypeID");
                JsonArray data = new JsonArray();
                for (JsonObject m : s.where("messages", x -> Store.num(x, "_customerID") == Store.customerID(school)
                        && x.getAsJsonObject("message").get("messageTypeID").getAsInt() == type)) {
                    JsonArray status = statuses(m, Arrays.asList(userID));
                    if (status.size() > 0) data.add(out(m, status));
                }
                r.ok(data);
                return true;
            }
            case "/api/markMessageAsRead": {
                JsonObject me = s.user(school, r.i("userID"));
                JsonObject status = status(s, school, r.i("messageID"), r.i("statusID"));
                if (!s.actsFor(me, status.get("appUserID").getAsInt())) throw new Req.Refused(403, "not your message");
                status.addProperty("read", 1);
                r.ok(null);
                return true;
            }
            case "/api/replyMessage":
            case "/api/createPaymentReply":
                reply(r, school, s);
                return true;
            case "/rest/messageQuestions": {
                JsonObject m = message(s, school, filterValue(r, "messageID"));
                List<JsonObject> questions = new ArrayList<>();
                if (m != null) for (JsonElement q : Api.list(m, "messageQuestions")) questions.add(q.getAsJsonObject());
                questions.sort(Comparator.comparingInt(q -> q.get("questionNumber").getAsInt()));
                JsonObject data = new JsonObject();
                data.add("messageQuestions", Store.pubAll(questions));
                r.ok(data);
                return true;
            }
            case "/rest/messageReplies": {
                int statusID = filterValue(r, "statusID");
                List<JsonObject> replies = s.where("messageReplies", x -> Store.num(x, "_statusID") == statusID);
                replies.sort(Comparator.comparingInt(x -> x.get("questionID").getAsInt()));
                JsonObject data = new JsonObject();
                data.add("messageReplies", Store.pubAll(replies));
                r.ok(data);
                return true;
            }
            default:
                return false;
        }
    }

    /** The office sends a message; each recipient gets a status row and a push. */
    static int add(Store s, int messageTypeID, String title, String body, int[] userIDs) {
        JsonObject school = null;
        for (JsonElement e : s.arr("schools")) {
            for (JsonElement t : Api.list(e.getAsJsonObject(), "messageTypes")) {
                if (t.getAsJsonObject().get("messageTypeID").getAsInt() == messageTypeID) school = e.getAsJsonObject();
            }
        }
        if (school == null) throw new IllegalArgumentException("no message type " + messageTypeID);
        int id = s.newID();
        JsonObject message = new JsonObject();
        message.addProperty("messageID", id);
        message.addProperty("messageTypeID", messageTypeID);
        message.addProperty("title", title);
        message.addProperty("body", body);
        message.addProperty("completionTime", Store.now());
        message.addProperty("expiryDate", "0000-00-00 00:00:00");
        message.addProperty("actualExpiryDate", "0000-00-00 00:00:00");
        message.addProperty("status", "Completed");
        JsonObject m = new JsonObject();
        m.addProperty("_customerID", Store.customerID(school));
        m.add("message", message);
        JsonObject sender = new JsonObject();
        sender.addProperty("senderNameEng", "School Office");
        sender.addProperty("senderNameChi", "學校校務處");
        sender.addProperty("senderNameSChi", "学校校务处");
        m.add("sender", sender);
        JsonArray status = new JsonArray();
        List<Integer> users = new ArrayList<>();
        for (int userID : userIDs) {
            if (s.user(userID) == null) throw new IllegalArgumentException("no user " + userID);
            JsonObject st = new JsonObject();
            st.addProperty("statusID", s.newID());
            st.addProperty("appUserID", userID);
            st.addProperty("read", 0);
            st.addProperty("replyTime", "");
            st.addProperty("lastUpdateTime", Store.now());
            status.add(st);
            users.add(userID);
        }
        m.add("messageStatus", status);
        s.arr("messages").add(m);
        StandIn.notify(users, mine -> {
            JsonObject p = new JsonObject();
            p.addProperty("messageID", id);
            p.addProperty("messageTypeID", messageTypeID);
            p.addProperty("messageTitle", title);
            p.addProperty("users", String.join(",", mine.stream().map(String::valueOf).toArray(String[]::new)));
            return p;
        });
        return id;
    }

    static void set(Store s, int messageID, String key, JsonElement value) {
        for (JsonObject m : s.where("messages", x -> x.getAsJsonObject("message").get("messageID").getAsInt() == messageID)) {
            (key.equals("messageQuestions") ? m : m.getAsJsonObject("message")).add(key, value);
            return;
        }
        throw new IllegalArgumentException("no message " + messageID);
    }

    private static void reply(Req r, JsonObject school, Store s) throws IOException {
        JsonObject me = s.user(school, r.i("userID"));
        int messageID = r.i("messageID");
        JsonObject status = status(s, school, messageID, r.i("statusID"));
        JsonObject m = message(s, school, messageID), message = m.getAsJsonObject("message");
        int typeID = message.get("messageTypeID").getAsInt();
        JsonObject type = null;
        for (JsonElement t : Api.list(school, "messageTypes")) {
            if (t.getAsJsonObject().get("messageTypeID").getAsInt() == typeID) type = t.getAsJsonObject();
        }
        JsonObject userType = null;
        for (JsonElement t : Api.list(school, "appUserTypes")) {
            if (t.getAsJsonObject().get("typeID").getAsInt() == me.get("userTypeID").getAsInt()) userType = t.getAsJsonObject();
        }
        if (!s.actsFor(me, status.get("appUserID").getAsInt()) || userType == null || Store.num(userType, "canReplyMessage") != 1
                || !Arrays.asList(Store.str(userType, "replyMessageTypes").split(",")).contains(Integer.toString(typeID))) {
            throw new Req.Refused(403, "may not reply");
        }
        boolean needPassword = (type != null && Store.flag(type, "enablePasswordValidation"))
                || (Store.flag(school.getAsJsonObject("customer"), "replyMessageConfirm") && Store.num(userType, "isReplyConfirm") == 1);
        String password = r.p("password");
        if ((needPassword || password != null) && !Store.passwordOK(me, password)) {
            throw new Req.Refused(403, "wrong password");
        }
        String expiry = Store.str(message, "actualExpiryDate");
        if (!expiry.isEmpty() && !expiry.startsWith("0000") && expiry.compareTo(Store.now()) < 0) {
            throw new Req.Refused(403, "expired");
        }
        if (!Store.str(status, "replyTime").isEmpty() && Store.num(message, "modifyBeforeDeadline") != 1) {
            throw new Req.Refused(403, "replied already");
        }
        int statusID = status.get("statusID").getAsInt();
        if (Store.num(message, "hasQuestions") == 1) {
            JsonArray answers;
            try {
                answers = JsonParser.parseString(r.need("messageReplies")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Req.Refused(400, "bad messageReplies");
            }
            for (JsonElement q : Api.list(m, "messageQuestions")) {
                int questionID = q.getAsJsonObject().get("questionID").getAsInt();
                String value = null;
                for (JsonElement a : answers) {
                    if (a.getAsJsonObject().get("questionID").getAsInt() == questionID) value = Store.str(a.getAsJsonObject(), "replyValue");
                }
                // every question needs an entry ("NA" for a hidden one); a choice needs a choice
                if (value == null || (value.isEmpty() && Store.str(q.getAsJsonObject(), "questionType").endsWith("Choice"))) {
                    throw new Req.Refused(400, "no answer to question " + questionID);
                }
            }
            s.arr("messageReplies").asList().removeIf(x -> Store.num(x.getAsJsonObject(), "_statusID") == statusID);
            for (JsonElement a : answers) {
                JsonObject reply = new JsonObject();
                reply.addProperty("_statusID", statusID);
                reply.addProperty("questionID", a.getAsJsonObject().get("questionID").getAsInt());
                reply.addProperty("replyValue", Store.str(a.getAsJsonObject(), "replyValue"));
                s.arr("messageReplies").add(reply);
            }
            status.addProperty("userReply", r.p("userReply") == null ? "1" : r.p("userReply"));
        } else {
            for (int n = 1; n <= 5; n++) {
                String field = n == 1 ? "userReply" : "userReply" + n;
                String asked = Store.str(message, n == 1 ? "replyType" : "reply" + n + "Type");
                String value = r.p(field) == null ? "" : r.p(field);
                if (!asked.isEmpty() && value.isEmpty() && Store.num(message, "isSimpleReply") != 1) {
                    throw new Req.Refused(400, "no answer in " + field);
                }
                status.addProperty(field, value);
            }
        }
        if (r.path.equals("/api/createPaymentReply")) status.addProperty("_payment", "pending");
        status.addProperty("replyTime", Store.now());
        status.addProperty("lastUpdateTime", Store.now());
        status.addProperty("read", 1);
        JsonObject data = new JsonObject();
        data.addProperty("statusID", statusID);
        r.ok(data);
    }

    private static JsonObject message(Store s, JsonObject school, int messageID) {
        for (JsonObject m : s.where("messages", x -> Store.num(x, "_customerID") == Store.customerID(school))) {
            if (m.getAsJsonObject("message").get("messageID").getAsInt() == messageID) return m;
        }
        return null;
    }

    private static JsonObject status(Store s, JsonObject school, int messageID, int statusID) {
        JsonObject m = message(s, school, messageID);
        if (m != null) {
            for (JsonElement st : m.getAsJsonArray("messageStatus")) {
                if (st.getAsJsonObject().get("statusID").getAsInt() == statusID) return st.getAsJsonObject();
            }
        }
        throw new Req.Refused(404, "no status " + statusID + " of message " + messageID);
    }

    private static JsonArray statuses(JsonObject m, List<Integer> users) {
        JsonArray out = new JsonArray();
        if (m == null) return out;
        for (JsonElement st : m.getAsJsonArray("messageStatus")) {
            if (users.contains(st.getAsJsonObject().get("appUserID").getAsInt())) out.add(Store.pub(st));
        }
        return out;
    }

    private static JsonObject out(JsonObject m, JsonArray status) {
        JsonObject o = new JsonObject();
        o.add("message", Store.pub(m.get("message")));
        o.add("messageStatus", status);
        if (m.has("sender")) o.add("sender", Store.pub(m.get("sender")));
        return o;
    }

    /** The value of a REST filter such as [{"property":"messageID","value":12,"operator":"="}]. */
    static int filterValue(Req r, String property) {
        try {
            for (JsonElement f : JsonParser.parseString(r.need("filter")).getAsJsonArray()) {
                if (property.equals(f.getAsJsonObject().get("property").getAsString())) return f.getAsJsonObject().get("value").getAsInt();
            }
        } catch (RuntimeException e) {
            throw new Req.Refused(400, "bad filter");
        }
        throw new Req.Refused(400, "no " + property + " in the filter");
    }
}
