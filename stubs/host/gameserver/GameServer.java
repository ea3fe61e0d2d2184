/*
 * Stand-in for the game's server, run on this machine for the app's start and its tests. It
 * answers the services that the app's requests name, the round sounds at their links, and the
 * Graph paths that the Facebook stand-in calls, over the players, words and rounds of data.json,
 * and keeps in memory what the app sends. Round state for a player: 0 he records, 1 he guesses,
 * 3 he waits for his friend.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    /**
     * The port of the app's api_url setting and of the Facebook stand-in's default address.
     */
    public static final int PORT = 8077;
    private static final Path DATA = Paths.get("stubs", "host", "gameserver");

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * The link of the players' picture, on the address that the current service request came to.
     */
    private String mPicture;

    public GameServer() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(DATA.resolve("data.json")), StandardCharsets.UTF_8));
        mFiles.put("round.wav", Files.readAllBytes(DATA.resolve("round.wav")));
        mFiles.put("avatar.png", Files.readAllBytes(DATA.resolve("avatar.png")));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/api/", this::handleApi);
        mServer.createContext("/graph/", this::handleGraph);
    }

    public GameServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Every session ends, as when the server restarts: the next request gets code 3.
     */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    public synchronized JSONObject person(String social) {
        for (JSONObject person : people()) {
            if (person.optString("social").equals(social)) {
                return person;
            }
        }
        return null;
    }

    public synchronized JSONObject game(int a, int b) {
        JSONArray games = mData.optJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONArray players = games.optJSONObject(i).optJSONArray("players");
            if (players.optInt(0) == a && players.optInt(1) == b || players.optInt(0) == b && players.optInt(1) == a) {
                return games.optJSONObject(i);
            }
        }
        return null;
    }

    private synchronized void handleApi(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file = mFiles.get(exchange.getRequestURI().getPath().substring("/api/".length()));
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        mPicture = picture(exchange);
        String body = read(exchange);
        String sound = null;
        if (body.startsWith("request=")) {
            Map<String, String> form = form(body);
            body = form.get("request");
            sound = form.get("data");
        }
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            String service = request.optString("service");
            answer.put("service", service);
            JSONObject data = request.optJSONObject("data");
            JSONObject player = service.equals("auth") ? null : mSessions.get(request.optString("ssid"));
            if (!service.equals("auth") && player == null) {
                answer.put("code", 3);
            } else {
                Object result = answer(service, player, data, sound);
                if (result instanceof Integer) {
                    answer.put("code", result);
                } else {
                    answer.put("code", -1).put("result", result);
                }
            }
        } catch (JSONException e) {
            answer = new JSONObject(Collections.singletonMap("code", 1));
        }
        reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The service's result, or its error code.
     */
    private Object answer(String service, JSONObject player, JSONObject data, String sound) throws JSONException {
        switch (service) {
            case "auth":
                JSONObject person = person(data.optString("sid"));
                if (person == null || !data.optString("token").equals(person.optString("token", null))) {
                    return 1;
                }
                String ssid = UUID.randomUUID().toString();
                mSessions.put(ssid, person);
                return new JSONObject().put("ssid", ssid).put("post", person.optBoolean("post"))
                        .put("invite_timeout", mData.optLong("invite_timeout")).put("name", person.optString("name"));
            case "friends":
                return new JSONObject().put("friends", friends(player, data.optString("filter")));
            case "invite":
                if (person(data.optString("social")) == null) {
                    return 1;
                }
                mark(player, "invited", data.optString("social"));
                return new JSONObject().put("completed", true);
            case "inviteContacts":
                for (String kind : new String[]{"emails", "phones"}) {
                    for (String address : keys(data.optJSONObject(kind))) {
                        mark(player, "invited_contacts", address);
                    }
                }
                return new JSONObject().put("completed", true);
            case "random":
                for (JSONObject partner : people()) {
                    if (partner != player && partner.has("token") && game(player.optInt("id"), partner.optInt("id")) == null) {
                        mData.getJSONArray("games").put(newGame(player, partner));
                        return entry(player, partner);
                    }
                }
                return 2;
            case "share":
                mark(player, "shared", data.optString("id"));
                return new JSONObject();
            default:
                return round(service, player, data, sound);
        }
    }

    /**
     * The services of one round with the friend of data.id.
     */
    private Object round(String service, JSONObject player, JSONObject data, String sound) throws JSONException {
        JSONObject friend = null;
        for (JSONObject person : people()) {
            if (person.optInt("id") == data.optInt("id") && person.has("token") && person != player) {
                friend = person;
            }
        }
        if (friend == null) {
            return 1;
        }
        JSONObject game = game(player.optInt("id"), friend.optInt("id"));
        if (game == null) {
            game = newGame(player, friend);
            mData.getJSONArray("games").put(game);
        }
        int state = state(player, game);
        switch (service) {
            case "words":
                if (state == 0) {
                    List<Object> all = new ArrayList<>();
                    for (int i = 0; i < mData.getJSONArray("words").length(); i++) {
                        all.add(mData.getJSONArray("words").getJSONObject(i).getInt("id"));
                    }
                    Collections.shuffle(all);
                    game.put("words", new JSONArray(all.subList(0, 4)));
                } else if (state != 1) {
                    return 10;
                }
                JSONArray words = new JSONArray();
                for (int i = 0; i < 4; i++) {
                    words.put(word(game.getJSONArray("words").getInt(i)));
                }
                return new JSONObject().put("words", words);
            case "add":
                if (state != 0) {
                    return 14;
                }
                String link = "sounds/" + UUID.randomUUID() + ".m4a";
                mFiles.put(link, Base64.getDecoder().decode(sound));
                game.put("word", data.optInt("word")).put("sound", link);
                return new JSONObject();
            case "guess":
                if (state != 1) {
                    return 14;
                }
                boolean guessed = data.optInt("word") == game.optInt("word");
                int succession = guessed ? game.optInt("succession") + 1 : 1;
                boolean record = guessed && succession > player.optInt("record");
                if (record) {
                    player.put("record", succession);
                }
                JSONObject result = new JSONObject().put("status", guessed ? "GUESS" : "NOT_GUESS")
                        .put("word", word(game.optInt("word")).optString("text")).put("record", record);
                game.put("succession", succession).put("recorder", player.optInt("id"));
                game.remove("word");
                game.remove("words");
                game.remove("sound");
                return result;
            default:
                return 1;
        }
    }

    private JSONArray friends(JSONObject player, String filter) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject person : people()) {
            boolean friend = contains(player.optJSONArray("friends"), person.optString("social"));
            boolean inGame = person != player && game(player.optInt("id"), person.optInt("id")) != null;
            if (filter.equals("GAME") ? inGame : friend && (!filter.equals("APP") || person.has("token"))) {
                result.put(entry(player, person));
            }
        }
        return result;
    }

    /**
     * The person as the player's friend, with the state of their round.
     */
    private JSONObject entry(JSONObject player, JSONObject person) throws JSONException {
        JSONObject game = game(player.optInt("id"), person.optInt("id"));
        JSONObject entry = new JSONObject().put("id", person.optInt("id")).put("social", person.optString("social"))
                .put("name", person.optString("name")).put("locale", "en").put("app", person.has("token"))
                .put("invited", contains(player.optJSONArray("invited"), person.optString("social")))
                .put("succession", game == null ? 0 : game.optInt("succession"))
                .put("round_state", game == null ? 0 : state(player, game)).put("avatar", mPicture);
        if (game != null && game.has("sound")) {
            entry.put("round_link", game.optString("sound"));
        }
        return entry;
    }

    private static int state(JSONObject player, JSONObject game) {
        boolean recorder = game.optInt("recorder") == player.optInt("id");
        if (!game.has("sound")) {
            return recorder ? 0 : 3;
        }
        return recorder ? 3 : 1;
    }

    private static JSONObject newGame(JSONObject player, JSONObject partner) throws JSONException {
        return new JSONObject().put("players", new JSONArray().put(player.optInt("id")).put(partner.optInt("id")))
                .put("recorder", player.optInt("id")).put("succession", 0);
    }

    private JSONObject word(int id) {
        JSONArray words = mData.optJSONArray("words");
        for (int i = 0; i < words.length(); i++) {
            if (words.optJSONObject(i).optInt("id") == id) {
                return words.optJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private synchronized void handleGraph(HttpExchange exchange) throws IOException {
        // Only an access_token field in the query or form body identifies the player; the Graph
        // API also takes a token from an Authorization header, which this stub ignores.
        Map<String, String> fields = form(exchange.getRequestMethod().equals("GET")
                ? exchange.getRequestURI().getRawQuery() : read(exchange));
        JSONObject player = null;
        for (JSONObject person : people()) {
            if (person.has("token") && person.optString("token").equals(fields.get("access_token"))) {
                player = person;
            }
        }
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject answer;
            if (player == null) {
                answer = new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token").put("code", 190));
            } else if (path.equals("/graph/me/invitable_friends")) {
                JSONArray data = new JSONArray();
                for (JSONObject person : people()) {
                    if (!person.has("token") && contains(player.optJSONArray("friends"), person.optString("social"))) {
                        // The id is written as a JSON number of the social id; the Graph API gives
                        // ids as strings.
                        data.put(new JSONObject().put("id", Long.parseLong(person.optString("social"))).put("name", person.optString("name"))
                                .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture(exchange)))));
                    }
                }
                answer = new JSONObject().put("data", data);
            } else if (path.equals("/graph/me/apprequests")) {
                JSONArray to = new JSONArray();
                for (String social : fields.getOrDefault("to", "").split(",")) {
                    if (!social.isEmpty()) {
                        mark(player, "invited", social);
                        to.put(social);
                    }
                }
                answer = new JSONObject().put("request", UUID.randomUUID().toString()).put("to", to);
            } else {
                answer = new JSONObject().put("error", new JSONObject().put("message", "Unknown path").put("code", 100));
            }
            reply(exchange, answer.has("error") ? 400 : 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    private static String picture(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/avatar.png";
    }

    private List<JSONObject> people() {
        List<JSONObject> people = new ArrayList<>();
        JSONArray array = mData.optJSONArray("people");
        for (int i = 0; i < array.length(); i++) {
            people.add(array.optJSONObject(i));
        }
        return people;
    }

    private static void mark(JSONObject player, String list, String value) {
        try {
            if (!player.has(list)) {
                player.put(list, new JSONArray());
            }
            if (!contains(player.getJSONArray(list), value)) {
                player.getJSONArray(list).put(value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        if (object != null) {
            object.keys().forEachRemaining(keys::add);
        }
        return keys;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body == null ? new String[0] : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
