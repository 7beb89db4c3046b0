package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web backend, which can't be had here: an HTTPS server on 127.0.0.1:443
 * that serves the paths of the services in com.evrefen.aura.service for the host names
 * api.example, auth.example and www.service.example (stubs/hosts points them at this machine).
 * Members, tokens, cards and top-ups live in memory; the cards come from stubs/cards.txt.
 * It answers {"status":true,"message":...,"data":...} or {"status":false,"message":...,"error_code":"N"}.
 *
 * Run on its own, after the build made target/stub.p12:  java stubs/backend/Backend.java
 */
public class Backend {
    public static final String NO_DATE = "0000-00-00 00:00:00";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static Backend running;

    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<String>> history = new HashMap<>();
    private final Map<String, Integer> cards = new HashMap<>();
    private final Set<String> usedCards = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the stand-in once in this JVM and returns it. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend backend = new Backend();
            for (String line : Files.readAllLines(Paths.get("stubs/cards.txt"))) {
                String[] card = line.trim().split("\\s+");
                if (card.length == 2 && !line.startsWith("#")) {
                    backend.cards.put(card[0], Integer.parseInt(card[1]));
                }
            }
            String store = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        return running;
    }

    /** Adds a member, as a registration would, without a session. */
    public synchronized void addUser(String name, String email, String phone, String password, String validDate) {
        Map<String, String> user = new HashMap<>();
        user.put("first_name", name);
        user.put("email", email);
        user.put("phone", phone);
        user.put("password", password);
        user.put("valid_date", validDate);
        users.put(email, user);
        history.put(email, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2 && !field[1].isEmpty()) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            answer = answer(path, form);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        int code = answer.isEmpty() ? 404 : 200;
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, code == 404 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(path + " -> " + answer);
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/aura/api/authentication/login":
                return login(form);
            case "/aura/api/authentication/registration":
                return register(form);
            case "/aura/api/authentication/forgotpassword":
                return forgotPassword(form);
            case "/aura/api/authentication/changepassword":
                return changePassword(form);
            case "/aura/api/Topup/topup":
                return topUp(form);
            case "/aura/EasyPay/history":
                return history(form);
            default:
                return "";
        }
    }

    private String login(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || form.get("password") == null) {
            return failure("Please provide email and password", "2");
        }
        Map<String, String> user = users.get(email);
        if (user == null || !user.get("password").equals(form.get("password"))) {
            return failure("Wrong email or password", "1");
        }
        return success("Login successful", member(user));
    }

    private String register(Map<String, String> form) {
        String email = form.get("email");
        if (form.get("first_name") == null || email == null || form.get("phone") == null || form.get("password") == null) {
            return failure("Please complete the user info", "5");
        }
        if (users.containsKey(email)) {
            return failure("The email already exists", "3");
        }
        addUser(form.get("first_name"), email, form.get("phone"), form.get("password"), NO_DATE);
        return success("Registration successful", member(users.get(email)));
    }

    private String forgotPassword(Map<String, String> form) {
        if (form.get("email") == null) {
            return failure("Please provide the email", "7");
        }
        Map<String, String> user = users.get(form.get("email"));
        if (user == null) {
            return failure("No user was found", "6");
        }
        String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        user.put("password", password);
        // no mail can be sent from here: the log stands for the member's inbox
        System.out.println("New password for " + user.get("email") + ": " + password);
        return success("A new password was sent to your email", null);
    }

    private String changePassword(Map<String, String> form) {
        Map<String, String> user = userOf(form.get("token"));
        if (user == null) {
            return failure("Token expired", "30");
        }
        if (form.get("old_password") == null || form.get("new_password") == null) {
            return failure("Please provide the old and the new password", "11");
        }
        if (!user.get("password").equals(form.get("old_password"))) {
            return failure("Wrong password", "10");
        }
        user.put("password", form.get("new_password"));
        return success("The password was updated", null);
    }

    private String topUp(Map<String, String> form) {
        String card = form.get("card_number");
        if (card == null || form.get("token") == null) {
            return failure("Please provide card number and user id", "15");
        }
        Map<String, String> user = userOf(form.get("token"));
        if (user == null) {
            return failure("Token expired", "30");
        }
        if (!cards.containsKey(card)) {
            return failure("The card number is not valid", null);
        }
        if (!usedCards.add(card)) {
            return failure("The card has already been used", null);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime from = NO_DATE.equals(user.get("valid_date")) ? now : LocalDateTime.parse(user.get("valid_date"), DATE);
        String validDate = (from.isAfter(now) ? from : now).plusDays(cards.get(card)).format(DATE);
        user.put("valid_date", validDate);
        history.get(user.get("email")).add("{" + field("card_number", card) + "," + field("topup_date", now.format(DATE)) + ",\"days\":" + cards.get(card) + "}");
        return success("Top-up successful, music valid until " + validDate, "{" + field("valid_date", validDate) + "}");
    }

    private String history(Map<String, String> form) {
        if (form.get("token") == null) {
            return failure("Please provide the user", "7");
        }
        Map<String, String> user = userOf(form.get("token"));
        if (user == null) {
            return failure("Token expired", "30");
        }
        return success("Top-up history", "[" + String.join(",", history.get(user.get("email"))) + "]");
    }

    /** The member's details with a new token; the member's earlier token expires. */
    private String member(Map<String, String> user) {
        tokens.values().remove(user.get("email"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("email"));
        return "{" + field("first_name", user.get("first_name")) + "," + field("email", user.get("email")) + ","
                + field("phone", user.get("phone")) + "," + field("token", token) + "," + field("valid_date", user.get("valid_date")) + "}";
    }

    private Map<String, String> userOf(String token) {
        return token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
    }

    private static String success(String message, String data) {
        return "{\"status\":true," + field("message", message) + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String failure(String message, String errorCode) {
        return "{\"status\":false," + field("message", message) + (errorCode == null ? "" : "," + field("error_code", errorCode)) + "}";
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
