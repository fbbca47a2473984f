// The server replacement: a small stand-in for the app's servers, on the JDK alone. It keeps runners,
// runs, friendships and chat messages in memory, seeded from seed.txt, and answers the app's form
// posts with XML computed from them. start.sh runs it: https on 127.0.0.1:443.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.Period;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RankerServer {
    static final long DAY = 86400000L;
    static final String[] AREAS = { "world", "country", "state", "county", "friends" };
    static final String[] PERIODS = { "week", "month", "year" };

    static class Runner {
        int id;
        String username, gender = "";
        long birth;
        int[] placeIds = new int[3];
        String[] placeNames = { "", "", "" };
        boolean hideAvatar;
    }

    static class Run {
        Runner runner;
        double km;
        long time;
    }

    static class Message {
        int id, placeId;
        Runner sender;
        String area, text;
        long time;
    }

    static final List<Runner> runners = new ArrayList<>();
    static final List<Run> runs = new ArrayList<>();
    static final Set<String> friendships = new HashSet<>();
    static final Set<String> requests = new HashSet<>();
    static final List<Message> messages = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        load(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[1]), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", RankerServer::handle);
        https.start();
        System.out.println("RankerServer listening on 127.0.0.1:443");
    }

    static void load(String file) throws Exception {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|");
            if (f[0].equals("runner")) {
                Runner r = newRunner(f[1]);
                r.gender = f[2];
                r.birth = LocalDate.parse(f[3]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                for (int i = 0; i < 3; i++) {
                    r.placeIds[i] = Integer.parseInt(f[4 + 2 * i]);
                    r.placeNames[i] = f[5 + 2 * i];
                }
            } else if (f[0].equals("run")) {
                Run run = new Run();
                run.runner = find(f[1]);
                run.km = Double.parseDouble(f[2]);
                run.time = now - Long.parseLong(f[3]) * DAY;
                runs.add(run);
            } else if (f[0].equals("friends")) {
                friendships.add(pair(find(f[1]), find(f[2])));
            } else if (f[0].equals("request")) {
                requests.add(find(f[1]).id + ">" + find(f[2]).id);
            }
        }
    }

    static void handle(HttpExchange exchange) {
        try {
            Map<String, String> form = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : ((query == null ? "" : query) + "&" + body).split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            String type = "text/xml; charset=utf-8";
            synchronized (RankerServer.class) {
                Runner user = find(form.getOrDefault("username", ""));
                String xml = null;
                switch (path) {
                case "/app/twitter_register_options.php": xml = registerOptions(form); break;
                case "/app/user_position.php": xml = position(user, form); break;
                case "/app/user_results.php": xml = results(user, form); break;
                case "/app/user_add_friend.php": xml = addFriend(user, form); break;
                case "/app/user_friends.php": xml = friends(user, form); break;
                case "/app/user_remove_confirm_friend.php": xml = removeConfirmFriend(user, form); break;
                case "/app/chat_add_message.php": xml = chat(user, form, true); break;
                case "/app/chat_messages.php": xml = chat(user, form, false); break;
                }
                if (path.equals("/app/avatar.php")) {
                    reply = avatar(Integer.parseInt(form.getOrDefault("user_id", "0")));
                    type = "image/png";
                } else if (xml == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                } else {
                    reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    static String registerOptions(Map<String, String> form) {
        List<String> errors = new ArrayList<>();
        String username = form.getOrDefault("username", "");
        if (username.isEmpty()) errors.add("username");
        else if (!username.matches("\\w+")) errors.add("username_invalid");
        String gender = form.getOrDefault("gender", "");
        if (!gender.equals("Male") && !gender.equals("Female")) errors.add("gender");
        String units = form.getOrDefault("distance_units", "");
        if (!units.equals("miles") && !units.equals("kms")) errors.add("distance_units");
        int[] ids = new int[3];
        long birth = 0;
        for (int i = 0; i < 3; i++) {
            try {
                ids[i] = Integer.parseInt(form.getOrDefault(AREAS[i + 1] + "_id", "0"));
            } catch (NumberFormatException e) {
                errors.add(AREAS[i + 1]);
            }
        }
        try {
            birth = Long.parseLong(form.getOrDefault("date_of_birth", "0")) * 1000;
        } catch (NumberFormatException e) {
            errors.add("date_of_birth");
        }
        if (!errors.isEmpty()) return errors(errors);
        Runner r = find(username);
        if (r == null) r = newRunner(username);
        r.gender = gender;
        r.birth = birth;
        r.hideAvatar = form.getOrDefault("twitter_hide_avatar", "0").equals("1");
        for (int i = 0; i < 3; i++) {
            r.placeIds[i] = ids[i];
            r.placeNames[i] = form.getOrDefault(AREAS[i + 1], "");
        }
        return chatFlags(r) + tag("hide-country-flag", ids[0] == 0) + tag("hide-state-flag", ids[1] == 0);
    }

    static String position(Runner user, Map<String, String> form) {
        if (user == null) return errors(List.of("user_not_exist"));
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder();
        for (String period : PERIODS) {
            for (String area : AREAS) {
                xml.append(tag(period + "-" + area, ranked(area(user, area), now, 0, days(period)).indexOf(user) + 1));
            }
        }
        // A notification for each period in which the user ran during the period before
        for (String period : PERIODS) {
            int days = days(period);
            double km = distance(user, now, days, 2 * days);
            if (km == 0) continue;
            xml.append("<notification>").append(tag("period", period)).append(tag("distance", format(km)));
            for (int i = 0; i < AREAS.length; i++) {
                List<Runner> ranked = ranked(area(user, AREAS[i]), now, days, 2 * days);
                int position = ranked.indexOf(user) + 1;
                String place = i == 0 ? "the world" : i == 4 ? "your friends" : user.placeNames[i - 1];
                xml.append(tag(AREAS[i] + "-position", position));
                xml.append(tag(AREAS[i] + "-text", "#" + position + " of " + ranked.size() + " in " + place + " last " + period));
            }
            xml.append("</notification>");
        }
        int waiting = 0;
        for (Runner r : runners) {
            if (requests.contains(r.id + ">" + user.id)) waiting++;
        }
        if (waiting > 0) xml.append(tag("friend-requests-text", waiting + " friend request(s) wait for you"));
        if (form.getOrDefault("app_version", "").contains("free")) {
            xml.append(tag("paid-version-message", "The paid version has no adverts"));
            xml.append(tag("paid-version-url", "https://www.trackboard.example/paid"));
        }
        return xml.append(chatFlags(user)).toString();
    }

    static String results(Runner user, Map<String, String> form) {
        long now = System.currentTimeMillis();
        int days = days(form.getOrDefault("period", ""));
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        List<Runner> ranked = ranked(area(user, form.getOrDefault("area", "")), now, 0, days);
        double farthest = ranked.isEmpty() ? 0 : distance(ranked.get(0), now, 0, days);
        StringBuilder xml = new StringBuilder(tag("farthest-miles", format(farthest * 0.621371)) + tag("farthest-kms", format(farthest)));
        xml.append(tag("offset", offset)).append(tag("total-results", ranked.size()));
        for (int i = offset; i < Math.min(offset + 10, ranked.size()); i++) {
            Runner r = ranked.get(i);
            double km = distance(r, now, 0, days);
            xml.append("<result>").append(tag("position", i + 1)).append(tag("user-id", r.id)).append(tag("username", r.username));
            xml.append(tag("age-category", ageCategory(r))).append(tag("distance-kms", format(km))).append(tag("distance-miles", format(km * 0.621371)));
            xml.append(tag("avatar-url", avatarUrl(r))).append(tag("friend-status", friendStatus(user, r))).append("</result>");
        }
        return xml.toString();
    }

    static String addFriend(Runner user, Map<String, String> form) {
        Runner friend = byId(form.getOrDefault("friend_id", ""));
        if (user == null || friend == null) return errors(List.of("user_not_exist"));
        if (user == friend) return errors(List.of("add_friend_self"));
        switch (friendStatus(user, friend)) {
        case 3: return errors(List.of("add_friend_already_friends"));
        case 1: return errors(List.of("add_friend_request_sent"));
        case 2: return errors(List.of("add_friend_please_confirm"));
        }
        requests.add(user.id + ">" + friend.id);
        return "";
    }

    static String friends(Runner user, Map<String, String> form) {
        if (user == null) return errors(List.of("user_not_exist"));
        boolean accepted = form.getOrDefault("friends_button", "").equals("friends");
        List<Runner> list = new ArrayList<>();
        for (Runner r : runners) {
            if (accepted ? friendships.contains(pair(user, r)) : requests.contains(r.id + ">" + user.id)) list.add(r);
        }
        list.sort(Comparator.comparing(r -> r.username));
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        StringBuilder xml = new StringBuilder(tag("total-friends", list.size()));
        for (int i = offset; i < Math.min(offset + 10, list.size()); i++) {
            Runner r = list.get(i);
            xml.append("<friend>").append(tag("user-id", r.id)).append(tag("username", r.username)).append(tag("age-category", ageCategory(r)));
            xml.append(tag("location", location(r))).append(tag("avatar-url", avatarUrl(r))).append("</friend>");
        }
        return xml.toString();
    }

    static String removeConfirmFriend(Runner user, Map<String, String> form) {
        Runner friend = byId(form.getOrDefault("friend_id", ""));
        if (user == null || friend == null) return errors(List.of("user_not_exist"));
        String action = form.getOrDefault("remove_confirm", "");
        if (action.equals("remove")) {
            return friendships.remove(pair(user, friend)) ? "" : errors(List.of("remove_friend"));
        }
        if (action.equals("confirm") && requests.remove(friend.id + ">" + user.id)) {
            friendships.add(pair(user, friend));
            return "";
        }
        return errors(List.of(action.equals("confirm") ? "confirm_friend" : "general"));
    }

    /** Stores the message (when asked and not empty), then lists the area's page, newest first. */
    static String chat(Runner user, Map<String, String> form, boolean add) {
        if (user == null) return errors(List.of("user_not_exist"));
        String area = form.getOrDefault("area", "");
        int index = Arrays.asList(AREAS).indexOf(area);
        if (index < 0) return errors(List.of("general"));
        String text = form.getOrDefault("message", "");
        if (add && !text.trim().isEmpty()) {
            Message m = new Message();
            m.id = messages.size() + 1;
            m.sender = user;
            m.area = area;
            m.placeId = index == 0 ? 0 : index == 4 ? user.id : user.placeIds[index - 1];
            m.text = text;
            m.time = System.currentTimeMillis();
            messages.add(m);
        }
        List<Message> visible = new ArrayList<>();
        for (Message m : messages) {
            boolean seen = index == 0
                || (index == 4 && (m.sender == user || friendships.contains(pair(user, m.sender))))
                || (index < 4 && user.placeIds[index - 1] != 0 && m.placeId == user.placeIds[index - 1]);
            if (m.area.equals(area) && seen) visible.add(0, m);
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(form.getOrDefault("limit", "10"));
        StringBuilder xml = new StringBuilder(tag("total-messages", visible.size()));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = offset; i < Math.min(offset + limit, visible.size()); i++) {
            Message m = visible.get(i);
            xml.append("<chat-message>").append(tag("id", m.id)).append(tag("message", m.text)).append(tag("created-time", time.format(new Date(m.time))));
            xml.append(tag("user-id", m.sender.id)).append(tag("username", m.sender.username)).append(tag("location", location(m.sender)));
            xml.append(tag("age-category", ageCategory(m.sender))).append(tag("avatar-url", avatarUrl(m.sender)));
            xml.append(tag("friend-status", friendStatus(user, m.sender))).append("</chat-message>");
        }
        return xml.toString();
    }

    /** A small PNG of one solid colour, taken from the user id. */
    static byte[] avatar(int userId) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((userId * 0.13f) % 1, 0.6f, 0.85f);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static List<Runner> area(Runner user, String area) {
        int index = Arrays.asList(AREAS).indexOf(area);
        List<Runner> list = new ArrayList<>();
        for (Runner r : runners) {
            if (index == 0
                || (index == 4 && user != null && (r == user || friendships.contains(pair(user, r))))
                || (index > 0 && index < 4 && user != null && user.placeIds[index - 1] != 0 && r.placeIds[index - 1] == user.placeIds[index - 1])) {
                list.add(r);
            }
        }
        return list;
    }

    /** The runners by distance within [from, to) days ago, farthest first; ties keep the id order. */
    static List<Runner> ranked(List<Runner> list, long now, int from, int to) {
        List<Runner> ranked = new ArrayList<>(list);
        ranked.sort(Comparator.comparingDouble((Runner r) -> -distance(r, now, from, to)));
        return ranked;
    }

    static double distance(Runner r, long now, int from, int to) {
        double km = 0;
        for (Run run : runs) {
            long ago = now - run.time;
            if (run.runner == r && ago >= from * DAY && ago < to * DAY) km += run.km;
        }
        return km;
    }

    static int days(String period) {
        return period.equals("week") ? 7 : period.equals("month") ? 30 : period.equals("year") ? 365 : 0;
    }

    /** 0 none, 1 asked by the user, 2 asking the user, 3 friends. */
    static int friendStatus(Runner user, Runner other) {
        if (user == null) return 0;
        if (friendships.contains(pair(user, other))) return 3;
        if (requests.contains(user.id + ">" + other.id)) return 1;
        return requests.contains(other.id + ">" + user.id) ? 2 : 0;
    }

    static String ageCategory(Runner r) {
        if (r.birth == 0) return "";
        int age = Period.between(LocalDate.ofEpochDay(Math.floorDiv(r.birth, DAY)), LocalDate.now(ZoneOffset.UTC)).getYears();
        return age < 20 ? "Junior" : age < 35 ? "Senior" : "V" + (age / 5 * 5);
    }

    static String location(Runner r) {
        return r.placeIds[2] == 0 ? "" : r.placeNames[2] + ", " + r.placeNames[1] + ", " + r.placeNames[0];
    }

    static String avatarUrl(Runner r) {
        return r.hideAvatar ? "" : "https://www.api-host.example/app/avatar.php?user_id=" + r.id;
    }

    static String chatFlags(Runner r) {
        return tag("world-chat-enabled", 1) + tag("country-chat-enabled", r.placeIds[0] != 0 ? 1 : 0)
            + tag("state-chat-enabled", r.placeIds[1] != 0 ? 1 : 0) + tag("county-chat-enabled", r.placeIds[2] != 0 ? 1 : 0);
    }

    static Runner newRunner(String username) {
        Runner r = new Runner();
        r.id = runners.size() + 1;
        r.username = username;
        runners.add(r);
        return r;
    }

    static Runner find(String username) {
        for (Runner r : runners) {
            if (r.username.equals(username)) return r;
        }
        return null;
    }

    static Runner byId(String id) {
        for (Runner r : runners) {
            if (String.valueOf(r.id).equals(id)) return r;
        }
        return null;
    }

    static String pair(Runner a, Runner b) {
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    static String errors(List<String> codes) {
        StringBuilder xml = new StringBuilder();
        for (String code : codes) xml.append(tag("error", code));
        return xml.toString();
    }

    static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    static String tag(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
