/*
 * Stand-in for the app's Moodle backend (ApiConfig.BASE), which can't be had here:
 * an HTTP server on localhost that answers login and course resources from the users,
 * courses and resources in a data file (backend.json beside this file).
 * Run: backend.BackendStandIn PORT [DATA_FILE], as the README shows.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    public static final String DATA = "stubs/backend/backend.json";
    private static final Pattern RESOURCES = Pattern.compile("/course/(\\d+)/resource");

    static class User {
        String CLID;
        String Password;
        String Name;
        List<Integer> Courses;
    }

    static class Course {
        int ID;
        String Name;
        List<Map<String, String>> Resources;
    }

    static class Data {
        List<User> Users;
        List<Course> Courses;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    private final HttpServer server;

    public BackendStandIn(int port, Path dataFile) throws IOException {
        data = gson.fromJson(Files.readString(dataFile), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", this::login);
        server.createContext("/course/", this::resources);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        User user = null;
        for (User u : data.Users)
            if (u.CLID.equals(form.get("username")) && u.Password.equals(form.get("password")))
                user = u;
        if (user == null) {
            answer.put("Error", "Wrong CLID or password");
        } else {
            List<Map<String, Object>> courses = new ArrayList<Map<String, Object>>();
            for (Course c : data.Courses) {
                if (user.Courses.contains(c.ID)) {
                    Map<String, Object> course = new LinkedHashMap<String, Object>();
                    course.put("Name", c.Name);
                    course.put("ID", c.ID);
                    courses.add(course);
                }
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            answer.put("Courses", courses);
            answer.put("Session", session);
            answer.put("MoodleSession", "MoodleSession=" + UUID.randomUUID().toString().replace("-", ""));
            answer.put("Name", user.Name);
            answer.put("CLID", user.CLID);
        }
        send(exchange, 200, answer);
    }

    private void resources(HttpExchange exchange) throws IOException {
        Matcher m = RESOURCES.matcher(exchange.getRequestURI().getPath());
        String session = exchange.getRequestHeaders().getFirst("x-moodle-auth");
        User user = session == null ? null : sessions.get(session);
        if (!m.matches()) {
            send(exchange, 404, Map.of("Error", "Not found"));
            return;
        }
        int id = Integer.parseInt(m.group(1));
        for (Course c : data.Courses) {
            if (c.ID == id && user != null && user.Courses.contains(id)) {
                send(exchange, 200, Map.of("Resources", c.Resources));
                return;
            }
        }
        send(exchange, 403, Map.of("Error", "Not logged in to this course"));
    }

    private void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("Backend stand-in: -Dullmoodle.base=http://localhost:" + backend.getPort() + "/");
    }
}
