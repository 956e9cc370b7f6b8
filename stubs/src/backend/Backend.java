/*
 * Replacement of the app's backend (stubs/), written from the app's callers: a small HTTP server on
 * 127.0.0.1 that answers the app's paths from its own data (stubs/data.json). It keeps sessions
 * (PHPSESSID cookies), checks logins against the stored passwords, changes passwords, deducts the
 * points a unit costs, adds the points of gift codes, pages the news and records play reports.
 * Images are plain one-colour PNGs drawn here. Online payment is not offered: the pay history and
 * the shop answer unpaid.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Backend {
    public static final int PORT = 18080;
    public static final String KEY = "itraining-request-key";

    public final JSONObject data;
    private final HttpServer server;
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    private final Set<String> notified = Collections.synchronizedSet(new HashSet<String>());
    /** Keep-alive (auth.php) requests received: the account of the session each one named, or "". */
    public final List<String> auths = Collections.synchronizedList(new ArrayList<String>());
    /** Play reports received: "unit action seconds". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    /** Set by a test's own call only: whether the shop takes payments. */
    public volatile boolean paid = false;
    /** Set by a test's own call only: how many milliseconds each answer waits, as a slow network would. */
    public volatile int delay = 0;

    public Backend(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static JSONObject loadData() throws IOException, JSONException {
        Path path = Paths.get("stubs", "data.json");
        return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    public static Backend start() throws IOException, JSONException {
        Backend backend = new Backend(loadData(), PORT);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend replacement on http://127.0.0.1:" + PORT + "/");
    }

    // ---- transport ----

    private static final class Reply {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];

        static Reply text(String text) {
            Reply reply = new Reply();
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply json(Object json) {
            Reply reply = text(json.toString());
            reply.type = "application/json; charset=utf-8";
            return reply;
        }

        static Reply bytes(byte[] bytes, String type) {
            Reply reply = new Reply();
            reply.body = bytes;
            reply.type = type;
            return reply;
        }

        static Reply status(int status) {
            Reply reply = text("");
            reply.status = status;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String newSession = null;
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            String session = cookie(exchange.getRequestHeaders().getFirst("cookie"));
            if (session == null || !sessions.containsKey(session)) {
                session = newSessionId();
                sessions.put(session, "");
                newSession = session;
            }
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            JSONObject request = new JSONObject();
            String enc = params.get("enc");
            if (enc == null && path.length() > 40 && !path.contains("/") && !path.contains(".")) {
                enc = path;
                path = "";
            }
            if (enc != null && !enc.isEmpty()) {
                request = new JSONObject(RequestCodec.decode(enc, KEY));
            }
            if (delay > 0) Thread.sleep(delay);
            reply = route(path, request, params, session);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        if (newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + newSession + "; path=/");
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("PHPSESSID=")) return part.substring("PHPSESSID=".length());
        }
        return null;
    }

    private String newSessionId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 26; i++) id.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        return id.toString();
    }

    private Reply route(String path, JSONObject request, Map<String, String> query, String session) throws Exception {
        JSONObject get = request.optJSONObject("get");
        JSONObject post = request.optJSONObject("post");
        if (get == null) get = new JSONObject();
        if (post == null) post = new JSONObject();
        JSONObject user = user(session);
        if (path.startsWith("m/")) return media(path.substring(2), get.optString("session_id", query.get("session_id")));
        if (path.startsWith("community/")) return page("Community: " + path.substring("community/".length()));
        switch (path) {
            case "":
            case "login.php":
                return login(get, post, session, user);
            case "auth.php":
                auths.add(user == null ? "" : user.getString("username"));
                return user != null ? Reply.status(200) : Reply.text("0");
            case "user_info.php":
                return userInfo(user);
            case "query_info.php":
                return user == null ? Reply.text("0") : Reply.text(String.valueOf(user.getInt("points")));
            case "viewuserphoto.php":
                return image(user == null ? "nobody" : user.getString("username"), 96, 96);
            case "comp_info.php":
                return compInfo(get);
            case "index.php":
                return home();
            case "news_list.php":
                return newsList(get);
            case "show_news.php":
                return showNews(post);
            case "show_mailbook.php":
                return showMailbook(post);
            case "news_push.php":
                return newsPush(post);
            case "mailBookstatus.php":
                return mailStatus(query.get("type"), query.get("code"));
            case "show_gallery_photo.php":
                return gallery(post);
            case "gallery_photo.php":
            case "viewfreemovimg.php":
            case "viewmovie.php":
            case "view_livebroadcasts.php":
                return image(path + get.optString("id") + get.optString("fkey") + get.optString("t"), 160, 120);
            case "qustion.php":
                return Reply.json(data.getJSONArray("qa"));
            case "loljs.php":
                return qrToken(get, post);
            case "new_index.php":
                return Reply.json(new JSONObject().put("gift_code", giftOfToken(get.optString("gift"))));
            case "giftCard.php":
                return giftCard(post, user);
            case "show_user_regiser_info.php":
                return Reply.text(data.getString("terms"));
            case "cloud.php":
            case "cloud_deps.php":
                return cloud(get, post, user);
            case "studmovie.php":
                return studMovie(get, post, user);
            case "playflvdurtion.php":
                reports.add(get.optString("id") + " " + get.optString("action") + " " + get.optString("durtion"));
                return Reply.text("200");
            case "getID.php":
                return subtitles(get.optString("fkey"));
            case "playcourse.php":
                if (!get.optString("t").isEmpty()) return media(get.optString("fkey") + ".mp4", get.optString("session_id"));
                return file(get.optString("fkey"), get.optString("type"));
            case "downloadattchfile.php":
                return file(get.optString("fkey"), get.optString("type"));
            case "onlivebroadcasts.php":
                return broadcasts(post);
            case "payhistory.php":
                return user == null ? page("Please log in") : page(paid ? "Payments of " + user.getString("username") : "No payments: online payment is not available");
            case "onlinebuy.php":
                return page(paid ? "Shop" : "Online payment is not available");
            case "style/version.txt":
                JSONObject style = data.getJSONObject("style");
                return Reply.text(style.getString("version") + "\n" + style.optString("minAppVersion") + "\n");
            case "style/style.zip":
                return Reply.bytes(styleZip(), "application/zip");
            case "store/details":
                return page("Store page of " + query.get("id"));
            default:
                return Reply.status(404);
        }
    }

    // ---- account ----

    private JSONObject user(String session) throws JSONException {
        String name = sessions.get(session);
        return name == null || name.isEmpty() ? null : find(data.getJSONArray("users"), "username", name);
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) return item;
        }
        return null;
    }

    private Reply login(JSONObject get, JSONObject post, String session, JSONObject user) throws JSONException {
        if ("logout".equals(get.optString("key"))) {
            sessions.put(session, "");
            return Reply.text("200");
        }
        if ("submitchg".equals(post.optString("key"))) {
            if (user == null) return Reply.text("401");
            if (!user.getString("password").equals(post.optString("pw1"))) return Reply.text("201");
            if (post.optString("pw1").equals(post.optString("pw2"))) return Reply.text("202");
            user.put("password", post.optString("pw2"));
            return Reply.text("200");
        }
        if ("login".equals(post.optString("key"))) {
            JSONObject found = find(data.getJSONArray("users"), "username", post.optString("username"));
            if (found == null) return Reply.text("404");
            if (!found.getString("password").equals(post.optString("password"))) return Reply.text("401");
            boolean elsewhere = sessions.containsValue(found.getString("username"));
            sessions.put(session, found.getString("username"));
            return Reply.text(elsewhere ? "406" : "200");
        }
        return Reply.text("400");
    }

    private Reply userInfo(JSONObject user) throws JSONException {
        if (user == null) return Reply.text("401");
        JSONObject info = new JSONObject().put("id", user.getString("id")).put("username", user.getString("username"))
                .put("truename", user.getString("truename"));
        if (user.isNull("title")) {
            info.put("Title", JSONObject.NULL).put("points", String.valueOf(user.getInt("points")));
        } else {
            info.put("Title", user.getString("title"));
        }
        return Reply.json(info);
    }

    // ---- company, home, news, mail ----

    private Reply compInfo(JSONObject get) throws JSONException {
        String t = get.optString("t");
        if ("right".equals(t)) return Reply.json(data.getJSONObject("company"));
        JSONObject pages = data.getJSONObject("pages");
        return page(pages.optString(t.isEmpty() ? "5" : t, "Not found"));
    }

    private Reply home() throws JSONException {
        JSONObject home = new JSONObject(data.getJSONObject("home").toString());
        JSONArray mailbooks = new JSONArray();
        JSONArray all = data.getJSONArray("mailbooks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject mail = new JSONObject(all.getJSONObject(i).toString());
            mail.remove("url");
            mailbooks.put(mail);
        }
        home.put("mailbook", mailbooks);
        return Reply.json(home);
    }

    private Reply newsList(JSONObject get) throws JSONException {
        JSONArray news = data.getJSONArray("news");
        int start = Math.max(0, get.optInt("num", 1) - 1);
        JSONArray rows = new JSONArray();
        for (int i = start; i < Math.min(news.length(), start + 20); i++) {
            JSONObject item = news.getJSONObject(i);
            rows.put(new JSONObject().put("otype", item.getString("otype")).put("Id", item.getString("Id"))
                    .put("News", item.getString("News")).put("updatetime", item.getString("updatetime"))
                    .put("count", String.valueOf(news.length())));
        }
        return Reply.json(new JSONObject().put("nextpage", start + 20 < news.length() ? 1 : 0).put("rows", rows));
    }

    private Reply showNews(JSONObject post) throws JSONException {
        JSONObject item = find(data.getJSONArray("news"), "Id", String.valueOf(post.optInt("Id")));
        return item == null ? Reply.text("") : Reply.json(item);
    }

    private Reply showMailbook(JSONObject post) throws JSONException {
        JSONObject mail = find(data.getJSONArray("mailbooks"), "mid", post.optString("mid"));
        JSONArray reply = new JSONArray();
        if (mail != null) reply.put(mail);
        return Reply.json(reply);
    }

    /** The news and mail this account has not been told about yet. */
    private Reply newsPush(JSONObject post) throws JSONException {
        JSONObject user = find(data.getJSONArray("users"), "username", post.optString("username"));
        JSONArray news = new JSONArray();
        JSONArray mails = new JSONArray();
        if (user != null && user.getString("password").equals(post.optString("password"))) {
            String name = user.getString("username");
            JSONArray allNews = data.getJSONArray("news");
            for (int i = 0; i < allNews.length(); i++) {
                JSONObject item = allNews.getJSONObject(i);
                if (notified.add(name + " news " + item.getString("Id"))) {
                    news.put(new JSONObject().put("otype", item.getString("otype")).put("Id", item.getString("Id"))
                            .put("News", item.getString("News")).put("updatetime", item.getString("updatetime")));
                }
            }
            JSONArray allMail = data.getJSONArray("mailbooks");
            for (int i = 0; i < allMail.length(); i++) {
                JSONObject mail = allMail.getJSONObject(i);
                if (notified.add(name + " mail " + mail.getString("mid"))) mails.put(mail);
            }
        }
        return Reply.json(new JSONObject().put("news", news).put("mailbook", mails));
    }

    private Reply mailStatus(String type, String code) throws JSONException {
        JSONArray all = data.getJSONArray("mailbooks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject mail = all.getJSONObject(i);
            if (mail.getString("mailcode").equals(code) && mail.getString("Type").equals(type)) {
                mail.put("Status", "1");
                return page(mail.getString("title") + "<br>" + mail.getString("Content"));
            }
        }
        return page("No such mail");
    }

    private Reply gallery(JSONObject post) throws JSONException {
        JSONArray albums = data.getJSONArray("albums");
        if ("getphoto".equals(post.optString("k"))) {
            JSONObject album = find(albums, "dirid", post.optString("dirid"));
            return Reply.json(album == null ? new JSONArray() : album.getJSONArray("photos"));
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = new JSONObject(albums.getJSONObject(i).toString());
            album.remove("photos");
            list.put(album);
        }
        return Reply.json(list);
    }

    // ---- QR, gifts ----

    private Reply qrToken(JSONObject get, JSONObject post) throws JSONException {
        JSONObject qr = find(data.getJSONArray("qr"), "fkey", get.optString("fkey"));
        if ("checkpwd".equals(post.optString("key"))) {
            return Reply.text(qr != null && qr.optString("password").equals(post.optString("pwd")) ? "200" : "401");
        }
        if (qr == null) return Reply.text("");
        JSONObject reply = new JSONObject().put("QR_Type", qr.getString("QR_Type")).put("fkey", qr.getString("fkey")).put("QR", "1");
        if (qr.has("cloud_id")) reply.put("cloud_id", qr.getString("cloud_id"));
        JSONObject unit = unit(qr.optString("unit"));
        if (unit != null) reply.put("course", courseInfo(unit));
        return Reply.json(reply);
    }

    private String giftOfToken(String token) throws JSONException {
        JSONObject gift = find(data.getJSONArray("gifts"), "token", token);
        return gift == null ? "" : gift.getString("code");
    }

    /**
     * 201 points added, 202 classes added, 200 a course, 300 a course already exchanged (it plays
     * again), 301 points or classes already exchanged, 401 not logged in; an unknown code gets a
     * message. Every reply holds all seven fields.
     */
    private Reply giftCard(JSONObject post, JSONObject user) throws JSONException {
        JSONObject reply = new JSONObject().put("msg", "").put("points", "").put("acpoints", "")
                .put("course", "").put("class", "").put("start", "").put("end", "");
        if (user == null) return Reply.json(reply.put("msg", "401"));
        JSONObject gift = find(data.getJSONArray("gifts"), "code", post.optString("gift_code"));
        if (gift == null) return Reply.json(reply.put("msg", "No such code"));
        JSONArray usedBy = gift.optJSONArray("usedBy");
        if (usedBy == null) gift.put("usedBy", usedBy = new JSONArray());
        boolean used = false;
        for (int i = 0; i < usedBy.length(); i++) used |= usedBy.getString(i).equals(user.getString("username"));
        if (gift.has("course")) {
            if (!used) usedBy.put(user.getString("username"));
            return Reply.json(reply.put("msg", used ? "300" : "200").put("course", courseInfo(unit(gift.getString("course"))).toString()));
        }
        if (used) return Reply.json(reply.put("msg", "301"));
        usedBy.put(user.getString("username"));
        if (gift.has("points")) {
            user.put("points", user.getInt("points") + gift.getInt("points"));
            return Reply.json(reply.put("msg", "201").put("points", String.valueOf(gift.getInt("points")))
                    .put("acpoints", String.valueOf(user.getInt("points"))));
        }
        user.getJSONArray("classes").put(gift.getString("class"));
        JSONObject group = find(data.getJSONArray("classes"), "sID", gift.getString("class"));
        JSONArray classes = new JSONArray().put(new JSONObject().put("sID", group.getString("sID"))
                .put("name", group.getString("sName")).put("expire", group.optString("expiry")));
        return Reply.json(reply.put("msg", "202").put("class", classes.toString())
                .put("start", gift.optString("start")).put("end", group.optString("expiry")));
    }

    // ---- classes, courses, units ----

    /** Whether fkey is one of the classes' free videos (freemov), which play the same video as a unit. */
    private boolean freeVideo(String fkey) throws JSONException {
        JSONArray classes = data.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (find(classes.getJSONObject(i).getJSONArray("freemov"), "fkeyid", fkey) != null) return true;
        }
        return false;
    }

    private JSONObject unit(String fkey) throws JSONException {
        JSONArray classes = data.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray courses = classes.getJSONObject(i).getJSONArray("courses");
            for (int j = 0; j < courses.length(); j++) {
                JSONObject unit = find(courses.getJSONObject(j).getJSONArray("units"), "fkeyid", fkey);
                if (unit != null) {
                    return new JSONObject(unit.toString()).put("Course", courses.getJSONObject(j).getString("Course"))
                            .put("sID", classes.getJSONObject(i).getString("sID"))
                            .put("StudGroup", classes.getJSONObject(i).getString("sName"));
                }
            }
        }
        return null;
    }

    private static JSONObject courseInfo(JSONObject unit) throws JSONException {
        return new JSONObject().put("fkeyid", unit.getString("fkeyid")).put("Course", unit.getString("Course"))
                .put("Unit", unit.getString("Unit")).put("teacher", unit.getString("teacher"))
                .put("StudGroup", unit.getString("StudGroup")).put("sID", unit.getString("sID"))
                .put("resolution", unit.getString("resolution")).put("media", "mp4").put("mov", "Y").put("QR_Type", "3")
                .put("title", unit.getString("Unit")).put("q_filename", unit.optString("q_filename"))
                .put("a_filename", unit.optString("a_filename")).put("Duration", unit.optString("time_log"));
    }

    private boolean member(JSONObject user, String sID) {
        JSONArray classes = user == null ? null : user.optJSONArray("classes");
        for (int i = 0; classes != null && i < classes.length(); i++) {
            if (sID.equals(classes.optString(i))) return true;
        }
        return false;
    }

    private Reply cloud(JSONObject get, JSONObject post, JSONObject user) throws Exception {
        JSONArray classes = data.getJSONArray("classes");
        if ("playcourse".equals(post.optString("k"))) {
            JSONObject unit = unit(post.optString("fkey"));
            if (unit == null) return Reply.text("201");
            JSONObject group = find(classes, "sID", unit.getString("sID"));
            return Reply.json(new JSONObject().put("QR_Type", "3").put("coursename", unit.getString("Course"))
                    .put("unitname", unit.getString("Unit")).put("sGroup", groupJson(group))
                    .put("course", new JSONArray().put(courseInfo(unit))));
        }
        if ("list".equals(post.optString("k"))) {
            if (user == null) return Reply.text("401");
            JSONObject group = find(classes, "sID", post.optString("sid"));
            if (group == null) return Reply.text("201");
            if (!member(user, group.getString("sID"))) return Reply.text("203");
            JSONObject course = find(group.getJSONArray("courses"), "Course", java.net.URLDecoder.decode(post.optString("course"), "UTF-8"));
            if (course == null) return Reply.text("201");
            JSONArray mov = new JSONArray();
            JSONArray units = course.getJSONArray("units");
            for (int i = 0; i < units.length(); i++) mov.put(unitRow(group, course, units.getJSONObject(i), i, units.length()));
            return Reply.json(new JSONObject().put("Group", new JSONObject().put("sName", group.getString("sName"))
                    .put("expiry", group.optString("expiry"))).put("mov", mov));
        }
        String sid = get.optString("sid");
        if (!sid.isEmpty()) {
            JSONObject group = find(classes, "sID", sid);
            if (group == null) return Reply.text("201");
            JSONArray courses = new JSONArray();
            JSONArray groupCourses = group.getJSONArray("courses");
            for (int i = 0; i < groupCourses.length(); i++) {
                JSONObject course = groupCourses.getJSONObject(i);
                courses.put(new JSONObject().put("tcount", String.valueOf(course.getJSONArray("units").length()))
                        .put("Course", course.getString("Course")).put("fkeyid", course.getString("fkeyid")));
            }
            return Reply.json(new JSONObject().put("Group", groupJson(group)).put("Course", courses)
                    .put("freemov", group.getJSONArray("freemov")).put("info", new JSONObject().put("sec", group.getJSONArray("info")))
                    .put("sGroupinfo", group.getJSONArray("info")).put("Tech", group.getJSONArray("teachers")));
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject group = classes.getJSONObject(i);
            JSONObject row = groupJson(group).put("tcount", String.valueOf(group.getJSONArray("courses").length()));
            if (member(user, group.getString("sID"))) row.put("expiry", group.optString("expiry"));
            list.put(row);
        }
        return Reply.json(list);
    }

    private static JSONObject groupJson(JSONObject group) throws JSONException {
        return new JSONObject().put("sID", group.getString("sID")).put("sName", group.getString("sName"))
                .put("sNameAlisa", group.getString("sNameAlisa"));
    }

    private JSONObject unitRow(JSONObject group, JSONObject course, JSONObject unit, int index, int count) throws JSONException {
        return new JSONObject().put("teacher", unit.getString("teacher")).put("time_log", unit.getString("time_log"))
                .put("q_filename", unit.optString("q_filename")).put("a_filename", unit.optString("a_filename"))
                .put("points", String.valueOf(unit.getInt("points"))).put("Course", course.getString("Course"))
                .put("fkeyid", unit.getString("fkeyid")).put("sID", group.getString("sID")).put("fid", course.getString("fkeyid"))
                .put("count", String.valueOf(count)).put("scount", String.valueOf(index + 1)).put("Unit", unit.getString("Unit"));
    }

    /**
     * POST check 3 tells whether the user may play a unit: restud for a unit already paid for,
     * access 1 for a free one, 3 for one that costs movpoints (the app asks before playing), with
     * an error when the user is not logged in, not in the class or short of points. GET check 2
     * gives the play info and takes the points of a unit not paid for yet.
     */
    private Reply studMovie(JSONObject get, JSONObject post, JSONObject user) throws JSONException {
        if (!post.optString("fkey").isEmpty()) {
            JSONObject unit = unit(post.optString("fkey"));
            JSONObject reply = new JSONObject().put("error", "").put("restud", "false").put("access", "3")
                    .put("movpoints", unit == null ? "0" : String.valueOf(unit.getInt("points")))
                    .put("points", user == null ? "0" : String.valueOf(user.getInt("points")));
            if (user == null) return Reply.json(reply.put("error", "Please log in"));
            if (unit == null) return Reply.json(reply.put("error", "No such unit"));
            if (paidFor(user, unit)) return Reply.json(reply.put("restud", "true").put("access", "1"));
            if (!member(user, unit.getString("sID"))) return Reply.json(reply.put("error", "You have not joined this class"));
            if (unit.getInt("points") == 0) return Reply.json(reply.put("access", "1"));
            if (user.getInt("points") < unit.getInt("points")) return Reply.json(reply.put("error", "Not enough points"));
            return Reply.json(reply);
        }
        JSONObject unit = unit(get.optString("fkey"));
        if (unit == null) return Reply.text("201");
        JSONObject group = find(data.getJSONArray("classes"), "sID", unit.getString("sID"));
        if ("2".equals(get.optString("check"))) {
            if (user == null || !member(user, unit.getString("sID"))) return Reply.text("401");
            if (!paidFor(user, unit)) {
                if (user.getInt("points") < unit.getInt("points")) return Reply.text("203");
                user.put("points", user.getInt("points") - unit.getInt("points"));
                user.getJSONArray("watched").put(unit.getString("fkeyid"));
            }
            JSONObject course = new JSONObject().put("fkeyid", unit.getString("fkeyid")).put("media", "mp4")
                    .put("Course", unit.getString("Course")).put("Unit", unit.getString("Unit"))
                    .put("teacher", unit.getString("teacher")).put("time_log", unit.getString("time_log"))
                    .put("q_filename", unit.optString("q_filename")).put("a_filename", unit.optString("a_filename"))
                    .put("StudGroup", unit.getString("StudGroup")).put("play_sec", "0")
                    .put("resolution", unit.getString("resolution")).put("HLS", "0").put("type", "mp4");
            return Reply.json(new JSONObject().put("play_id", newSessionId()).put("Group", groupJson(group)).put("Course", course));
        }
        JSONArray unitList = new JSONArray();
        JSONArray courseList = new JSONArray();
        JSONArray courses = group.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            JSONArray units = course.getJSONArray("units");
            courseList.put(new JSONObject().put("tcount", String.valueOf(units.length())).put("fid", course.getString("fkeyid"))
                    .put("Course", course.getString("Course")).put("fkeyid", units.getJSONObject(0).getString("fkeyid"))
                    .put("sID", group.getString("sID")));
            if (course.getString("Course").equals(unit.getString("Course"))) {
                for (int j = 0; j < units.length(); j++) {
                    JSONObject row = unitRow(group, course, units.getJSONObject(j), j, units.length());
                    if (units.getJSONObject(j).getString("fkeyid").equals(unit.getString("fkeyid"))) row.put("now_play", "1");
                    unitList.put(row);
                }
            }
        }
        return Reply.json(new JSONObject().put("unitlist", unitList).put("courselist", courseList));
    }

    private static boolean paidFor(JSONObject user, JSONObject unit) throws JSONException {
        JSONArray watched = user.optJSONArray("watched");
        if (watched == null) user.put("watched", watched = new JSONArray());
        for (int i = 0; i < watched.length(); i++) {
            if (watched.getString(i).equals(unit.getString("fkeyid"))) return true;
        }
        return unit.getInt("points") == 0;
    }

    private Reply subtitles(String fkey) throws JSONException {
        JSONObject unit = unit(fkey);
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        vtt.append("1\n00:00:00.000 --> 00:00:05.000 line:90% position:50% size:80%\n")
                .append(unit == null ? "" : unit.getString("Unit")).append("\n\n");
        return Reply.text(vtt.toString());
    }

    private Reply file(String fkey, String type) throws JSONException, IOException {
        JSONObject unit = unit(fkey);
        if (unit == null) return Reply.status(404);
        String name = "A".equals(type) ? unit.optString("a_filename") : unit.optString("q_filename");
        if (name.matches("(?i)png|jpe?g|bmp")) return image(fkey + type, 160, 120);
        return Reply.bytes(("Attachment " + name + " of " + unit.getString("Unit") + "\n").getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }

    /**
     * The video of a unit or a free video, for a session: the mp4 (stubs/media/unit.mp4, 2 s made with ffmpeg), or a
     * one-segment HLS playlist whose segment is the same video as MPEG-TS.
     */
    private Reply media(String name, String sessionId) throws IOException, JSONException {
        if (sessionId == null || !sessions.containsKey(sessionId.replace("PHPSESSID=", ""))) return Reply.status(403);
        String fkey = name.replaceAll("\\.(m3u8|mp4|ts)$", "");
        if (unit(fkey) == null && !freeVideo(fkey)) return Reply.status(404);
        if (name.endsWith(".m3u8")) {
            return Reply.bytes(("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\n" + fkey + ".ts?session_id=" + sessionId
                    + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
        }
        boolean ts = name.endsWith(".ts");
        return Reply.bytes(Files.readAllBytes(Paths.get("stubs/media", ts ? "unit.ts" : "unit.mp4")), ts ? "video/mp2t" : "video/mp4");
    }

    // ---- broadcasts ----

    private Reply broadcasts(JSONObject post) throws JSONException {
        JSONObject all = data.getJSONObject("broadcasts");
        JSONArray live = all.getJSONArray("live");
        String key = post.optString("key");
        if ("show".equals(key)) {
            JSONObject item = find(live, "live_id", post.optString("live_id"));
            if (item == null) return Reply.text("201");
            String viewId = newSessionId();
            return Reply.json(new JSONObject().put("view_id", viewId).put("live", item));
        }
        if ("update".equals(key)) {
            reports.add("live " + post.optString("view_id"));
            return Reply.text("200");
        }
        String filter = post.optString("k");
        String sid = post.optString("sID");
        JSONArray list = new JSONArray();
        for (int i = 0; i < live.length(); i++) {
            JSONObject item = live.getJSONObject(i);
            if ("notice".equals(filter) && !"N".equals(item.getString("status"))) continue;
            if (!sid.isEmpty() && !(item.getString("sIDs") + ",").contains(sid + ",")) continue;
            list.put(item);
        }
        return Reply.json(new JSONObject().put("live_group", all.getJSONArray("live_group")).put("live", list));
    }

    // ---- pages, images, style ----

    private static Reply page(String body) {
        return Reply.text("<html><body>" + body + "</body></html>");
    }

    /** A plain one-colour picture; the colour comes from its name, so different pictures differ. */
    private static Reply image(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.bytes(out.toByteArray(), "image/png");
    }

    /**
     * The style package of data's style version: the app's bundled package (its directory entries
     * come first) with the version in its config.xml set to data's.
     */
    private byte[] styleZip() throws IOException, JSONException {
        String version = data.getJSONObject("style").getString("version");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get("src/main/res/raw/style.zip")));
             ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) content.write(buffer, 0, n);
                byte[] body = content.toByteArray();
                if (entry.getName().equals("style/config.xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replaceFirst("<version>[^<]*</version>",
                            "<version>" + version + "</version>").getBytes(StandardCharsets.UTF_8);
                }
                zip.write(body);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
