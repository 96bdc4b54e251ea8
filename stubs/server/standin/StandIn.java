// Stand-in for the school's servers, which can't be had here; for tests and tries on this machine.
// It is not part of the app. One HTTPS server on 127.0.0.2:443 answers every name the app uses:
// the school's API server (the manifest's API_DOMAIN api.school.test and the seeded schools'
// domains eagles.school.test and junior.school.test; see Api and the areas it names) and the web
// host web.school.test (OAuth token and token-protected pages; see Web). A real MQTT broker on
// 127.0.0.3:443 is push.example (see Push). The data come from seed.json (see Store).
//
// The JVM reaches these names through -Djdk.net.hosts.file=stubs/server/hosts and trusts the
// stand-in's own certificate through -Djavax.net.ssl.trustStore=stubs/server/standin.p12 (a
// PKCS12 key store, password "standin", made once with the JDK's keytool:
//   keytool -genkeypair -alias standin -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA
//     -dname "CN=school.test stand-in" -validity 36500 -storetype PKCS12 -keystore standin.p12
//     -storepass standin -keypass standin
//     -ext SAN=dns:api.school.test,dns:web.school.test,dns:eagles.school.test,dns:junior.school.test,dns:push.example
// ). The pom's surefire argLine sets both. Port 443 on these addresses needs root (as here and in CI).
//
// Tests call StandIn.start() (idempotent; one stand-in per JVM, shared by every test and every
// Robolectric sandbox: a copy of this class loaded by another class loader hands each call to the
// copy of the system class loader) and the office-side calls below. `main` starts it until killed.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    // the loopback addresses that the hosts file gives the names (127.0.0.2 and 127.0.0.3)
    public static final String HTTPS_ADDRESS = address("api.school.test");
    public static final String MQTT_ADDRESS = address("push.example");
    public static final int PORT = 443;

    private static ServerSocket https;
    private static ExecutorService threads;
    private static Push push;
    static Store store;
    private static final java.util.Set<String> failing = new java.util.HashSet<>();
    private static final java.util.Set<String> refusing = new java.util.HashSet<>();

    private StandIn() {
    }

    private static String address(String name) {
        try {
            return InetAddress.getByName(name).getHostAddress();
        } catch (Exception e) {
            throw new IllegalStateException(name + " is not in the hosts file", e);
        }
    }

    /** Starts the stand-in if it is not running yet. */
    public static synchronized void start() {
        if (elsewhere()) {
            call("start");
            return;
        }
        if (https != null) return;
        try {
            store = Store.load(dir().resolve("seed.json"));
            push = new Push(MQTT_ADDRESS, PORT);
            https = tls().getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName(HTTPS_ADDRESS));
            threads = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-https");
                t.setDaemon(true);
                return t;
            });
            ServerSocket server = https;
            threads.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        threads.execute(() -> serve(socket));
                    } catch (IOException closed) {
                        // stopped
                    }
                }
            });
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    public static synchronized void stop() {
        if (elsewhere()) {
            call("stop");
            return;
        }
        try {
            if (https != null) https.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (threads != null) threads.shutdownNow();
        if (push != null) push.stop();
        https = null;
        push = null;
    }

    /**
     * Reloads the seed, dropping everything the app and the office side changed, and the broker's
     * connections: an earlier test's services are never destroyed and would go on taking pushes.
     */
    public static synchronized void reset() throws Exception {
        if (elsewhere()) {
            call("reset");
            return;
        }
        push.disconnectAll();
        store = Store.load(dir().resolve("seed.json"));
        Web.tokens.clear();
        failing.clear();
        refusing.clear();
    }

    /** The whole store as JSON (server-only keys included), for tests to read. */
    public static synchronized String snapshot() {
        if (elsewhere()) return (String) call("snapshot");
        return store.db.toString();
    }

    /** Waits until the app has subscribed to an MQTT topic; false when the time ran out. */
    public static boolean awaitSubscription(String topic, long millis) throws InterruptedException {
        if (elsewhere()) return (Boolean) call("awaitSubscription", topic, millis);
        return push.awaitSubscription(topic, millis);
    }

    // ---- the school office's side ----

    /** The server fails (HTTP 500) every request to a path, e.g. "/api/getMessageTypes", until reset. */
    public static synchronized void failPath(String path) {
        if (elsewhere()) {
            call("failPath", path);
            return;
        }
        failing.add(path);
    }

    /** The server answers every request to a path with {"success": false} (HTTP 200) until reset. */
    public static synchronized void refusePath(String path) {
        if (elsewhere()) {
            call("refusePath", path);
            return;
        }
        refusing.add(path);
    }

    /** The school deletes a user's account: the server no longer knows the user. */
    public static synchronized void removeUser(int userID) {
        if (elsewhere()) {
            call("removeUser", userID);
            return;
        }
        store.arr("users").remove(store.user(userID));
    }

    /** Publishes a new app version (what /api/checkUpdates answers). */
    public static synchronized void setAppVersion(String version, String downloadLink) {
        if (elsewhere()) {
            call("setAppVersion", version, downloadLink);
            return;
        }
        store.db.getAsJsonObject("appVersion").addProperty("Version", version);
        store.db.getAsJsonObject("appVersion").addProperty("downloadLink", downloadLink);
    }

    /** Changes a school's setting (a key of its customer object) to a JSON value, e.g. "2". */
    public static synchronized void setCustomer(String domain, String key, String jsonValue) {
        if (elsewhere()) {
            call("setCustomer", domain, key, jsonValue);
            return;
        }
        store.school(domain).getAsJsonObject("customer").add(key, com.google.gson.JsonParser.parseString(jsonValue));
    }

    /** Sets the children a parent's account acts for (its related users at the next login). */
    public static synchronized void setChildren(int parentUserID, int[] childUserIDs) {
        if (elsewhere()) {
            call("setChildren", parentUserID, childUserIDs);
            return;
        }
        JsonArray children = new JsonArray();
        for (int id : childUserIDs) children.add(id);
        store.user(parentUserID).add("_children", children);
    }

    /** Sends a message (circular) of a type to users; pushes it to their devices. Its ID. */
    public static synchronized int addMessage(int messageTypeID, String title, String body, int[] userIDs) {
        if (elsewhere()) return (Integer) call("addMessage", messageTypeID, title, body, userIDs);
        return Messages.add(store, messageTypeID, title, body, userIDs);
    }

    /** Changes a message: a key of its "message" object, or its "messageQuestions", to a JSON value. */
    public static synchronized void setMessage(int messageID, String key, String jsonValue) {
        if (elsewhere()) {
            call("setMessage", messageID, key, jsonValue);
            return;
        }
        Messages.set(store, messageID, key, com.google.gson.JsonParser.parseString(jsonValue));
    }

    /** A teacher marks a student (flag 0-3) at a course lesson: a schedule map on a day (yyyy-MM-dd). */
    public static synchronized void markCourseAttendance(int mapID, String date, int userID, int flag) {
        if (elsewhere()) {
            call("markCourseAttendance", mapID, date, userID, flag);
            return;
        }
        Modules.mark(store, mapID, date.replace("-", ""), userID, flag);
    }

    /** The school gate records a student's arrival and departure (HH:mm:ss; null: not yet) on a day (yyyy-MM-dd). */
    public static synchronized void checkIn(int userID, String date, String checkInTime, String checkOutTime) {
        if (elsewhere()) {
            call("checkIn", userID, date, checkInTime, checkOutTime);
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("_userID", userID);
        record.addProperty("checkInDate", date);
        record.addProperty("checkInTime", checkInTime);
        record.addProperty("checkOutTime", checkOutTime);
        store.arr("checkInRecords").add(record);
    }

    /** Approves (or rejects) a booking request; pushes the news to the requester. */
    public static synchronized void replyBooking(int bookingID, boolean approved) {
        if (elsewhere()) {
            call("replyBooking", bookingID, approved);
            return;
        }
        Booking.reply(store, bookingID, approved);
    }

    /** Gives a teacher a substitution lesson; pushes it. The substitution's ID. */
    public static synchronized int changeSchedule(int teacherUserID, String title, String content) {
        if (elsewhere()) return (Integer) call("changeSchedule", teacherUserID, title, content);
        JsonObject s = new JsonObject();
        int id = store.newID();
        s.addProperty("substituteScheduleID", id);
        s.addProperty("_userID", teacherUserID);
        s.addProperty("title", title);
        s.addProperty("content", content);
        s.addProperty("createTime", Store.now());
        store.arr("substitutions").add(s);
        JsonObject p = new JsonObject();
        p.addProperty("schedule", 1);
        p.addProperty("title", title);
        p.addProperty("content", content);
        p.addProperty("action", "newSubstitution");
        p.addProperty("substituteScheduleID", id);
        notify(List.of(teacherUserID), users -> p);
        return id;
    }

    /** Another user writes in a chat group; goes to the group's topic and members' devices. */
    public static synchronized int sendChatMessage(int fromUserID, int groupID, String content) {
        if (elsewhere()) return (Integer) call("sendChatMessage", fromUserID, groupID, content);
        return Chat.add(store, fromUserID, groupID, content, null, 0).get("chatMessageID").getAsInt();
    }

    /** A user raises an emergency at a location; the record's ID. */
    public static synchronized int sendEmergency(int fromUserID, int locationID, int situationID) {
        if (elsewhere()) return (Integer) call("sendEmergency", fromUserID, locationID, situationID);
        return Emergency.insert(store, fromUserID, locationID, situationID);
    }

    /** A parent writes a contact record about a child; the class teachers get a push. Its ID. */
    public static synchronized int addContactRecord(int parentUserID, int studentUserID, String content) {
        if (elsewhere()) return (Integer) call("addContactRecord", parentUserID, studentUserID, content);
        JsonObject user = store.user(parentUserID);
        JsonObject school = null;
        for (com.google.gson.JsonElement x : store.arr("schools")) {
            if (Store.customerID(x.getAsJsonObject()) == Store.num(user, "_customerID")) school = x.getAsJsonObject();
        }
        return Contact.add(store, school, user, store.user(studentUserID), content, null).get("recordID").getAsInt();
    }

    /** A parent applies for a child's leave; the class teachers get a push. Its ID. */
    public static synchronized int applyLeave(int parentUserID, int studentUserID, String reason) {
        if (elsewhere()) return (Integer) call("applyLeave", parentUserID, studentUserID, reason);
        JsonObject l = new JsonObject();
        int id = store.newID();
        l.addProperty("leaveApplicationID", id);
        l.addProperty("_userID", parentUserID);
        l.addProperty("studentUserID", studentUserID);
        l.addProperty("reason", reason);
        l.addProperty("createTime", Store.now());
        store.arr("leaveApplications").add(l);
        JsonObject p = new JsonObject();
        p.addProperty("leaveApplicationID", id);
        p.addProperty("title", "Leave application: " + Store.str(store.user(studentUserID), "nameEng"));
        p.addProperty("content", reason);
        p.addProperty("action", "newLeaveApplication");
        notify(Contact.teachers(store, studentUserID), users -> p);
        return id;
    }

    /** A teacher applies for leave; the approving teacher gets a push that opens it. Its ID. */
    public static synchronized int applyTeacherLeave(int teacherUserID, int approverUserID, String reason) {
        if (elsewhere()) return (Integer) call("applyTeacherLeave", teacherUserID, approverUserID, reason);
        JsonObject l = new JsonObject();
        int id = store.newID();
        l.addProperty("leaveID", id);
        l.addProperty("_userID", teacherUserID);
        l.addProperty("_approverUserID", approverUserID);
        l.addProperty("reason", reason);
        l.addProperty("createTime", Store.now());
        store.arr("teacherLeaves").add(l);
        JsonObject p = new JsonObject();
        p.addProperty("leaveReactUrl", "&leaveID=" + id);
        p.addProperty("title", "Staff leave: " + Store.str(store.user(teacherUserID), "nameEng"));
        p.addProperty("content", reason);
        notify(List.of(approverUserID), users -> p);
        return id;
    }

    // ---- used by the areas ----

    interface Payload {
        JsonObject forUsers(List<Integer> users);
    }

    /**
     * Publishes to /messages/<udid> of every registered device that holds one of the users; the
     * payload is made from the users of that device it concerns.
     */
    static void notify(List<Integer> userIDs, Payload payload) {
        for (JsonObject device : store.where("devices", d -> true)) {
            List<Integer> mine = new ArrayList<>();
            for (int id : Store.ints(device, "_userIDs")) {
                if (userIDs.contains(id)) mine.add(id);
            }
            if (!mine.isEmpty() && push != null) {
                push.publish("/messages/" + device.get("udid").getAsString(), payload.forUsers(mine), 1);
            }
        }
    }

    /** Publishes a chat message to its group's topic, under each key the school's app may use. */
    static void chatTopic(JsonObject school, int groupID, JsonObject message) {
        if (push == null) return;
        List<String> domains = new ArrayList<>();
        domains.add(school.getAsJsonObject("customer").get("domainName").getAsString());
        if (school == store.arr("schools").get(0)) domains.add(Store.str(store.db, "apiDomain"));
        for (String domain : domains) push.publish("/chatMessages/" + Store.key(domain) + "/" + groupID, message, 0);
    }

    /** Answers the requests of one connection (kept alive) until the client closes it. */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (Req r; (r = Req.read(in, out)) != null; ) {
                try {
                    synchronized (StandIn.class) {
                        if (failing.contains(r.path)) throw new Req.Refused(500, "failing " + r.path);
                        if (refusing.contains(r.path)) throw new Req.Refused(200, "refused " + r.path);
                        if (r.host.equals(Store.str(store.db, "webDomain"))) {
                            Web.handle(r, store);
                        } else {
                            JsonObject school = store.school(r.host);
                            if (school == null) throw new Req.Refused(404, "unknown host " + r.host);
                            Api.handle(r, school, store);
                        }
                    }
                } catch (Req.Refused e) {
                    JsonObject o = new JsonObject();
                    o.addProperty("success", false);
                    o.addProperty("message", e.getMessage());
                    r.json(e.status, o);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (!r.answered) r.send(500, "text/plain", new byte[0]);
                }
                if ("close".equalsIgnoreCase(r.header("Connection"))) break;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** TLS with Conscrypt when it is there: Robolectric makes it the first security provider, and
     * the JDK's own TLS then fails to start in this JVM. */
    private static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir().resolve("standin.p12").toFile())) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "standin".toCharArray());
        Provider provider = Security.getProvider("Conscrypt");
        try {
            if (provider == null) {
                provider = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
            }
        } catch (Throwable notThere) {
            provider = Security.getProvider("SunJSSE");
        }
        SSLContext ctx = SSLContext.getInstance("TLS", provider);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static Path dir() {
        return Paths.get(System.getProperty("standin.dir", "stubs/server")).toAbsolutePath();
    }

    /** True when this copy of the class is not the system class loader's (e.g. in a sandbox). */
    private static boolean elsewhere() {
        if (StandIn.class.getClassLoader() == ClassLoader.getSystemClassLoader()) return false;
        try {
            Class.forName(StandIn.class.getName(), false, ClassLoader.getSystemClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static Object call(String name, Object... args) {
        try {
            Class<?> c = Class.forName(StandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in and keeps it running (run from the project's directory, as root). */
    public static void main(String[] args) throws Exception {
        start();
        JsonArray schools = store.arr("schools");
        System.out.println("Stand-in running: https://" + Store.str(store.db, "apiDomain") + ", https://"
                + Store.str(store.db, "webDomain") + " and " + schools.size() + " schools on " + HTTPS_ADDRESS
                + ":" + PORT + "; MQTT tcp://push.example:" + PORT + " on " + MQTT_ADDRESS);
        Thread.currentThread().join();
    }
}
