/*
 * Stand-in for the game's server, which is not part of this project. It speaks the protocol of
 * BaseNetwork and BBNetwork (a POST of {"i": identification, "a": action} to <base><action>.php,
 * answered {"r": status, "i": {"s": session}, "a": action result, "d": data}) on 127.0.0.1, keeps
 * plain state in memory and checks no game rules. It also serves the app's own rules file at
 * <base>config/gamerules.json. Tests and the start run it in the app's own process and point the
 * settings Constants.SERVER_URL and Constants.RULES_URL (preference set Constants.PREF_SETTINGS)
 * at it.
 */
package eu.obdalia.basebuilder.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    /** Actions that act for a user, answered "r":8 without one, besides the acting play_ ones. */
    private static final List<String> FOR_USER = Arrays.asList("account_load_me",
            "account_set_username", "pendinggame_create", "pendinggame_join", "pendinggame_leave",
            "pendinggame_remove", "chat_add", "purchase_handle");

    private static HttpServer server;
    private static String baseUrl;
    /** Clients whose version code is below this are answered "r":9 (upgrade needed). */
    private static int minVersion;

    /** Ids from 10 up, so the list index is id - 10; ids below 10 are the app's built-in users. */
    private static List<User> users;
    /** Users by account id. */
    private static Map<String, User> accounts;
    private static Map<String, User> sessions;
    private static Map<Integer, Game> games;
    private static int lastGameId;
    private static List<JSONObject> chat;
    /** Push tokens by device id. */
    private static Map<String, String> fcmTokens;

    static class User {
        int id;
        String name;
        /** Times in seconds since the epoch, as on the wire. */
        long created, lastActive, supporterUntil;

        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject().put("i", id).put("n", name).put("tc", created)
                    .put("tl", lastActive);
            return supporterUntil > 0 ? json.put("ts", supporterUntil) : json;
        }
    }

    static class Game {
        int id, type, maxPlayers, minutes, size, creator;
        /** Seconds; start is 0 for a pending game that starts when full, end 0 while pending. */
        long start, end;
        String password;
        boolean pending = true;
        List<Integer> userIds = new ArrayList<>();
        /** From the start on, in the formats GameUser, Building, Connection and BBEvent read. */
        List<JSONObject> players = new ArrayList<>();
        Map<Integer, JSONObject> buildings = new LinkedHashMap<>();
        List<JSONObject> connections = new ArrayList<>();
        List<JSONObject> events = new ArrayList<>();
        int lastBuildingId, lastConnectionId;

        /** The GameLite keys. */
        JSONObject toLite() throws JSONException {
            JSONObject json = new JSONObject().put("i", id).put("t", type).put("sx", size)
                    .put("sy", size).put("p", maxPlayers).put("tm", minutes).put("st", start)
                    .put("et", end).put("c", creator).put("pe", pending)
                    .put("pp", password != null).put("u", new JSONArray(userIds));
            if (!pending && now() >= end) {
                // Results: the players' victory points as held, places by them, no area share
                JSONArray vps = new JSONArray(), places = new JSONArray(), shares = new JSONArray();
                for (JSONObject player : players) {
                    int vp = player.getJSONArray("re").optInt(3);
                    int place = 1;
                    for (JSONObject other : players) {
                        if (other.getJSONArray("re").optInt(3) > vp) place++;
                    }
                    vps.put(vp);
                    places.put(place);
                    shares.put(0);
                }
                json.put("vp", vps).put("pl", places).put("pc", shares);
            }
            return json;
        }

        JSONObject player(User user) {
            for (JSONObject player : players) {
                if (player.optInt("i") == user.id) return player;
            }
            return null;
        }

        /** Adds an event in the game's log, numbered from 1. */
        JSONObject addEvent(int action, int userId) throws JSONException {
            JSONObject event = new JSONObject().put("i", events.size() + 1).put("c", now())
                    .put("ac", action).put("ui", userId).put("gi", id);
            events.add(event);
            return event;
        }
    }

    /**
     * Starts a new stand-in with empty state on a free port, stopping a running one. Not
     * synchronized, like stop: stopping waits for the request being answered, which holds the lock.
     *
     * @return the base URL, the value for Constants.SERVER_URL
     */
    public static String start() throws IOException {
        stop();
        users = new ArrayList<>();
        accounts = new HashMap<>();
        sessions = new HashMap<>();
        games = new LinkedHashMap<>();
        lastGameId = 0;
        chat = new ArrayList<>();
        fcmTokens = new HashMap<>();
        minVersion = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bb/", GameServer::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/bb/";
        return baseUrl;
    }

    /** The value for Constants.RULES_URL. */
    public static String getRulesUrl() {
        return baseUrl + "config/gamerules.json";
    }

    /** Stops it; its server thread keeps the process alive until then. */
    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized void setMinVersion(int versionCode) {
        minVersion = versionCode;
    }

    /** The push token the device sent last (device_set_fcmtoken), or null. */
    public static synchronized String getFcmToken(String deviceId) {
        return fcmTokens.get(deviceId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String part = exchange.getRequestURI().getPath().substring("/bb/".length());
        byte[] body;
        if (part.equals("config/gamerules.json")) {
            body = Files.readAllBytes(Paths.get("src/main/res/raw/gamerules.json"));
        } else {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            try {
                JSONObject json = answer(part.replace(".php", ""), new JSONObject(request.isEmpty() ? "{}" : request));
                reply = json != null ? json.toString() : null;
            } catch (Exception e) {
                e.printStackTrace();
                reply = "{\"r\":6}";
            }
            if (reply == null) {
                // An action this stand-in does not know
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * @return the reply, or null for an action this stand-in does not know
     */
    private static synchronized JSONObject answer(String part, JSONObject request) throws JSONException {
        JSONObject identification = request.optJSONObject("i");
        JSONObject action = request.optJSONObject("a");
        if (identification == null) identification = new JSONObject();
        if (action == null) action = new JSONObject();
        JSONObject device = identification.optJSONObject("d");
        if (device != null && device.getInt("v") < minVersion) {
            return new JSONObject().put("r", 9);
        }

        // A session names its user; an account is a user, and gets a new session
        JSONObject reply = new JSONObject().put("r", 1);
        User me = null;
        if (identification.has("s")) {
            me = sessions.get(identification.getString("s"));
            if (me == null) return new JSONObject().put("r", 7);
        } else if (identification.has("u")) {
            me = account(identification.getJSONObject("u").getString("t"));
            String session = UUID.randomUUID().toString();
            sessions.put(session, me);
            reply.put("i", new JSONObject().put("s", session));
        }
        // Acting actions always answer an action status ("a"), loads only when what they name is
        // not there (7)
        boolean acting = part.startsWith("play_") ? !part.equals("play_update") && !part.equals("play_load_score")
                : FOR_USER.contains(part) && !part.equals("account_load_me");
        if (me == null && (acting || part.equals("account_load_me"))) {
            return new JSONObject().put("r", 8);
        }
        if (me != null) me.lastActive = now();

        JSONObject data = new JSONObject();
        JSONObject result = new JSONObject();
        Game game = part.startsWith("play_") || part.equals("game_load") ? games.get(action.getInt("i")) : null;
        int status = game == null && (part.startsWith("play_") || part.equals("game_load")) ? 7 : 1;
        switch (part) {
            case "account_load_me":
                data.put("me", me.id).put("u", new JSONArray().put(me.toJSON()));
                break;
            case "account_load": {
                int id = action.getInt("u");
                if (id >= 10 && id - 10 < users.size()) {
                    data.put("u", new JSONArray().put(users.get(id - 10).toJSON()));
                } else {
                    status = 7;
                }
                break;
            }
            case "account_set_username":
                if (action.optString("n").isEmpty()) {
                    status = 12;
                } else {
                    me.name = action.getString("n");
                    data.put("u", new JSONArray().put(me.toJSON()));
                }
                break;
            case "device_check":
                break;
            case "device_set_fcmtoken":
                if (action.has("t")) fcmTokens.put(device.getString("i"), action.getString("t"));
                break;
            case "purchase_handle": {
                // A month or a year more as a supporter; the token tells the app to consume it
                JSONObject purchase = new JSONObject(action.getString("j"));
                String product = purchase.has("productIds")
                        ? purchase.getJSONArray("productIds").getString(0) : purchase.optString("productId");
                me.supporterUntil = Math.max(now(), me.supporterUntil)
                        + (product.equals("supporter_year") ? 365 : 31) * 86400L;
                result.put("t", purchase.optString("token", purchase.optString("purchaseToken")));
                data.put("u", new JSONArray().put(me.toJSON()));
                break;
            }
            case "chat_add":
                if (action.optString("m").isEmpty()) {
                    status = 12;
                } else {
                    chat.add(new JSONObject().put("i", chat.size() + 1).put("c", now()).put("ac", 200)
                            .put("ui", me.id).put("te", action.getString("m")));
                }
                // fall through: both answer the messages after the client's last one ("i")
            case "chat_load":
                data.put("chs", new JSONArray(chat.subList(Math.min(action.optInt("i"), chat.size()), chat.size())));
                break;
            case "data/score/list.json": {
                // The users here; no results are computed, so it has only their games' count
                JSONArray hof = new JSONArray();
                for (User user : users) {
                    int count = 0;
                    for (Game g : games.values()) {
                        if (!g.pending && g.userIds.contains(user.id)) count++;
                    }
                    hof.put(new JSONObject().put("ui", user.id).put("sc", 0).put("vps", 0).put("co", count));
                }
                data.put("hof", hof);
                break;
            }
            case "pendinggame_loadlist":
            case "game_loadactivelist":
            case "game_loadfinishedlist": {
                JSONArray list = new JSONArray();
                for (Game g : games.values()) {
                    boolean wanted = part.startsWith("pending") ? g.pending
                            : !g.pending && (now() < g.end) == part.equals("game_loadactivelist");
                    if (wanted) list.put(g.toLite());
                }
                data.put(part.startsWith("pending") ? "pgs" : part.equals("game_loadactivelist") ? "gs" : "ags", list);
                break;
            }
            case "pendinggame_create": {
                Game g = new Game();
                g.id = ++lastGameId;
                g.type = action.getInt("t");
                g.maxPlayers = action.getInt("p");
                g.minutes = action.getInt("tm");
                g.size = action.getInt("s");
                g.start = action.getInt("so") == 2 ? action.getLong("st") : 0;
                g.password = action.optString("pwd", null);
                g.creator = me.id;
                games.put(g.id, g);
                seatTaken(g, me, data);
                break;
            }
            case "pendinggame_join":
            case "pendinggame_leave":
            case "pendinggame_remove": {
                Game g = games.get(action.getInt("i"));
                if (g == null || !g.pending) {
                    status = 7;
                } else if (part.equals("pendinggame_join")) {
                    if (g.password != null && !g.password.equals(action.optString("pwd", null))) {
                        status = 13;
                    } else if (g.userIds.size() >= g.maxPlayers) {
                        status = 6;
                    } else {
                        seatTaken(g, me, data);
                    }
                } else if (part.equals("pendinggame_leave")) {
                    g.userIds.remove(Integer.valueOf(me.id));
                    data.put("pg", new JSONArray().put(g.toLite()));
                } else if (g.creator != me.id) {
                    status = 8;
                } else {
                    games.remove(g.id);
                    data.put("ev1", new JSONObject().put("i", 0).put("c", now()).put("ac", 304).put("gi", g.id));
                }
                break;
            }
            case "game_load":
                if (status == 1) {
                    data.put("fg", toFull(game, true).put("ev", new JSONArray(game.events))
                            .put("mi", new JSONArray()).put("sc", new JSONArray()));
                }
                break;
            case "play_update":
                if (status == 1) {
                    data.put("fgu", toUpdate(game, me, action.optInt("lev")));
                }
                break;
            case "play_load_score":
                // No areas are computed here, so the score log stays empty
                if (status == 1) {
                    data.put("fgu", new JSONObject().put("i", game.id).put("scs", new JSONArray()));
                }
                break;
            default:
                if (!acting) {
                    return null;
                }
                if (status == 1) {
                    status = play(part, action, game, game.buildings.get(action.optInt("bi")), me);
                }
                if (status == 1) {
                    data.put("fgu", toUpdate(game, me, 0));
                }
        }
        if (acting || status != 1) reply.put("a", result.put("r", status));
        if (data.length() > 0) reply.put("d", data);
        return reply;
    }

    /**
     * The acting play_ actions on a game: each stores what it does, paying and checking nothing.
     *
     * @return the action status
     */
    private static int play(String part, JSONObject action, Game game, JSONObject building, User me)
            throws JSONException {
        if (part.equals("play_build")) {
            JSONObject built = new JSONObject().put("i", ++game.lastBuildingId).put("t", action.getInt("t"))
                    .put("x", action.getInt("x")).put("y", action.getInt("y")).put("o", me.id);
            game.buildings.put(game.lastBuildingId, built);
            withBuilding(game.addEvent(1, me.id), "b", built);
        } else if (part.equals("play_chat")) {
            game.addEvent(200, me.id).put("te", action.getString("m"));
        } else if (part.equals("play_research")) {
            game.addEvent(21, me.id).put("re", action.getInt("r"));
        } else if (part.equals("play_centermap")) {
            game.player(me).put("clat", action.getDouble("clat")).put("clng", action.getDouble("clng"));
        } else if (part.equals("play_connect_start")) {
            game.player(me).put("cs", action.getInt("bi"));
        } else if (part.equals("play_connect")) {
            JSONObject b1 = game.buildings.get(action.getInt("b1i"));
            JSONObject b2 = game.buildings.get(action.getInt("b2i"));
            if (b1 == null || b2 == null) return 7;
            game.connections.add(new JSONObject().put("i", ++game.lastConnectionId)
                    .put("s", b1.getInt("i")).put("e", b2.getInt("i")));
            game.player(me).put("cs", 0);
            withBuilding(withBuilding(game.addEvent(2, me.id), "b", b1), "b2", b2);
        } else if (part.equals("play_claim_mission")) {
            // No missions are held here
            return 7;
        } else if (building == null) {
            return 7;
        } else if (part.equals("play_set_action")) {
            building.put("ao", action.getInt("ao")).put("ae", now() + action.getInt("ao") * 60L);
        } else if (part.equals("play_reset_action") || part.equals("play_harvest") || part.equals("play_steal")) {
            // The building's order ends, as Building.cancelAction does
            building.put("ao", 0).put("ae", now());
            if (!part.equals("play_reset_action")) {
                withBuilding(game.addEvent(part.equals("play_harvest") ? 10 : 11, me.id), "b", building)
                        .put("ua", building.getInt("o"));
            }
        } else if (part.equals("play_attack")) {
            game.buildings.remove(building.getInt("i"));
            for (Iterator<JSONObject> it = game.connections.iterator(); it.hasNext(); ) {
                JSONObject connection = it.next();
                if (connection.getInt("s") == building.getInt("i") || connection.getInt("e") == building.getInt("i")) {
                    it.remove();
                }
            }
            withBuilding(game.addEvent(30, me.id), "b", building).put("ua", building.getInt("o"));
        } else {
            return 7;
        }
        return 1;
    }

    private static JSONObject withBuilding(JSONObject event, String prefix, JSONObject building)
            throws JSONException {
        return event.put(prefix + "i", building.getInt("i")).put(prefix + "x", building.getInt("x"))
                .put(prefix + "y", building.getInt("y")).put(prefix + "t", building.getInt("t"));
    }

    /**
     * The GameLite keys, the players if asked, buildings and roads. An ended game gets its end
     * event (action 41) here.
     */
    private static JSONObject toFull(Game game, boolean withPlayers) throws JSONException {
        if (!game.pending && now() >= game.end && game.events.get(game.events.size() - 1).getInt("ac") != 41) {
            game.addEvent(41, 0).put("c", game.end);
        }
        JSONObject json = game.toLite();
        if (withPlayers) {
            json.put("us", new JSONArray(game.players));
        }
        return json.put("bu", new JSONArray(game.buildings.values())).put("co", new JSONArray(game.connections));
    }

    /**
     * The game as "fgu" carries it, with the events after lastEventId as "evs". The players go
     * only to a player: the app takes the centre from its own entry there.
     */
    private static JSONObject toUpdate(Game game, User me, int lastEventId) throws JSONException {
        JSONObject json = toFull(game, me != null && game.player(me) != null);
        return json.put("evs", new JSONArray(game.events.subList(Math.min(lastEventId, game.events.size()), game.events.size())));
    }

    /**
     * Seats the user in a pending game. With the last seat taken the game starts: it leaves the
     * pending list (its start event, action 40) and joins the active list, each player with a
     * castle (type 6) on a circle around the centre.
     */
    private static void seatTaken(Game game, User me, JSONObject data) throws JSONException {
        game.userIds.add(me.id);
        if (game.userIds.size() < game.maxPlayers) {
            data.put("pg", new JSONArray().put(game.toLite()));
            return;
        }
        game.pending = false;
        game.start = Math.max(now(), game.start);
        game.end = game.start + game.minutes * 60L;
        int count = game.userIds.size();
        for (int k = 0; k < count; k++) {
            int x = (int) (game.size / 4.0 * Math.cos(2 * Math.PI * k / count));
            int y = (int) (game.size / 4.0 * Math.sin(2 * Math.PI * k / count));
            int userId = game.userIds.get(k);
            game.players.add(new JSONObject().put("i", userId).put("re", new JSONArray().put(500))
                    .put("sx", x).put("sy", y));
            game.buildings.put(++game.lastBuildingId, new JSONObject().put("i", game.lastBuildingId)
                    .put("t", 6).put("x", -x).put("y", -y).put("o", userId));
        }
        data.put("ev1", game.addEvent(40, 0)).put("g", new JSONArray().put(game.toLite()));
    }

    /**
     * The user of a signed-in account, made on its first request. The id token is the sign-in
     * stand-in's JSON {"sub": account id, "email": ..., "name": display name}; the account id
     * names the user, and the display name is its first username.
     */
    private static User account(String idToken) throws JSONException {
        JSONObject claims = new JSONObject(idToken);
        User user = accounts.get(claims.getString("sub"));
        if (user == null) {
            user = new User();
            user.id = 10 + users.size();
            user.name = claims.isNull("name") ? "Player" + user.id : claims.getString("name");
            user.created = now();
            users.add(user);
            accounts.put(claims.getString("sub"), user);
        }
        return user;
    }
}
